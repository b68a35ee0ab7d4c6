/*
 * Shows a free-text question as a single-line EditText on the input screen and as a matching
 * TextView on the confirm screen. The typed text is checked when the question is required, copied
 * to the confirm view, and sent as result_text with question_id 0. createInputArea must run before
 * the other methods, which all read the stored EditText, and createConfirmArea must run before
 * showConfirm.
 */
package mylib.survey;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.lorretix.umkapp.R;

import mylib.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * テキストボックス
 */
public class SurveyText extends SurveyBase implements SurveyIf {

    // 入力エリア部分
    protected EditText editText;
    // 確認エリア部分
    protected TextView confirmEditText;

    public SurveyText(int i, JSONObject data) {
        super(i, data);
    }

    @Override
    public boolean createInputArea(Context context, JSONObject surveyObj, LinearLayout insertView) throws JSONException {
        LayoutInflater inflater = LayoutInflater.from(context);

        // アンケート情報を表示するViewにLayoutを追加
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.survey_parent, insertView, false);
        insertView.addView(linearLayout);

        // タイトルを挿入
        TextView textViewTitle = (TextView) linearLayout.findViewById(R.id.partsSurveyTitle);
        textViewTitle.setText(this.surveyText + this.getRequireText());

        // ブロックLayoutを挿入
        EditText edit = (EditText) inflater.inflate(R.layout.survey_parts_singleline, linearLayout, false);
        linearLayout.addView(edit);
        this.editText = edit;
        // A text question needs no option list, so this method returns true once its views are
        // added.
        return true;
    }

    @Override
    public void createConfirmArea(Context context, LinearLayout insertView, int margin) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // アンケート情報を表示するViewにLayoutを追加
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.survey_parent, insertView, false);
        insertView.addView(linearLayout);

        // タイトルを挿入
        TextView textViewTitle = (TextView) linearLayout.findViewById(R.id.partsSurveyTitle);
        textViewTitle.setText(this.surveyText + this.getRequireText());


        TextView confEditText = new TextView(context);
        confEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        confEditText.setGravity(Gravity.TOP | Gravity.LEFT);
        confEditText.setTextColor(Color.BLACK);
        confEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparam.setMargins(0, margin, 0, 0);
        linearLayout.addView(confEditText, lparam);
        this.confirmEditText = confEditText;
    }

    @Override
    public String createErrorMessage() {
        String message = "";
        if (this.require) {
            // Required input is tested with isEmptyTrm, while createSendData tests only for the
            // exact empty string, so the two checks can disagree.
            if (StringUtils.isEmptyTrm(editText.getText().toString())) {
                message = surveyText + "を入力してください。";
            }
        }
        return message;
    }

    @Override
    public void showConfirm() {
        // Copies the current text as it is, so the confirm view shows the same text that
        // createSendData reads.
        confirmEditText.setText(editText.getText().toString());
    }

    @Override
    public JSONArray createSendData() throws JSONException {

        JSONArray surveyJsonArray = new JSONArray();
        JSONObject surveyJsonObj = new JSONObject();
        // Only exactly empty text is left out. For example, a single space is still sent.
        if (!"".equals(editText.getText().toString())) {
            // A text answer is sent with question_id fixed at 0 and the typed text in result_text.
            surveyJsonObj.put("question_id", 0);
            surveyJsonObj.put("result_text", editText.getText());
            surveyJsonArray.put(surveyJsonObj);
        }
        return surveyJsonArray;
    }

    @Override
    public void clearInput() {
        editText.setText("");
    }


    /**
     * 回転する際のセーブ用
     * ユーザが入力したアンケートを返す
     */
    public String getText() {
        // Returns the raw text, which SurveyList saves under the list-position key.
        return editText.getText().toString();
    }

    /**
     * 回転する際のセット用
     * 回転時にユーザが入力したアンケートをセットする
     *
     * @param string
     */
    public void setText(String string) {
        // Puts back the text that getText saved, once the views have been rebuilt.
        editText.setText(string);
    }

}
