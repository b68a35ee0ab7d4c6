/*
 * Holds two read-only lookup tables, built once when the class loads, that map lowercase image and
 * video MIME types to a file extension without the leading dot. Several aliases share one
 * extension: for example, image/pjpeg and image/jpg both give jpg. A type absent from a table
 * gives null from get.
 */
package mylib;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * MIMEタイプから拡張子（ドットなし）を引く表。
 * アップロードするキャッシュファイルの拡張子に使う。
 */
public class MyMimeTypeUtils {

    /** 画像のMIMEタイプ → 拡張子 */
    public static final Map<String, String> IMAGE_MAP;

    /** 動画のMIMEタイプ → 拡張子 */
    public static final Map<String, String> VIDEO_MAP;

    static {
        Map<String, String> image = new HashMap<>();
        image.put("image/jpeg", "jpg");
        image.put("image/jpg", "jpg");
        image.put("image/pjpeg", "jpg");
        image.put("image/png", "png");
        image.put("image/gif", "gif");
        image.put("image/bmp", "bmp");
        image.put("image/x-ms-bmp", "bmp");
        image.put("image/webp", "webp");
        image.put("image/heic", "heic");
        image.put("image/heif", "heif");
        // Because of the wrapping, put on the public map throws UnsupportedOperationException.
        // Keys match exactly, so "IMAGE/JPEG" finds nothing.
        IMAGE_MAP = Collections.unmodifiableMap(image);

        Map<String, String> video = new HashMap<>();
        video.put("video/mp4", "mp4");
        video.put("video/quicktime", "mov");
        video.put("video/3gpp", "3gp");
        video.put("video/3gpp2", "3g2");
        video.put("video/mpeg", "mpg");
        video.put("video/webm", "webm");
        video.put("video/x-matroska", "mkv");
        video.put("video/x-msvideo", "avi");
        video.put("video/avi", "avi");
        video.put("video/x-ms-wmv", "wmv");
        video.put("video/x-m4v", "m4v");
        VIDEO_MAP = Collections.unmodifiableMap(video);
    }
}
