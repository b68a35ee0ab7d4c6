/*
 * Scans a QR code as soon as the screen opens and turns the result into a coupon web page.
 * onCreate reads user profile values from preferences plus an optional "checkNo" extra, then
 * launches the scanner. onActivityResult matches the scanned text against two prefixes and keeps
 * the number after the prefix in mCouponNo. After a one-second delay a Runnable builds the check
 * or get URL, opens WebCouponActivity and finishes. Text with neither prefix restarts the scan,
 * and cancelling finishes the activity.
 */
package jp.co.lorretix.umkapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class QrActivity extends BaseActivity
{
    private static final String TAG  = QrActivity.class.getSimpleName();

    /**
     * Each is read once in onCreate. Preference values default to empty strings, while checkNo is
     * null when the launching intent lacks the extra.
     */
    private String mCouponNo, mUserId, prefcode, citycode, sex, birthday, checkNo;

    static final String INTENT_EXTRA_COUPON_NO = "coupon_no";

    private IntentIntegrator integrator;

    /**
     * Created along with the activity on the main thread, so the delayed runnables run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);

        SharedPreferences pref = SpAppPref.getPref(QrActivity.this);
        mUserId = pref.getString("USER_ID","");
        prefcode = pref.getString("PREF_CODE","");
        citycode = pref.getString("CITY_CODE","");
        sex = pref.getString("GENDER_KEY","");
        birthday = pref.getString("YEAR_OF_BIRTH","");
        checkNo = getIntent().getStringExtra("checkNo");

        integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(true);
        // The result comes back through onActivityResult.
        integrator.initiateScan();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // parseActivityResult gives null for results that did not come from the scanner, and those
        // are passed on to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(result != null)
        {
            if(result.getContents() == null)
            {
                //キャンセル
                finish();
            }
            else
            {
                String coupon = result.getContents();
                if(coupon.startsWith("UmkAppCouponNo"))
                {
                    // The prefix is 14 characters, so substring(15) also drops the one character
                    // after it, e.g. "UmkAppCouponNo:123" gives "123". The get prefix is handled
                    // the same way.
                    mCouponNo = coupon.substring(15);
                    //チェック画面表示
                    handler.postDelayed(showCheckPage, 1000);
                }
                else if(coupon.startsWith("UmkGetCouponNo"))
                {
                    mCouponNo = coupon.substring(15);
                    //取得画面表示
                    handler.postDelayed(showGetPage, 1000);
                }
                else
                {
                    //QR読み取り失敗 もっかい
                    integrator.setBeepEnabled(false);
                    integrator.setOrientationLocked(true);
                    integrator.initiateScan();
                }
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The query values are read when the runnable runs, so mCouponNo must be set before it is
     * posted.
     */
    private final Runnable showCheckPage = new Runnable() {
        @Override
        public void run()
        {
            String url = "https://api.example/api/coupon2/new_coupon_check.php?coupon_no="+mCouponNo+"&user_id="+mUserId;

            //チェック番号を渡す
            if(checkNo!=null){
                url += "&check_no="+checkNo;
            }

            //都道府県コードが45以外ならcitycodeに固定の値を入れる.
            if("45".equals(prefcode)) {
                // An empty prefcode, as when none was stored, takes the fixed value in the else
                // branch.
                if(citycode!=null){
                    url += "&citycode="+citycode;
                }
            } else {
                url += "&citycode=" + "9999999";
            }

            // Sex and birthdate are left out when empty. With no stored profile the URL ends
            // "...&user_id=<id>&citycode=9999999", plus check_no if the extra was given.
            if(sex!=null && !"".equals(sex)){
                url += "&sex="+sex;
            }

            if(birthday!=null && !"".equals(birthday)){
                url += "&birthdate="+birthday;
            }

            Log.v("move", url);

            Intent intent = new Intent(QrActivity.this, WebCouponActivity.class);
            intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
            QrActivity.this.startActivity(intent);
            // Finishing here means that going back from the coupon page does not return to the
            // scanner.
            finish();
        }
    };

    private final Runnable showGetPage = new Runnable() {
        @Override
        public void run()
        {
            // get_no carries the number read after the "UmkGetCouponNo" prefix.
            String getUrl = "https://api.example/api/coupon2/new_coupon_get.php?get_no="+mCouponNo+"&user_id="+mUserId;

            Intent intent = new Intent(QrActivity.this, WebCouponActivity.class);
            intent.putExtra("INTENT_ACTION_EXTRA_URL", getUrl);
            QrActivity.this.startActivity(intent);
            finish();
        }
    };
}
