/*
 * Shows a single-choice question as a RadioGroup on the input screen and as one text row per
 * option on the confirm screen. Each radio button carries its question id as its tag. The confirm
 * rows sit in a map keyed by the same id, so showConfirm can show only the row whose key equals
 * the checked button's tag. createInputArea must run before the other methods, because they all
 * read the group it stores. The checked button is found through getCheckedRadioButtonId and then
 * read through its tag.
 */
package mylib.survey;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import jp.co.lorretix.umkapp.AppModel;
import jp.co.lorretix.umkapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ラジオボタン
 */
public class SurveyRadio extends SurveyMultiItemBase implements SurveyIf {

    // 入力エリア部分
    private RadioGroup radioGroup;
    // 確認エリア部分
    private Map<Integer, TextView> radioButtons_confirm;

    public SurveyRadio(int i, JSONObject data) {
        super(i, data);
    }

    @Override
    public boolean createInputArea(Context context, JSONObject surveyObj, LinearLayout insertView) throws JSONException {

        // アンケート内容がない場合
        if (!super.setQuestionList(surveyObj)) {
            // There are no options, so nothing is added and the caller drops this survey.
            return false;
        }

        // アンケート情報を表示するViewにLayoutを追加
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.survey_parent, insertView, false);
        insertView.addView(linearLayout);

        // タイトルを挿入
        TextView textViewTitle = (TextView) linearLayout.findViewById(R.id.partsSurveyTitle);
        textViewTitle.setText(this.surveyText + this.getRequireText());

        // ラジオボタン作成
        RadioGroup rdGroup = new RadioGroup(context);
        for (AbstractMap.SimpleEntry<Integer, String> questionEntry : this.questionList) {
            RadioButton radio = new RadioButton(context);
            radio.setText(questionEntry.getValue());
            radio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // The tag holds the question id used for sending, for the confirm screen and for the
            // rotation save.
            radio.setTag(questionEntry.getKey());
            // Each button needs its own id so the group can track which one is checked. Generated
            // ids keep them from clashing with other views.
            radio.setId(View.generateViewId());
            // radiogroupにradiobuttonを追加
            rdGroup.addView(radio, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

        }
        // The group is added after all its buttons exist, so it sits below the title.
        linearLayout.addView(rdGroup);
        this.radioGroup = rdGroup;
        return true;
    }

    @Override
    public void createConfirmArea(Context context, LinearLayout insertView, int margin) {
        // アンケート情報を表示するViewにLayoutを追加
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.survey_parent, insertView, false);
        insertView.addView(linearLayout);

        // タイトルを挿入
        TextView textViewTitle = (TextView) linearLayout.findViewById(R.id.partsSurveyTitle);
        textViewTitle.setText(this.surveyText + this.getRequireText());

        Map<Integer, TextView> map = new HashMap<>();
        for (AbstractMap.SimpleEntry<Integer, String> questionEntry : this.questionList) {
            // TextView作成
            TextView confirm = new TextView(context);
            confirm.setText(questionEntry.getValue());
            confirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            confirm.setGravity(Gravity.TOP | Gravity.LEFT);
            confirm.setTextColor(Color.BLACK);

            LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lparam.setMargins(0, margin, 0, 0);
            linearLayout.addView(confirm, lparam);
            // Rows are keyed by question id so showConfirm can match them against the checked
            // button's tag.
            map.put(questionEntry.getKey(), confirm);
        }
        this.radioButtons_confirm = map;
    }

    @Override
    public String createErrorMessage() {
        String message = "";
        if (this.require) {
            // NO_ID from the group means no button is checked.
            if (radioGroup.getCheckedRadioButtonId() == View.NO_ID) {
                message = this.surveyText + "を選択してください。";
            }
        }
        return message;
    }

    @Override
    public void showConfirm() {
        // ラジオボタンで選択されたタグを取得
        int radioID = radioGroup.getCheckedRadioButtonId();
        // -1 stands for no choice. As long as no question id is -1, it matches no row, so every
        // row is hidden.
        int selectedTag = -1;
        if (radioID != View.NO_ID) {
            RadioButton radioBtn = (RadioButton) radioGroup.findViewById(radioID);
            selectedTag = (int) radioBtn.getTag();
        }

        // 選択されたタグを元に表示する確認用View決定
        HashMap<Integer, TextView> map = AppModel.autoCast(this.radioButtons_confirm);
        for (Integer tag : map.keySet()) {
            TextView txt = map.get(tag);
            // For example, with rows for ids 5 and 6 and the button tagged 6 checked, row 6
            // becomes VISIBLE and row 5 becomes GONE.
            if (tag == selectedTag) {
                // 表示
                txt.setVisibility(View.VISIBLE);
            } else {
                // 非表示
                txt.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public JSONArray createSendData() throws JSONException {
        JSONArray surveyJsonArray = new JSONArray();
        // ラジオボタンで選択されたIDを取得
        int rbid = radioGroup.getCheckedRadioButtonId();
        // View.NO_ID means no button is checked, and then the array is sent empty.
        if (rbid != View.NO_ID) {
            // ラジオボタンがcheckedの場合
            RadioButton checkedRadioBtn = (RadioButton) radioGroup.findViewById(rbid);

            JSONObject surveyJsonObj = new JSONObject();
            // Only the checked button's id is sent, with an empty result_text.
            surveyJsonObj.put("question_id", ((Integer) checkedRadioBtn.getTag()).intValue());
            surveyJsonObj.put("result_text", "");
            surveyJsonArray.put(surveyJsonObj);
        }
        return surveyJsonArray;
    }

    @Override
    public void clearInput() {
        // Unchecks every button, so getCheckedRadioButtonId then returns NO_ID.
        radioGroup.clearCheck();
    }


    /**
     * 回転する際のセーブ用
     * チェックが入っているラジオボタンのタグ（未選択時は-1）
     */
    public int getRadioIndex() {
        int radioID = radioGroup.getCheckedRadioButtonId();
        // The value returned is the checked button's question id, not its position in the group,
        // or -1 when none is checked.
        int selectedIndex = -1;
        if (radioID != View.NO_ID) {
            RadioButton radioBtn = (RadioButton) radioGroup.findViewById(radioID);
            selectedIndex = (int) radioBtn.getTag();
        }
        return selectedIndex;
    }

    /**
     * 回転する際のセット用
     * 指定したタグのラジオボタンにチェックを入れる
     *
     * @param index
     */
    public void setRadioIndex(int index) {
        for (int i = 0, len = radioGroup.getChildCount(); i < len; i++) {
            RadioButton radio = (RadioButton) radioGroup.getChildAt(i);
            // Buttons are matched by tag, so a saved question id restores the same option. The
            // no-choice value -1 checks nothing unless some option's id is -1.
            if (index == (int) radio.getTag()) {
                radio.setChecked(true);
            }
        }
    }
}
