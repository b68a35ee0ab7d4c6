/*
 * Shows the shopping prize list in a WebView, reusing the fields and initWebView of
 * WebPrizeListActivity after setting activity_prize_list and adding a new WebView to
 * contents_frame. A URL from the INTENT_ACTION_EXTRA_URL extra is loaded when one is given.
 * Otherwise the payment prize list URL is built from the stored USER_ID.
 */
package jp.co.lorretix.umkapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * ショッピング景品一覧ページ表示Activity
 *
 */
public class WebPaymentPrizeListActivity extends WebPrizeListActivity {




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_prize_list);

		mAnalytics = FirebaseAnalytics.getInstance(this);


		mMainContents = (FrameLayout) findViewById(R.id.contents_frame);

		// サブヘッダーのタイトルを設定
		final TextView vSubHeader = (TextView) findViewById(R.id.prize_sub_header);
		vSubHeader.setText("\u30b7\u30e7\u30c3\u30d4\u30f3\u30b0");

		mWv = new WebView(this);
		mMainContents.addView(this.mWv, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		super.initWebView();

		Intent intent = getIntent();
		if (intent != null) {
			final String url = intent.getStringExtra("INTENT_ACTION_EXTRA_URL");
			if (url != null) {
				mWv.loadUrl(url);
				return;
			}
		}

		SharedPreferences pref = SpAppPref.getPref(this);
		String uuid = pref.getString("USER_ID", "");

		// 取れなかったときのためにURL作成
		mWv.loadUrl("https://api.example/api/public_html/prize_payment_list.php?is_appli=2&user_id=" + uuid);
	}
}
