/*
 * Holds the settings every survey question shares, read from its JSON block at construction:
 * whether it is used and required, its heading text and its survey number. Subclasses read these
 * when they build their views and check input.
 */
package mylib.survey;

import org.json.JSONObject;

/**
 * アンケート基底クラス
 */
abstract class SurveyBase {
    private static final String SURVEY_USE_FLG = "1";
    private static final String SURVEY_REQUIRE_FLG = "1";

    // 必須／任意フラグ
    boolean require;
    // 使用フラグ
    boolean use;
    // アンケ見出し
    String surveyText;
    // アンケインデックス
    int index;

    SurveyBase(int i, JSONObject data) {
        this.index = i;
        setInfo(data);
    }

    // アンケート情報取得
    private void setInfo(JSONObject obj) {
        // Only the exact string "1" turns a flag on. A missing key falls back to "0" and reads as
        // false.
        this.use = SURVEY_USE_FLG.equals(obj.optString("use_flg", "0"));
        this.require = SURVEY_REQUIRE_FLG.equals(obj.optString("require_flg", "0"));
        this.surveyText = obj.optString("survey_text", "");
    }


    /**
     * 必須・任意描画テキスト
     */
    String getRequireText() {
        return this.require ? "（必須）" : "（任意）";
    }

    public boolean getUse() {
        return this.use;
    }

    public int getIndex() {
        return this.index;
    }
}
