package jp.co.lorretix.umkapp;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import jp.co.lorretix.umkapp.service.StepSensorService;

import mylib.EnpDb;
import mylib.PrizeCheckManager;

import org.apache.commons.io.FilenameUtils;

public class WebHosuuActivity extends BaseActivity  {

	/**
	 * Callers must put the start URL under this key; an absent extra leaves firstPageUrl null.
	 */
	static final String INTENT_ACTION_EXTRA_URL = "url";

	WebView webView;
	static final String TAG = "WebHosuu";

	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Start page: goBack finishes the activity when the WebView shows it, and reloads it when no
	 * history step applies.
	 */
	private String firstPageUrl = "";

	private int backPageIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Firebase Analytics //

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// Firebase Analytics(ここまで) //
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setContentView(R.layout.activity_web2);

		// Pressing OK on this dialog finishes the activity, and returning here leaves webView null
		// with no listeners set, which is why goBack, onResume, onPause and onDestroy check
		// webView for null.
		if (!AppModel.checkNetwork(this)) {
			showServerErrorDialog();
			return;
		}

		// -------------------
        // ヘッダーの「戻る」ボタンの処理
        // -------------------

        ImageView headerBackButton = (ImageView) findViewById(R.id.btnHeaderBack);

        // Same path as the hardware back key in dispatchKeyEvent.
        headerBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goBack();
            }
        });

		// -------------------
		// ヘッダーの「閉じる」ボタンの処理
		// -------------------

		findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(WebHosuuActivity.this, MainActivity.class);
				// CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instance and
				// removes the activities above it, instead of stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});


		Intent intent = getIntent();

		// URLを取得
		firstPageUrl =intent.getStringExtra(INTENT_ACTION_EXTRA_URL);

		webView = (WebView)findViewById(R.id.webView);

		// Blocks http subresources on https pages.
		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

		// javascript有効化
		webView.getSettings().setJavaScriptEnabled(true);

		// javascriptインターフェース追加
        webView.addJavascriptInterface(new RnbHosuuJavascriptInterface(this), "jsIF");
		
		// ピンチイン・ピンチアウト有効化
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		
		// スクロ−ルバーのスタイルＳｅｔ
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		webView.getSettings().setDomStorageEnabled(true);

		// The cache is cleared on the next lines, so the first load still goes to the network even
		// with this cache-first mode.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // キャッシュクリア
		webView.clearCache(true);

		// 画面表示
		webView.loadUrl(firstPageUrl);

        // Logged once per creation, not on each page load.
        mFirebaseAnalytics.logEvent("umk_pedometer_steps", new Bundle());

		// javascript用webchromeclientを設定
		webView.setWebChromeClient(new WebChromeClient () {
		});
		
		// ロード完了時のイベントを設定
		// WebViewClientクラスを継承
		webView.setWebViewClient(
			new WebViewClient() {
				       
				@Override
				public boolean shouldOverrideUrlLoading( WebView view, String url ) {
					// Both overloads delegate to the same routing, so behaviour does not depend on
					// which one the platform calls.
					return commonShouldOverrideUrlLoading(url);
                 }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return commonShouldOverrideUrlLoading(request.getUrl().toString());
                }

				@Override
				public void onPageStarted( WebView view, String url, Bitmap favicon ) {
				}
		   } );
		
		// WebViewを表示
		webView.setVisibility( View.VISIBLE );

		// From API 29, step counting needs the ACTIVITY_RECOGNITION runtime permission, so it is
		// requested here when it is missing.
		if(Build.VERSION.SDK_INT>=29) {
			// パーミッション
			if( !checkSensorPermissions() ){
				requestSensorPermissions();
			}
		}

}


	/**
	 * Picks the back target in priority order. On the start page it finishes. On the ranking page
	 * it jumps to the recorded index. Otherwise it steps back in WebView history and falls back to
	 * reloading firstPageUrl.
	 */
	private void goBack() {

		if (webView == null) {
			finish();
			return;
		}

		String currentUrl = webView.getUrl();

		// --------------------------
		// 現在表示されているページが最初のページの場合
		// --------------------------

		if (currentUrl.equals(firstPageUrl)) {
			finish();
			return;
		}

		// --------------------------
		// ランキング表示ページからの戻りの場合
		// --------------------------

		if (currentUrl.startsWith("https://api.example/api/pedometer/pedometer_ranking.php")) {

			if (backPageIndex >= 0) {

				// Example: the ranking link is followed at index 3 and the ranking page sits at
				// index 4, so backSteps = 3 - 4 = -1, one step back. If the user moves on to
				// another ranking page at index 6, backSteps = -3.
				int currentIndex = webView.copyBackForwardList().getCurrentIndex();
				int backSteps = backPageIndex - currentIndex; // マイナス数値になる

				if (webView.canGoBackOrForward(backSteps)) {
					webView.goBackOrForward(backSteps);
					backPageIndex = -1;
					return;
				} else {
					// An out-of-range offset is dropped, and the code falls through to reloading
					// the start page.
					backPageIndex = -1;
				}

			}

			// 親（メニューの呼び出し元）のページがうまく取得できなかったら最初のページに戻る
			webView.loadUrl(firstPageUrl);

			return;
		}

		// --------------------------
		// それ以外の場合
		// --------------------------

		if (webView.canGoBack()) {
			// With no history the start page is loaded again instead of closing the screen.
			webView.goBack();
		} else {
			webView.loadUrl(firstPageUrl);
		}
	}

	/**
	 * Returns true when the URL is handled here and false to let the WebView load it. Custom
	 * schemes are checked first, exact links with equals and prefixed ones with startsWith.
	 * Non-http schemes and http(s) URLs outside the API base then go to an external app. Other API
	 * URLs load in place, and two page names are logged as analytics events.
	 */
	private boolean commonShouldOverrideUrlLoading(String url) {
		if("umkapp://pedometer_setting".equals(url)){
			// Loading the mapped https page and returning true stops the WebView from loading the
			// custom link itself.
			webView.loadUrl(addQueryOnCustomUrl("https://api.example/api/pedometer/pedometer_setting.php"));
			mFirebaseAnalytics.logEvent("umk_pedometer_setting", new Bundle());
			return true;
		}
		else if ("umkapp://pedometer_campaign_list".equals(url)) {
			webView.loadUrl(addQueryOnCustomUrl("https://api.example/api/pedometer/pedometer_campaign_list.php"));
			mFirebaseAnalytics.logEvent("umk_pedometer_campaign_list", new Bundle());
			return true;
		}
		else if (url.startsWith("umkapp://pedometer_ranking")) {

            // Records the current index before the ranking page is pushed, so goBack can return to
            // the page that opened it.
            backPageIndex = webView.copyBackForwardList().getCurrentIndex();

			// パラメータ部分以外の判定は終わっているのでランキングページへ遷移
			Uri uri = Uri.parse(url);
			// パラメータを取得
			String queryPart = uri.getQuery();
			String rankingUrl;
			if(queryPart == null || queryPart.length() == 0){
				rankingUrl = "https://api.example/api/pedometer/pedometer_ranking.php";
			} else {
				rankingUrl = "https://api.example/api/pedometer/pedometer_ranking.php?" + queryPart;
			}

			webView.loadUrl(rankingUrl);
			mFirebaseAnalytics.logEvent("umk_pedometer_ranking", new Bundle());
			return true;
		}
		else if(url.startsWith("umkapp://pedometer_history")){
			webView.loadUrl(addQueryOnCustomUrl("https://api.example/api/pedometer/pedometer_history.php"));
			mFirebaseAnalytics.logEvent("umk_pedometer_history", new Bundle());
			return true;
		}
		else if("umkapp://osSettingPrivacy".equals(url)){
			// Opens this app's own details screen in system settings, where the user can change
			// its permissions.
			String dst = "package:" + getPackageName();
			startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse(dst)));
			return true;
		}
		else if(url.startsWith("in-app://prize/")){
			// 景品画面起動処理
			// 画面で指定されたパラメータ
			String prize_id = url.substring("in-app://prize/".length());
			if(prize_id.isEmpty()) return true; // なにもしない
			// 景品画面表示
			movePrizePage(prize_id);
			return true;
		}
		else if(url.startsWith("in-app://web/")){
			// アプリ内WEB起動処理
			// 画面で指定されたパラメータ
			String _url = url.substring("in-app://web/".length());
			Uri uri = Uri.parse(_url);
			if(uri == null) return true; // なにもしない
			String host =uri.getHost();
			if(host != null) {
				// Only the listed domain, its subdomains and URLs under the API base open in
				// WebActivity, under the extra key "INTENT_ACTION_EXTRA_URL". A null host or any
				// other host goes to an external app.
				if (host.equals("lorretix.co.jp") || host.endsWith(".lorretix.co.jp") || _url.startsWith("https://api.example/api/")) {
					Intent intent = new Intent(this, WebActivity.class);
					intent.putExtra("INTENT_ACTION_EXTRA_URL", _url);
					startActivity(intent);
					return true;
				}
			}
			// それ以外はブラウザ起動
			startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
			return true;
		}
		else if(url.startsWith("out-app://web/")){
			// アプリ外WEB起動処理
			// 画面で指定されたパラメータ
			String _url = url.substring("out-app://web/".length());
			Uri uri = Uri.parse(_url);
			if(uri == null) return true; // なにもしない
			// ブラウザ起動
			startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
			return true;
		}
		else if("umkapp://isPedometerEnabled=true".equals(url)){
			// アプリ使用同意した　歩数計表示OK
			SharedPreferences.Editor editor = SpAppPref.getPref(this).edit();
			// This flag is the second condition startStepService checks before starting the
			// service.
			editor.putBoolean("sp.stepsensor.user.available", true);
			editor.apply();

			// initDB is called before mDb is read.
			CustomApplication.getInstance().getModel().initDB();
			EnpDb mDb = CustomApplication.getInstance().getModel().mDb;

			// 昨日の情報を削除
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, -1);
			// Deletes yesterday's step log; Calendar.MONTH counts from 0, hence the + 1.
			mDb.deleteSmartStepLog(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH) + 1,
					calendar.get(Calendar.DATE));
			// LATEST_STEP関連のDB情報を削除（-1を設定）
			mDb.writeUtilityTable("LATEST_STEP", (long)-1);
			mDb.writeUtilityTable("LATEST_TIME", (long)-1);

			startStepService();
			return true;
		}
		else if("umkapp://isPedometerEnabled=false".equals(url)){
			// アプリ未同意 機能無効
			SharedPreferences.Editor editor = SpAppPref.getPref(this).edit();
			// Clearing the flag stops startStepService from restarting the service on later
			// resumes, and any running instance is stopped through the application context.
			editor.putBoolean("sp.stepsensor.user.available", false);
			editor.apply();

			// サービスを止める
			Intent intent = new Intent(CustomApplication.getInstance(), StepSensorService.class);
			CustomApplication.getInstance().stopService(intent);

			return true;
		}

		// 通常のリンク処理
		if (!url.startsWith("http:") && !url.startsWith("https:")) {
			Uri uri = Uri.parse(url);
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
			return true;
		}

        // http(s) URLs on any host outside the API base open externally, including plain http
        // URLs.
        if (!(url.startsWith("https://api.example/api/"))) {
			Uri uri = Uri.parse(url);
			startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
			return true;
        } else {
            // 末尾がPDFファイルの場合のみブラウザで表示させる
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);
            // Uses contains, so any extension with "pdf" in it matches.
            if (ext != null && ext.contains("pdf")) {
                Uri uri = Uri.parse(url);
                startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
        }

		// Reached only for API URLs the WebView loads itself. For example,
		// .../pedometer_nickname.php?x=1 has the path .../pedometer_nickname.php and the file name
		// pedometer_nickname.php. A malformed URL only prints the trace, and the page still loads.
		try {
			String apiPath = new URL(url).getPath();
			String fileName = FilenameUtils.getName(apiPath);
			if(fileName != null){

				if(fileName.equals("pedometer_campaign_detail.php")){
					mFirebaseAnalytics.logEvent("umk_pedometer_campaign_detail", new Bundle());
				}
				else if(fileName.equals("pedometer_nickname.php")){
					mFirebaseAnalytics.logEvent("umk_pedometer_nickname", new Bundle());
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return false;
	}

	// customアプリのURLにクエリを追加
	private String addQueryOnCustomUrl(String url){
		String uuid = SpAppPref.getPref(this).getString("USER_ID", "");
		// The "?" is always added, so callers pass base URLs without a query.
		return url + "?uuid=" + uuid;
	}

	private boolean checkSensorPermissions() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION)
				== PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

    // REQUEST CODE
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE_SENSOR = 1;

	private void requestSensorPermissions() {
		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
				REQUEST_PERMISSIONS_REQUEST_CODE_SENSOR);
	}

    /**
     * The OK button's listener does nothing, so pressing it only closes the dialog.
     */
    private void showMessageDialog(String msg) {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage(msg);
        ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        ad.create().show();

    }

    /**
	 * 景品画面起動処理
	 */
	private void movePrizePage(String prize_id){
		SharedPreferences pref = SpAppPref.getPref(this);
		String uuid = pref.getString("USER_ID", "");

		PrizeCheckManager prizeCheckManager = new PrizeCheckManager(this, uuid, prize_id, false);

		// Runs on the thread-pool executor, so it does not queue behind other AsyncTasks on the
		// default serial executor.
		prizeCheckManager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Returns false in every case, and callers ignore the value; a missing handler is only logged,
	 * so the tap has no visible effect.
	 */
	boolean startActivitySafely( Intent intent ) {
	    try {
	        startActivity(intent);
	    } catch (ActivityNotFoundException e) {
	        Log.e("WebView", "Unable to launch. intent=" + intent, e);
	    }
        return false;
	}
	
	@Override
	public boolean dispatchKeyEvent( KeyEvent keyEvent ) {
		// Only ACTION_DOWN events are intercepted; the menu key is swallowed, and the back key
		// goes to goBack instead of the default finish.
		if( keyEvent.getAction() == KeyEvent.ACTION_DOWN ) {
			if( keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU ) {
				return true;
			}
			if( keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
				goBack();
				return true;
			}
		}
		return super.dispatchKeyEvent(keyEvent);
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	// サーバー通信エラー時のダイアログ表示
	private void showServerErrorDialog(){
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_network_ng);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				finish();
			}
		});
		builder.create().show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs only when onCreate got past the network check; each return to the screen retries
		// starting the step service and reloads the current page.
		if(webView != null){
			webView.onResume();
			startStepService();
			webView.reload();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(webView != null){
			// Stops any load in progress before the WebView is paused.
			webView.stopLoading();
			webView.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After destroy the field is nulled, so later calls see the same null state as a failed
		// network check.
		if(webView != null){
			webView.removeAllViews();
			webView.clearHistory();
			webView.clearCache(true);
			webView.destroy();
			webView = null;
		}
	}

	/**
	 * Starts StepSensorService only when no running service reports its class name and both
	 * preferences allow it. sp.stepsensor.available defaults to true, but
	 * sp.stepsensor.user.available defaults to false, so nothing starts until consent is given. On
	 * newer platforms getRunningServices lists only the caller's own services, which is enough for
	 * this check.
	 */
	private void startStepService(){
		// 歩数計サービス起動（サービスがまだ動いていなければ）
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceInfos = manager.getRunningServices(Integer.MAX_VALUE);
		final String SERVICE_CLASS_NAME = StepSensorService.class.getName();
		boolean stepSensorLive = false;
		for(ActivityManager.RunningServiceInfo info : serviceInfos){
			if(info.service.getClassName().equals(SERVICE_CLASS_NAME)) {
				stepSensorLive = true;
				break;
			}
		}
		if(!stepSensorLive){
			SharedPreferences pref = SpAppPref.getPref(this);
			boolean stepsensorAvailable = pref.getBoolean("sp.stepsensor.available", true);
			boolean isUserAvailable = pref.getBoolean("sp.stepsensor.user.available", false);
			if(stepsensorAvailable && isUserAvailable){
				// initializing model here
				((CustomApplication)getApplicationContext()).getModel().initDB();
				StepSensorService.start(this);
			}
		}
	}
}
