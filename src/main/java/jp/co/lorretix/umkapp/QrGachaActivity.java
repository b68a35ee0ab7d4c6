/*
 * Starts a barcode scan as soon as the screen is created and waits for the result. When the
 * scanned text begins with "UmkGetGachaQr", it supplies the gacha id. After a one-second delay,
 * showCheckPage then opens WebGachaActivity on a code-check URL built from that id and the user id
 * read from preferences, and closes this screen. A cancelled scan closes the screen, and any other
 * text starts the scanner again, so the screen keeps scanning until one of those two outcomes.
 */
package jp.co.lorretix.umkapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Qr gacha activity.
 */
public class QrGachaActivity extends BaseActivity {

    private static final String TAG = "QrGachaActivity";

    private FirebaseAnalytics mFirebaseAnalytics;

    private IntentIntegrator integrator;
    /**
     * Created on the thread that constructs the activity, so the delayed check page runs on that
     * thread's looper, the UI thread.
     */
    private final Handler handler = new Handler();
    private String mUserId;
    private String mGachaId;

    /**
     * The Show check page.
     */
    private final Runnable showCheckPage = new Runnable() {
        @Override
        public void run() {

            // Query values are appended as they are: user id "abc" and gacha id "5" give
            // "...code_check.php?uuid=abc&k_id=5&type=qr".
            String url = "https://api.example/api/gacha/code_check.php?uuid=";
            url += mUserId;
            url += "&k_id=" + mGachaId;
            url += "&type=qr";
            Log.v("move", url);

            Intent intent = new Intent(QrGachaActivity.this,WebGachaActivity.class);
            intent.putExtra("url",url);
            startActivity(intent);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_qr);

        final SharedPreferences sp = SpAppPref.getPref(QrGachaActivity.this);
        mUserId = sp.getString("USER_ID", "");

        integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(MyCaptureActivity.class);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(true);
        integrator.setPrompt("");
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanningResult != null) {
            // No contents means the scanner was left without a code, so the screen closes instead
            // of rescanning.
            if (scanningResult.getContents() == null) {
                finish();
            } else {
                String qrValue = scanningResult.getContents();
                if (qrValue.startsWith("UmkGetGachaQr")) {
                    // 文字列操作
                    mGachaId = qrValue.substring(14);
                    // substring(14) drops the 13-character prefix and the one separator after it,
                    // so "UmkGetGachaQr-5" yields gacha id "5".
                    handler.postDelayed(showCheckPage, 1000);
                } else {
                    integrator.setBeepEnabled(false);
                    integrator.setOrientationLocked(true);
                    integrator.initiateScan();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
