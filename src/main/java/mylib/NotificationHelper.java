/*
 * Builds the Notification.Builder for the pedometer service's ongoing notification, filled with
 * the given title, text and small icon. On API 26 and later it first makes sure the step-count
 * channel exists, then builds against that channel; older versions use the constructor without a
 * channel.
 */
package mylib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import jp.co.lorretix.umkapp.R;

/**
 * 歩数計サービスの常駐通知を作る。
 */
public class NotificationHelper {

    // 歩数計通知のチャンネル（文字列リソースが無いため固定値）
    private static final String CHANNEL_ID_STEP = "channel_step_count";
    private static final String CHANNEL_NAME_STEP = "歩数計";

    private final Context mContext;

    public NotificationHelper(Context context) {
        mContext = context;
    }

    /**
     * 歩数計の通知
     * @param title タイトル
     * @param text 本文
     * @return 通知ビルダー
     */
    public Notification.Builder getNotificationStepCount(String title, String text) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // チャンネルが無ければ作成する
            NotificationManager manager = mContext.getSystemService(NotificationManager.class);
            // The channel is created only on first use, with IMPORTANCE_LOW, which shows the
            // notification without sound, and with no launcher badge.
            if (manager.getNotificationChannel(CHANNEL_ID_STEP) == null) {
                NotificationChannel channel = NewerApiForwarders.newNotificationChannel(CHANNEL_ID_STEP, CHANNEL_NAME_STEP, NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
            builder = NewerApiForwarders.newNotificationBuilder(mContext, CHANNEL_ID_STEP);
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(mContext);
        }
        builder.setContentTitle(title);
        builder.setContentText(text);
        // The caller still has to build and post the result; nothing is shown here.
        builder.setSmallIcon(R.mipmap.ic_push);
        return builder;
    }
}
