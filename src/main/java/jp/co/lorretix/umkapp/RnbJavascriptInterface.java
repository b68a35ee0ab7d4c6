/*
 * Hands the user's profile data, kept in shared preferences, to JavaScript in a WebView as JSON
 * strings shaped for different forms, and lets a page store the stamp-rally spot id. Each getter
 * builds a new object from its own subset of preference keys, with an empty string for every
 * missing key, so pages receive all fields even before the user has registered. The spot id saved
 * by getSpotId is the value QrStamprallyActivity compares with scanned stamp codes.
 */
package jp.co.lorretix.umkapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mylib.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Javascript interface.
 */
public class RnbJavascriptInterface {

    private final Context mContext;

	/**
	 * インスタンス化
	 * @param c 親となるActivity
	 */
	public RnbJavascriptInterface(Context c) {
		mContext = c;
	}

	/**
	 * ユーザー情報設定JSON
	 * @return JSON文字列
	 */
	@JavascriptInterface
	public String setUserDataJson(){

		Log.i("TEST","Javascript:setUserDataJson");

		final SharedPreferences sp = SpAppPref.getPref(mContext);

        // 連絡先情報の出力
        String tParamJson = "";
        JSONObject tmpObj = new JSONObject();
        try {
            // 郵便番号
            tmpObj.put("zip", sp.getString("ZIP_CODE", ""));
            // 都道府県名
            tmpObj.put("prefname", sp.getString("PREF_NAME", ""));
            // 市区町村名
            tmpObj.put("cityname",sp.getString("CITY_NAME", ""));
            // 町域名
            tmpObj.put("townname", sp.getString("TOWN", ""));
            // アパート名・室名
            tmpObj.put("flatname", sp.getString("ROOM", ""));
            // お名前（漢字）
            tmpObj.put("name", sp.getString("USER_NAME", ""));
            // フリガナ
            tmpObj.put("kana", sp.getString("FURIGANA_NAME", ""));
            // メールアドレス
            tmpObj.put("mailaddress", sp.getString("MAIL", ""));
            // ニックネーム（投稿名）
            tmpObj.put("nickname", sp.getString("CONTRIBUTION_NAME", ""));
            // 電話番号
            tmpObj.put("tel", sp.getString("TEL", ""));
            // 性別
            tmpObj.put("gender", sp.getString("GENDER_KEY", ""));
        } catch (JSONException e) {
            // On failure, the trace is printed and the object is returned with whichever fields
            // were put before the error.
            e.printStackTrace();
        }

        tParamJson = tmpObj.toString();
        Log.i("TEST","Javascript:"+tParamJson);

        return tParamJson;
	}

	/**
	 * 新JSON用アンケート共通パラメータ
	 * @return 連想配列JSON
	 */
	@JavascriptInterface
	public String setFormDataJson(){

        final SharedPreferences sp = SpAppPref.getPref(mContext);

        // 性別・年齢パラメータを出力
        JSONObject parJson = new JSONObject();
        try {
            // Same three fields as setCouponFormDataJson; birthday is passed as stored and no age
            // is derived.
            parJson.put("citycode", sp.getString("CITY_CODE", ""));
            parJson.put("sex", sp.getString("GENDER_KEY", ""));  //性別
            parJson.put("birthday",sp.getString("YEAR_OF_BIRTH", "")); //生年月日
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parJson.toString();
	}


    /**
     * クーポン詳細画面用JSON
     * @return 連想配列JSON
     */
    @JavascriptInterface
    public String setCouponFormDataJson(){
        final SharedPreferences sp = SpAppPref.getPref(mContext);

        //性別・年齢パラメータを出力
        JSONObject parJson = new JSONObject();
        try {
            parJson.put("citycode",sp.getString("CITY_CODE", ""));
            parJson.put("sex", sp.getString("GENDER_KEY", ""));
            parJson.put("birthday",sp.getString("YEAR_OF_BIRTH", "")); //生年月日
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parJson.toString();
    }


    @JavascriptInterface
    public String setTapDataJson(){
        // Returns the stored string without parsing it. When nothing is stored, the caller gets an
        // object with one empty key and an empty value.
        return SpAppPref.getPref(mContext).getString("COUPON_SHOP_DIC", "{\"\":\"\"}");
    }

    /**
     * ユーザIDのJSON
     * uuidという名前で扱う事
     * @return 連想配列JSON
     */
    @JavascriptInterface
    public String setUserIdJson(){
        final SharedPreferences sp = SpAppPref.getPref(mContext);

        // 出力
        JSONObject parJson = new JSONObject();
        try {
            parJson.put("uuid",sp.getString("USER_ID", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parJson.toString();
    }

    @JavascriptInterface
    public void getSpotId(String spot_id){
        final SharedPreferences sp = SpAppPref.getPref(mContext);
        SharedPreferences.Editor editor = sp.edit();
        // Overwrites any earlier spot. apply writes to disk asynchronously, but later reads in
        // this process see the new value at once.
        editor.putString("SR_SPOT_ID", spot_id);
        editor.apply();
    }

    /**
     * @return 連想配列JSON
     */
    @JavascriptInterface
    public String setQuestionFormDataJson(){
        final SharedPreferences sp = SpAppPref.getPref(mContext);

        //性別・年齢パラメータを出力
        JSONObject parJson = new JSONObject();
        try {
            parJson.put("zip",sp.getString("ZIP_CODE", ""));
            parJson.put("prefname",sp.getString("PREF_NAME", ""));
            parJson.put("cityname",sp.getString("CITY_NAME", ""));
            // Town and room are joined with no separator into one field, whereas the prize form
            // sends them as townname and flatname.
            parJson.put("townname",sp.getString("TOWN", "") + sp.getString("ROOM", ""));
            parJson.put("name",sp.getString("USER_NAME", ""));
            parJson.put("nickname",sp.getString("CONTRIBUTION_NAME", ""));
            parJson.put("mailaddress",sp.getString("MAIL", ""));
            parJson.put("tel",sp.getString("TEL", ""));
            parJson.put("sex",sp.getString("GENDER_KEY", ""));

            // 年齢を計算
            String birthday = sp.getString("YEAR_OF_BIRTH", "");
            // Age is computed only when the birthday passes isEmptyTrm and is longer than 4
            // characters; it is then parsed as an eight-digit yyyyMMdd number.
            if(!StringUtils.isEmptyTrm(birthday) && birthday.length() > 4) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
                int today = Integer.parseInt(sdf.format(new Date()));
                int birthdayInt = Integer.parseInt(birthday);
                // Subtracting yyyyMMdd numbers and dividing by 10000 counts full years only. For a
                // birth value Y0401, today (Y+34)0315 gives 339914 and age 33, and (Y+34)0401
                // gives 340000 and age 34.
                int ageYear = (today - birthdayInt) / 10000;
                String ageYearStr;
                // Results are clamped: a birthday after today gives a negative difference and "1",
                // and anything over 120 gives "120".
                if(ageYear < 0) {
                    ageYearStr = "1";
                } else if(ageYear > 120) {
                    ageYearStr = "120";
                } else {
                    ageYearStr = String.valueOf(ageYear);
                }
                parJson.put("age",ageYearStr);
            } else {
                // A missing or too short birthday still sends the age key, as an empty string.
                parJson.put("age","");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parJson.toString();
    }

    /**
     * 抽選品発送用住所情報
     * ＊アンケートフォーム用のJsonメソッドとは、nickname, mailaddress, sex, ageの項目の有無が異なることに注意
     * @return 連想配列JSON
     */
    @JavascriptInterface
    public String setQuestionPrizeFormDataJson(){
        final SharedPreferences sp = SpAppPref.getPref(mContext);

        JSONObject parJson = new JSONObject();
        try {
            parJson.put("zip",sp.getString("ZIP_CODE", ""));
            parJson.put("prefname",sp.getString("PREF_NAME", ""));
            parJson.put("cityname",sp.getString("CITY_NAME", ""));
            parJson.put("townname",sp.getString("TOWN", ""));
            parJson.put("flatname", sp.getString("ROOM", ""));
            parJson.put("name",sp.getString("USER_NAME", ""));
            parJson.put("tel",sp.getString("TEL", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parJson.toString();
    }
}
