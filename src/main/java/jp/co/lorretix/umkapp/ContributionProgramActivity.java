/*
 * Lets the user pick a program to post a video to, then hands off to the matching contribution
 * screen. onCreate wires the back and confirm buttons and then starts a background fetch of the
 * program list; onPostExecute parses the JSON into ProgramData rows and fills the spinner.
 * mSpinner_program stays null until a non-empty list has loaded, and the confirm handler treats
 * null as a server failure. A failed request or an empty list shows a dialog whose OK finishes the
 * screen, while a JSON parse error is only logged.
 */
package jp.co.lorretix.umkapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;

import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.StringUtils;
import mylib.ViewUtils;
import mylib.adapter.ListViewAdapterProgram;
import mylib.data.ProgramData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContributionProgramActivity extends BaseActivity {

	static final String TAG = "ConProgramActivity";
	static final boolean DEBUG = false;

	private ArrayList<String> mProgramIdList;
	private ArrayList<String> mProgramNameList;
	private ArrayList<String> mProgramLayoutIdList;
	/**
	 * Set only by initSpinner_program when at least one program has loaded; it is null before that
	 * and after any load failure.
	 */
	private Spinner mSpinner_program;

	private FirebaseAnalytics mAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contribution_program);

		// Obtain the FirebaseAnalytics instance.
		mAnalytics = FirebaseAnalytics.getInstance(this);

		// 戻る
		findViewById(R.id.contribution_program_reset_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ViewUtils.protect(v);

				mAnalytics.logEvent("umk_movie_select_cancel", new Bundle());

				finish();
			}
		});

		// 確認
		findViewById(R.id.contribution_program_confirm_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ViewUtils.protect(v);

				if (mSpinner_program == null) {

					createServerErrorDialog().show();
					return;

				}

				// The cast holds because the adapter is only built from a ProgramData list.
				ProgramData programInfo = (ProgramData) mSpinner_program
						.getSelectedItem();

				final String program_id = programInfo.getId();
				String program_name = programInfo.getTitle();

				//入力チェック↓↓↓↓↓
				StringBuilder msgBuilder = new StringBuilder();

				// 番組が選択されているか
				if (StringUtils.isEmptyTrm(programInfo.getId())) {
					// Messages are joined with CRLF, so further checks can be appended to the same
					// dialog.
					if (msgBuilder.length() > 0) {
						msgBuilder.append("\r\n");
					}
					msgBuilder.append("番組名を選択してください。");
				}

				// 入力チェック
				if (msgBuilder.length() > 0) {
					showInputAlertDialog(msgBuilder.toString());
				} else {

					mAnalytics.logEvent("umk_movie_select_next", new Bundle());

					String layout_id = programInfo.getLayoutId();

					// Null or "0" opens the standard form; any other value, such as "3", opens
					// ContributionCustomActivity with the layout id.
					if (layout_id == null || "0".equals(layout_id)) {

						Intent intent = new Intent(ContributionProgramActivity.this,
								ContributionActivity.class);
						intent.putExtra("program_id", program_id);
						intent.putExtra("program_name", program_name);

						startActivity(intent);

					} else {

						Intent intent = new Intent(ContributionProgramActivity.this,
								ContributionCustomActivity.class);
						intent.putExtra("program_id", program_id);
						intent.putExtra("program_name", program_name);
						intent.putExtra("layout_id", layout_id);

						startActivity(intent);

					}

				}
			}
		});

		// Runs after the listeners are set, so a confirm tap during loading reaches the
		// null-spinner check.
		loadProgramData();

	}

	/**
	 * Shared by a load failure and a confirm tap before loading finishes; it can't be cancelled,
	 * and OK finishes the activity.
	 */
	private AlertDialog createServerErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(R.string.msg_network_ng_3);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		return builder.create();
	}

	/**
	 * OK only closes the dialog, leaving the user on this screen to change the selection.
	 */
	private void showInputAlertDialog(String error_msg) {

		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setMessage(error_msg);
		build.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog ad = build.create();
		ad.show();
	}

	private void loadProgramData() {

		// THREAD_POOL_EXECUTOR lets this fetch run in parallel rather than queue behind other
		// AsyncTasks on the serial executor.
		AsyncTask<Void, Void, String> ast = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				HttpManager conn = new HttpManager();

				String program_list_url = "https://api.example/api/public_html/interface/contribution/get_program_list.php";
				String result = null;
				try {
					// An IOException is logged and leaves result null, which onPostExecute turns
					// into the server error dialog.
					result = conn.doGet(program_list_url);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// Closed while the list was loading: no dialog on a finished screen.
				if (isFinishing() || isDestroyed()) return;
				if (result == null) {
					createServerErrorDialog().show();
				} else {
					try {
						JSONArray jsonArray = new JSONArray(result);

						mProgramIdList = new ArrayList<String>();
						mProgramNameList = new ArrayList<String>();
						mProgramLayoutIdList = new ArrayList<String>();

						JSONObject jobj;
						int len = jsonArray.length();

						// Resource ids are looked up by name at runtime, and getIdentifier yields
						// 0 when no drawable matches.
						int[] program_icon =
								{getResources().getIdentifier("tvguide_tv", "drawable", getPackageName()),
								 getResources().getIdentifier("tvguide_radio", "drawable", getPackageName()),
								 getResources().getIdentifier("", "drawable", getPackageName()),};

						ArrayList<ProgramData> data = new ArrayList<>();

						for (int i = 0; i < len; i++) {

							jobj = (JSONObject) jsonArray.get(i);

							String sys_program_id = JSONUtils.optString(jobj, "sys_program_id");

							// Entries without a sys_program_id are dropped, so they never reach
							// the spinner.
							if (sys_program_id.equals("")) {
								continue;
							}

							String program_name = JSONUtils.optString(jobj, "name");
							String movie_layout_id = JSONUtils.optString(jobj, "movie_layout_id", "0");
							String dayofweek = JSONUtils.optString(jobj, "dayofweek");
							String tv_rd = JSONUtils.optString(jobj, "tv_rd", "0");
							tv_rd = ListViewAdapterProgram.changeNullToEmptyString(tv_rd);
							// "TV" picks icon 0 and #deebf7, "R" picks icon 1 and #ffccff, and any
							// other value picks icon 2 and #ffffff.
							switch (tv_rd) {
								case "TV":
									data.add(new ProgramData(sys_program_id, program_name, dayofweek,
									                         program_icon[0], "#deebf7", movie_layout_id));
									break;

								case "R":
									data.add(new ProgramData(sys_program_id, program_name, dayofweek,
									                         program_icon[1], "#ffccff", movie_layout_id));
									break;

								default:
									data.add(new ProgramData(sys_program_id, program_name, dayofweek,
									                         program_icon[2], "#ffffff", movie_layout_id));
									break;
							}
						}


						initSpinner_program(data);

					} catch (JSONException e) {
						// A parse error is only logged: no dialog is shown and the spinner stays
						// unset, so a later confirm tap shows the server error dialog.
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}
		};
		ast.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void initSpinner_program(ArrayList<ProgramData> data) {
		SpinnerAdapter adapter = new ListViewAdapterProgram(
				LayoutInflater.from(getApplicationContext()), data);

		// An empty list shows a dialog whose OK finishes the screen, and the spinner is left
		// unset.
		if (adapter.getCount() < 1) {
			showNoProgramAlertDialog();
		} else {
			mSpinner_program = (Spinner) findViewById(R.id.contribution_program_sp);
			mSpinner_program.setAdapter(adapter);
			// Both callbacks are empty; the selection is read only when confirm is tapped.
			mSpinner_program
					.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
						                           View view, int position, long id) {

						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
					});
		}
	}

	/**
	 * Can't be cancelled, so OK is the only way out, and it finishes the activity.
	 */
	private void showNoProgramAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.title_error);
		builder.setMessage("投稿先に選べる番組がありません。");

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ContributionProgramActivity.this.finish();
			}
		});

		builder.setCancelable(false);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Only key-down events are intercepted: menu is swallowed, and back finishes at once without
	 * the default back handling; every other event goes to super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				return true;
			}

			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				finish();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

}
