/*
 * Wraps single calls to platform constructors and to a StepSensorService startForeground overload
 * in static methods, each returning the call's result unchanged; callers reach these forms through
 * here rather than calling them directly.
 */
package mylib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

import jp.co.lorretix.umkapp.service.StepSensorService;

public final class NewerApiForwarders {
    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * Uses the three-argument startForeground that takes a foreground service type, so it needs an
     * Android version that has that overload.
     */
    public static void startForegroundWithType(StepSensorService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Builds the android.media ExifInterface, not the AndroidX one, from the stream and passes on
     * its IOException.
     */
    public static ExifInterface newExifInterface(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }
}
