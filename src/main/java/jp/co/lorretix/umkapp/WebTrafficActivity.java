package jp.co.lorretix.umkapp;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;

public class WebTrafficActivity extends WebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // クローズボタンを非表示にする
        findViewById(R.id.ic_close).setVisibility(View.GONE);
	}

	@Override
	void initWebSettings(WebSettings setting) {
		super.initWebSettings(setting);

		// ズーム操作を禁止する
		setting.setBuiltInZoomControls(false);
	}
}
