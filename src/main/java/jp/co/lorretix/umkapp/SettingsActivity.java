/*
 * Settings menu screen in which each row opens another screen. Several rows open server pages by
 * passing a URL in the INTENT_ACTION_EXTRA_URL extra to WebActivity or WebChoiceActivity. URLs
 * that identify the user append the USER_ID saved in SpAppPref, and the area page also sends the
 * push token. The app's version name is shown in the version_no view.
 */
package jp.co.lorretix.umkapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import mylib.AppVersion;
import mylib.ViewUtils;

public class SettingsActivity extends BaseActivity {
	
	static final boolean DEBUG = false;
	static final String TAG = "SettingsActivity";
	
    /***************************************
    *    アクティビティ/フラグメント
    ****************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		
		findViewById(R.id.item_setting_notification).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.protect(v);            //ダブルクリック対策
				
				Intent intent = new Intent(SettingsActivity.this, SettingNotificationActivity.class);
                startActivity(intent);
			}
		});

		findViewById(R.id.item_setting_area).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.protect(v);            //ダブルクリック対策
				
				Intent intent = new Intent(SettingsActivity.this, WebActivity.class);
				SharedPreferences pref = SpAppPref.getPref(SettingsActivity.this);
	        	// A missing USER_ID or PUSH_TOKEN becomes an empty query value. The type parameter
	        	// is fixed at 2.
	        	intent.putExtra("INTENT_ACTION_EXTRA_URL", String.format("https://api.example/api/public_html/setting_push_area.php?uuid=%s&token=%s&type=%s", pref.getString("USER_ID", ""),pref.getString("PUSH_TOKEN", ""),2));
				startActivity(intent);
			}
		});

		findViewById(R.id.item_setting_user_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.protect(v);            //ダブルクリック対策
				
				Intent intent = new Intent(SettingsActivity.this, SettingUserInfoActivity.class);
                startActivity(intent);
			}
		});
		
		findViewById(R.id.item_history).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.protect(v);            //ダブルクリック対策
				
				Intent intent = new Intent(SettingsActivity.this, NotificationHistoryActivity.class);
				intent.putExtra("tab", "push");
				startActivity(intent);
			}
		});

		findViewById(R.id.item_oshirase_shisyakai).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.protect(v);            //ダブルクリック対策
				
				SharedPreferences pref = SpAppPref.getPref(SettingsActivity.this);
                String uuid = pref.getString("USER_ID", "");

                // The saved user ID is appended as stored, and an empty string if none is saved.
                String url =  "https://api.example/api/public_html/movie_list.php?uuid=" + uuid;
                Intent intent = new Intent(SettingsActivity.this, WebActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                startActivity(intent);
			}
		});

		findViewById(R.id.item_oshirase_question).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.protect(v);            //ダブルクリック対策

				SharedPreferences pref = SpAppPref.getPref(SettingsActivity.this);
				String uuid = pref.getString("USER_ID", "");

				String url =  "https://api.example/api/question/contact.php?uuid=" + uuid;
				// Unlike the other pages, the contact page opens in WebChoiceActivity.
				Intent intent = new Intent(SettingsActivity.this, WebChoiceActivity.class);
				intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
				startActivity(intent);
			}
		});

		findViewById(R.id.item_setting_terms_of_use).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.protect(v);            //ダブルクリック対策
				
				Intent intent = new Intent(SettingsActivity.this, WebActivity.class);
	            intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://api.example/api/public_html/terms_of_service.php");
	            startActivity(intent);
			}
		});
		
		// Reads the version through the application instance rather than this activity's context.
		String versionName = AppVersion.getVersionName(CustomApplication.getInstance());
		((TextView)findViewById(R.id.version_no)).setText(versionName);
	}

}
