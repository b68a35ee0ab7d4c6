/*
 * Routes a tap on a push notification without showing any UI of its own. It reads the target extra
 * and opens CallPushDialogActivity when CustomApplication reports the app as launched, or
 * SplashActivity otherwise, and then finishes itself.
 */
package jp.co.lorretix.umkapp;

import android.content.Intent;
import android.os.Bundle;

/**
 * プッシュ通知を受け取った際にダイアログ表示用の画面へ振り分けるActivity
 */
public class DialogMessagingActivity extends BaseActivity {

    static final String INTENT_EXTRA_KEY_TARGET = "target";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            // Without an intent there is no target to forward, so the activity just closes.
            finish();
            return;
        }

        String target = intent.getStringExtra(INTENT_EXTRA_KEY_TARGET);

        Intent show_dialog_intent;
        if(((CustomApplication)getApplicationContext()).getLaunchedApp()) {
            show_dialog_intent = new Intent(this, CallPushDialogActivity.class);
            show_dialog_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            show_dialog_intent.putExtra(INTENT_EXTRA_KEY_TARGET, target);
        }else {
            //アプリが起動していなかったときは起動時処理が終わったタイミングでダイアログを表示させる
            show_dialog_intent = new Intent(this, SplashActivity.class);
            show_dialog_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // On the splash path the target is passed on only when it is longer than one
            // character, so a null, empty or one-character value is dropped; the launched path
            // passes it unchanged.
            if(target != null && target.length() > 1) {
                show_dialog_intent.putExtra(INTENT_EXTRA_KEY_TARGET, target);//リンク情報を引き継ぐ
            }
        }
        startActivity(show_dialog_intent);

        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

}
