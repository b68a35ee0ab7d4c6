/*
 * Builds a confirmation that settings were saved; pressing OK finishes the given Activity. With a
 * null activity no dialog is built and show() does nothing.
 */
package mylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.lorretix.umkapp.R;

public class SaveSettingDialog {
    private AlertDialog dialog = null;

    public SaveSettingDialog(final Activity activity) {
        if (activity == null) { return; }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Non-cancelable, so back or an outside tap cannot close it, and OK, which finishes the
        // activity, is the only way out.
        builder.setCancelable(false); // ダイアログが解除されるのを制御

        builder.setMessage("設定を保存しました。");

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });

        dialog = builder.create();
    }

    public void show() {
        if (dialog == null) { return; }
        dialog.show();
    }
}
