package mylib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

import jp.co.lorretix.umkapp.service.StepSensorService;

/**
 * Static forwarders to platform APIs that need newer API levels. Notification.Builder with a
 * channel and NotificationChannel need 26, typed startForeground needs 29, and ExifInterface from
 * a stream needs 24. Callers must check the API level first.
 */
public final class ViewUtils$$ExternalSyntheticApiModelOutline0 {
    public static Notification.Builder m(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static void m(StepSensorService receiver, int i, Notification notification, int i2) {
        receiver.startForeground(i, notification, i2);
    }

    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static ExifInterface m(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }

    /**
     * Both of these are empty and do nothing.
     */
    public static void m() {
    }

    public static void m$1() {
    }
}
