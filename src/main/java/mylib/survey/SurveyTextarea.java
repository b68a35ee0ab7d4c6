/*
 * Builds the multi-line text question of a survey in two forms: an editable area for input and a
 * read-only area for confirmation. Both areas inflate the shared survey_parent layout into the
 * given container and title it with the question text plus the required-field suffix. The input
 * area keeps its EditText in editText, which getText and setText then read and write, so
 * createInputArea has to run before either of them.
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

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyTextarea extends SurveyText {

    public SurveyTextarea(int idx, JSONObject jobj) {
        super(idx, jobj);
    }

    // 入力フィールドエリアの生成を行う
    @Override
    public boolean createInputArea(Context context, JSONObject SurveyJson, LinearLayout topLL)
            throws JSONException
    {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflating with attachToRoot false applies topLL's layout params without attaching; the
        // view is then added explicitly on the next line.
        LinearLayout ll =
                (LinearLayout)layoutInflater.inflate(R.layout.survey_parent, topLL, false);
        topLL.addView(ll);

        TextView surveyTextView;
        surveyTextView = ll.findViewById(R.id.partsSurveyTitle);
        String title = surveyText + getRequireText();
        surveyTextView.setText(title);

        // テキストエリア
        EditText et = (EditText)layoutInflater.inflate(R.layout.survey_parts_multiline, ll, false);
        ll.addView(et);
        editText = et;

        // Always reports success; JSONException is only declared.
        return true;
    }

    // 確認エリアの生成を行う
    @Override
    public void createConfirmArea(Context context, LinearLayout topLL, int margin) {
        LinearLayout ll;
        ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.survey_parent, topLL, false);
        topLL.addView(ll);

        TextView surveyTextView;
        surveyTextView = ll.findViewById(R.id.partsSurveyTitle);
        String title = surveyText + getRequireText();
        surveyTextView.setText(title);

        // テキストエリア
        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setGravity(Gravity.TOP | Gravity.LEFT);
        tv.setTextColor(Color.BLACK);
        tv.setInputType(InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams tvParams;
        tvParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tv.setSingleLine(false);
        // margin is used as the top margin, in pixels.
        tvParams.setMargins(0, margin, 0, 0);
        ll.addView(tv, tvParams);
        // Only the empty view is stored here; no text is put into it by this method.
        confirmEditText = tv;
    }

    // 入力された文字列を返す
    // *** 必要に応じてOverRideしてください ***
    @Override
    public String getText() {
        return editText.getText().toString();
    }

    // Textに文字列を設定
    // *** 必要に応じてOverRideしてください ***
    @Override
    public void setText(String txt) {
        editText.setText(txt);
    }

}
