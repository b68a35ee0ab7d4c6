package mylib.survey;

import android.content.Context;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アンケート インターフェース
 */
public interface SurveyIf {

    /**
     * 入力エリア作成
     * @param context
     * @param data レスポンスデータ
     * @param insertView 追加先Layout
     * @return フォーム作成可否
     * @throws JSONException
     */
    boolean createInputArea(Context context, JSONObject data, LinearLayout insertView) throws JSONException;

    /**
     * 確認エリア作成
     * @param context
     * @param insertView 追加先Layout
     * @param margin 上余白
     */
    void createConfirmArea(Context context, LinearLayout insertView, int margin);

    /**
     * エラーメッセージ取得
     * @return エラーメッセージ
     */
    String createErrorMessage();

    /**
     * 確認エリアに入力内容を反映
     */
    void showConfirm();

    /**
     * エントリー情報取得
     * @return JSONArray
     * @throws JSONException
     */
    JSONArray createSendData() throws JSONException;

    /**
     * 入力内容のクリア
     */
    void clearInput();

    /**
     * アンケ使用判定有無取得
     * @return アンケ使用判定
     */
    boolean getUse();

    /**
     * アンケインデックス取得
     * @return アンケインデックス
     */
    int getIndex();

}
