/*
 * Asks the server, in the background, about one prize for one user, then picks the next screen
 * from the JSON reply on the UI thread. doInBackground returns the raw body, or null on
 * IOException. onPostExecute checks the cases in order: network failure dialog, status "0" dialog,
 * then a non-empty hook_url opens a web screen. Failing that, the two ad flags both "1" open the
 * ad list, and anything else opens the native form. The context is held weakly, so if the screen
 * has been collected nothing is shown. When needFinish is set, the caller is finished after the
 * new screen starts.
 */
package mylib;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;

import jp.co.lorretix.umkapp.PrizeFormActivity;
import jp.co.lorretix.umkapp.R;
import jp.co.lorretix.umkapp.WebActivity;
import jp.co.lorretix.umkapp.WebPrizeActivity;
import jp.co.lorretix.umkapp.WebPrizeListActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PrizeCheckManager extends AsyncTask<Void, Void, String> {
    private final static String TAG = "PrizeCheck";
    /**
     * Weak so a pending request does not keep the calling screen alive; it is dereferenced again
     * in both onPostExecute and showMessageDialog.
     */
    private final WeakReference<Context> mContextRef;
    private final String mUserId;
    private final String mPrizeId;
    /**
     * Boxed flag; when true, the context is cast to Activity and finished right after each
     * successful startActivity.
     */
    private final Boolean mNeedFinish;

    public PrizeCheckManager(Context context,
                             String userId,
                             String prizeId,
                             Boolean needFinish) {
        this.mContextRef = new WeakReference<>(context);
        this.mUserId = userId;
        this.mPrizeId = prizeId;
        this.mNeedFinish = needFinish;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpManager httpManager = new HttpManager();
        String message;
        try {
            // The prize id goes into the id query parameter and the user id into uuid.
            String url = "https://api.example/api/public_html/interface/prize/get_prize_check.php?id="
                    + mPrizeId + "&uuid=" + mUserId;
            message = httpManager.doGet(url);
        } catch (IOException e) {
            // Null tells onPostExecute the request failed, which there leads to the
            // communication-failure dialog rather than a JSON parse.
            message = null;
            Log.e(TAG, e.getMessage(), e);
        }
        return message;
    }

    @Override
    protected void onPostExecute(String hookUrl) {
        // do/while(false) lets every outcome break to the end after exactly one action: a dialog
        // or one startActivity.
        do {
            if (mContextRef == null) {
                break;
            }
            Context context = mContextRef.get();
            // Null once the referenced context has been garbage collected; the result is then
            // dropped silently.
            if (context == null) {
                break;
            }

            if (hookUrl == null)
            {
                showMessageDialog("通信に失敗しました");
                break;
            }

            try {

                // A body that isn't valid JSON throws JSONException, which is logged and shown as
                // the same failure dialog as status 0.
                JSONObject json = new JSONObject(hookUrl);

                // status が0の場合はエラー
                if ("0".equals(json.optString("status", "0"))) {
                    // A reply without a status field defaults to "0", so it is treated as a
                    // failure too.
                    showMessageDialog("応募情報の取得に失敗しました");
                    break;
                }

                // A missing hook_url becomes "" and sends control to the else branch with the ad
                // and form checks.
                hookUrl = json.optString("hook_url", "");

                if (!hookUrl.equals("")) {
                    // 応募用URLの場合はWebPrizeActivityで開く
                    if (hookUrl.startsWith("https://www.station.example/present/") || hookUrl.startsWith("https://www.station.example/forms/")) {
                        // Only URLs under the two prize-form prefixes open in WebPrizeActivity;
                        // every other non-empty hook URL opens in WebActivity below.
                        Intent intent = new Intent(context, WebPrizeActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", hookUrl);
                        context.startActivity(intent);
                        // startActivity runs before finish, so the new screen is already queued
                        // when the caller closes.
                        if (mNeedFinish == true) {
                            ((Activity) context).finish();
                        }
                        break;
                    }

                    // それ以外のURLはWebActivityで開く
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("INTENT_ACTION_EXTRA_URL", hookUrl);
                    context.startActivity(intent);
                    if (mNeedFinish == true) {
                        ((Activity) context).finish();
                    }
                    break;

                }
                else {

                    // Both fields default to "", so only an explicit "1" in each selects the ad
                    // list; for example use_koukoku "1" with koukoku_timing "0" falls through to
                    // the form.
                    String useKoukoku = json.optString("use_koukoku", "");
                    String koukokuTiming = json.optString("koukoku_timing", "");

                    // 広告を利用 且つ 広告タイミングが"1"の場合
                    if (("1".equals(useKoukoku)) && ("1".equals(koukokuTiming))) {

                        // The ad page URL carries only the prize id, not the user id.
                        String webPrizeUrl = "https://api.example/api/prize_koukoku.php?id=" + mPrizeId;
                        Intent intent = new Intent(context, WebPrizeListActivity.class);

                        intent.putExtra("INTENT_ACTION_EXTRA_URL", webPrizeUrl);
                        context.startActivity(intent);
                        if (mNeedFinish == true) {
                            ((Activity) context).finish();
                        }
                        break;
                    }

                    Intent intent = new Intent(context, PrizeFormActivity.class);
                    // The native form gets the prize id as an extra under INTENT_ACTION_EXTRA_ID,
                    // not as a URL.
                    intent.putExtra("INTENT_ACTION_EXTRA_ID", mPrizeId);
                    context.startActivity(intent);
                    if (mNeedFinish == true) {
                        ((Activity) context).finish();
                    }
                    break;
                }

            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
                showMessageDialog("応募情報の取得に失敗しました");
                break;
            }
        } while (false);
    }

    /**
     * Shows a one-button message dialog, doing nothing if the weakly held context is gone.
     */
    private void showMessageDialog(String message) {
        if (mContextRef == null) {
            return;
        }
        Context context = mContextRef.get();
        if (context == null) {
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(message);
        // The listener is empty because the positive button already dismisses an AlertDialog.
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.create().show();
    }
}
