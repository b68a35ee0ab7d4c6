/*
 * Shows a single-choice question as a drop-down spinner on the input screen and as one text line
 * on the confirm screen. The spinner's adapter holds a blank pair first, then one pair per option
 * keyed by its question id as a string, so position 0 means nothing is chosen. Validation, the
 * confirm text and the send data all read the selected pair. createInputArea must therefore run
 * before them to set the spinner.
 */
package mylib.survey;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.AbstractMap;

import jp.co.lorretix.umkapp.KeyValuePair;
import jp.co.lorretix.umkapp.PairAdapter;
import jp.co.lorretix.umkapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * プルダウン
 */
public class SurveySelect extends SurveyMultiItemBase implements SurveyIf {

    // 入力エリア部分
    Spinner spinner;
    // 確認エリア部分
    TextView confirmEditText;

    public SurveySelect(int i, JSONObject data) {
        super(i, data);
    }

    @Override
    public boolean createInputArea(Context context, JSONObject surveyObj, LinearLayout insertView) throws JSONException {

        // アンケート内容がない場合
        if (!super.setQuestionList(surveyObj)) {
            return false;
        }

        LayoutInflater inflater = LayoutInflater.from(context);

        // アンケート情報を表示するViewにLayoutを追加
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.survey_parent, insertView, false);
        insertView.addView(linearLayout);

        // タイトルを挿入
        TextView txt = (TextView) linearLayout.findViewById(R.id.partsSurveyTitle);
        txt.setText(this.surveyText + this.getRequireText());

        // spinnerエリアのレイアウト部分を追加
        LinearLayout spinnerLinearLayout = (LinearLayout) inflater.inflate(R.layout.survey_parts_spinner, linearLayout, false);
        Spinner sp = (Spinner) spinnerLinearLayout.findViewById(R.id.partsSurveySp);
        PairAdapter pairAdapter = new PairAdapter(context, R.layout.survey_spinner);
        // This blank first entry lets the spinner start with no answer, and clearInput returns to
        // it by selecting position 0.
        pairAdapter.add(new KeyValuePair("", ""));

        for (AbstractMap.SimpleEntry<Integer, String> questionEntry : this.questionList) {
            int questionId = questionEntry.getKey();
            String questionText = questionEntry.getValue();
            // The id is stored as text in the pair. For example, the first option, with id 7 and
            // text "Red", sits at position 1 with key "7".
            pairAdapter.add(new KeyValuePair(String.valueOf(questionId), questionText));
        }

        // Open drop-down rows use their own layout, separate from the closed spinner's layout
        // given to the adapter.
        pairAdapter.setDropDownViewResource(R.layout.survey_spinner_dropdown);
        sp.setAdapter(pairAdapter);
        linearLayout.addView(spinnerLinearLayout);
        this.spinner = sp;
        return true;
    }

    @Override
    public void createConfirmArea(Context context, LinearLayout insertView, int margin) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // アンケート情報を表示するViewにLayoutを追加
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.survey_parent, insertView, false);
        insertView.addView(linearLayout);

        // タイトルを挿入
        TextView txt = (TextView) linearLayout.findViewById(R.id.partsSurveyTitle);
        txt.setText(this.surveyText + this.getRequireText());

        TextView confEditText = new TextView(context);
        confEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        confEditText.setGravity(Gravity.TOP | Gravity.LEFT);
        confEditText.setTextColor(Color.BLACK);
        confEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparam.setMargins(0, margin, 0, 0);
        linearLayout.addView(confEditText, lparam);
        // This single confirm line is filled by showConfirm with the chosen option's text.
        this.confirmEditText = confEditText;
    }

    @Override
    public String createErrorMessage() {
        String message = "";
        if (this.require) {
            KeyValuePair selectKV = (KeyValuePair) spinner.getSelectedItem();
            // A blank or null key means the dummy first entry is selected, so a required question
            // gets the message.
            if ("".equals(selectKV.getKey()) || (selectKV.getKey() == null)) {
                message = this.surveyText + "を選択してください。";
            }
        }
        return message;
    }

    @Override
    public void showConfirm() {
        // スピナー選択部分を取得
        KeyValuePair selectKV = (KeyValuePair) spinner.getSelectedItem();
        // The blank entry shows as empty text, not as a value.
        if ("".equals(selectKV.getKey())) {
            confirmEditText.setText("");
        } else {
            confirmEditText.setText(selectKV.getValue());
        }
    }

    @Override
    public JSONArray createSendData() throws JSONException {
        JSONArray surveyJsonArray = new JSONArray();
        JSONObject surveyJsonObj = new JSONObject();

        // スピナー選択部分を取得
        KeyValuePair selectKV = (KeyValuePair) spinner.getSelectedItem();
        // 選択値がブランクダミー値ではない場合
        if (!"".equals(selectKV.getKey()) && (selectKV.getKey() != null)) {
            // question_id takes the pair's key as it is, which is the id text built in
            // createInputArea.
            surveyJsonObj.put("question_id", selectKV.getKey());
            surveyJsonObj.put("result_text", "");
            surveyJsonArray.put(surveyJsonObj);
        }
        return surveyJsonArray;
    }

    @Override
    public void clearInput() {
        spinner.setSelection(0);
    }

    /**
     * 回転する際のセーブ用
     * 選択されたインデックス値を返す
     */
    public int getSelectPosition() {
        // The saved value is the position, with the blank entry counted as 0. Restoring it
        // therefore needs the same option order.
        return spinner.getSelectedItemPosition();
    }

    /**
     * 回転する際のセット用
     * 指定したインデックスを選択状態にする
     *
     * @param position
     */
    public void setSelectPosition(int position) {
        spinner.setSelection(position);
    }
}
