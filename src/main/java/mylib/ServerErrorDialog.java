/*
 * Shows a fixed server-error message in a dialog that back press or an outside touch cannot
 * dismiss; its single OK button finishes the activity that created it. The dialog is built once in
 * the private constructor, which callers reach through the factory method, and show displays it
 * afterwards.
 */
package mylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.lorretix.umkapp.R;

/**
 * サーバ系エラーダイアログ。
 * キャンセルできず、OKで画面を閉じる。
 */
public class ServerErrorDialog {
    private final AlertDialog dialog;

    private ServerErrorDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setMessage(R.string.msg_network_ng_3);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        dialog = builder.create();
    }

    /**
     * サーバ系エラーダイアログの生成
     */
    public static ServerErrorDialog createServerErrorDialog(Activity activity) {
        return new ServerErrorDialog(activity);
    }

    public void show() {
        dialog.show();
    }
}
