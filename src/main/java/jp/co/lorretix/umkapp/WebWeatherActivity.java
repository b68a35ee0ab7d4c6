/*
 * Shows a weather web page for the saved point code in an in-app WebView and lets the user switch
 * city from a Spinner. onCreate builds the first URL from the WEATHER_POINT preference and the
 * intent extras. It fills the Spinner from the city list held on the application model, or, when
 * that list is null, through loadCityData, which downloads and filters the list off the main
 * thread and then calls createAddrAreaSpinner. Every navigation inside the page passes through
 * commonShouldOverrideUrlLoading, which keeps http(s) pages on the allowed hosts in the WebView
 * and hands everything else to another app. The WebView follows the activity's pause, resume and
 * destroy calls.
 */
package jp.co.lorretix.umkapp;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.util.ArrayList;

import mylib.HttpManager;
import mylib.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebWeatherActivity extends BaseActivity {
    static final String TAG = WebWeatherActivity.class.getSimpleName();
    static final boolean DEBUG = false;
    /**
     * Extra keys read in onCreate; both default to false, so an intent without them opens the
     * today detail page.
     */
    public static final String INTENT_ACTION_EXTRA_IS_SISUU = "INTENT_ACTION_EXTRA_IS_SISUU";
    public static final String INTENT_ACTION_EXTRA_TOMORROW = "INTENT_ACTION_EXTRA_TOMORROW";
    WebView webView;
    TextView weatherPlaceTv;
    /**
     * Stays true until the Spinner's first onItemSelected call, which then only updates the place
     * label, so the page loaded in onCreate is not reloaded at once; every later selection loads
     * the chosen city.
     */
    Boolean isFirstSpinner = true;
    /**
     * City code for the first page and for the Spinner's initial selection, read once in onCreate;
     * choosing another city in the Spinner does not change it or the preference.
     */
    private String pointCode;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_weather);

        // intentから表示条件を受け取る
        Intent intent = getIntent();
        // Falls back to the literal code when no point has been saved.
        pointCode = SpAppPref.getPref(this).getString("WEATHER_POINT", "4520100");
        Boolean isSisuu = intent.getBooleanExtra(INTENT_ACTION_EXTRA_IS_SISUU, false);
        Boolean isTomorrow = intent.getBooleanExtra(INTENT_ACTION_EXTRA_TOMORROW, false);
        String url;
        // The sisuu flag takes priority: when it is true the weather_detail2 page is used and
        // isTomorrow is ignored; otherwise isToday is "0" for tomorrow and "1" for today.
        if (isSisuu) {
            url = "https://api.example/api/public_html/weather_detail2.php?citycode=" + pointCode;
        }
        else {
            url = "https://api.example/api/public_html/weather_detail.php?citycode=" + pointCode + "&isToday=" + (isTomorrow ? "0" : "1");
        }

        weatherPlaceTv = findViewById(R.id.wd_weather_point);
        // 県内の市区町村名、コードをリストにセットする(キャッシュがあれば、キャッシュから取り出す)
        if (((CustomApplication) getApplicationContext()).getModel().getCityList() == null) {
            // Once the model holds a city list, later visits build the Spinner synchronously.
            // loadCityData returns at once, and its callback runs on the main thread only after
            // onCreate has finished, by which point webView exists.
            loadCityData();
        } else {
            createAddrAreaSpinner();
        }
        // Webviewを設定
        webView = new WebView(this);
        FrameLayout mFrameLayout = (FrameLayout) findViewById(R.id.contents_frame);
        // Inserted at index 0, the WebView is drawn first, so any other children of contents_frame
        // appear above it.
        mFrameLayout.addView(webView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // JavaScript and DOM storage are enabled for the loaded pages; the lint warning is
        // suppressed by the annotation on onCreate.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setDomStorageEnabled(true);
        // キャッシュの削除
        webView.clearCache(true);
        // 指定URLの表示
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient() {
        });
        // Both overloads delegate to one check, because older WebView versions call the String
        // form and newer ones the WebResourceRequest form, so the routing rules live in one place.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                return commonShouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

        });
        webView.setVisibility(View.VISIBLE);

        // The header back and close buttons only finish this activity, unlike the hardware back
        // key handled in dispatchKeyEvent.
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            /**
             * クリックされたときに呼び出されます。
             *
             * @param view クリックされたビュー。
             */
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * 県内の市区町村コード・名前を取得してArrayListに入れる。
     */
    private void loadCityData() {
        // Runs on the thread-pool executor, so it does not wait behind other AsyncTasks on the
        // default serial executor; onPostExecute runs on the main thread, where views and the
        // model may be touched.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... param) {
                HttpManager httpManager = new HttpManager();
                String result = null;
                try {
                    // 市区町村一覧APIのURL
                    result = httpManager.doGet("https://api.example/api/public_html/interface/get_city_list.php");
                } catch (IOException e) {
                    // A network failure becomes null, which onPostExecute reports with the server
                    // error dialog.
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONArray array = new JSONArray(result);
                    ArrayList<String[]> cityArr = new ArrayList<String[]>();
                    for (int i = 0, size = array.length(); i < size; i++) {
                        // Each element is cast to a JSON object; entries without a citycode are
                        // skipped, and a missing name becomes an empty string.
                        JSONObject jObj = (JSONObject) array.get(i);
                        String cityCode = JSONUtils.optString(jObj, "citycode", "");
                        if (cityCode.equals("")) continue;
                        String cityName = JSONUtils.optString(jObj, "cityname", "");

                        // 県を取得
                        String level1 = cityCode.substring(0, 2);

                        // 宮崎県
                        if ("45".equals(level1)) {
                            // Only codes whose first two characters are "45" are kept, each stored
                            // as {code, name}; for example "4520100" passes while a code starting
                            // "13" is dropped.
                            cityArr.add(new String[]{cityCode, cityName});
                        }
                    }
                    ((CustomApplication) getApplicationContext()).getModel().setCityList(cityArr);
                    // The filtered list replaces whatever the model held before the Spinner is
                    // built, so createAddrAreaSpinner reads the new list.
                    createAddrAreaSpinner();
                } catch (JSONException e) {
                    // Text that is not a valid JSON array leads to the same dialog as a network
                    // failure.
                    showServerErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Spinnerにリストをセットする。
     */
    private void createAddrAreaSpinner() {

        // PairAdapterにcityCodeとcityNameをセット
        PairAdapter addr_area_quart_adapter = new PairAdapter(this, R.layout.rnb_spinner_none);
        // The closed Spinner and its dropdown rows use separate layouts.
        addr_area_quart_adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);

        // A null list leaves the adapter empty; for each entry, index 0 becomes the key (the code)
        // and index 1 the shown label (the name).
        ArrayList<String[]> addr_area_quart_map = ((CustomApplication) getApplicationContext()).getModel().getCityList();
        if (addr_area_quart_map != null) {
            // AddrObjectにKeyとValueを追加
            for (int i = 0; i < addr_area_quart_map.size(); i++) {
                String[] data = addr_area_quart_map.get(i);
                addr_area_quart_adapter.add(new KeyValuePair(data[0], data[1]));
            }
        }
        final Spinner selectWeatherAreaSpinner = (Spinner) findViewById(R.id.webWeatherAreaSp);
        selectWeatherAreaSpinner.setAdapter(addr_area_quart_adapter);

        // プリファレンスに保存されている地点コードの地点をデフォルトで選択状態にする
        for (int i = 0; i < addr_area_quart_adapter.getCount(); i++) {
            // Linear search for pointCode: the first matching entry is selected and its name
            // shown. When nothing matches, no selection is set here.
            KeyValuePair value = addr_area_quart_adapter.getItem(i);
            String key = value.getKey();
            if (pointCode.equals(key)) {
                selectWeatherAreaSpinner.setSelection(i);
                // 地点名
                weatherPlaceTv.setText(addr_area_quart_adapter.getItem(i).getValue());
                break;
            }
        }

        // The listener is attached after setSelection, and it also sets the label, so the label is
        // written both in the loop above and on the Spinner's own callback.
        selectWeatherAreaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                KeyValuePair keyValuePair = (KeyValuePair) selectWeatherAreaSpinner.getSelectedItem();
                // Key= 市区町村コード Value= 市区町村名
                String key = keyValuePair.getKey();
                String value = keyValuePair.getValue();
                // 選択された地名を表示
                weatherPlaceTv.setText(value);
                // 初回は何もしない
                if (isFirstSpinner) {
                    isFirstSpinner = false;
                } else {
                    // Later selections always load the today detail page for the chosen code,
                    // whichever page onCreate opened.
                    webView.loadUrl("https://api.example/api/public_html/weather_detail.php?citycode=" + key + "&isToday=1");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // 空の実装
            }
        });
    }

    // 共通のURL判定処理
    private boolean commonShouldOverrideUrlLoading(String url) {
        // Returning true stops the WebView from loading the URL; false lets it load in place.
        // Schemes other than http and https, such as tel: or mailto:, go to whichever app handles
        // them.
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            Uri uri = Uri.parse(url);
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }

        // Check if the file extension corresponds to a Pdf file.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // getFileExtensionFromUrl gives the extension without the dot, or an empty string when
        // there is none, so a URL ending in report.pdf yields "pdf" and is opened outside the app.
        if (extension != null && extension.contains("pdf")) {
            Uri uri = Uri.parse(url);
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }

        Boolean hostName_valid = false;

        Uri uri = Uri.parse(url);

        if (uri.getHost() != null && uri.getHost().contains("station.example")) {
            hostName_valid = true;
        } else if (url.startsWith("https://api.example/api/")) {
            hostName_valid = true;
        }

        // 許可されたドメインとAPI内のURLのみアプリ内で遷移可能として
        // それ以外の場合は、外部ブラウザで開く。
        if (!hostName_valid) {
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }

        return false;
    }

    /**
     * Start activity without throwing.
     *
     * @param intent Self-explanatory.
     * @return always false.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing handler is only logged, so a link that no app can open does nothing
            // visible and the page stays as it was.
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The hardware back key never walks WebView history. On key down it brings MainActivity
        // forward, with CLEAR_TOP finishing the activities above it and SINGLE_TOP reusing the
        // existing instance, and it consumes the event.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void showServerErrorDialog() {
        // Keeps a late network result from raising a dialog for an activity that is already
        // finishing.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_network_ng_3);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarding the lifecycle lets the WebView pause and resume its own processing along with
        // the activity; the null check matches the field being cleared in onDestroy.
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Child views are removed and history and cache cleared before destroy; the field is then
        // nulled so the pause and resume guards skip it.
        super.onDestroy();
        if (webView != null) {
            webView.removeAllViews();
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }

    }

}
