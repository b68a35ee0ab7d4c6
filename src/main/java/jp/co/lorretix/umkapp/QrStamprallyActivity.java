/*
 * Scans a QR code for a stamp rally and turns it into a stamp request shown in
 * WebStamprallyActivity. Two code forms are accepted. The first is an "UmkGetStamp" text carrying
 * a spot id, which must equal the spot id a web page stored earlier under SR_SPOT_ID through
 * RnbJavascriptInterface.getSpotId. The second is an app URL with type=stamp, master_id and
 * spot_id, which is sent without that comparison. Each accepted code fills qrSpotId, plus
 * mMasterId for the URL form, and posts the matching runnable with a one-second delay; that
 * runnable starts the web screen and finishes this one.
 */
package jp.co.lorretix.umkapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Qr stamprally activity.
 */
public class QrStamprallyActivity extends BaseActivity {

    private static final String TAG = "QrStamprallyActivity";

    private IntentIntegrator integrator;
    private final Handler handler = new Handler();
    private String mUserId;
    private String mMasterId;
    private String qrSpotId;
    /**
     * Spot the web page asked the user to stamp; it is read once in onCreate and is empty when
     * nothing was stored.
     */
    private String requestSpotId;

    /**
     * The Show check page.
     */
    private final Runnable showCheckPage = new Runnable() {
        @Override
        public void run() {

            String geturl;

            // Only an exact match gets a stamp. With "9" stored, "UmkGetStamp-9" calls
            // stamp_get.php with spot_id=9, while "UmkGetStamp-8", or any code scanned when
            // nothing was stored, goes to the error page.
            if (qrSpotId.equals(requestSpotId)) {
                geturl = "https://api.example/api/stamprally/stamp_get.php?uuid=" + mUserId;
                geturl += "&spot_id=" + qrSpotId;
            } else {
                geturl = "https://api.example/api/stamprally/stamp_error.php";
            }
            Log.v("move", geturl);

            Intent intent = new Intent(QrStamprallyActivity.this, WebStamprallyActivity.class);
            intent.putExtra("url", geturl);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Used for the app-URL form, which carries its own master id and skips the comparison with
     * requestSpotId.
     */
    private final Runnable showCheckPageByQr = new Runnable() {
        @Override
        public void run() {
            // master_id "3", spot_id "9" and user "abc" give "?master_id=3&spot_id=9&uuid=abc",
            // appended unencoded.
            String param = "?master_id=" + mMasterId + "&spot_id=" + qrSpotId + "&uuid=" + mUserId;
            String geturl = "https://api.example/api/stamprally/stamp_get_from_qr.php" + param;
            Intent intent = new Intent(QrStamprallyActivity.this, WebStamprallyActivity.class);
            intent.putExtra("url", geturl);
            startActivity(intent);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr);

        final SharedPreferences sp = SpAppPref.getPref(QrStamprallyActivity.this);
        mUserId = sp.getString("USER_ID", "");
        requestSpotId = sp.getString("SR_SPOT_ID", "");

        integrator = new IntentIntegrator(this);
        // Uses the library's stock capture screen rather than a custom one.
        integrator.setCaptureActivity(CaptureActivity.class);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(true);
        integrator.setPrompt("");
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Null when the result did not come from the scanner request, which is then passed on to
        // the base class.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanningResult != null) {
            // A scan left without a code closes the screen instead of rescanning.
            if (scanningResult.getContents() == null) {
                finish();
            } else {
                String qrValue = scanningResult.getContents();
                // The prefix is 11 characters and substring(12) also drops one separator, so
                // "UmkGetStamp-9" yields spot id "9". A code without a spot id after the separator
                // reopens the scanner like other codes.
                if (qrValue.startsWith("UmkGetStamp") && qrValue.length() > 12) {
                    // 文字列操作
                    qrSpotId = qrValue.substring(12);
                    handler.postDelayed(showCheckPage, 1000);
                } else if (qrValue.startsWith("https://api.example/api/app.html")) {
                    Uri qrUri = Uri.parse(qrValue);
                    if (qrUri != null) {
                        // Comparing from the literal side keeps a URL without a type parameter on
                        // the rescan path.
                        if ("stamp".equals(qrUri.getQueryParameter("type"))) {
                            mMasterId = qrUri.getQueryParameter("master_id");
                            qrSpotId = qrUri.getQueryParameter("spot_id");

                            if (mMasterId != null && !"".equals(mMasterId)) {
                                if (qrSpotId != null && !"".equals(qrSpotId)) {
                                    handler.postDelayed(showCheckPageByQr, 1000);
                                    // Returning skips the rescan that follows for every other app
                                    // URL.
                                    return;
                                }
                            }
                        }
                    }
                    // An app URL that is not a stamp, or lacks master_id or spot_id, reopens the
                    // scanner.
                    integrator.initiateScan();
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
