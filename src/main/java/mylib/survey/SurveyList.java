/*
 * Builds and drives the whole set of survey questions for one form. The constructor reads the keys
 * survey2 through survey10 from the response and parses each non-empty one. It picks a question
 * class by survey_type and keeps only the questions that are used and whose input area was built,
 * adding a matching confirm block for each. The other methods loop over that kept list to gather
 * error messages, update the confirm screen, write answers into the outgoing JSON and clear input.
 * They also save and restore input across a screen rotation, keyed by list position.
 */
package mylib.survey;

import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import mylib.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アンケート管理
 */
public class SurveyList {
    /**
     * These are the inclusive bounds of the number appended to "survey" in the response keys.
     */
    static private final int SURVEY_MIN = 2;
    static private final int SURVEY_MAX = 10;
    static private final int SURVEY_TYPE_TEXT = 0;
    static private final int SURVEY_TYPE_TEXTAREA = 1;
    static private final int SURVEY_TYPE_RADIO = 2;
    static private final int SURVEY_TYPE_CHECK = 3;
    static private final int SURVEY_TYPE_SELECT = 4;

    private List<SurveyIf> surveyList;

    private static final String KEY_PRIZE_SURVEY = "PRIZE_SURVEY";


    /**
     * SurveyList
     *
     * @param context    Context
     * @param data       レスポンスデータ
     * @param layout     入力エリア
     * @param confirm    確認エリア
     * @param screenDens 画面密度
     * @throws JSONException
     */
    public SurveyList(Context context, JSONObject data, LinearLayout layout, LinearLayout confirm, float screenDens) throws JSONException {
        this.surveyList = new ArrayList<>();
        // This is the top margin for confirm rows: 10 density-independent pixels, rounded up. For
        // example, a density of 2.75 gives ceil(27.5) = 28 pixels.
        int marginSurvey = (int) Math.ceil(screenDens * 10);

        // survey2～survey10を取得
        for (int i = SURVEY_MIN; i <= SURVEY_MAX; i++) {
            SurveyIf surveyInteface = null;

            // APIからアンケート内容が空のものは作らない
            String surveyStr = data.optString("survey" + i, "");
            if (StringUtils.isEmptyTrm(surveyStr)) {
                continue;
            }
            JSONObject surveyObj = new JSONObject(surveyStr);
            // A missing survey_type counts as 0, the single-line text type. Any value outside 0 to
            // 4 leaves the interface null, and that survey is skipped.
            int type = surveyObj.optInt("survey_type", 0);

            if (type == SURVEY_TYPE_TEXT) {
                surveyInteface = new SurveyText(i, surveyObj);
            }
            else if (type == SURVEY_TYPE_TEXTAREA) {
                surveyInteface = new SurveyTextarea(i, surveyObj);
            }
            else if (type == SURVEY_TYPE_RADIO){
                surveyInteface = new SurveyRadio(i, surveyObj);
            }
            else if (type == SURVEY_TYPE_CHECK) {
                surveyInteface = new SurveyCheck(i, surveyObj);
            }
            else if (type == SURVEY_TYPE_SELECT) {
                surveyInteface = new SurveySelect(i, surveyObj);
            }

            if (surveyInteface != null) {
                if (surveyInteface.getUse()) {
                    // The input area comes first because it fills the option list that
                    // createConfirmArea reads. A false result skips both the confirm area and the
                    // list entry.
                    boolean flg = surveyInteface.createInputArea(context, surveyObj, layout);
                    if (flg) {
                        surveyInteface.createConfirmArea(context, confirm, marginSurvey);
                        // Rotation keys use this list position, while the survey number i stays
                        // inside the object for sending.
                        surveyList.add(surveyInteface);
                    }
                }
            }
        }
    }


    /**
     * プレゼント申し込み画面回転時のデータ保存
     */
    public void onSaveInstanceStateForPrize(Bundle outState) {
        // With no kept surveys, nothing is written.
        if (getUse()) {
            for (int i = 0; i < surveyList.size(); i++) {
                SurveyIf sif = surveyList.get(i);
                // getClass comparison matches the exact class only, so an object whose class is
                // not listed here falls through every branch.
                if (sif.getClass() == SurveyText.class) {
                    // Each key is the prefix plus the list position. For example, the third kept
                    // survey uses PRIZE_SURVEY2, whatever its survey number.
                    outState.putString(KEY_PRIZE_SURVEY + String.valueOf(i), ((SurveyText) sif).getText());
                }
                else if (sif.getClass() == SurveyTextarea.class) {
                    outState.putString(KEY_PRIZE_SURVEY + String.valueOf(i), ((SurveyTextarea) sif).getText());
                }
                else if (sif.getClass() == SurveyRadio.class) {
                    // Stores the checked option's question id, or -1 when none is checked.
                    outState.putInt(KEY_PRIZE_SURVEY + String.valueOf(i), ((SurveyRadio) sif).getRadioIndex());
                }
                else if (sif.getClass() == SurveyCheck.class) {
                    List<CheckBox> chkList = ((SurveyCheck) sif).getCheckBox();
                    ArrayList<String> putList = new ArrayList<>();
                    for (CheckBox c : chkList) {
                        if (c.isChecked()) {
                            // Only the tags of checked boxes are stored, as strings. On restore,
                            // setCheckBox unchecks every box not in this list.
                            putList.add(c.getTag().toString());
                        }
                    }
                    outState.putStringArrayList(KEY_PRIZE_SURVEY + i, putList);
                }
                else if (sif.getClass() == SurveySelect.class) {
                    // Stores the spinner position, where 0 is the blank first entry.
                    outState.putInt(KEY_PRIZE_SURVEY + String.valueOf(i), ((SurveySelect) sif).getSelectPosition());
                }
            }
        }
    }

    /**
     * プレゼント申し込み画面回転時のデータセット
     *
     * @param savedInstanceState
     */
    public void setSurveyBySaveInstance(Bundle savedInstanceState) {
        // Restoring relies on the list being rebuilt in the same order, because the keys hold list
        // positions, not survey numbers.
        if (getUse()) {
            for (int i = 0; i < surveyList.size(); i++) {
                SurveyIf sif = surveyList.get(i);
                if (sif.getClass() == SurveyText.class) {
                    ((SurveyText) sif).setText(savedInstanceState.getString(KEY_PRIZE_SURVEY + String.valueOf(i)));
                }
                else if (sif.getClass() == SurveyTextarea.class) {
                    ((SurveyTextarea) sif).setText(savedInstanceState.getString(KEY_PRIZE_SURVEY + String.valueOf(i)));
                }
                else if (sif.getClass() == SurveyRadio.class) {
                    ((SurveyRadio) sif).setRadioIndex(savedInstanceState.getInt(KEY_PRIZE_SURVEY + String.valueOf(i)));
                }
                else if (sif.getClass() == SurveyCheck.class) {
                    // This must use the same key form as the save, KEY_PRIZE_SURVEY followed by
                    // the list position. The list is missing when the state was saved before the
                    // form was built.
                    ArrayList<String> getList = savedInstanceState.getStringArrayList(KEY_PRIZE_SURVEY + String.valueOf(i));
                    if (getList != null) {
                        ((SurveyCheck) sif).setCheckBox(getList);
                    }
                }
                else if (sif.getClass() == SurveySelect.class) {
                    ((SurveySelect) sif).setSelectPosition(savedInstanceState.getInt(KEY_PRIZE_SURVEY + String.valueOf(i)));
                }
            }
        }
    }

    /**
     * アンケ使用判定(List数有無で判定)
     * @return アンケ使用判定
     */
    public boolean getUse() {
        // True once the constructor has kept at least one survey.
        return surveyList.size() > 0;
    }


    /**
     * エラーメッセージ取得
     * @return エラーメッセージ
     */
    public String createErrorMessage() {
        List<String> msgList = new ArrayList<>();
        for (SurveyIf sif : this.surveyList) {
            String msg = sif.createErrorMessage();
            // Empty messages from questions that pass are dropped, so the joined text has no blank
            // lines.
            if (!StringUtils.isEmptyTrm(msg)) {
                msgList.add(msg);
            }
        }
       // Messages are joined with CRLF, and with no errors the result is an empty string.
       return org.apache.commons.lang3.StringUtils.join(msgList, "\r\n");
    }

    /**
     * 確認用アンケートリスト表示
     */
    public void showConfirm() {
        for (SurveyIf sif : this.surveyList) {
            sif.showConfirm();
        }
    }

    /**
     * JSONObjectに追加する
     * @param sendData
     * @throws JSONException
     */
    public void appendSendData(JSONObject sendData) throws JSONException {
        for (SurveyIf sif : this.surveyList) {
            JSONArray surveyJson = sif.createSendData();
            // Answers go under the original survey number. For example, the survey read from
            // survey7 is sent back as survey7 even when it is the first kept entry.
            sendData.put("survey" + sif.getIndex(), surveyJson);
        }
    }

    /**
     * アンケート入力クリア
     */
    public void clearInput() {
        for (SurveyIf sif : this.surveyList) {
            sif.clearInput();
        }
    }

}
