/*
 * Shows a multiple-choice question as check boxes on the input screen and as plain text rows on
 * the confirm screen, both built from the list that setQuestionList parses. Each check box and
 * each confirm row carries its question id as its tag. That tag links the two lists in
 * showConfirm, and it is also what gets sent and saved. createInputArea must run first, because it
 * fills questionList for createConfirmArea and stores the check box list that the later methods
 * read.
 */
package mylib.survey;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.lorretix.umkapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * チェックボックス
 */
public class SurveyCheck extends SurveyMultiItemBase implements SurveyIf {

    // 入力エリア部分
    private List<CheckBox> checkBoxList;
    // 確認エリア部分
    private List<TextView> checkBoxList_confirm;

    public SurveyCheck(int i, JSONObject data) {
        super(i, data);
    }

    @Override
    public boolean createInputArea(Context context, JSONObject surveyObj, LinearLayout insertView) throws JSONException {
        // アンケート内容がない場合
        if (!super.setQuestionList(surveyObj)) {
            // Returning false tells the caller to skip this survey, and no view has been added yet
            // at this point.
            return false;
        }

        LayoutInflater inflater = LayoutInflater.from(context);

        // アンケート情報を表示するViewにLayoutを追加
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.survey_parent, insertView, false);
        // inflate is given the parent only for layout params and attaches nothing, so the block is
        // added here explicitly.
        insertView.addView(linearLayout);

        // タイトルを挿入
        TextView txt = (TextView) linearLayout.findViewById(R.id.partsSurveyTitle);
        txt.setText(this.surveyText + this.getRequireText());

        // チェックボックス作成
        List<CheckBox> list = new ArrayList<>();
        for (AbstractMap.SimpleEntry<Integer, String> cb : questionList) {
            CheckBox box = (CheckBox) inflater.inflate(R.layout.survey_parts_checkbox, linearLayout, false);
            box.setText(cb.getValue());
            // The tag keeps the Integer question id. createSendData casts it back to Integer, and
            // the rotation save uses its toString form.
            box.setTag(cb.getKey());
            // linear_layoutにcheckboxを追加
            linearLayout.addView(box);
            list.add(box);
        }
        this.checkBoxList = list;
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

        // チェックボックス作成
        List<TextView> list = new ArrayList<>();
        for (AbstractMap.SimpleEntry<Integer, String> cb : questionList) {
            // TextView作成
            TextView view = new TextView(context);
            view.setText(cb.getValue());
            view.setTag(cb.getKey());
            // Confirm rows are plain TextViews, one per option, each with the top margin passed in
            // by the caller.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            view.setGravity(Gravity.TOP | Gravity.LEFT);
            view.setTextColor(Color.BLACK);

            LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lparam.setMargins(0, margin, 0, 0);
            linearLayout.addView(view, lparam);
            list.add(view);
        }
        this.checkBoxList_confirm = list;
    }


    @Override
    public String createErrorMessage() {
        String message = "";
        if (this.require) {
            // Stays true until a checked box is found. For example, with three boxes and only the
            // second checked, the loop sets it to false and stops, so no message is made.
            Boolean checkFlag = true;
            for (CheckBox chk : this.checkBoxList) {
                if (chk.isChecked()) {
                    checkFlag = false;
                    break;
                }
            }
            if (checkFlag) {
                message = this.surveyText + "を選択してください。";
            }
        }
        return message;
    }

    @Override
    public void showConfirm() {
        // 入力エリアの値をhashMapに設定
        HashMap<Integer, Boolean> confMap = new HashMap<>();
        // Every box gets an entry, checked or not, so the lookup below finds a value for each tag
        // that appears in both lists.
        for (CheckBox chk : this.checkBoxList) {
            Integer tag = (Integer) chk.getTag();
            if (chk.isChecked()) {
                confMap.put(tag, true);
            } else {
                confMap.put(tag, false);
            }
        }

        // 確認エリアの表示・非表示
        for (TextView confTxt : this.checkBoxList_confirm) {
            Integer tag = (Integer) confTxt.getTag();
            // Only rows whose option is checked stay visible. Unchecked ones become GONE, so they
            // take no space.
            if (confMap.get(tag)) {
                confTxt.setVisibility(View.VISIBLE);
            } else {
                confTxt.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public JSONArray createSendData() throws JSONException {
        JSONArray surveyJsonArray = new JSONArray();
        for (CheckBox chk : this.checkBoxList) {
            // Only checked boxes produce entries, so with none checked the array is sent empty.
            if (chk.isChecked()) {
                JSONObject surveyJsonObj = new JSONObject();
                surveyJsonObj.put("question_id", ((Integer) chk.getTag()).intValue());
                // A choice answer carries no free text, so result_text is empty.
                surveyJsonObj.put("result_text", "");
                surveyJsonArray.put(surveyJsonObj);
            }
        }
        return surveyJsonArray;
    }

    @Override
    public void clearInput() {
        for (CheckBox chk : this.checkBoxList) {
            chk.setChecked(false);
        }
    }

    /**
     * 回転する際のセーブ用
     * チェックボックス一覧を返す
     */
    public List<CheckBox> getCheckBox() {
        return this.checkBoxList;
    }

    /**
     * 回転する際のセット用
     * 指定したIDのチェックボックスにチェックを入れる
     */
    public void setCheckBox(ArrayList<String> checkList) {
        for (CheckBox chk : this.checkBoxList) {
            // Tags are compared as strings because the saved state holds them as toString values.
            // For example, a box tagged 12 is checked when the list holds "12", and every box not
            // in the list is unchecked.
            if (checkList.contains(chk.getTag().toString())) {
                chk.setChecked(true);
            } else {
                chk.setChecked(false);
            }
        }

    }

}
