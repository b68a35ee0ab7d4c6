/*
 * Asks whether to watch a video, in a dialog that back or outside taps can't dismiss. Yes restarts
 * the app at SplashActivity in a fresh task and carries the launch intent's target string under
 * the same key; no closes the activity and removes its task.
 */
package jp.co.lorretix.umkapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class CallPushDialogActivity extends BaseActivity {

	static final String INTENT_EXTRA_KEY_TARGET = "target";

	private String mTarget = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Null when the launching intent has no such extra, and passed on as it is.
		mTarget = getIntent().getStringExtra(INTENT_EXTRA_KEY_TARGET);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setTitle("動画配信");
		alertDialogBuilder.setMessage("UMKアプリで動画を視聴しますか？");
		alertDialogBuilder.setPositiveButton(R.string.youtube_dialog_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent i = new Intent(CallPushDialogActivity.this,
								SplashActivity.class);

						// CLEAR_TASK together with NEW_TASK wipes the existing task, so
						// SplashActivity becomes its only root.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						i.putExtra(INTENT_EXTRA_KEY_TARGET, mTarget);
						startActivity(i);
						finish();
					}
				});
		alertDialogBuilder.setNegativeButton(R.string.youtube_dialog_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

						finishAndRemoveTask();
					}
				});
		AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();
	}

}
