/*
 * Holds the fixed web addresses the app opens or calls: site pages, server API endpoints, JSON
 * feeds, upload targets and external video playlists. Each one is a static final String, and
 * nothing is built at run time. Most API entries are made by joining API_DOMAIN, URL_FOR_APP or
 * UMK_DOMAIN with a path. Callers finish an entry either by appending a value to one that ends in
 * "=" or by filling in a "%s" template with String.format.
 */
package jp.co.lorretix.umkapp;

/******************************************************************************/
// Page関連URL
/******************************************************************************/
public class SpAppURL {

    /**
     * Ends with a slash, so the paths joined onto it below start without one and the result has a
     * single separator. Without a modifier it is package-private, so only classes in this package
     * can read it.
     */
    static final String UMK_DOMAIN = "https://www.station.example/";
    /**
     * A compile-time constant expression, like every entry built from constants here. The compiler
     * copies the value into each calling class, so a change only reaches callers after they are
     * recompiled.
     */
    public static final String UMK_FORM = UMK_DOMAIN + "forms/";
    /**
     * The "#from_app" part is a URL fragment. The browser keeps it on the client side and does not
     * send it to the server, so only the loaded page can react to it.
     */
    public static final String UMK_PROGRAM = UMK_DOMAIN + "programtable/#from_app";
    public static final String UMK_PRESENT = UMK_DOMAIN + "present/";
    /**
     * Package-private with a fixed query string, so callers open it as it is and append nothing.
     */
    static final String DOCTOR = "https://www.iryou.teikyouseido.mhlw.go.jp/znk-web/juminkanja/S2310/initialize?pref=45";

    /* Push関連URL *************************************************************/
    public static final String NOTIFICATION_HISTORY = "https://api.example/api/push_history2.php?type=2&token=";
    /**
     * Complete as written; unlike NOTIFICATION_HISTORY just above, it takes no appended value.
     */
    public static final String TERMS_OF_USE = "https://api.example/api/public_html/terms_of_service.php";

    /**
     * Ends with "uuid=", so the caller appends the id directly. That value is not encoded here, so
     * any reserved characters in it must be escaped first.
     */
    static final String SHISYAKAI_LIST = "https://api.example/api/public_html/movie_list.php?uuid=";
    /**
     * A String.format template with three "%s" slots filled in order uuid, token, type. Passing
     * fewer than three arguments makes String.format throw MissingFormatArgumentException.
     */
    static final String AREA_PUSH = "https://api.example/api/public_html/setting_push_area.php?uuid=%s&token=%s&type=%s";
    /**
     * Has one "%s" slot, for the uuid.
     */
    static final String CHOICE_LIST = "https://api.example/api/question/question_list.php?uuid=%s";
    /**
     * The slots are filled in order pid, then uuid. Swapping the arguments still formats without
     * error but sends the values under the wrong parameters.
     */
    static final String CHOICE_PARENT = "https://api.example/api/question/question_parent.php?pid=%s&uuid=%s";
    /**
     * Takes three arguments in order pid, qid, uuid, which matches the order of the parameters in
     * the query string.
     */
    static final String CHOICE_QUESTION = "https://api.example/api/question/question_question.php?pid=%s&qid=%s&uuid=%s";
    /**
     * Unlike the CHOICE_* templates above, this one is completed by appending the uuid, not by
     * String.format.
     */
    static final String CHOICE_CONTACT = "https://api.example/api/question/contact.php?uuid=";

    /* 各ドメイン関連 **********************************************************/
    public static final String DOMAIN = "station.example";
    public static final String API_DOMAIN = "api.example";
    /**
     * Has no trailing slash, unlike URL_FOR_APP, so any path added to this one must begin with
     * "/".
     */
    public static final String APP_WEB_PAGE = "https://" + API_DOMAIN + "/api";


    /* バージョンＦ関連 ********************************************************/
    public static final String VERSION_INFO = "https://" + API_DOMAIN + "/api/public_html/version_info_android.json";

    /* 天気情報（サーバー）関連 ************************************************/
    public static final String TOP_PAGE_WEATHER_JSON_DATA = "https://" + API_DOMAIN + "/api/public_html/interface/weather/get_top_weather.php?citycode=";
    /**
     * Ends with "citycode=", so the caller appends the code. WEATHER_DETAIL_PAGE2 on the next line
     * takes the same parameter.
     */
    static final String WEATHER_DETAIL_PAGE = "https://" + API_DOMAIN + "/api/public_html/weather_detail.php?citycode=";
    static final String WEATHER_DETAIL_PAGE2 = "https://" + API_DOMAIN + "/api/public_html/weather_detail2.php?citycode=";

    /* OSHIRASE関連 ************************************************************/
    public static final String OSHIRASE_COUNT = "https://" + API_DOMAIN + "/api/interface/information/get_count2.php?date=";
    public static final String OSHIRASE_BADGE = "https://" + API_DOMAIN + "/api/interface/information/check_icon_badge.php?date=";

    /* 防災・防犯関連 **********************************************************/
    static final String BOUSAI = "https://" + API_DOMAIN + "/api/public_html/bousai_list.php";
    /**
     * Public, while BOUSAI just above is package-private, so only this one of the pair can be read
     * outside the package.
     */
    public static final String BOUHAN = "https://" + API_DOMAIN + "/api/suspicious_info.php";

    /* 最新ニュース関連 ********************************************************/
    public static final String TOP_PAGE_NEWS_JSON_DATA = "https://" + API_DOMAIN + "/api/public_html/uploads/news/news.json";

    /* 企画・ヘッドライン（サーバー）関連 **************************************/
    public static final String TOP_PAGE_NOA_JSON_DATA = "https://" + API_DOMAIN + "/api/public_html/interface/program/get_top_program.php";

    /* YOUTUBE（サーバー）関連 *************************************************/
    public static final String TOP_PAGE_YOUTUBE_JSON_DATA = "https://" + API_DOMAIN + "/api/public_html/interface/youtube/get_youtube_list2.php";

    /* TabMenu関連 *************************************************************/
    public static final String TAB_MENU = "https://" + API_DOMAIN + "/api/public_html/interface/home_slide/get_slide.php";

    /**
     * REG_USER and UPD_USER are full endpoints with no query part, so any values for them go in
     * the request itself.
     */
    public static final String REG_USER = "https://" + API_DOMAIN + "/api/public_html/interface/user/reg_user.php";
    public static final String UPD_USER = "https://" + API_DOMAIN + "/api/public_html/interface/user/upd_user.php";
    /**
     * Shares a directory with GET_PREF_LIST below, although it sits outside the present section.
     */
    public static final String GET_CITY_LIST = "https://" + API_DOMAIN + "/api/public_html/interface/get_city_list.php";

    /* プレゼント関連のURL *****************************************************/
    public static final String GET_PREF_LIST = "https://" + API_DOMAIN + "/api/public_html/interface/get_pref_list.php";
    /**
     * Every PRIZE_* entry except PRIZE_KOUKOKU_PAGE lives under the public_html path.
     */
    public static final String PRIZE_CHECK = "https://" + API_DOMAIN + "/api/public_html/interface/prize/get_prize_check.php";
    public static final String PRIZE_SEND_PRIZE_ENTRY = "https://" + API_DOMAIN + "/api/public_html/interface/prize/send_prize_entry.php";
    public static final String PRIZE_UPLOAD_PRIZE_PIC = "https://" + API_DOMAIN + "/api/public_html/interface/prize/upload_prize_pic.php";
    /**
     * Ends with a slash because it is a directory prefix: a file name is appended to it to form an
     * image address.
     */
    public static final String PRIZE_THUMB_DIR = "https://" + API_DOMAIN + "/api/public_html/uploads/prize/";
    public static final String PRIZE_LIST_PAGE = "https://" + API_DOMAIN + "/api/public_html/prize_list4.php";
    public static final String PRIZE_PAYMENT_LIST_PAGE = "https://" + API_DOMAIN + "/api/public_html/prize_payment_list.php";
    public static final String PRIZE_KOUKOKU_PAGE = "https://" + API_DOMAIN + "/api/prize_koukoku.php";
    public static final String PRIZE_GET_PRIZE = "https://" + API_DOMAIN + "/api/public_html/interface/prize/get_prize2.php";
    public static final String PRIZE_USER_RESULT = "https://" + API_DOMAIN + "/api/public_html/prize_user_result.php";

    /**
     * MSG_UPLOAD_PIC and MSG_SEND_MESSAGE share the interface/msg path with the two program
     * entries below.
     */
    public static final String MSG_UPLOAD_PIC = "https://" + API_DOMAIN + "/api/public_html/interface/msg/upload_msg_pic.php";
    public static final String MSG_SEND_MESSAGE = "https://" + API_DOMAIN + "/api/public_html/interface/msg/send_msg.php";

    public static final String MSG_GET_PROGRAM_LIST = "https://" + API_DOMAIN + "/api/public_html/interface/msg/get_program_list.php";
    public static final String MSG_GET_PROGRAM_LAYOUT = "https://" + API_DOMAIN + "/api/public_html/interface/msg/get_program_layout.php";

    /**
     * A full endpoint with nothing appended, used for registering a push token.
     */
    public static final String REG_PUSH_TOKEN = "https://" + API_DOMAIN + "/api/public_html/interface/user/reg_android_token.php";

    //ガチャ・スタンプラリー
    public static final String URL_FOR_APP = "https://" + API_DOMAIN + "/api/";
    /**
     * Joined onto URL_FOR_APP, which already ends in a slash, so the path starts without one. This
     * entry ends with "uuid=" for the id to be appended.
     */
    public static final String URL_GACHA_TOP = URL_FOR_APP + "gacha/gacha_top.php?uuid=";
    /**
     * Has no query part, unlike URL_GACHA_TOP, so its parameters are not carried in this address.
     */
    public static final String URL_GACHA_PLAY = URL_FOR_APP + "gacha/gacha_play.php";
    /**
     * Ends with "uuid=", so it is completed the same way as URL_GACHA_TOP.
     */
    public static final String URL_GACHA_INPUT_CODE = URL_FOR_APP + "gacha/input_code.php?uuid=";
    /**
     * Like URL_GACHA_PLAY, it carries no query part.
     */
    public static final String URL_GACHA_CHECK = URL_FOR_APP + "gacha/code_check.php";
    /**
     * Ends in a path only, so nothing is appended.
     */
    public static final String URL_GACHA_EX_APP = URL_FOR_APP + "gacha/ex_app.php";
    /**
     * Ends with "uuid=" for the caller to append the id.
     */
    public static final String URL_GACHA_FREE_LIST = URL_FOR_APP + "gacha/gacha_free_list.php?uuid=";
    /**
     * A plain endpoint with no appended value.
     */
    public static final String URL_GACHA_FROM_SENT_PRIZE = URL_FOR_APP + "gacha/check_from_prize.php";

    /**
     * None of the stamprally entries end in "=", so nothing is appended to any of them here.
     */
    public static final String URL_STAMPRALLY_TOP = URL_FOR_APP + "stamprally/stamprally_list.php";
    /**
     * Shares the stamprally directory under URL_FOR_APP.
     */
    public static final String URL_STAMPRALLY_STAMP_GET = URL_FOR_APP + "stamprally/stamp_get.php";
    /**
     * Another plain stamprally endpoint.
     */
    public static final String URL_STAMPRALLY_FROM_NEW_QR = URL_FOR_APP + "stamprally/stamp_get_from_qr.php";
    /**
     * A plain stamprally page address.
     */
    public static final String URL_STAMPRALLY_ERROR = URL_FOR_APP + "stamprally/stamp_error.php";

    /**
     * Points to an external video channel and not to this app's own hosts. WatchActivity opens it
     * through an ACTION_VIEW intent.
     */
    static final String YOUTUBE = "https://www.youtube.com/channel/UC2T-H9VXDreri3ryWHFG6Pw";
    /**
     * YOKABAN, YOUTUBE_TOKIMEKI, MAMATV and UMK_LINK are playlist addresses. WatchActivity opens
     * each one from its own button.
     */
    static final String YOKABAN = "https://www.youtube.com/playlist?list=PLagSIrr7j2_I5Of0ki25gZpA3-y-JxpiW";
    static final String YOUTUBE_TOKIMEKI = "https://youtube.com/playlist?list=PLagSIrr7j2_LorBwmnC8nCbRcDSpm5JQU";
    static final String MAMATV = "https://www.youtube.com/playlist?list=PLagSIrr7j2_KgRcrwU9MxW09zHD9eJmjI";
    static final String UMK_LINK = "https://www.youtube.com/playlist?list=PLagSIrr7j2_L9hgb4KAWjpgKupQaWnz6J";

    /**
     * The coupon URLs use the literal host, not API_DOMAIN.
     */
    public static final String COUPON_CHECK = "https://api.example/api/coupon2/new_coupon_check.php";
    public static final String COUPON_GET = "https://api.example/api/coupon2/new_coupon_get.php";
    public static final String COUPON_COMING_PAGE = "https://api.example/api/coupon2/coupon_coming.php";
    public static final String COUPON_CHECK_EXIST = "https://api.example/api/coupon2/check_exist.php";
    public static final String COUPON_TAKEOUT_CHECK = "https://api.example/api/coupon2/coupon_takeout_check.php";
    /**
     * Ends with "user_id=", not "uuid=", so the caller appends the user id.
     */
    public static final String COUPON_TAKEOUT_PAGE = "https://api.example/api/coupon2/coupon_takeout_list.php?user_id=";

    /**
     * Like COUPON_TAKEOUT_PAGE, this is completed by appending a user id.
     */
    public static final String COUPON_EVENT_LIST = "https://api.example/api/coupon2/coupon_event_list.php?user_id=";
    public static final String COUPON_EVENT_CHECK = "https://api.example/api/coupon2/coupon_event_check.php";
    public static final String COUPON_SHOP_CHECK = "https://api.example/api/coupon2/coupon_shop_check.php";
    public static final String COUPON_SHOP_LIST = "https://api.example/api/coupon2/coupon_shop_list.php?user_id=";
    /**
     * Takes an appended user id, as COUPON_SHOP_LIST does.
     */
    public static final String COUPON_NO_INPUT = "https://api.example/api/coupon2/coupon_no_input.php?user_id=";

    public static final String INFO_MSG_GET_LIST = "https://api.example/api/public_html/interface/info_msg/get_list2.php";
    /**
     * A directory prefix that ends in a slash, so a thumbnail file name is appended to it.
     */
    public static final String INFO_MSG_GET_THUMB = "https://api.example/api/public_html/uploads/info_msg/";
    public static final String EMERGE_EVENT = "https://api.example/api/public_html/interface/emerge_event/get_event.php";
    public static final String COUPON_CHECK_EVENT = "https://api.example/api/coupon2/check_coupon_event.php";

    public static final String CONTRIBUTION_GET_PROGRAM_LIST = "https://api.example/api/public_html/interface/contribution/get_program_list.php";
    public static final String CONTRIBUTION_GET_PROGRAM_LAYOUT = "https://api.example/api/public_html/interface/contribution/get_program_layout.php";
    public static final String CONTRIBUTION_SEND_CONTRIBUTION = "https://api.example/api/public_html/interface/contribution/send_contribution.php";
    /**
     * The upload endpoint for contribution media, under the same directory as the three entries
     * above.
     */
    public static final String CONTRIBUTION_UPLOAD_MOV = "https://api.example/api/public_html/interface/contribution/upload_contribution_mov.php";

    //歩数計
    public static final String URL_PEDOMETER_SETTING_PAGE = "https://api.example/api/pedometer/pedometer_setting.php";
    /**
     * The pedometer page entries here take no appended value.
     */
    public static final String URL_PEDOMETER_CAMPAIGN_DETAIL_PAGE = "https://api.example/api/pedometer/pedometer_campaign_detail.php";
    public static final String URL_PEDOMETER_CAMPAIGN_LIST_PAGE = "https://api.example/api/pedometer/pedometer_campaign_list.php";
    public static final String URL_PEDOMETER_RANKING_PAGE = "https://api.example/api/pedometer/pedometer_ranking.php";
    public static final String URL_PEDOMETER_HISTORY_PAGE = "https://api.example/api/pedometer/pedometer_history.php";
    public static final String URL_STEP_PAGE = "https://api.example/api/pedometer/pedometer_steps.php";

    /**
     * Sits under api/interface, not under public_html like most other interface endpoints.
     */
    public static final String URL_SEND_STEP_COUNT = "https://api.example/api/interface/pedometer/add_daily_step.php";
    /**
     * Shares the pedometer interface path with URL_SEND_STEP_COUNT.
     */
    public static final String URL_SEND_DETAIL_STEP_COUNT = "https://api.example/api/interface/pedometer/detail_step_log.php";

    /**
     * A plain endpoint with no appended value.
     */
    public static final String GET_LINK_INFO = "https://api.example/api/public_html/interface/app_config/get_link_info.php";
    //遷移リンク
    static final String EAT = "https://www.station.example/tenpo/#from_app";
    //イベント
    static final String EVENT = "https://www.station.example/event/";
    //今オンエア中の番組
    static final String NOW_ON_AIR = "https://www.station.example/pro_detail/now_on_air.php";
    /**
     * Public, while the other site links around it are package-private. It also carries the same
     * "#from_app" fragment as UMK_PROGRAM.
     */
    public static final String NEWS = "https://www.station.example/news/#from_app";

    //交通情報
    static final String TRAFFIC = "https://" + API_DOMAIN + "/api/public_html/traffic_list.php";

    //WEBSITE
    static final String WEBSITE = "https://www.station.example/sns.html";

}
