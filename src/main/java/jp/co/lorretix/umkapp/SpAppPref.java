/*
 * Holds the key strings under which the app stores values in one private SharedPreferences file,
 * and opens that file. getPref opens the file named by getSharedPreferencesKey in MODE_PRIVATE, so
 * every caller that goes through it shares one store. The constants only name entries; callers
 * supply the defaults when they read. Changing a constant's string value makes data saved under
 * the old string unreachable on existing installs.
 */
package jp.co.lorretix.umkapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferencesに保存するためのキーを格納しています
 */
public class SpAppPref {

    static final String PREF_CODE = "45";
    static final int PREF_POS = 44;


    public static final String SP_KEY_LAST_EMERGENCY_EVENT_ID = "LAST_EMERGENCY_EVENT_ID";
    public static final String SP_KEY_NEXT_EMERGENCY_EVENT_DATE = "NEXT_EMERGENCY_EVENT_DATE";


    public static final String SP_KEY_GET_TELOP_DATE = "GetTelopDate";
    public static final String SP_KEY_GET_NEWS_DATE = "GetNewsDate";
    public static final String SP_KEY_GET_GOURMET_DATE = "GetGourmetDate";
    public static final String SP_KEY_GET_WEATHER_DATE = "GetWeatherDate";
    public static final String SP_KEY_GET_YOUTUBE_DATE = "GetYouTubeDate";
    public static final String SP_KEY_GET_NOA_DATE = "GetNoaDate";
    public static final String SP_KEY_TAP_OSHIRASE_DATE = "TapOshiraseDate";
    public static final String SP_KEY_GET_HOME_TAB_DATE = "GetHomeTabDate";
    public static final String SP_KEY_STAMPRALLY_SPOT_ID = "SR_SPOT_ID";

    public static final String SP_KEY_GOURMET_IN_APP = "GourmetInApp";
    public static final String SP_KEY_GOURMET_TITLE = "GourmetTitle";
    public static final String SP_KEY_GOURMET_URL = "GourmetUrl";


    /**
     * These stored names are dotted and lowercase, unlike the upper-case keys around them, so a
     * stored name cannot be inferred from its constant's name.
     */
    public static final String SP_STEPSENSOR_USER_AVAILABLE = "sp.stepsensor.user.available";
    public static final String SP_STEPSENSOR_AVAILABLE = "sp.stepsensor.available";
    public static final String SP_SPORTS_DAILY_STEP_SEND_DATE = "sp.sports.step.send";


    /**
     * Package-private, unlike the public keys above, so only classes in this package can refer to
     * these constants.
     */
    static final String SP_KEY_USER_NAME = "USER_NAME";
    static final String SP_KEY_FURIGANA = "FURIGANA_NAME";
    static final String SP_KEY_CONTRIBUTION_NAME = "CONTRIBUTION_NAME";
    static final String SP_KEY_MAIL = "MAIL";
    static final String SP_KEY_TEL = "TEL";
    static final String SP_KEY_PREF_NAME = "PREF_NAME";
    static final String SP_KEY_PREF_CODE = "PREF_CODE";
    static final String SP_KEY_CITY = "CITY";
    static final String SP_KEY_CITY_NAME = "CITY_NAME";
    static final String SP_KEY_CITY_CODE = "CITY_CODE";
    static final String SP_KEY_TOWN = "TOWN";
    static final String SP_KEY_ROOM = "ROOM";
    static final String SP_KEY_ZIP_CODE = "ZIP_CODE";
    public static final String SP_KEY_WEATHER_CITY_CODE = "WEATHER_POINT";
    static final String SP_KEY_VISIT_COUPON_FIRST = "VISIT_COUPON_FIRST";
    static final String SP_KEY_SAVE_MESSAGE = "SAVE_MESSAGE";
    static final String SP_KEY_YEAR_OF_BIRTH = "YEAR_OF_BIRTH";


    // 懸賞アンケート用
    static final String SP_KEY_PRIZE_NICKNAME = "PRIZE_NICKNAME";
    static final String SP_KEY_PRIZE_PRESENT = "PRIZE_PRESENT";
    static final String SP_KEY_PRIZE_PHOTO = "PRIZE_PHOTO";
    static final String SP_KEY_PRIZE_NAME = "PRIZE_NAME";
    static final String SP_KEY_PRIZE_FURIGANA = "PRIZE_FURIGANA";
    static final String SP_KEY_PRIZE_GENDER = "PRIZE_GENDER";
    /**
     * The stored name has no PRIZE_ prefix, even though the key sits in the prize group.
     */
    static final String SP_KEY_GENDER_KEY = "GENDER_KEY";
    static final String SP_KEY_PRIZE_AGE = "PRIZE_AGE";
    static final String SP_KEY_PRIZE_BLOOD = "PRIZE_BLOOD";
    static final String SP_KEY_PRIZE_CITY_TEXT = "PRIZE_CITY_TEXT";
    static final String SP_KEY_PRIZE_TEL = "PRIZE_TEL";
    static final String SP_KEY_PRIZE_ZIPCODE = "PRIZE_ZIPCODE";
    static final String SP_KEY_PRIZE_PREF = "PRIZE_PREF";
    static final String SP_KEY_PRIZE_CITY_CODE = "PRIZE_CITY_CODE";
    static final String SP_KEY_PRIZE_TOWN_TEXT = "PRIZE_TOWN_TEXT";
    static final String SP_KEY_PRIZE_ROOM_TEXT = "PRIZE_ROOM_TEXT";
    /**
     * Stored as "PRIZE_ID", not "PRIZE_PRIZE_ID".
     */
    static final String SP_KEY_PRIZE_PRIZE_ID = "PRIZE_ID";
    static final String SP_KEY_PRIZE_MAILADDRESS = "PRIZE_MAILADDRESS";
    static final String SP_KEY_PRIZE_SURVEY_CHECK = "PRIZE_SURVEY_CHECK";
    static final String SP_KEY_PRIZE_SURVEY_TEXT = "PRIZE_SURVEY_TEXT";
    static final String SP_KEY_PRIZE_IMPRESSION = "PRIZE_IMPRESSION";
    static final String SP_KEY_PRIZE_KEYWORD = "PRIZE_KEYWORD";
    /**
     * The messaging service sends its token only when USER_ID is non-empty, and sends USER_KEY
     * along with it.
     */
    static final String SP_KEY_USER_KEY = "USER_KEY";
    public static final String SP_KEY_USER_ID = "USER_ID";
    static final String SP_KEY_APP_VERSION = "APP_VERSION";
    /**
     * Holds an int counter that the messaging service keeps within 2..99 and uses as the
     * notification ID.
     */
    static final String SP_KEY_LAST_NOTIFICATION_ID = "LAST_NOTIFICATION_ID";
    /**
     * Holds the last token received. An equal new token is skipped without being saved or sent.
     */
    static final String SP_KEY_PUSH_TOKEN = "PUSH_TOKEN";
    static final String SP_KEY_PUSH_TOKEN_LAST_SEND_DATE = "PUSH_TOKEN_LAST_SEND_DATE";
    /**
     * The four push settings are written by the messaging service only after the server reply
     * parses as JSON. When read, status defaults to "1".
     */
    static final String SP_KEY_PUSH_STATUS = "PUSH_STATUS";
    static final String SP_KEY_PUSH_START_TIME = "PUSH_START_TIME";
    static final String SP_KEY_PUSH_END_TIME = "PUSH_END_TIME";
    static final String SP_KEY_PUSH_CITY_CODE = "PUSH_CITY_CODE";
    static final String SP_KEY_PRIZE_JSON_RESPONSE = "PRIZE_JSON_RESPONSE";
    static final String SP_KEY_THUMB_DATA = "ThumbData";
    static final String SP_KEY_THUMB_JSON = "ThumbJSON";
    static final String SP_KEY_HAS_FIRST_SETTING = "HAS_FIRST_SETTING";
    static final String SP_KEY_OS_VERSION = "OS_VERSION";
    static final String SP_KEY_OPENED_APP_VERSION = "OPENED_APP_VERSION";
    /**
     * Stored without the PRIZE_ prefix that the constant's name carries.
     */
    static final String SP_KEY_PRIZE_HAS_KOUKOKU_FINISHED = "HAS_KOUKOKU_FINISHED";

    // クーポン閲覧済みクーポンリスト
    static final String SP_KEY_COUPON_SHOP_DIC = "COUPON_SHOP_DIC";


    // --- プッシュ通知のコンテンツ ---
    static final String SP_KEY_PUSH_JC00 = "push_jc00";
    /**
     * These stored names match the JSON field names the messaging service sends. Flags 01 to 13
     * are read as booleans defaulting to false, and push_jc00 is sent as their OR.
     */
    static final String SP_KEY_PUSH_JC01 = "push_jc01";
    static final String SP_KEY_PUSH_JC02 = "push_jc02";
    static final String SP_KEY_PUSH_JC03 = "push_jc03";
    static final String SP_KEY_PUSH_JC04 = "push_jc04";
    static final String SP_KEY_PUSH_JC05 = "push_jc05";
    static final String SP_KEY_PUSH_JC06 = "push_jc06";
    static final String SP_KEY_PUSH_JC07 = "push_jc07";
    static final String SP_KEY_PUSH_JC08 = "push_jc08";
    static final String SP_KEY_PUSH_JC09 = "push_jc09";
    static final String SP_KEY_PUSH_JC10 = "push_jc10";
    static final String SP_KEY_PUSH_JC11 = "push_jc11";
    static final String SP_KEY_PUSH_JC12 = "push_jc12";
    static final String SP_KEY_PUSH_JC13 = "push_jc13";

    /**
     * プリファレンスを取得
     */
    public static SharedPreferences getPref(Context c) {
        // Every call opens the file by the same name with MODE_PRIVATE. Within one process,
        // Android returns the same SharedPreferences instance for a given name.
        return c.getSharedPreferences(getSharedPreferencesKey(),
            Context.MODE_PRIVATE);
    }

    /**
     * The file name shared by every getPref call.
     */
    private static final String sSharedPreferencesKey = "jp.co.lorretix.umkapp.prefs";

    static String getSharedPreferencesKey() {
        return sSharedPreferencesKey;
    }
}
