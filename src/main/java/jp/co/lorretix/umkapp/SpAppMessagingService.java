package jp.co.lorretix.umkapp;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mylib.HttpManager;
import mylib.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SpAppMessagingService extends FirebaseMessagingService {
    static final String TAG = "SpAppMessagingService";
    static final boolean DEBUG   = false;
    private boolean isForeground = false;

    /**
     * Set from the "url" entry of each message's "data" JSON in onMessageReceived, and read only
     * there; it is "" when that entry is absent.
     */
    private String url;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        SharedPreferences sharedpref = SpAppPref.getPref(this);
        // Returning early when the token matches the stored one means an unchanged token is
        // neither rewritten nor sent again.
        if (sharedpref.getString(SpAppPref.SP_KEY_PUSH_TOKEN, "").equals(token)) {
            return;
        }

        SharedPreferences.Editor e = sharedpref.edit();
        e.putString(SpAppPref.SP_KEY_PUSH_TOKEN, token);
        // commit writes synchronously, so the new token is persisted before the network call
        // below, even if that call later fails.
        e.commit();

        // ユーザIDがあるときだけ送る
        String userId = sharedpref.getString(SpAppPref.SP_KEY_USER_ID, "");
        if (!userId.equals("")) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user_id", userId);
            params.put("user_key", sharedpref.getString(SpAppPref.SP_KEY_USER_KEY, ""));
            // When nothing is saved, status defaults to "1" and the city code to the literal
            // shown. The receive window is fixed to the whole day, "00:00" to "24:00".
            String serviceStatus = sharedpref.getString(SpAppPref.SP_KEY_PUSH_STATUS, "1");
            String serviceStartTime = "00:00";
            String serviceEndTime = "24:00";
            String serviceCityCode = sharedpref.getString(SpAppPref.SP_KEY_PUSH_CITY_CODE, "4520100");
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("token", token);
                jsonData.put("status", serviceStatus);
                jsonData.put("rcvstart", serviceStartTime);
                jsonData.put("rcvend", serviceEndTime);
                jsonData.put("citycode", serviceCityCode);

                Boolean jc01 = sharedpref.getBoolean(SpAppPref.SP_KEY_PUSH_JC01, false);
                Boolean jc02 = sharedpref.getBoolean(SpAppPref.SP_KEY_PUSH_JC02, false);
                Boolean jc03 = sharedpref.getBoolean(SpAppPref.SP_KEY_PUSH_JC03, false);
                Boolean jc04 = sharedpref.getBoolean(SpAppPref.SP_KEY_PUSH_JC04, false);
                Boolean jc05 = sharedpref.getBoolean(SpAppPref.SP_KEY_PUSH_JC05, false);
                Boolean jc06 = sharedpref.getBoolean(SpAppPref.SP_KEY_PUSH_JC06, false);
                Boolean jc07 = sharedpref.getBoolean(SpAppPref.SP_KEY_PUSH_JC07, false);
                Boolean jc08 = sharedpref.getBoolean(SpAppPref.SP_KEY_PUSH_JC08, false);
                Boolean jc09 = sharedpref.getBoolean(SpAppPref.SP_KEY_PUSH_JC09, false);
                Boolean jc10 = sharedpref.getBoolean(SpAppPref.SP_KEY_PUSH_JC10, false);
                Boolean jc11 = sharedpref.getBoolean(SpAppPref.SP_KEY_PUSH_JC11, false);
                Boolean jc12 = sharedpref.getBoolean(SpAppPref.SP_KEY_PUSH_JC12, false);
                Boolean jc13 = sharedpref.getBoolean(SpAppPref.SP_KEY_PUSH_JC13, false);

                jsonData.put("push_jc01", jc01);
                jsonData.put("push_jc02", jc02);
                jsonData.put("push_jc03", jc03);
                jsonData.put("push_jc04", jc04);
                jsonData.put("push_jc05", jc05);
                jsonData.put("push_jc06", jc06);
                jsonData.put("push_jc07", jc07);
                jsonData.put("push_jc08", jc08);
                jsonData.put("push_jc09", jc09);
                jsonData.put("push_jc10", jc10);
                jsonData.put("push_jc11", jc11);
                jsonData.put("push_jc12", jc12);
                jsonData.put("push_jc13", jc13);

                // True when any of the thirteen flags is set. For example, only jc05 set gives
                // true, and none set gives false.
                Boolean jc00 = jc01 || jc02 || jc03 || jc04 || jc05 || jc06
                        || jc07 || jc08 || jc09 || jc10 || jc11 || jc12 || jc13;
                jsonData.put("push_jc00", jc00);
            } catch (JSONException exception){
                exception.printStackTrace();
            }
            params.put("data", jsonData.toString());

            HttpManager manager = new HttpManager();
            try {
                // The form fields are user_id, user_key and data, where data is the JSON string.
                // The request runs on the thread that delivered onNewToken.
                String result = manager.doPost("https://api.example/api/public_html/interface/user/reg_android_token.php", params, "UTF-8");
                // The settings are saved only when the response body parses as JSON. A null
                // result, a parse failure or an IOException leaves the stored settings unchanged.
                if (result != null) {
                    try {
                        JSONObject jsonResult = new JSONObject(result);
                        SharedPreferences.Editor saveData = sharedpref.edit();
                        saveData.putString(SpAppPref.SP_KEY_PUSH_STATUS, serviceStatus);
                        saveData.putString(SpAppPref.SP_KEY_PUSH_START_TIME, serviceStartTime);
                        saveData.putString(SpAppPref.SP_KEY_PUSH_END_TIME, serviceEndTime);
                        saveData.putString(SpAppPref.SP_KEY_PUSH_CITY_CODE, serviceCityCode);
                        saveData.commit();
                    } catch (JSONException e1) {
                        Log.e(TAG, e1.getMessage(), e1);
                    }
                }
            } catch (IOException e2) {
                Log.e(TAG, e2.getMessage(), e2);
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Set to true when a running process with this package name has foreground importance.
        isForeground = false;

        // アプリ起動中かバックグラウンドかの判定
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo ai : list) {
            if (ai.processName.equals(getPackageName())) {
                if (ai.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isForeground = true;
                }
            }
        }

        String title = "";
        String message = "";
        // Stays empty when the message has no "data" entry or it does not parse, so title and url
        // fall back to "".
        JSONObject data_json = new JSONObject();
        SharedPreferences sharedpref = SpAppPref.getPref(this);

        // The stored counter defaults to 1, so the first ID is 2. The counter then wraps back to 2
        // on reaching 100, so IDs cycle through 2..99. For example, a stored 99 becomes 100 and
        // then 2.
        int last_id_tmp = sharedpref.getInt(SpAppPref.SP_KEY_LAST_NOTIFICATION_ID, 1);
        int last_id = last_id_tmp+1;

        if(last_id >= 100){
            last_id = 2;
        }

        SharedPreferences.Editor e = sharedpref.edit();
        e.putInt(SpAppPref.SP_KEY_LAST_NOTIFICATION_ID, last_id);
        e.commit();

        try {
            if (data.get("data") != null) data_json = new JSONObject(data.get("data"));

        } catch (JSONException ex) {}
        title      = JSONUtils.optString(data_json,"title", "");
        // Read from the top-level "message" key, not from the JSON. It is null when absent, which
        // the builder calls below handle.
        message    = data.get("message");

        this.url   = JSONUtils.optString(data_json, "url", "");

        String oldChannelId = getString(R.string.channel_id_old);
        String newChannelId = getString(R.string.channel_id_new);
        // From Android 8.0, the old channel is removed if it exists, and the new channel is
        // created once with default importance and no badge. Later calls find it and skip
        // creation.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            // 旧チャンネルを削除
            NotificationChannel 	oldChannel = notificationManager.getNotificationChannel(oldChannelId);
            if( oldChannel != null ){
                notificationManager.deleteNotificationChannel(oldChannelId);
            }

            // チャンネルの作成
            NotificationChannel 	newChannel = notificationManager.getNotificationChannel(newChannelId);
            if( newChannel == null ){
                CharSequence name = getString(R.string.channel_name);
                String description = getString(R.string.channel_description);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(newChannelId, name, importance);
                channel.setDescription(description);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
        }


        // 見やすいように変数化
        int requestCode = last_id;
        // Using the notification ID as the request code gives each pending intent its own
        // identity. FLAG_UPDATE_CURRENT replaces the extras when a code is reused after
        // wrap-around.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        String homeYoutubeScheme = "in-app://home_youtube/";
        PendingIntent contentPendingIntent = null;

        // An empty url, from a message without data, falls through to the splash branch.
        if( this.url.startsWith(homeYoutubeScheme) ){
            // ダイアログで開く
            Intent dialogIntent = new Intent(this, DialogMessagingActivity.class);
            dialogIntent.putExtra("target", this.url); // インテントに this.url をセット
            contentPendingIntent = PendingIntent.getActivity(this, requestCode, dialogIntent, flags);
        } else {
            Intent startIntent = new Intent(this, SplashActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Only a url longer than one character is passed on as "target".
            if (this.url != null && this.url.length() > 1) {
                startIntent.putExtra("target", this.url); // インテントに this.url をセット
            }
            contentPendingIntent = PendingIntent.getActivity(this, requestCode, startIntent, flags);
        }

        NotificationCompat.Builder builder = null;
        // Before Android 8.0 there are no channels, so the builder is created without a channel
        // ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, newChannelId);
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        builder
            .setContentTitle( ( title != null ) ? title : "" )
            .setContentText( ( message != null ) ? message : "" )
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true)
        ;
        builder.setColor( ContextCompat.getColor( getApplicationContext(), R.color.bg_ic_push) );
        builder.setSmallIcon( R.mipmap.ic_push );

        // 本文の長さが18文字を超える時はBigStyle通知
        if( message != null && ( message.length() > 18 ) ) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText( message );
            builder.setStyle(style);
        }

        builder.setContentIntent(contentPendingIntent);

        // Because IDs wrap, a notification still showing with the same ID is replaced.
        NotificationManagerCompat.from(this).notify( last_id, builder.build() );

    }

}
