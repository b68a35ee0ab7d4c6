package mylib.survey;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 複数アイテムがあるアンケートの基底クラス(Spinner,Radio,CheckBox)
 */
public class SurveyMultiItemBase extends SurveyBase {

    // アンケート内容
    protected List<AbstractMap.SimpleEntry<Integer, String>> questionList;

    public SurveyMultiItemBase(int i, JSONObject data) {
        super(i, data);
    }

    /**
     * アンケートリスト設定
     *
     * @param surveyObj APIレスポンス
     * @return アンケート内容設定の可否
     * @throws JSONException
     */
    protected boolean setQuestionList(JSONObject surveyObj) throws JSONException {
        // アンケート内容を取得
        String questionArrayStr = surveyObj.optString("question");
        // アンケート内容がない場合
        if (questionArrayStr == null || "".equals(questionArrayStr) || "null".equals(questionArrayStr)) {
            // A missing question key comes back as "" and a JSON null as the text "null"; both
            // count as having no questions.
            return false;
        }
        JSONArray questionList = new JSONArray(questionArrayStr);
        // アンケート内容がない場合
        if (questionList.length() == 0) {
            // An empty array also means there is nothing to show, and questionList is left unset.
            return false;
        }
        // Each call rebuilds the list in the order the questions arrive.
        this.questionList = new ArrayList<>();

        // アンケート内容一覧を作成
        for (int k = 0, questionLen = questionList.length(); k < questionLen; k++) {

            JSONObject questionObj = questionList.getJSONObject(k);
            // question_id is required, and getInt throws if it is missing or not numeric. The text
            // defaults to empty.
            Integer questionId = questionObj.getInt("question_id");
            String questionText = questionObj.optString("question_text", "");
            this.questionList.add(new AbstractMap.SimpleEntry<>(questionId, questionText));
        }
        return true;
    }

}
