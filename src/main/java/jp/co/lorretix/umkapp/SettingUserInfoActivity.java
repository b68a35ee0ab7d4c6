/*
 * Shows and edits the user's profile and address, which are kept in SpAppPref preferences.
 * onCreate binds the fields and then takes one of two paths. If the application model already
 * holds a prefecture list, it builds the form right away. Otherwise it fetches the prefecture list
 * and then the city list from the server, and builds the form only after both finish. Building the
 * form sets up the prefecture, city and gender spinners, fills the text fields from saved values
 * and prepares the back-key warning. The OK button checks the mail address and, if it passes,
 * writes every field back through update_setting. A failed or unparsable fetch shows a dialog that
 * closes the screen.
 */
package jp.co.lorretix.umkapp;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.util.ArrayList;

import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.SaveSettingDialog;
import mylib.StringUtils;
import mylib.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingUserInfoActivity extends BaseActivity {

	static final boolean DEBUG = false;
	static final String TAG = "SettingUserInfoActivity";
	
	/**
	 * The three spinners stay null until the lists have loaded and initSpinner_area and
	 * initSpinner_gender have run. update_setting reads all three, so it must not run before then.
	 */
	private Spinner mSpinner_gender;
	private Spinner mSpinner_pref;
	private Spinner mSpinner_city;
	private EditText mZipcodeText;
	private EditText mCityText;
	private EditText mTownText;
	private EditText mRoomText;
	private EditText mUserNameText;
	private EditText mFuriganaText;
	private EditText mContributionNameText;
	private EditText mMailText;
	private EditText mTelText;
	
	/**
	 * The array index becomes the stored GENDER_KEY. Each name appears one position later in the
	 * spinner because of a blank first item.
	 */
	private final String[] GENDER_LIST = {"男性", "女性"};
	/**
	 * Rows are {code, name}. The list starts empty and is replaced by the one held in the
	 * application model.
	 */
	private ArrayList<String[]> mPrefList = new ArrayList<>();
	//ページ作成時のみ比較用
	private ArrayList<String[]> mCityList = new ArrayList<>();
	
	//前の画面に戻るときのアラート
	AlertDialog.Builder mDispHomeDialog;
	/**
	 * Built anew on every failed check, so it carries the current mInputErrMsg.
	 */
	AlertDialog.Builder mInputErrDialog;
    String mInputErrMsg;
	
    /***************************************
    *    アクティビティ/フラグメント
    ****************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.activity_setteing_user_info);

		mZipcodeText = findViewById(R.id.setting_zipcode_edit);
		mCityText = findViewById(R.id.setting_city_edit);
		mTownText = findViewById(R.id.setting_town_edit);
		mRoomText = findViewById(R.id.setting_room_edit);
		mUserNameText = findViewById(R.id.setting_user_name_edit);
		mFuriganaText = findViewById(R.id.setting_furigana_edit);
		mContributionNameText = findViewById(R.id.setting_contribution_name_edit);
		mMailText = findViewById(R.id.setting_mail_edit);
		mTelText = findViewById(R.id.setting_tel_edit);

		findViewById(R.id.setting_ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.protect(v);            //ダブルクリック対策
				// The spinners exist only once the lists have loaded; until then OK does nothing.
				if (mSpinner_pref == null) return;
				String[] errorMsg = new String[1];
				// A blank mail address skips validation and is saved as entered. On failure the
				// check leaves its message in errorMsg[0], which becomes the dialog text.
				if (!StringUtils.isEmptyTrm(mMailText.getText().toString()) && !AppModel.isValidMailAddress(mMailText.getText().toString(),errorMsg)) {
					mInputErrMsg = errorMsg[0];
					createInputErrAlertDialog();
					mInputErrDialog.show();
				}
				else {
					// update_setting commits before the dialog appears, so the values are already
					// stored when the user sees it.
					update_setting();
					SaveSettingDialog saveDialog = new SaveSettingDialog(SettingUserInfoActivity.this);
					saveDialog.show();
				}
			}
		});
		
        //プリフェクチャードロップダウンデータロード
        mPrefList = ((CustomApplication)getApplicationContext()).getModel().getPrefList();
    	// An absent or empty cached list starts the fetch chain. In that case the form is built in
    	// loadCityData's onPostExecute instead of here.
    	if ((mPrefList == null) || (mPrefList.size() == 0)) {
    		loadPrefData();
    	}
    	else {
        	// This cached path skips the city fetch, so initSpinner_area uses whatever city list
        	// the model holds, possibly none.
        	initSpinner_area();
        	initSpinner_gender();

    		set_setting();
    		createHomeAlertDialog();
    	}
	}

    /***************************************
     *    初期化
     ****************************************/
    private void showServerErrorDialog() {
    	//エラーダイアログ表示
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // The dialog can't be cancelled and OK finishes the activity, so the screen can't be used
        // after a load failure.
        dialog.setCancelable(false);
        dialog.setMessage(R.string.msg_network_ng_3);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				finish();
			}
		});
        dialog.create().show();
    }
    
    private void loadPrefData() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HttpManager http = new HttpManager();
                String ret = null;

                try {
                    // On IOException the result stays null, which onPostExecute treats as a server
                    // error.
                    ret = http.doGet("https://api.example/api/public_html/interface/get_pref_list.php");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return ret;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    showServerErrorDialog();
                    return;
                }

                try {
                    JSONArray ja = new JSONArray(result);
                    ArrayList<String[]> lists = new ArrayList<>();
                    int len = ja.length();

                    for (int i=0; i<len; i++) {
                        JSONObject job = (JSONObject)ja.get(i);
                        String code = JSONUtils.optString(job, "prefcode", "");
                        // Entries without a prefcode are dropped, and a missing prefname becomes
                        // an empty string.
                        if (!code.equals("")) {
	                        String name = JSONUtils.optString(job, "prefname", "");
	
	                        lists.add(new String[]{code, name});
                        }
                    }

					((CustomApplication)getApplicationContext()).getModel().setPrefList(lists);

					// Cities are fetched only after the prefecture list is stored, so the two
					// requests run one after the other and the form is built once.
					loadCityData();

                } catch (JSONException e) {
                    showServerErrorDialog();
                }

            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
	
	private void loadCityData() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HttpManager http = new HttpManager();
                String ret = null;

                try {
                    ret = http.doGet("https://api.example/api/public_html/interface/get_city_list.php");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return ret;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    showServerErrorDialog();
                    return;
                }

                try {
                    JSONArray ja = new JSONArray(result);
                    ArrayList<String[]> lists = new ArrayList<>();
                    int len = ja.length();

                    for (int i=0; i<len; i++) {
                        JSONObject job = (JSONObject)ja.get(i);
                        String code = JSONUtils.optString(job, "citycode", "");
                        if (!code.equals("")) {
	                        String name = JSONUtils.optString(job, "cityname", "");

	                        //都道府県コード45の市町村のみ追加
							if (("45".equals(code.substring(0,2)))) lists.add(new String[]{code, name});
                        }
                    }

					((CustomApplication)getApplicationContext()).getModel().setCityList(lists);

			        // Re-reads the prefecture list that loadPrefData stored. If it came back with
			        // no usable entries, the form is not built and the error dialog closes the
			        // screen.
			        mPrefList = ((CustomApplication)getApplicationContext()).getModel().getPrefList();
			    	if ((mPrefList == null) || (mPrefList.size() == 0)) showServerErrorDialog();
			    	else {
			        	initSpinner_area();
			        	initSpinner_gender();

			    		set_setting();
			    		createHomeAlertDialog();
			    	}
                } catch (JSONException e) {
                    showServerErrorDialog();
                }

            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	//地域ダブルドロップダウン初期化
	private void initSpinner_area() {
		// Adapter order follows mPrefList, so each list position is tied to a prefecture code by
		// the code-minus-one rule used below.
		PairAdapter pairAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        for(int i = 0; i < mPrefList.size(); i++) {
        	String[] prefEntry = mPrefList.get(i);
            pairAdapter.add(new KeyValuePair(prefEntry[0], prefEntry[1]));
        }
		pairAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_pref = findViewById(R.id.setting_pref_sp);
        mSpinner_pref.setAdapter(pairAdapter);
        mSpinner_pref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Log.v("SETTING USER INFO", "" + position);
				//位置44(都道府県コード45)の場合は市町村をドロップダウンで選択
				if (position == SpAppPref.PREF_POS) {
					mCityText.setVisibility(View.GONE);
					mCityText.setText("");
					mSpinner_city.setVisibility(View.VISIBLE);
				}
				else {
					mSpinner_city.setVisibility(View.GONE);
					mSpinner_city.setSelection(0);
					mCityText.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		PairAdapter cityAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
    	int selected_index = 0;
        String buf_city_code = SpAppPref.getPref(this).getString("CITY_CODE", "");
        // This placeholder has an empty key and sits at position 0. update_setting treats its key
        // as no city chosen.
        KeyValuePair kvp = new KeyValuePair("", "市町村");
        cityAdapter.add(kvp);

        mCityList = ((CustomApplication)getApplicationContext()).getModel().getCityList();
        
        if (mCityList != null) {
	        for(int i = 0; i < mCityList.size(); i++) {
	        	String[] cityEntry = mCityList.get(i);
	        	KeyValuePair cityKvp = new KeyValuePair(cityEntry[0], cityEntry[1]);
	            cityAdapter.add(cityKvp);
	            // Adds one to skip the placeholder. A saved code matching the third city (i = 2)
	            // selects position 3. With no match the placeholder stays selected.
	            if (cityEntry[0].equals(buf_city_code)) selected_index = i+1;
	        }
        }

        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Assigned before the prefecture selection is set below, because the prefecture listener
        // shows, hides and resets this spinner.
        mSpinner_city = findViewById(R.id.setting_city_sp);
        mSpinner_city.setAdapter(cityAdapter);
        mSpinner_city.setSelection(selected_index);
        mSpinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	    //初期値設定
        String pref_code = SpAppPref.getPref(this).getString("PREF_CODE", "");
        if (!StringUtils.isEmptyTrm(pref_code)) {
        	// Maps a two-digit code to a list position by subtracting one, so "13" selects
        	// position 12. This assumes the fetched list is ordered by code with no gaps.
        	mSpinner_pref.setSelection(Integer.parseInt(pref_code)-1);
        }
        //設定ファイルから発見しなかった場合の初期値指定
        else {
            // With nothing saved, the default code 45 selects position 44.
            pref_code = "45";
        	mSpinner_pref.setSelection(Integer.parseInt(pref_code)-1);
        }
	}

	//体調性別ドロップダウン初期化
	private void initSpinner_gender() {
		PairAdapter pairAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        // A blank first entry with an empty key stands for no gender chosen.
        KeyValuePair kvp = new KeyValuePair("", "");
        pairAdapter.add(kvp);

        for(int i = 0; i < GENDER_LIST.length; i++) {
            KeyValuePair genderKvp = new KeyValuePair(String.valueOf(i), GENDER_LIST[i]);
            pairAdapter.add(genderKvp);
        }

        pairAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_gender = findViewById(R.id.setting_weather_gender_sp);
        mSpinner_gender.setAdapter(pairAdapter);
        mSpinner_gender.setSelection(0);
        mSpinner_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	    //初期値設定
        String sex = SpAppPref.getPref(this).getString("GENDER_KEY", "");
        if (!StringUtils.isEmptyTrm(sex)) {
        	// Adds one for the blank entry, so a saved key "1" selects position 2, the second name
        	// in GENDER_LIST.
        	mSpinner_gender.setSelection(Integer.parseInt(sex)+1);
        }
	}

	//設定からエディットボックスに下駄はき
	private void set_setting() {

		String zipcode = SpAppPref.getPref(this).getString("ZIP_CODE", "");
		// Only non-empty saved values are written, so an empty preference leaves the field as the
		// layout defines it.
		if (!zipcode.equals("")) mZipcodeText.setText(zipcode);

		String city = SpAppPref.getPref(this).getString("CITY", "");
		if (!city.equals("")) mCityText.setText(city);

		String town = SpAppPref.getPref(this).getString("TOWN", "");
		if (!town.equals("")) mTownText.setText(town);

		String room = SpAppPref.getPref(this).getString("ROOM", "");
		if (!room.equals("")) mRoomText.setText(room);

		String username = SpAppPref.getPref(this).getString("USER_NAME", "");
		if (!username.equals("")) mUserNameText.setText(username);

		String furigana = SpAppPref.getPref(this).getString("FURIGANA_NAME", "");
		if (!furigana.equals("")) mFuriganaText.setText(furigana);

		String contribution = SpAppPref.getPref(this).getString("CONTRIBUTION_NAME", "");
		if (!contribution.equals("")) mContributionNameText.setText(contribution);

		String mail = SpAppPref.getPref(this).getString("MAIL", "");
		if (!mail.equals("")) mMailText.setText(mail);

		String tel = SpAppPref.getPref(this).getString("TEL", "");
		if (!tel.equals("")) mTelText.setText(tel);
	}

	/***************************************
	 *    入力内容をSharedPreferenceに保存
	 ****************************************/
    private void update_setting() {
	    SharedPreferences.Editor editor = SpAppPref.getPref(this).edit();
	
	    editor.putString("ZIP_CODE", mZipcodeText.getText().toString());
	
		// Needs initSpinner_area to have run; the OK handler returns early until then.
		KeyValuePair pref_temp = (KeyValuePair)mSpinner_pref.getSelectedItem();
	    int pref_int = Integer.parseInt(pref_temp.getKey());
	    // Stores the code zero-padded to two digits: key "5" becomes "05", and "13" stays "13".
	    editor.putString("PREF_CODE", String.format("%1$02d", pref_int));
	    editor.putString("PREF_NAME", pref_temp.getValue());

	   	editor.putString("CITY", mCityText.getText().toString());

	    KeyValuePair city_temp = (KeyValuePair)mSpinner_city.getSelectedItem();
	    // If the placeholder is selected, the typed city name is stored as CITY_NAME with an empty
	    // code. Otherwise the spinner's code and name are stored.
	    if (StringUtils.isEmptyTrm(city_temp.getKey())) {
	    	editor.putString("CITY_CODE", "");
	    	editor.putString("CITY_NAME", mCityText.getText().toString());
	    }
	    else {
	    	editor.putString("CITY_CODE", city_temp.getKey());
	    	editor.putString("CITY_NAME", city_temp.getValue());
	    }

	    KeyValuePair gender_temp = (KeyValuePair)mSpinner_gender.getSelectedItem();
	    // The blank entry stores an empty GENDER_KEY, which initSpinner_gender reads back as no
	    // selection.
	    if (StringUtils.isEmptyTrm(gender_temp.getKey())) {
	    	editor.putString("GENDER_KEY", "");
	    }
	    else {
	    	editor.putString("GENDER_KEY", gender_temp.getKey());
	    }

	    editor.putString("TOWN", mTownText.getText().toString());
	    editor.putString("ROOM", mRoomText.getText().toString());
	    editor.putString("USER_NAME", mUserNameText.getText().toString());
	    editor.putString("FURIGANA_NAME", mFuriganaText.getText().toString());
	    editor.putString("CONTRIBUTION_NAME", mContributionNameText.getText().toString());
	    editor.putString("MAIL", mMailText.getText().toString());
	    editor.putString("TEL", mTelText.getText().toString());
	
	    // commit writes synchronously, so the saved values are in place before the save dialog is
	    // shown.
	    editor.commit();
    }

    /***************************************
    *    ホーム画面に戻る警告ダイアログ
    ****************************************/
    private void createHomeAlertDialog() {
    	// Kept in a field because onKeyDown checks it for null to tell whether the form has been
    	// built. Each back press calls show() on this builder, which makes a fresh dialog.
    	mDispHomeDialog = new AlertDialog.Builder(this);
        mDispHomeDialog.setTitle(R.string.title_warning);
        mDispHomeDialog.setMessage(R.string.backhome_alert_msg_settings);
        mDispHomeDialog.setPositiveButton(
        		R.string.ok, 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	finish();
                }
            }
        );
        mDispHomeDialog.setNegativeButton(
        		R.string.cancel, 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }
        );
        mDispHomeDialog.create();
	}
    /***************************************
    *    入力に不備があった場合に表示するダイアログ
    ****************************************/
    private void createInputErrAlertDialog() {
    	mInputErrDialog = new AlertDialog.Builder(this);
        mInputErrDialog.setMessage(mInputErrMsg);
        mInputErrDialog.setPositiveButton(
        		R.string.ok, 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }
        );
        mInputErrDialog.create();
    }
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	    		// Once the form is built, back never leaves directly. Only OK in the warning closes
	    		// the screen, and unsaved edits are dropped. Until the lists have loaded there is no
	    		// form to lose, so back leaves at once.
	    		if (mDispHomeDialog == null) {
	    			finish();
	    			return true;
	    		}
	    		mDispHomeDialog.show();
	    		return true;
	    }
	    // Other keys are not consumed and get the default handling.
	    return false;
	}
}
