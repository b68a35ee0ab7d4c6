/*
 * Asks the user whether to keep loading a page after a certificate error and passes the answer to
 * the WebView's SslErrorHandler. The dialog is built in the constructor but appears only when show
 * is called, so the handler gets no answer until then. OK calls proceed and Cancel calls cancel,
 * each exactly once per press.
 */
package mylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

import jp.co.lorretix.umkapp.R;

/**
 * SSL証明書エラー時に、読み込みを続けるかどうかを確認するダイアログ。
 * OKで読み込みを続け（handler.proceed）、キャンセルで中止する（handler.cancel）。
 */
public class SslAlertDialog {
    private final AlertDialog dialog;

    public SslAlertDialog(final SslErrorHandler handler, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false); // どちらかのボタンで必ず応答させる
        builder.setTitle(R.string.title_warning);
        builder.setMessage("このページのセキュリティ証明書に問題があります。\n表示を続けますか？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }
}
