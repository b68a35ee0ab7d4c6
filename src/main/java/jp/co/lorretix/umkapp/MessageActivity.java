/*
 * Runs a three-stage form for sending a message about one program: input, confirmation and result,
 * switched by showing and hiding three layouts in one scroll view. The form is wired up only once
 * the prefecture and city lists are in the application model, and two chained background fetches
 * fill them when they are empty. A photo can be attached through one of three pickers, chosen by
 * SDK level, and is shown as a scaled thumbnail. Sending posts the fields as JSON and, when a
 * photo is attached, uploads a cached copy of it named by the id the server returns; a failure
 * returns to the confirmation stage with an error dialog.
 */
package jp.co.lorretix.umkapp;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;

import mylib.CompleteSendDialog;
import mylib.DisplayUtils;
import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.MyMimeTypeUtils;
import mylib.NumberUtils;
import mylib.StringUtils;
import mylib.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state lives in fields shared by the click listeners, the picker callbacks and the AsyncTask
 * callbacks. All of these run on the main thread, except the doInBackground bodies, which touch
 * only their own locals.
 */
public class MessageActivity extends BaseActivity {
	static final String TAG = "MessageActivity";
	static final boolean DEBUG = false;
	/**
	 * Extra keys read from the launching intent in onCreate; the name is shown as a label, and the
	 * id is both validated and sent.
	 */
	static final String INTENT_EXTRA_PROGRAM_ID = "program_id";
	static final String INTENT_EXTRA_PROGRAM_NAME = "program_name";
	/**
	 * Validation at the confirm step rejects an empty or blank program id, so a launch without
	 * this extra cannot pass the input stage.
	 */
	private String mProgramId;
	private String mProgramName;
	private ScrollView mScrollView;
	private AutoCompleteTextView mNameText;
	/**
	 * Both spinners stay null until initSpinner_area runs, so the reset and confirm listeners
	 * return early while mSpinner_pref is still null.
	 */
	private Spinner mSpinner_pref;
	private Spinner mSpinner_city;
	private EditText mCityText;
	private EditText mTownText;
	private EditText mMessageText;
	private EditText mRealNameText;
	private EditText mTelText;
	private EditText mMailaddrText;
	/**
	 * Like the other photo views, this is only assigned after the area lists are available; before
	 * that it is null.
	 */
	private ImageView mPhotoImg;
	private ImageView mPhotoImg_confirm;
	/**
	 * Only the gallery path below SDK 29 sets this subsampled decode; it is recycled when a new
	 * pick replaces it and in onDestroy.
	 */
	private Bitmap mBitmap;
	private LinearLayout mThumbLayout;
	private LinearLayout mThumbLayout_confirm;
	/**
	 * The handlers move between these three layouts by hiding one and showing another, and
	 * dispatchKeyEvent and the send callbacks decide what to do from which one is visible.
	 */
	private LinearLayout mInputLayout;
	private LinearLayout mConfirmLayout;
	private LinearLayout mResultLayout;
	/**
	 * Request code for the ACTION_PICK intent; onActivityResult acts only on results carrying it.
	 */
	final int REQUEST_SELECT_PHOTO = 3;
	/**
	 * Screen density and pixel width, cached here and used to size the photo thumbnail.
	 */
	private float mDensity;
	private int mWidth;
	private FirebaseAnalytics mAnalytics;
	/**
	 * Each entry is a {code, name} pair, copied from the application model and turned into spinner
	 * items by initSpinner_area.
	 */
	private ArrayList<String[]> mPrefList = new ArrayList<String[]>();
	private ArrayList<String[]> mCityList = new ArrayList<String[]>();
	/**
	 * A null or empty value means no photo is attached. Below SDK 29 it holds a real file path
	 * from the media store, otherwise a name such as "default.jpg" whose extension is the only
	 * part used later.
	 */
	private String mPhotoFilePath = null;
	/**
	 * Set by saveTempPhoto to the cache copy of the photo, then read by the upload task in
	 * uploadPhoto.
	 */
	private String mPhotoFilePathTemp = null;
	/**
	 * Set by selectPhoto; saveTempPhoto reads the photo bytes through this URI on SDK 29 and
	 * above.
	 */
	private Uri mPhotoFileUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		mAnalytics = FirebaseAnalytics.getInstance(this);

		// Density and width are needed before any photo is picked, because both thumbnail paths
		// compute the target size from them.
		DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(this);
		mDensity = metrics.density;
		mWidth = metrics.widthPixels;
		Intent intent = getIntent();
		// When there is no intent the dialog is shown but the rest of onCreate still runs; the
		// activity finishes once OK is pressed.
		if(intent!=null) {
			mProgramId = intent.getStringExtra(INTENT_EXTRA_PROGRAM_ID);
			mProgramName = intent.getStringExtra(INTENT_EXTRA_PROGRAM_NAME);
			TextView vName = (TextView) findViewById(R.id.msg_program_label);
			vName.setText(mProgramName);
		}
		else {
			showServerErrorDialog();
		}

		mScrollView = ((ScrollView) this.findViewById(R.id.msg_scrollview));
		mNameText = (AutoCompleteTextView) this.findViewById(R.id.msg_name_edit);
		mCityText = (EditText) this.findViewById(R.id.msg_city_edit);
		mTownText = (EditText) this.findViewById(R.id.msg_town_edit);
		mMessageText = (EditText) this.findViewById(R.id.msg_message_edit);
		mRealNameText = (EditText) this.findViewById(R.id.msg_real_name_edit);
		mTelText = (EditText) this.findViewById(R.id.msg_tel_edit);
		mMailaddrText = (EditText) this.findViewById(R.id.msg_mailaddr_edit);

		mInputLayout = (LinearLayout) this.findViewById(R.id.msg_input_layout);
		mConfirmLayout = (LinearLayout) this.findViewById(R.id.msg_confirm_layout);
		mResultLayout = (LinearLayout) this.findViewById(R.id.msg_result_layout);
		//リセットボタン
		this.findViewById(R.id.msg_reset_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.protect(v);
				// Until the area lists have loaded the form is not set up, and there is nothing to
				// reset.
				if(mSpinner_pref == null) {
					return;
				}
				clearMessageData();
			}
		});

		// Every check runs even after one fails, so all the problems are reported together in a
		// single dialog.
		this.findViewById(R.id.msg_confirm_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.protect(v);
				String name = mNameText.getText().toString();
				// The spinners exist only after initSpinner_area, which runs once the prefecture
				// list is available. A tap before that does nothing.
				if(mSpinner_pref == null) {
					return;
				}
				// The spinner items are KeyValuePair objects; the value, the display name, is used
				// for the confirmation text, while the key is what gets sent.
				String prefName = ((KeyValuePair) mSpinner_pref.getSelectedItem()).getValue();
				String cityName = "";
				// The city spinner is visible only for the default prefecture; for any other
				// prefecture the city comes from the free-text field.
				if(mSpinner_city.getVisibility()==View.VISIBLE) {
					cityName = ((KeyValuePair) mSpinner_city.getSelectedItem()).getValue();
				}
				else {
					cityName = mCityText.getText().toString();
				}
				String townName = mTownText.getText().toString();
				String realName = mRealNameText.getText().toString();
				String tel = mTelText.getText().toString();
				String mailaddr = mMailaddrText.getText().toString();
				String comment = mMessageText.getText().toString();
				StringBuilder errmsg = new StringBuilder();
				//入力チェック処理
				if(StringUtils.isEmptyTrm(mProgramId)) {
						if(errmsg.length()>0) {
							errmsg.append("\r\n");
						}
						errmsg.append("番組名を選択してください。");
				}
				if(true==StringUtils.isEmptyTrm(name)) {
					if(errmsg.length()>0) {
						errmsg.append("\r\n");
					}
					errmsg.append("お名前を入力してください。");
				}
				// This matches the placeholder entry that initSpinner_area puts at position 0 of
				// the city spinner, so leaving the spinner untouched counts as no city chosen.
				if("市町村".equals(cityName)) {
					if(errmsg.length()>0) {
						errmsg.append("\r\n");
					}
					errmsg.append("市町村を選択してください。");
				}
				if(true==StringUtils.isEmptyTrm(cityName)) {
					if(errmsg.length()>0) {
						errmsg.append("\r\n");
					}
					errmsg.append("市町村を入力してください。");
				}
				if(StringUtils.isEmptyTrm(tel)) {
					if(errmsg.length()>0) {
						errmsg.append("\r\n");
					}
					errmsg.append("電話番号を入力してください。");
				}
				else {
					// The whole string must be digits and hyphens, so "012-345-6789" passes while
					// a value with spaces or a plus sign fails.
					if(false==tel.matches("[0-9-]+")) {
						if(errmsg.length()>0) {
							errmsg.append("\r\n");
						}
						errmsg.append("電話番号は数字またはハイフンで入力してください。");
					}
				}
				String[] err = new String[1];
				// The mail address is optional; only a non-blank value is checked, and the
				// validator's message comes back through err[0].
				if(false==StringUtils.isEmptyTrm(mailaddr)) {
					if(AppModel.isValidMailAddress(mailaddr,err)==false) {
						if(errmsg.length()>0) {
							errmsg.append("\r\n");
						}
						errmsg.append(err[0]);
					}
				}
				if(true==StringUtils.isEmptyTrm(comment)) {
					if(errmsg.length()>0) {
						errmsg.append("\r\n");
					}
					errmsg.append("メッセージを入力してください。");
				}
				if(errmsg.length()>0) {
					showInputAlertDialog(errmsg.toString());
				}
				else {
					// Only once there are no errors are the confirmation views filled from the
					// same values that were just validated.
					TextView vProgram = (TextView) findViewById(R.id.msg_confirm_program);
					vProgram.setText(mProgramName);
					TextView vName = (TextView) findViewById(R.id.msg_confirm_name);
					vName.setText(name);
					TextView vArea = (TextView) findViewById(R.id.msg_confirm_area);
					// Prefecture, city and town are joined with no separator to form one area
					// line.
					vArea.setText(prefName+cityName+townName);
					TextView vReal_name = (TextView) findViewById(R.id.msg_confirm_real_name);
					vReal_name.setText(realName);
					TextView vTel = (TextView) findViewById(R.id.msg_confirm_tel);
					vTel.setText(tel);
					TextView vMail = (TextView) findViewById(R.id.msg_confirm_mailaddr);
					vMail.setText(mailaddr);
					TextView vMessage = (TextView) findViewById(R.id.msg_confirm_message);
					vMessage.setText(comment);
					// 画像を表示
					if((mPhotoFilePath!=null) && (!mPhotoFilePath.equals(""))) {
						mPhotoImg_confirm.setImageDrawable(mPhotoImg.getDrawable());
						mThumbLayout_confirm.setVisibility(View.VISIBLE);
					} else {
						mThumbLayout_confirm.setVisibility(View.GONE);
					}
					// ソフトキーボード非表示
					if (getCurrentFocus() != null) {
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					Bundle params = new Bundle();
					mAnalytics.logEvent("umk_msg_input_next", params);
					//確認表示
					mInputLayout.setVisibility(View.GONE);
					mConfirmLayout.setVisibility(View.VISIBLE);
					// Resets the scroll so the confirmation stage starts at its top instead of
					// where the input form was left.
					mScrollView.scrollTo(0,0);
				}
			}
		});

		this.findViewById(R.id.msg_modify_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.protect(v);
				Bundle params = new Bundle();
				mAnalytics.logEvent("umk_msg_confirm_edit", params);
				//入力画面に戻る
				mConfirmLayout.setVisibility(View.GONE);
				mInputLayout.setVisibility(View.VISIBLE);
			}
		});

		// The result layout is shown before the upload starts; each failure path in the callbacks
		// hides it again and brings the confirmation stage back.
		this.findViewById(R.id.msg_fix_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.protect(v);
				Bundle params = new Bundle();
				mAnalytics.logEvent("umk_msg_confirm_next", params);
				mConfirmLayout.setVisibility(View.GONE);
				mResultLayout.setVisibility(View.VISIBLE);
				try {
					boolean use_pic = false;
					JSONObject dataObj = new JSONObject();
					dataObj.put("programId",mProgramId);
					dataObj.put("name",mNameText.getText().toString());
					// Sends the spinner key, not the displayed name used on the confirmation
					// screen.
					dataObj.put("prefcode", ((KeyValuePair) mSpinner_pref.getSelectedItem()).getKey());
					String citycode = "";
					// For a non-default prefecture the typed city text is what goes into citycode.
					if(mSpinner_city.getVisibility()==View.VISIBLE) {
						citycode = ((KeyValuePair) mSpinner_city.getSelectedItem()).getKey();
					}
					else {
						citycode = mCityText.getText().toString();
					}
					dataObj.put("citycode", citycode);
					dataObj.put("townname",mTownText.getText().toString());
					dataObj.put("real_name",mRealNameText.getText().toString());
					dataObj.put("tel",mTelText.getText().toString());
					dataObj.put("mailaddress",mMailaddrText.getText().toString());
					dataObj.put("comment",mMessageText.getText().toString());
					// The same null-or-empty test as the confirm step decides use_pic, which also
					// tells uploadMessageData whether a photo upload must follow.
					if((mPhotoFilePath!=null) && (!mPhotoFilePath.equals(""))) {
						use_pic = true;
						dataObj.put("use_pic","1");
					}
					else {
						dataObj.put("use_pic","0");
					}
					// The user id and key come from app preferences, and an empty string is sent
					// when either is missing.
					SharedPreferences pref = SpAppPref.getPref(MessageActivity.this);
					dataObj.put("rnb_id",pref.getString("USER_ID",""));
					dataObj.put("rnb_key", pref.getString("USER_KEY", ""));
					uploadMessageData(dataObj, use_pic);
				} catch (JSONException e) {
				}
			}
		});

		// With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is brought forward
		// and the activities above it, this one included, are finished.
		this.findViewById(R.id.msg_result_btn_exit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.protect(v);
				Intent intent = new Intent(MessageActivity.this,MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				MessageActivity.this.startActivity(intent);
			}
		});

		// The lists are cached in the application model, so on later visits the form is set up at
		// once with no network calls.
		mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
		// An empty cache starts the chain loadPrefData then loadCityData, and loadCityData's
		// callback runs the same setup as the else branch below.
		if(mPrefList==null || mPrefList.size()==0) {
			loadPrefData();
		}
		else {
			// initSpinner_area has to run first: the restore steps below call setSelection on both
			// spinners and read the city adapter.
			initSpinner_area();

			//お名前の補完機能
			String[] name_list = getNameList();
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.name_list, name_list);
			mNameText.setAdapter(adapter);
			// フォーカス時に候補を表示
			mNameText.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						mNameText.showDropDown();
					}
				}
			});

			//前回入力データの読み込み
			SharedPreferences prefData = SpAppPref.getPref(MessageActivity.this);
			// The editor is final so the save button listener below can capture and reuse it.
			final SharedPreferences.Editor editor = prefData.edit();
			String data_pref_code = prefData.getString("PREF_CODE", "");
			if (data_pref_code.equals("") == false) {
				// The spinner position is the stored code minus one, so a stored "13" selects
				// position 12.
				int loaddata_pref_code = NumberUtils.parseIntSafely(data_pref_code,1)-1;
				mSpinner_pref.setSelection(loaddata_pref_code);
				//既定の都道府県の場合は市町村をプルダウンから復元
				if (loaddata_pref_code == SpAppPref.PREF_POS) {
					String data_city_code = prefData.getString("CITY_CODE", "");
					if (data_city_code.equals("") == false) {
						PairAdapter adapter_city = (PairAdapter) mSpinner_city.getAdapter();
						for(int i = 0; i < adapter_city.getCount(); i++) {
							if( data_city_code.equals(adapter_city.getItem(i).getKey()) ) {
								mSpinner_city.setSelection(i);
								break;
							}
						}
					}
				}
				else {
					// For other prefectures the city was free text, so the stored name is put back
					// into the text field.
					String data_city = prefData.getString("CITY", "");
					if (data_city.equals("") == false) {
						mCityText.setText(data_city);
					}
				}
			}
			String data_town = prefData.getString("TOWN", "");
			if (data_town.equals("") == false) {
				mTownText.setText(data_town);
			}
			String data_real_name = prefData.getString("USER_NAME", "");
			if (data_real_name.equals("") == false) {
				mRealNameText.setText(data_real_name);
			}
			String data_mailaddr = prefData.getString("MAIL", "");
			if (data_mailaddr.equals("") == false) {
				mMailaddrText.setText(data_mailaddr);
			}
			String data_tel = prefData.getString("TEL", "");
			if (data_tel.equals("") == false) {
				mTelText.setText(data_tel);
			}
			String data_message = prefData.getString("SAVE_MESSAGE", "");
			if (data_message.equals("") == false) {
				mMessageText.setText(data_message);
			}

			//メッセージ部分をの保存処理
			((TextView) findViewById(R.id.msg_save)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewUtils.protect(v);
					String message  = mMessageText.getText().toString();
					//この端末に保存
					editor.putString("SAVE_MESSAGE",message);
					editor.apply();
					showSaveMessagetDialog();
				}
			});
			//写真添付
			mPhotoImg = (ImageView) findViewById(R.id.msg_image);
			mThumbLayout = (LinearLayout) findViewById(R.id.msg_thumb_layout);
			((ImageView) findViewById(R.id.msg_btn_photo_select)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewUtils.protect(v);
					checkStoragePermission();
				}
			});
			mPhotoImg_confirm = (ImageView) findViewById(R.id.msg_confirm_photo_image);
			mThumbLayout_confirm = (LinearLayout) findViewById(R.id.msg_confirm_photo_thumb_layout);
		}
	}

	/**
	 * Shared by the intent check and the two list loaders; pressing OK finishes the activity,
	 * because the form cannot work without those data.
	 */
	private void showServerErrorDialog() {
		Builder dialog = new Builder(MessageActivity.this);
		dialog.setTitle(R.string.title_error);
		dialog.setMessage(R.string.msg_network_ng);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		dialog.create().show();
	}

	/**
	 * Fetches the prefecture list off the main thread, keeps the entries with a non-empty prefcode
	 * as {code, name} pairs in the model, then starts loadCityData.
	 */
	private void loadPrefData() {
		AsyncTask<Void,Void,String> task = new AsyncTask<Void,Void,String>() {
			@Override
			protected String doInBackground(Void... params) {
				String response = null;
				HttpManager helper = new HttpManager();
				String url = "https://api.example/api/public_html/interface/get_pref_list.php";
				try {
					// An IOException is logged and leaves response null, which onPostExecute
					// treats as a server error.
					response = helper.doGet(url);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(),e);
				}
				return response;
			}
			@Override
			protected void onPostExecute(String response) {
				if(response==null) {
					showServerErrorDialog();
					return;
				}
				JSONArray json;
				try {
					json = new JSONArray(response);
					ArrayList<String[]> prefList = new ArrayList<String[]>();
					int jsonLength = json.length();
					for (int i=0; i<jsonLength; i++) {
						JSONObject obj = (JSONObject) json.get(i);
						String prefcode = JSONUtils.optString(obj,"prefcode","");
						if(prefcode.equals("")==false) {
							String[] temp = {prefcode,JSONUtils.optString(obj,"prefname","")};
							prefList.add(temp);
						}
					}
					AppModel model = ((CustomApplication) getApplicationContext()).getModel();
					model.setPrefList(prefList);
					// The city fetch starts only after the prefecture list is stored, because its
					// callback reads that list back from the model.
					loadCityData();
				} catch (JSONException e) {
					showServerErrorDialog();
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Fetches the city list, stores the filtered pairs in the model, and then, with both lists
	 * present, performs the same form setup as onCreate's else branch.
	 */
	private void loadCityData() {
		AsyncTask<Void,Void,String> task = new AsyncTask<Void,Void,String>() {
			@Override
			protected String doInBackground(Void... params) {
				String response = null;
				HttpManager helper = new HttpManager();
				String url = "https://api.example/api/public_html/interface/get_city_list.php";
				try {
					response = helper.doGet(url);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(),e);
				}
				return response;
			}
			@Override
			protected void onPostExecute(String response) {
				if(response==null) {
					showServerErrorDialog();
					return;
				}
				JSONArray json;
				try {
					json = new JSONArray(response);
					ArrayList<String[]> cityList = new ArrayList<String[]>();
					int jsonLength = json.length();
					for (int i=0; i<jsonLength; i++) {
						JSONObject obj = (JSONObject) json.get(i);
						String citycode = JSONUtils.optString(obj,"citycode","");
						if(citycode.equals("")==false) {
							String cityname = JSONUtils.optString(obj,"cityname","");
							String[] temp = {citycode,cityname};
							// Only city codes whose first two characters are "45" are kept; a code
							// shorter than two characters would make substring throw, and that
							// throw is not a JSONException.
							if("45".equals(citycode.substring(0, 2)))  {
								cityList.add(temp);
							}
						}
					}
					AppModel model = ((CustomApplication) getApplicationContext()).getModel();
					model.setCityList(cityList);

					// The list is read back from the model instead of being passed along, and an
					// empty prefecture list still ends in the server error dialog.
					mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
					if(mPrefList==null || mPrefList.size()==0) {
						showServerErrorDialog();
						return;
					}
					else {
						initSpinner_area();
						//お名前の補完機能
						String[] name_list = getNameList();
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(MessageActivity.this,
								R.layout.name_list, name_list);
						mNameText.setAdapter(adapter);
						// フォーカス時に候補を表示
						mNameText.setOnFocusChangeListener(new OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus) {
									mNameText.showDropDown();
								}
							}
						});
						//前回入力データの読み込み
						SharedPreferences prefData = SpAppPref.getPref(MessageActivity.this);
						final SharedPreferences.Editor editor = prefData.edit();
						String data_pref_code = prefData.getString("PREF_CODE", "");
						if (data_pref_code.equals("") == false) {
							int loaddata_pref_code = NumberUtils.parseIntSafely(data_pref_code,1)-1;
							mSpinner_pref.setSelection(loaddata_pref_code);
							//既定の都道府県の場合は市町村をプルダウンから復元
							if (loaddata_pref_code == SpAppPref.PREF_POS) {
								String data_city_code = prefData.getString("CITY_CODE", "");
								if (data_city_code.equals("") == false) {
									PairAdapter adapter_city = (PairAdapter) mSpinner_city.getAdapter();
									for(int i = 0; i < adapter_city.getCount(); i++) {
										if( data_city_code.equals(adapter_city.getItem(i).getKey()) ) {
											mSpinner_city.setSelection(i);
											break;
										}
									}
								}
							}
							else {
								String data_city = prefData.getString("CITY", "");
								if (data_city.equals("") == false) {
									mCityText.setText(data_city);
								}
							}
						}
						String data_town = prefData.getString("TOWN", "");
						if (data_town.equals("") == false) {
							mTownText.setText(data_town);
						}
						String data_real_name = prefData.getString("USER_NAME", "");
						if (data_real_name.equals("") == false) {
							mRealNameText.setText(data_real_name);
						}
						String data_mailaddr = prefData.getString("MAIL", "");
						if (data_mailaddr.equals("") == false) {
							mMailaddrText.setText(data_mailaddr);
						}
						String data_tel = prefData.getString("TEL", "");
						if (data_tel.equals("") == false) {
							mTelText.setText(data_tel);
						}
						String data_message = prefData.getString("SAVE_MESSAGE", "");
						if (data_message.equals("") == false) {
							mMessageText.setText(data_message);
						}

						//メッセージ部分をの保存処理
						((TextView) findViewById(R.id.msg_save)).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								ViewUtils.protect(v);
								String message  = mMessageText.getText().toString();
								//この端末に保存
								editor.putString("SAVE_MESSAGE",message);
								editor.apply();
								showSaveMessagetDialog();
							}
						});
						//写真添付
						mPhotoImg = (ImageView) findViewById(R.id.msg_image);
						mThumbLayout = (LinearLayout) findViewById(R.id.msg_thumb_layout);
						((ImageView) findViewById(R.id.msg_btn_photo_select)).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								ViewUtils.protect(v);
								checkStoragePermission();
							}
						});
						mPhotoImg_confirm = (ImageView) findViewById(R.id.msg_confirm_photo_image);
						mThumbLayout_confirm = (LinearLayout) findViewById(R.id.msg_confirm_photo_thumb_layout);
					}
				} catch (JSONException e) {
					showServerErrorDialog();
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * On SDK 33 and above the system photo picker is used and no storage permission is needed.
	 * Below that, READ_EXTERNAL_STORAGE is checked first, and a request is made when it is
	 * missing.
	 */
	private void checkStoragePermission() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if(ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())) {
				photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder()
						.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
						.build());
			}
			else {
				Toast.makeText(this, "この端末によるファイル選択(Photo Picker)はご利用できません。", Toast.LENGTH_SHORT).show();
			}
		}
		else {
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
				pickPhotoFromGallery();
			}
			else {
				// Request code 0 is what onRequestPermissionsResult checks before it opens the
				// gallery.
				ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
			}
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Any other outcome, including a denial or an empty result array, shows the permission
		// error dialog.
		if(requestCode==0 && grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
			pickPhotoFromGallery();
		}
		else {
			showPermissionErrorDialog();
		}
	}

	/**
	 * Shows the joined validation messages; OK only dismisses the dialog and leaves the user on
	 * the input stage.
	 */
	private void showInputAlertDialog(String message) {
		Builder dialog = new Builder(this);
		dialog.setMessage(message);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog.create();
		dialog.show();
		return;
	}

	private void showPermissionErrorDialog() {
		Builder dialog = new Builder(MessageActivity.this);
		dialog.setTitle(R.string.title_error);
		dialog.setMessage(R.string.msg_read_permission_ng);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog.create().show();
	}

	/**
	 * Builds the suggestions for the name field from the stored user name and contribution name,
	 * in that order, and skips whichever is empty; with neither stored, the adapter gets an empty
	 * array.
	 */
	private String[] getNameList() {
		SharedPreferences prefData = SpAppPref.getPref(MessageActivity.this);
		String name = prefData.getString("USER_NAME", "");
		String nickname = prefData.getString("CONTRIBUTION_NAME", "");
		String[] list;
		//どちらもデータがある場合
		if(!name.equals("") && !nickname.equals("")) {
			list = new String[]{name,nickname};
		} else if(!name.equals("")) {
			//表示名のみある場合
			list = new String[]{name};
		} else if(!nickname.equals("")) {
			//ニックネームのみある場合
			list = new String[]{nickname};
		} else {
			list = new String[]{};
		}
		return list;
	}

    /**
     * 選択後のURIから添付する写真のデータを取得する
     * @param selectedImage URI
     */
	private void selectPhoto(Uri selectedImage) {
		// A null URI, which the pickers deliver when the user cancels, leaves the current photo
		// untouched.
		if(selectedImage != null) {
			// The name and URI are kept only once the image has decoded, so a failed pick leaves
			// the current photo as it was.
			String photoPath;
			// ここではまだ本体を取りにいかない
			String[] filePathColumn = { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE };
			// Only the display name and MIME type are queried here; the image bytes are read later
			// through openInputStream.
			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			cursor.moveToFirst();
			int nameColumn = cursor.getColumnIndex(filePathColumn[0]);
			int mimeTypeColumn = cursor.getColumnIndex(filePathColumn[1]);
			String mimeType = cursor.getString(mimeTypeColumn);
			// For a MIME type in the map the name becomes "default." plus the mapped extension,
			// because later only its extension is used, by saveTempPhoto.
			if(MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
				// 既知のMIMEタイプなら拡張子をMIMEタイプから決める
				photoPath = "default."+MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
			}
			else {
				photoPath = cursor.getString(nameColumn);
			}
			cursor.close();
			// 存在チェック
			try {
				InputStream ins = this.getContentResolver().openInputStream(selectedImage);
				BitmapFactory.Options factory = new BitmapFactory.Options();
				// The first pass reads only the dimensions, so the full image is not decoded into
				// memory to work out the size.
				factory.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(ins, null, factory);
				float ratio = (float)factory.outHeight/(float)factory.outWidth;
				// 画面幅からpadding距離を引いたものと240dpの小さい方を基準とする
				int base_dp = 240;
				int padding_dp = 20;
				// On a 1080-pixel-wide screen with density 3 this gives min(720, 1080 - 60) = 720
				// pixels as the target width.
				int new_dp = Math.min((int) Math.ceil(this.mDensity * base_dp),
						this.mWidth - (int) Math.ceil(this.mDensity * padding_dp));
				int new_height = (int) Math.ceil ((float) new_dp * ratio);
				factory.inJustDecodeBounds = false;
				Bitmap originalImage = null;
				// Images wider than the target are subsampled first; narrower ones are decoded at
				// full size and not enlarged.
				if(factory.outWidth>new_dp) {
					// Integer division rounds down, so a width of 3000 against 720 gives
					// inSampleSize 4, a decode about 750 wide, which is then scaled to 720 by
					// ceil(720 × 0.75) = 540 for a 3000×2250 image.
					int factor = (int)Math.floor(factory.outWidth/new_dp);
					BitmapFactory.Options factory2 = new BitmapFactory.Options();
					factory2.inSampleSize = factor;
					// The bounds pass has consumed the stream, so it is closed and the URI opened
					// again for the real decode.
					ins.close();
					ins = this.getContentResolver().openInputStream(selectedImage);
					Bitmap tempImage = BitmapFactory.decodeStream(ins, null, factory2);
					ins.close();
					if(tempImage==null) {
						showImageAlertDialog();
						return;
					}
					originalImage = Bitmap.createScaledBitmap(tempImage,new_dp,new_height,false);
				}
				else {
					ins.close();
					ins = this.getContentResolver().openInputStream(selectedImage);
					originalImage = BitmapFactory.decodeStream(ins);
					ins.close();
					if(originalImage==null) {
						showImageAlertDialog();
						return;
					}
				}
				// URIを保持
				this.mPhotoFileUri = selectedImage;
				mPhotoFilePath = photoPath;
				mPhotoImg.setImageBitmap(originalImage);
				mThumbLayout.setVisibility(View.VISIBLE);
			} catch (FileNotFoundException e) {
				Log.e(TAG,e.getMessage());
			} catch (IOException e) {
				Log.e(TAG,e.getMessage());
			}
		}
	}

	/**
	 * ギャラリーから画像を選択する
	 */
	private void pickPhotoFromGallery(){
		// From SDK 29 the GetContent launcher is used, and its callback goes to selectPhoto; below
		// that an ACTION_PICK intent returns through onActivityResult with a file path.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			mGetPhotoContent.launch("image/*");
		}
		else {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_SELECT_PHOTO);
		}
	}

	/**
	 * Photo Pickerの選択結果Callback
	 */
	ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
		selectPhoto(uri);
	});

	/**
	 * コンテント選択結果Callback
	 */
	ActivityResultLauncher<String> mGetPhotoContent = registerForActivityResult(new ActivityResultContracts.GetContent()
			, new ActivityResultCallback<Uri>() {
		@Override
		public void onActivityResult(Uri selectedImage) {
			// Takes the same path as the photo picker, so the name comes from the content resolver
			// and the bytes come from the URI.
			selectPhoto(selectedImage);
		}
	});

	/**
	 * ギャラリー選択結果(SDK29未満)からファイルパスを取得して表示する
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent intent) {
		// Handles the ACTION_PICK result below SDK 29: the media store's DATA column provides a
		// file path, which is decoded directly with decodeFile.
		super.onActivityResult(requestCode, resultCode, intent);

		// 選択写真取得
		if (requestCode == REQUEST_SELECT_PHOTO) {
			// A cancelled pick returns here, and the current photo is kept.
			if(resultCode != RESULT_OK) {
				return;
			}
			Bitmap bitmap;
			try{
				bitmap = android.provider.MediaStore.Images.Media.getBitmap(
						getContentResolver(),null);
			}catch (Exception e){
				bitmap=null;
			}
			if((intent == null)&&((bitmap==null)||(bitmap.getByteCount()==0))){
				return;
			}
			String[] columns = {MediaStore.Images.Media.DATA};
			Cursor cursor;
			if((intent == null)&&(bitmap.getByteCount()!=0)) {
				//内部保管から直接取得画像であると判断
				cursor = getContentResolver().query(null,columns,
						null, null, null);
			}
			else{
				// The picked item's DATA column holds its file path, which is what saveTempPhoto
				// opens with FileInputStream below SDK 29.
				Uri selected_picture = intent.getData();
				cursor = getContentResolver().query(selected_picture,columns,
						null, null, null);
			}

			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(columns[0]);
			// Kept in mPhotoFilePath only once it has decoded, as in selectPhoto.
			String photoPath = cursor.getString(columnIndex);
			cursor.close();
			Bitmap originalImage = null;
			BitmapFactory.Options factory = new BitmapFactory.Options();
			factory.inJustDecodeBounds = true;
			// As in selectPhoto, the first decode only fills outWidth and outHeight.
			BitmapFactory.decodeFile(photoPath, factory);
			float ratio = (float)factory.outHeight/(float)factory.outWidth;
			// 画面幅からpadding距離を引いたものと240dpの小さい方を基準とする
			int base_dp = 240;
			int padding_dp = 20;
			int new_dp = Math.min((int) Math.ceil(this.mDensity * base_dp),
					this.mWidth - (int) Math.ceil(this.mDensity * padding_dp));
			int new_height = (int) Math.ceil ((float) new_dp * ratio);
			factory.inJustDecodeBounds = false;
			if(factory.outWidth>new_dp) {
				// The same rounded-down ratio as selectPhoto is used, here set on the options
				// object that already holds the bounds.
				factory.inSampleSize = (int)Math.floor(factory.outWidth/new_dp);
				// The previous subsampled bitmap is freed before the field is replaced, so
				// repeated picks do not pile up native memory.
				if(mBitmap!=null) {
					mBitmap.recycle();
				}
				mBitmap = BitmapFactory.decodeFile(photoPath, factory);
				if(mBitmap==null) {
					showImageAlertDialog();
					return;
				}
				originalImage = Bitmap.createScaledBitmap(mBitmap,new_dp,new_height,false);
			}
			else {
				// For a small image the options carry no sample size, so the file is decoded at
				// full resolution.
				originalImage = BitmapFactory.decodeFile(photoPath, factory);
				if(originalImage==null) {
					showImageAlertDialog();
					return;
				}
			}
			// The path is stored only after a successful decode, so a failed pick leaves the
			// previous attachment in place.
			mPhotoFilePath = photoPath;
			mPhotoImg.setImageBitmap(originalImage);
			mThumbLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Error dialog shown on every failed send; dismissing it leaves the user on the confirmation
	 * stage the caller restored.
	 */
	private void showSendErrorDialog() {
		Builder dialog = new Builder(MessageActivity.this);
		dialog.setTitle(R.string.title_error);
		dialog.setMessage("メッセージの送信に失敗しました。");
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog.create().show();
	}

	/**
	 * Sends the JSON text as an uploaded file, then either finishes or chains to the photo upload,
	 * depending on use_pic.
	 */
	private void uploadMessageData(JSONObject dataObj, final boolean use_pic) {
		AsyncTask<String,Void,String> task = new AsyncTask<String,Void,String>() {
			@Override
			protected String doInBackground(String... params ) {
				String response = null;
				HttpManager helper = new HttpManager();
				String url = "https://api.example/api/public_html/interface/msg/send_msg.php";
				try {
					// The JSON string arrives as params[0] and is sent as the bytes of a file
					// named messageData.txt under the field name CT.
					response = helper.doFileUpload(url,"CT","messageData.txt",params[0].getBytes());
				} catch (IOException e) {
					Log.e(TAG,e.getMessage(),e);
				}
				return response;
			}
			@Override
			protected void onPostExecute(String response) {
				if(response==null) {
					//確認画面に戻す
					mConfirmLayout.setVisibility(View.VISIBLE);
					mResultLayout.setVisibility(View.GONE);
					showSendErrorDialog();
					return;
				}
				JSONObject json;
				try {
					json = new JSONObject(response);
					// Only a responseCode of "0" counts as success; any other value, or a missing
					// one, returns to the confirmation stage.
					if(!JSONUtils.optString(json,"responseCode").equals("0")) {
						//確認画面に戻す
						mConfirmLayout.setVisibility(View.VISIBLE);
						mResultLayout.setVisibility(View.GONE);
						showSendErrorDialog();
						return;
					}
					// For a photo send, the server's detail value is the id that names the
					// temporary copy; an empty id is treated as a failure.
					if(use_pic) {
						String msgId = JSONUtils.optString(json,"detail");
						if(msgId.equals("")) {
							mConfirmLayout.setVisibility(View.VISIBLE);
							mResultLayout.setVisibility(View.GONE);
							showSendErrorDialog();
							return;
						}
						// The message is already stored on the server at this point; only after
						// the photo upload succeeds is the send shown as complete.
						uploadPhoto(msgId);
					}
					else {
						setCompleted();
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(),e);
					mConfirmLayout.setVisibility(View.VISIBLE);
					mResultLayout.setVisibility(View.GONE);
					showSendErrorDialog();
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,dataObj.toString());
	}

	/**
	 * Switches the result stage to its completed text and image, shows the completion dialog, and
	 * reveals the exit button.
	 */
	private void setCompleted() {
		Bundle params = new Bundle();
		mAnalytics.logEvent("umk_msg_end", params);
		TextView vtop = (TextView) findViewById(R.id.msg_result_top);
		vtop.setText(R.string.msg_end_top2);
		ImageView state = (ImageView) findViewById(R.id.msg_result_state);
		state.setImageResource(R.drawable.send_complete);
		TextView vNote = (TextView) findViewById(R.id.msg_result_note);
		vNote.setText(R.string.msg_end_2);
		CompleteSendDialog.MessageCompleteDialog(MessageActivity.this).show();
		findViewById(R.id.msg_result_btn_exit).setVisibility(View.VISIBLE);
		// 保存済みのメッセージを消す
		SharedPreferences prefData = SpAppPref.getPref(MessageActivity.this);
		SharedPreferences.Editor editor = prefData.edit();
		// Clears the saved draft so a sent message is not restored on the next visit.
		editor.remove("SAVE_MESSAGE");
		editor.apply();
	}

	/**
	 * Copies the photo into the cache under the server's id before uploading, because the upload
	 * takes a file path and not a content URI.
	 */
	private void uploadPhoto(String detail) {
		// A copy that fails, including one where a close fails, ends the send with the same error
		// path as a network failure.
		if(!saveTempPhoto(detail)) {
			mConfirmLayout.setVisibility(View.VISIBLE);
			mResultLayout.setVisibility(View.GONE);
			showSendErrorDialog();
			return;
		}
		AsyncTask<String,Void,String> task = new AsyncTask<String,Void,String>() {
			@Override
			protected String doInBackground(String... params ) {
				String response = null;
				HttpManager helper = new HttpManager();
				String url = "https://api.example/api/public_html/interface/msg/upload_msg_pic.php";
				try {
					// The cache copy's path arrives as params[0] and is uploaded under the field
					// name picture.
					response = helper.doFileUpload(url,"picture",params[0]);
				} catch (IOException e) {
					Log.e(TAG,e.getMessage(),e);
				}
				return response;
			}
			@Override
			protected void onPostExecute(String response) {
				if(response==null) {
					//確認画面に戻す
					mConfirmLayout.setVisibility(View.VISIBLE);
					mResultLayout.setVisibility(View.GONE);
					showSendErrorDialog();
					return;
				}
				JSONArray json;
				try {
					json = new JSONArray(response);
					// The photo endpoint answers with an array; an empty array is a failure, and
					// otherwise only the first element's responseCode is read.
					if(json.length()==0) {
						//確認画面に戻す
						mConfirmLayout.setVisibility(View.VISIBLE);
						mResultLayout.setVisibility(View.GONE);
						showSendErrorDialog();
						return;
					}
					JSONObject obj = (JSONObject) json.get(0);
					if(JSONUtils.optString(obj,"responseCode").equals("0")) {
						setCompleted();
					}
					else {
						//確認画面に戻す
						mConfirmLayout.setVisibility(View.VISIBLE);
						mResultLayout.setVisibility(View.GONE);
						showSendErrorDialog();
						return;
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(),e);
					//確認画面に戻す
					mConfirmLayout.setVisibility(View.VISIBLE);
					mResultLayout.setVisibility(View.GONE);
					showSendErrorDialog();
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,mPhotoFilePathTemp);
	}

	/**
	 * Returns true only when the copy finished and every stream and channel closed without error.
	 * It must run after a photo is chosen, because mPhotoFilePath supplies the extension.
	 */
	private boolean saveTempPhoto(String tempFileId) {
		String extension = getExtension(mPhotoFilePath);
		// With id "123" and photo name "default.jpg", the copy goes to the cache directory as
		// 123.jpg.
		mPhotoFilePathTemp = this.getCacheDir().getAbsolutePath()+"/"+tempFileId+"."+extension;
		ReadableByteChannel inputChannel = null;
		FileOutputStream fileOutputStream = null;
		FileChannel outChannel = null;
		InputStream in = null;
		// クローズに失敗した場合も失敗扱いとする
		boolean closed = true;
		try  {
			// The source follows the pick path: a content URI from selectPhoto on SDK 29 and
			// above, and a file path from onActivityResult below that.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				in =getContentResolver().openInputStream(mPhotoFileUri);
			}
			else {
				in  = new FileInputStream(mPhotoFilePath);
			}
			inputChannel = Channels.newChannel(in);
			fileOutputStream = new FileOutputStream(mPhotoFilePathTemp);
			outChannel  = fileOutputStream.getChannel();
			// Copies in 4096-byte chunks: flip exposes the bytes just read for writing, and clear
			// readies the buffer for the next read.
			ByteBuffer buffer = ByteBuffer.allocate(4096);
			while (inputChannel.read(buffer) != -1) {
				buffer.flip();
				outChannel.write(buffer);
				buffer.clear();
			}
		} catch (IOException e) {
			return false;
		}
		finally {
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					closed = false;
				}
			}
			if(inputChannel!=null){
				try {
					inputChannel.close();
				} catch (IOException e) {
					closed = false;
				}
			}
			if(fileOutputStream!=null){
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					closed = false;
				}
			}
			if(outChannel!=null){
				try {
					outChannel.close();
				} catch (IOException e) {
					// A failure to close the output channel makes the result false at once,
					// overriding anything returned earlier.
					return false;
				}
			}
		}
		return closed;
	}

	/**
	 * Returns the text after the last dot, so "default.jpg" gives "jpg", and a name with no dot is
	 * returned whole.
	 */
	public String getExtension(String filename){
		String[] filenames = filename.split("\\.");
		return filenames[filenames.length-1];
	}

	// ボタン用呼び出し
	private void clearMessageData() {
		// Setting the path to an empty string marks the form as having no photo, the same as null,
		// for the confirm and send steps.
		mPhotoImg.setImageBitmap(null);
		mThumbLayout.setVisibility(View.GONE);
		mPhotoFilePath = "";
		mPhotoFileUri = null;
		mNameText.setText("");
		mRealNameText.setText("");
		mTelText.setText("");
		mMailaddrText.setText("");
		//都道府県は既定値に戻す
		mSpinner_pref.setSelection(SpAppPref.PREF_POS);
		//市町村部分の初期化
		mSpinner_city.setSelection(0);
		// The text field is cleared as well because the spinner reset only matters when the
		// default prefecture is selected.
		mCityText.setText("");
		mTownText.setText("");
		mMessageText.setText("");

		//この端末に保存してあるメッセージ記録を消す
		SharedPreferences prefData = SpAppPref.getPref(MessageActivity.this);
		SharedPreferences.Editor editor = prefData.edit();
		editor.remove("SAVE_MESSAGE");
		editor.apply();
	}

	/**
	 * Fills the prefecture spinner from mPrefList and the city spinner from the model's city list,
	 * after a placeholder, then selects the default prefecture.
	 */
	private void initSpinner_area() {
		final int default_pref_value = SpAppPref.PREF_POS;
		//都道府県のプルダウン設定
		PairAdapter adapter_pref = new PairAdapter(MessageActivity.this, android.R.layout.simple_spinner_item);
		for(int i = 0; i < mPrefList.size(); i++){
			String[] temp = mPrefList.get(i);
			adapter_pref.add(new KeyValuePair(temp[0],temp[1]));
		}
		adapter_pref.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_pref = (Spinner) findViewById(R.id.msg_pref_sp);
		mSpinner_pref.setAdapter(adapter_pref);
		mSpinner_pref.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
				// Choosing the default prefecture shows the city spinner and clears the free-text
				// city; any other choice hides the spinner and returns it to the placeholder.
				if (position == default_pref_value) {
					mCityText.setVisibility(View.GONE);
					mCityText.setText("");
					mSpinner_city.setVisibility(View.VISIBLE);
					return;
				}
				else {
					mSpinner_city.setVisibility(View.GONE);
					mSpinner_city.setSelection(0);
					mCityText.setVisibility(View.VISIBLE);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		//市町村のプルダウン設定
		mSpinner_city = (Spinner) findViewById(R.id.msg_city_sp);
		PairAdapter adapter_city = new PairAdapter(this, android.R.layout.simple_spinner_item);
		// This placeholder has an empty key and is what the confirm step rejects when no city was
		// chosen.
		adapter_city.add(new KeyValuePair("","市町村"));
		mCityList = ((CustomApplication) getApplicationContext()).getModel().getCityList();
		if(mCityList!=null){
			for(int i = 0; i < mCityList.size(); i++){
				String[] temp = mCityList.get(i);
				adapter_city.add(new KeyValuePair(temp[0],temp[1]));
			}
		}
		adapter_city.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_city.setAdapter(adapter_city);
		mSpinner_city.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The listener is attached first, so this selection also sets which city input is visible.
		mSpinner_pref.setSelection(default_pref_value);
	}

	/**
	 * Shown when a picked image cannot be decoded; the previous photo, if any, stays attached.
	 */
	private void showImageAlertDialog() {
		Builder dialog = new Builder(this);
		dialog.setTitle(R.string.title_warning);
		dialog.setMessage("画像の読み込みに失敗しました。");
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog.create().show();
	}

	/**
	 * Asks before leaving the form; on OK it logs which stage was being left, then finishes.
	 */
	private void showBackAlertDialog() {
		Builder dialog = new Builder(MessageActivity.this);
		dialog.setTitle(R.string.msg_quit_title);
		dialog.setMessage(R.string.msg_quit_message);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(mInputLayout.getVisibility()==View.VISIBLE) {
					Bundle params = new Bundle();
					mAnalytics.logEvent("umk_msg_input_prev", params);
				}
				if(mConfirmLayout.getVisibility()==View.VISIBLE) {
					Bundle params = new Bundle();
					mAnalytics.logEvent("umk_msg_confirm_prev", params);
				}
				finish();
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog.create().show();
	}

	/**
	 * Confirms that the draft message was stored on the device.
	 */
	private void showSaveMessagetDialog() {
		Builder dialog = new Builder(MessageActivity.this);
		dialog.setMessage("メッセージを保存しました。");
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog.create().show();
	}

	/**
	 * Only key-down events are intercepted: menu is swallowed, and every key is blocked while the
	 * result stage is shown so the user leaves through the exit button.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			if(event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				return true;
			}
			if(mResultLayout.getVisibility() == View.VISIBLE) {
				return true;
			}
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// Back from the confirmation stage returns to input without a dialog; from the
				// input stage it asks before quitting.
				if(mConfirmLayout.getVisibility() == View.VISIBLE) {
					mConfirmLayout.setVisibility(View.GONE);
					mInputLayout.setVisibility(View.VISIBLE);
				}
				else {
					showBackAlertDialog();
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	@Override
	protected void onDestroy() {
		// Only the gallery path sets mBitmap, so this is null when a photo came from the photo
		// picker or GetContent.
		if (mBitmap!=null) {
			mBitmap.recycle();
		}
		super.onDestroy();
	}
}
