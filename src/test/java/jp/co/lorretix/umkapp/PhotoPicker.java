package jp.co.lorretix.umkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Plays the host's photo picker for the posting screens: the picked photo lives behind a content provider, as a
 * gallery's does, and the picker hands its uri back as the system's picker activity would. Plays the camera too.
 */
final class PhotoPicker {

    static final String AUTHORITY = "jobsc.gallery";

    private static final Map<String, File> FILES = new HashMap<>();

    private PhotoPicker() {
    }

    /** Serves a JPEG (with GPS tags at 33.5°S 131.25°W) as content://jobsc.gallery/photo/NAME; returns its uri. */
    static Uri publishPhoto(String name) throws IOException {
        File file = File.createTempFile("picked", ".jpg");
        file.deleteOnExit();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(5, 5, 0xff3366);
        ImageIO.write(image, "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_MODEL, "PickedCam");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "33/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "131/1,15/1,0/1");
        exif.saveAttributes();
        return serve("photo", name, file);
    }

    /**
     * Serves a video as content://jobsc.gallery/video/NAME, with a frame at 1 s for the thumbnail; its copy in the
     * cache, named "mp4" by the forms, reads back the given ISO 6709 place. Returns its uri.
     */
    static Uri publishVideo(String name, String location) throws IOException {
        File file = File.createTempFile("picked", ".mp4");
        file.deleteOnExit();
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        Uri uri = serve("video", name, file);
        ShadowMediaMetadataRetriever.addFrame(AppHost.app(), uri, 1000000, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(AppHost.app(),
                Uri.fromFile(new File(AppHost.app().getCacheDir(), "mp4"))), MediaMetadataRetriever.METADATA_KEY_LOCATION, location);
        return uri;
    }

    private static Uri serve(String kind, String name, File file) {
        return serve(Uri.parse("content://" + AUTHORITY + "/" + kind + "/" + name), file);
    }

    private static Uri serve(Uri uri, File file) {
        Robolectric.setupContentProvider(Provider.class, uri.getAuthority());
        FILES.put(uri.getLastPathSegment(), file);
        // The provider's bytes: a ParcelFileDescriptor cannot be closed on this JVM without --add-opens java.io.
        shadowOf(AppHost.app().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    static byte[] bytes(Uri uri) throws IOException {
        return Files.readAllBytes(FILES.get(uri.getLastPathSegment()).toPath());
    }

    /** The picker the activity just started returns the uri (null: the user backed out). */
    static void pick(Activity activity, Uri uri) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no picker started", started);
        assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
        AppHost.settle(50);
    }

    /** The camera the activity just started writes a photo (publishPhoto's) to the output uri it was given and returns OK. */
    static void capture(Activity activity) throws IOException {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no camera started", started);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        serve(started.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT), FILES.get(publishPhoto("camera").getLastPathSegment()));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        AppHost.settle(50);
    }

    /** The gallery's provider: a display name and a MIME type for each published photo or video. */
    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String[] columns = projection != null ? projection
                    : new String[] {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case MediaStore.MediaColumns.DISPLAY_NAME:
                        row[i] = uri.getLastPathSegment() + (isVideo(uri) ? ".mp4" : ".jpg");
                        break;
                    case MediaStore.MediaColumns.MIME_TYPE:
                        row[i] = getType(uri);
                        break;
                    default:
                        row[i] = null;
                }
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return isVideo(uri) ? "video/mp4" : "image/jpeg";
        }

        private static boolean isVideo(Uri uri) {
            return "video".equals(uri.getPathSegments().get(0));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A new row, as the media store gives a camera's output once capture has served it.
            return ContentUris.withAppendedId(uri, FILES.size() + 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
