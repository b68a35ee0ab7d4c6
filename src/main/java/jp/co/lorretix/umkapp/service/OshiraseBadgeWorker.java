/*
 * Background WorkManager job that asks the server whether this user has unread news and, if so,
 * posts a notification that opens the app's information screen. doWork calls doGetBadge
 * synchronously on the worker thread, reads the result field of the JSON reply and calls
 * setOshiraseBadge only when that field equals "1". Network, JSON and null-pointer errors become
 * Result.failure. A literal "null" body or any other result value counts as success with nothing
 * posted.
 */
package jp.co.lorretix.umkapp.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.lorretix.umkapp.AppModel;
import jp.co.lorretix.umkapp.R;
import jp.co.lorretix.umkapp.SpAppPref;
import jp.co.lorretix.umkapp.SplashActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OshiraseBadgeWorker extends Worker {
    /**
     * The Context handed over by WorkManager, used for preferences, strings and notifications.
     */
    Context mContext;

    public OshiraseBadgeWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.mContext = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            String jsonString = doGetBadge();

            // The server may answer with the text null, which new JSONObject would reject, so it
            // is treated as no badge.
            if ("null".equals(jsonString)) {
                return Result.success();
            }

            JSONObject jsonObj = new JSONObject(jsonString);
            // getString throws JSONException when result is missing, which ends in Result.failure.
            String result = jsonObj.getString("result");

            if ("1".equals(result)) {
                setOshiraseBadge();
            }

        } catch (IOException | JSONException | NullPointerException e) {
            // NullPointerException is also caught, for example from a response without a body.
            return Result.failure();
        }

        return Result.success();
    }

    /*
     * お知らせバッジをつける
     */
    private void setOshiraseBadge() {
        String channelId = mContext.getString(R.string.channel_id_badge);
        // The badge channel is created only when it does not exist yet, on Android 8.0 and later,
        // with low importance and badges enabled; an existing channel keeps its settings, so
        // changing them here does not affect installs that already have it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = mContext.getString(R.string.channel_name_badge);
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_LOW;
                notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        NotificationCompat.Builder builder;
        // Before API 26 the builder takes no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(mContext, channelId);
        } else {
            //noinspection deprecation
            builder = new NotificationCompat.Builder(mContext);
        }

        builder.setContentText("未読のお知らせがあります");
        // DEFAULT_ALL requests the default sound, vibration and lights; auto-cancel removes the
        // notification once it is tapped.
        int defaults = NotificationCompat.DEFAULT_ALL;
        builder.setDefaults(defaults);
        builder.setAutoCancel(true);
        int color = ContextCompat.getColor(getApplicationContext(), R.color.bg_ic_push);
        builder.setColor(color);
        builder.setSmallIcon(R.mipmap.ic_push);
        // Tapping starts SplashActivity in a fresh task with the target extra; FLAG_UPDATE_CURRENT
        // with the fixed request code 101 replaces the extras of an existing PendingIntent, and
        // FLAG_IMMUTABLE marks it as not changeable by the receiver.
        Intent intent = new Intent(mContext, SplashActivity.class);
        intent.putExtra("target", "in-app://information/");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        // The fixed notification ID means each run replaces the previous badge notification
        // instead of adding another.
        notificationManager.notify(AppModel.BADGE_NOTIFICATION_ID, builder.build());
    }

    /**
     * バッジの有無を問い合わせる。
     * @return APIのレスポンス(JSON文字列)
     * @throws IOException
     */
    private String doGetBadge() throws IOException {
        SharedPreferences sp = SpAppPref.getPref(mContext);
        // TapOshiraseDate is read as epoch milliseconds; 0, the default, means nothing is stored,
        // and the date parameter is then sent empty.
        Long tapOshiraseDate = sp.getLong("TapOshiraseDate", 0);
        String user_id = sp.getString("USER_ID", "");
        String url;
        if (tapOshiraseDate != 0) {
            // URLの組み立て
            Date date = new Date(tapOshiraseDate);
            // The % sign and digits are not pattern letters, so %20 is written literally between
            // date and time, leaving the value already URL-encoded; it is formatted in the
            // device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss", Locale.US);
            String tapOshiraseDateStr = sdf.format(date);
            url = "https://api.example/api/interface/information/check_icon_badge.php?date=" + tapOshiraseDateStr + "&user_id=" + user_id;
        } else {
            url = "https://api.example/api/interface/information/check_icon_badge.php?date=" + "" + "&user_id=" + user_id;
        }

        // 指定したURLからJSONを取得する
        Request request = new Request.Builder()
                .url(url)
                .build();
        OkHttpClient client = new OkHttpClient.Builder().build();
        // execute() blocks until the response arrives, which is allowed because doWork runs off
        // the main thread; the whole body is returned as one string.
        Response response = client.newCall(request).execute();
        return response
                .body().string();
    }
}
