/*
 * Builds one kind of alert that cannot be cancelled, with a single OK button; the three factory
 * methods differ only in the message resource. Each returns a created dialog without showing it,
 * so the caller has to call show().
 */
package mylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.lorretix.umkapp.R;

/**
 * 送信完了のお知らせダイアログ。
 * OKはダイアログを閉じるだけで、画面は閉じない（呼び出し側が終了ボタンを表示する）。
 */
public class CompleteSendDialog {

    /**
     * メッセージ送信完了
     */
    public static AlertDialog MessageCompleteDialog(Activity activity) {
        return createDialog(activity, R.string.msg_end_top2);
    }

    /**
     * 投稿完了
     */
    public static AlertDialog ContributionCompleteDialog(Activity activity) {
        return createDialog(activity, R.string.contribution_end_top_2);
    }

    /**
     * プレゼント応募完了
     */
    public static AlertDialog PrizeCompleteDialog(Activity activity) {
        return createDialog(activity, R.string.prize_end_top2);
    }

    /**
     * setCancelable(false) means neither the back key nor an outside tap dismisses the dialog;
     * only OK does.
     */
    private static AlertDialog createDialog(Activity activity, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false); // ダイアログが解除されるのを制御
        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK only dismisses the dialog and calls back into nothing else.
                dialog.dismiss();
            }
        });
        return builder.create();
    }
}
