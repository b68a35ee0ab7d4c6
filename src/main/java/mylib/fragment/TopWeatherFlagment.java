/*
 * Shows a two-day weather summary, a five-slot short-range forecast and alert labels for a city
 * code kept in shared preferences, all read from one JSON object fetched over HTTP. onCreateView
 * binds every widget into fields and wires two buttons that open WebWeatherActivity, so
 * selectedFragment and setMinimumDisp only work after it has run. selectedFragment decides whether
 * to fetch: the first call on an instance always does, and later calls only once 60 minutes have
 * passed since the last stored load. It fills in the dates and starts an AsyncTask whose
 * onPostExecute writes the JSON values into the widgets on the main thread. The strongest alert
 * level present picks the card background and whether setTextColorWhite or setTextColorNormal
 * recolors the text.
 */
package mylib.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.lorretix.umkapp.AppModel;
import jp.co.lorretix.umkapp.R;
import jp.co.lorretix.umkapp.SpAppPref;
import jp.co.lorretix.umkapp.WebWeatherActivity;

import mylib.HttpManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 天気予報Fragment
 */

public class TopWeatherFlagment extends Fragment {

    /**
     * Log tag for the network error, the JSON error and the response log in selectedFragment.
     */
    private final String TAG = "TopWeather";

    /**
     * Card title, set to the response's city name followed by "の天気" and recolored with the alert
     * state.
     */
    TextView weatherPageTitle;

    /**
     * Outer card whose background drawable is swapped according to the strongest alert level in
     * the response.
     */
    FrameLayout homeWeather;
    /**
     * The two day containers get screen-reader content descriptions, while warningLabelParent
     * holds one inflated label per alert name and is emptied before each fetch.
     */
    LinearLayout todayWeatherParent;
    LinearLayout tomorrowWeatherParent;
    LinearLayout warningLabelParent;

    /**
     * Today's column holds the date, weather text, max and min temperatures with their unit and
     * difference labels, and rain chance; setTextColorNormal gives the max views one color and the
     * min views another.
     */
    TextView todayDateText;
    TextView todayWeatherText;
    TextView todayWeatherMaxTempText;
    TextView todayWeatherMaxC;
    TextView todayWeatherMaxDiffText;
    TextView todayWeatherMinTempText;
    TextView todayWeatherMinC;
    TextView todayWeatherMinDiffText;
    TextView todayWeatherRain;

    /**
     * Tomorrow's column mirrors today's; setMinimumDisp hides its whole container.
     */
    TextView tomorrowDateText;
    TextView tomorrowWeatherText;
    TextView tomorrowWeatherMaxTempText;
    TextView tomorrowWeatherMaxC;
    TextView tomorrowWeatherMaxDiffText;
    TextView tomorrowWeatherMinTempText;
    TextView tomorrowWeatherMinC;
    TextView tomorrowWeatherMinDiffText;
    TextView tomorrowWeatherRain;

    /**
     * Heading and rain labels above the two columns; they are recolored with the alert state but
     * never given text here.
     */
    TextView todayText;
    TextView todayRain;
    TextView tomorrowText;
    TextView tomorrowRain;

    /**
     * Day icons, resolved at runtime by drawable name from today_icon and tomorrow_icon.
     */
    ImageView todayWeatherIcon;
    ImageView tomorrowWeatherIcon;

    /**
     * Alarm background images: alarmBg is shown only for an alarm and spAlarmBg only for a special
     * alarm, and both are hidden otherwise.
     */
    ImageView alarmBg;
    ImageView spAlarmBg;

    /**
     * Divider between the two day columns, hidden by setMinimumDisp.
     */
    View homeWeatherBorder;

    /**
     * Time labels for the five forecast slots. The night-icon rule parses the hour from them, so a
     * real value must be an integer followed by one unit character, as in "21時".
     */
    TextView tv_w_time_1;
    TextView tv_w_time_2;
    TextView tv_w_time_3;
    TextView tv_w_time_4;
    TextView tv_w_time_5;

    /**
     * Weather icons for the five slots, resolved by drawable name with a night swap for clear
     * weather.
     */
    ImageView iv_w_weather_1;
    ImageView iv_w_weather_2;
    ImageView iv_w_weather_3;
    ImageView iv_w_weather_4;
    ImageView iv_w_weather_5;

    /**
     * Slot temperatures; both color methods recolor these but not the time labels.
     */
    TextView tv_w_temp_1;
    TextView tv_w_temp_2;
    TextView tv_w_temp_3;
    TextView tv_w_temp_4;
    TextView tv_w_temp_5;

    /**
     * Set true only when a non-null response reaches onPostExecute while attached. It lives in
     * memory, so a new fragment instance fetches on its first selectedFragment call even if the
     * saved timestamp is recent.
     */
    private Boolean hasLoaded = false;

    /**
     * Obtained in onAttach, so it already exists when the click handlers log events.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Fetches the analytics instance as soon as a context exists, ahead of onCreateView where the
     * handlers that use it are set.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Inflates the layout and caches every widget that the fetch and styling code touch; later
     * methods assume these fields are non-null.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent; the fragment framework attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_top_weather, null);

        homeWeather = view.findViewById(R.id.homeWeather);

        weatherPageTitle = view.findViewById(R.id.home_content_title);

        todayWeatherParent = view.findViewById(R.id.todayWeatherParent);
        tomorrowWeatherParent = view.findViewById(R.id.tomorrowWeatherParent);
        warningLabelParent = view.findViewById(R.id.warningLabelParent);

        todayDateText = view.findViewById(R.id.todayDateText);
        todayWeatherText = view.findViewById(R.id.todayWeatherText);
        todayWeatherMaxTempText = view.findViewById(R.id.todayWeatherMaxTempText);
        todayWeatherMaxC = view.findViewById(R.id.todayWeatherMaxC);
        todayWeatherMaxDiffText = view.findViewById(R.id.todayWeatherMaxDiffText);
        todayWeatherMinTempText = view.findViewById(R.id.todayWeatherMinTempText);
        todayWeatherMinC = view.findViewById(R.id.todayWeatherMinC);
        todayWeatherMinDiffText = view.findViewById(R.id.todayWeatherMinDiffText);
        todayWeatherRain = view.findViewById(R.id.todayWeatherRain);

        tomorrowDateText = view.findViewById(R.id.tomorrowDateText);
        tomorrowWeatherText = view.findViewById(R.id.tomorrowWeatherText);
        tomorrowWeatherMaxTempText = view.findViewById(R.id.tomorrowWeatherMaxTempText);
        tomorrowWeatherMaxC = view.findViewById(R.id.tomorrowWeatherMaxC);
        tomorrowWeatherMaxDiffText = view.findViewById(R.id.tomorrowWeatherMaxDiffText);
        tomorrowWeatherMinTempText = view.findViewById(R.id.tomorrowWeatherMinTempText);
        tomorrowWeatherMinC = view.findViewById(R.id.tomorrowWeatherMinC);
        tomorrowWeatherMinDiffText = view.findViewById(R.id.tomorrowWeatherMinDiffText);
        tomorrowWeatherRain = view.findViewById(R.id.tomorrowWeatherRain);

        todayText = view.findViewById(R.id.todayText);
        todayRain = view.findViewById(R.id.todayRain);
        tomorrowText = view.findViewById(R.id.tomorrowText);
        tomorrowRain = view.findViewById(R.id.tomorrowRain);

        todayWeatherIcon = view.findViewById(R.id.todayWeatherIcon);
        tomorrowWeatherIcon = view.findViewById(R.id.tomorrowWeatherIcon);

        alarmBg = view.findViewById(R.id.alarmBgImage);
        spAlarmBg = view.findViewById(R.id.spAlarmBgImage);

        homeWeatherBorder = view.findViewById(R.id.homeWeatherBorder);

        tv_w_time_1 = view.findViewById(R.id.tv_w_time_1);
        tv_w_time_2 = view.findViewById(R.id.tv_w_time_2);
        tv_w_time_3 = view.findViewById(R.id.tv_w_time_3);
        tv_w_time_4 = view.findViewById(R.id.tv_w_time_4);
        tv_w_time_5 = view.findViewById(R.id.tv_w_time_5);

        iv_w_weather_1 = view.findViewById(R.id.iv_w_weather_1);
        iv_w_weather_2 = view.findViewById(R.id.iv_w_weather_2);
        iv_w_weather_3 = view.findViewById(R.id.iv_w_weather_3);
        iv_w_weather_4 = view.findViewById(R.id.iv_w_weather_4);
        iv_w_weather_5 = view.findViewById(R.id.iv_w_weather_5);

        tv_w_temp_1 = view.findViewById(R.id.tv_w_temp_1);
        tv_w_temp_2 = view.findViewById(R.id.tv_w_temp_2);
        tv_w_temp_3 = view.findViewById(R.id.tv_w_temp_3);
        tv_w_temp_4 = view.findViewById(R.id.tv_w_temp_4);
        tv_w_temp_5 = view.findViewById(R.id.tv_w_temp_5);

        // 本日の天気詳細を表示するボタン
        view.findViewById(R.id.homeWeatherLinkDetail1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the weather page with the tomorrow extra false. Both buttons log the same
                // "umk_top_weather" event with an empty bundle, so the event alone does not tell
                // them apart.
                Intent intent = new Intent(getActivity(), WebWeatherActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_TOMORROW", false);
                mFirebaseAnalytics.logEvent("umk_top_weather", new Bundle());
                startActivity(intent);
            }
        });

        // 指数ページを表示するボタン
        view.findViewById(R.id.homeWeatherLinkDetail2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This intent sets only the IS_SISUU extra; the tomorrow extra is not put on it at
                // all.
                Intent intent = new Intent(getActivity(), WebWeatherActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_IS_SISUU", true);
                mFirebaseAnalytics.logEvent("umk_top_weather", new Bundle());
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Builds "month/day weekday" text. Calendar.MONTH is zero-based, hence the +1: March 5 has
     * MONTH 2, giving "3/5 " followed by AppModel.getWeekDay for DAY_OF_WEEK. Locale.US keeps the
     * digits ASCII whatever the device locale.
     */
    private String getDateString(Calendar calendar) {
        return String.format(Locale.US, "%d", calendar.get(Calendar.MONTH) + 1) + "/" + String.format(Locale.US, "%d", calendar.get(Calendar.DATE)) + " " + AppModel.getWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * White scheme used with the alarm and special-alarm backgrounds: title, both day columns,
     * headings and the five slot temperatures are set to white.
     */
    private void setTextColorWhite() {
        int color = ContextCompat.getColor(getActivity(), R.color.white);

        weatherPageTitle.setTextColor(color);

        todayDateText.setTextColor(color);
        todayWeatherText.setTextColor(color);
        todayWeatherMaxTempText.setTextColor(color);
        todayWeatherMaxC.setTextColor(color);
        todayWeatherMaxDiffText.setTextColor(color);
        todayWeatherMinTempText.setTextColor(color);
        todayWeatherMinC.setTextColor(color);
        todayWeatherMinDiffText.setTextColor(color);
        todayWeatherRain.setTextColor(color);

        tomorrowDateText.setTextColor(color);
        tomorrowWeatherText.setTextColor(color);
        tomorrowWeatherMaxTempText.setTextColor(color);
        tomorrowWeatherMaxC.setTextColor(color);
        tomorrowWeatherMaxDiffText.setTextColor(color);
        tomorrowWeatherMinTempText.setTextColor(color);
        tomorrowWeatherMinC.setTextColor(color);
        tomorrowWeatherMinDiffText.setTextColor(color);
        tomorrowWeatherRain.setTextColor(color);

        todayText.setTextColor(color);
        todayRain.setTextColor(color);
        tomorrowText.setTextColor(color);
        tomorrowRain.setTextColor(color);

        tv_w_temp_1.setTextColor(color);
        tv_w_temp_2.setTextColor(color);
        tv_w_temp_3.setTextColor(color);
        tv_w_temp_4.setTextColor(color);
        tv_w_temp_5.setTextColor(color);
    }

    /**
     * Normal scheme: max temperature views take one color, min views another, and everything else
     * takes the general text color. It covers the same views as setTextColorWhite, so moving from
     * an alarm to a calmer state resets every recolored view.
     */
    private void setTextColorNormal() {
        int textColor = ContextCompat.getColor(getActivity(), R.color.rnb_text_color);
        int maxTempTextColor = ContextCompat.getColor(getActivity(), R.color.weather_text_maxtemp);
        int minTempTextColor = ContextCompat.getColor(getActivity(), R.color.weather_text_mintemp);

        weatherPageTitle.setTextColor(textColor);

        todayDateText.setTextColor(textColor);
        todayWeatherText.setTextColor(textColor);
        todayWeatherMaxTempText.setTextColor(maxTempTextColor);
        todayWeatherMaxC.setTextColor(maxTempTextColor);
        todayWeatherMaxDiffText.setTextColor(maxTempTextColor);
        todayWeatherMinTempText.setTextColor(minTempTextColor);
        todayWeatherMinC.setTextColor(minTempTextColor);
        todayWeatherMinDiffText.setTextColor(minTempTextColor);
        todayWeatherRain.setTextColor(textColor);

        tomorrowDateText.setTextColor(textColor);
        tomorrowWeatherText.setTextColor(textColor);
        tomorrowWeatherMaxTempText.setTextColor(maxTempTextColor);
        tomorrowWeatherMaxC.setTextColor(maxTempTextColor);
        tomorrowWeatherMaxDiffText.setTextColor(maxTempTextColor);
        tomorrowWeatherMinTempText.setTextColor(minTempTextColor);
        tomorrowWeatherMinC.setTextColor(minTempTextColor);
        tomorrowWeatherMinDiffText.setTextColor(minTempTextColor);
        tomorrowWeatherRain.setTextColor(textColor);

        todayText.setTextColor(textColor);
        todayRain.setTextColor(textColor);
        tomorrowText.setTextColor(textColor);
        tomorrowRain.setTextColor(textColor);

        tv_w_temp_1.setTextColor(textColor);
        tv_w_temp_2.setTextColor(textColor);
        tv_w_temp_3.setTextColor(textColor);
        tv_w_temp_4.setTextColor(textColor);
        tv_w_temp_5.setTextColor(textColor);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Entry point for refreshing the card, which returns at once when detached. When a load is due
     * it sets the dates, clears alert labels and then fetches on a worker thread; the response is
     * applied in onPostExecute.
     */
    public void selectedFragment() {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        SharedPreferences prefs = SpAppPref.getPref(activity);

        // 前回の取得から60分以内なら再取得しない
        boolean needLoad = true;

        if (hasLoaded) {
            // The freshness check only runs once this instance has loaded; a stored 0 means no
            // load time was recorded, so the fetch goes ahead.
            Long loadedAtMs = prefs.getLong("GetWeatherDate", 0L);
            if (0L != loadedAtMs) {
                Date loadedAt = new Date(loadedAtMs);
                Date now = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(now);
                // The cutoff is now minus 60 minutes. With a load at 10:00 and now 10:45, the
                // cutoff is 9:45 and the load is after it, so no fetch happens; at 11:05 the
                // cutoff is 10:05 and the fetch runs. A load exactly 60 minutes old is not after
                // the cutoff, so it reloads.
                calendar.add(Calendar.MINUTE, -60);
                if (loadedAt.after(calendar.getTime())) {
                    needLoad = false;
                }
            }
        }

        if (!needLoad) {
            return;
        }

        // Dates come from the device clock, not the response. They are set before the fetch so the
        // content descriptions built later can read them. Adding one DAY_OF_MONTH rolls over month
        // ends, e.g. January 31 becomes 2/1.
        Calendar calendar = Calendar.getInstance();

        todayDateText.setText(getDateString(calendar));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        tomorrowDateText.setText(getDateString(calendar));

        // Removes labels from an earlier load so a refetch does not stack duplicates; the strip's
        // background is cleared and only the two alarm branches set it again.
        warningLabelParent.removeAllViews();
        warningLabelParent.setBackground(null);

        // City code from preferences, falling back to AppModel's default, and sent as the citycode
        // query parameter.
        final String cityCode = SpAppPref.getPref(activity).getString("WEATHER_POINT", AppModel.DEFAULT_WEATHER_CITY_CODE);
        // Run on THREAD_POOL_EXECUTOR, so it runs in parallel instead of queuing behind other
        // AsyncTasks on the serial default executor.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // Runs off the main thread. An IOException is logged and yields null, which
                // onPostExecute treats as no data, so the card keeps whatever it showed before.
                HttpManager httpManager = new HttpManager();
                String contents = null;
                String url = "https://api.example/api/public_html/interface/weather/get_top_weather.php?citycode=" + cityCode;

                try {
                    contents = httpManager.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return contents;
            }

            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs on the main thread, so the widgets may be changed here.
                Log.i(TAG, "test" + result);

                if (result == null) {
                    return;
                }

                // The fragment may have been detached while the request ran; getResources and
                // getActivity below need it attached.
                if (getActivity() == null) {
                    return;
                }

                // Marked loaded and timestamped before parsing, so a response that fails as JSON
                // still suppresses refetches for the next 60 minutes.
                hasLoaded = true;

                // ロード日時を保存する
                Date getDate = new Date();
                // prefs is the instance captured from selectedFragment; apply writes it
                // asynchronously.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("GetWeatherDate", getDate.getTime());
                editor.apply();

                try {
                    JSONObject json = new JSONObject(result);

                        // Each optString gives a placeholder for a missing key, so absent fields
                        // show "--" (or "--%" for rain) rather than stale text. Difference values
                        // are wrapped in brackets, e.g. "2" becomes "[2]".
                        weatherPageTitle.setText(json.optString("cityname", "--") + "の天気");
                        todayWeatherText.setText(json.optString("today", "--"));
                        todayWeatherMaxTempText.setText(json.optString("today_max_t", "--"));
                        todayWeatherMaxDiffText.setText("[" + json.optString("maxdiff", "--") + "]");
                        todayWeatherMinTempText.setText(json.optString("today_min_t", "--"));
                        todayWeatherMinDiffText.setText("[" + json.optString("mindiff", "--") + "]");
                        todayWeatherRain.setText(json.optString("today_pp", "--%"));

                        tomorrowWeatherText.setText(json.optString("tomorrow", "--"));
                        tomorrowWeatherMaxTempText.setText(json.optString("tomorrow_max_t", "--"));
                        tomorrowWeatherMaxDiffText.setText("[" + json.optString("tomorrow_maxdiff", "--") + "]");
                        tomorrowWeatherMinTempText.setText(json.optString("tomorrow_min_t", "--"));
                        tomorrowWeatherMinDiffText.setText("[" + json.optString("tomorrow_mindiff", "--") + "]");
                        tomorrowWeatherRain.setText(json.optString("tomorrow_pp", "--%"));

                        String icon = json.optString("today_icon", null);
                        if (icon != null) {
                            // getIdentifier returns 0 when no drawable has the given name. A
                            // missing icon key clears the image instead.
                            int iconResId = getResources().getIdentifier(icon, "drawable", getActivity().getPackageName());
                            todayWeatherIcon.setImageResource(iconResId);
                        } else {
                            todayWeatherIcon.setImageDrawable(null);
                        }

                        icon = json.optString("tomorrow_icon", null);
                        if (icon != null) {
                            int iconResId = getResources().getIdentifier(icon, "drawable", getActivity().getPackageName());
                            tomorrowWeatherIcon.setImageResource(iconResId);
                        } else {
                            tomorrowWeatherIcon.setImageDrawable(null);
                        }

                        // Screen-reader summary built from the texts just set, so any placeholder
                        // shown on screen is also spoken.
                        String todayWeatherDesc =  String.format("本日%sの天気は%s、最高気温は%s度、最低気温は%s度、降水確率は%sです。"
                                , todayDateText.getText().toString()
                                , todayWeatherText.getText().toString()
                                , todayWeatherMaxTempText.getText().toString()
                                , todayWeatherMinTempText.getText().toString()
                                , todayWeatherRain.getText().toString());
                        todayWeatherParent.setContentDescription(todayWeatherDesc);

                        String tomorrowWeatherDesc =  String.format("明日%sの天気は%s、最高気温は%s度、最低気温は%s度、降水確率は%sです。"
                                , tomorrowDateText.getText().toString()
                                , tomorrowWeatherText.getText().toString()
                                , tomorrowWeatherMaxTempText.getText().toString()
                                , tomorrowWeatherMinTempText.getText().toString()
                                , tomorrowWeatherRain.getText().toString());
                        tomorrowWeatherParent.setContentDescription(tomorrowWeatherDesc);

                        // Time labels default to "--時". That exact string is what the night-icon
                        // check tests, so parsing is skipped for it.
                        String w_time_1 = json.optString("time1", "--時");
                        String w_time_2 = json.optString("time2", "--時");
                        String w_time_3 = json.optString("time3", "--時");
                        String w_time_4 = json.optString("time4", "--時");
                        String w_time_5 = json.optString("time5", "--時");

                        tv_w_time_1.setText(w_time_1);
                        tv_w_time_2.setText(w_time_2);
                        tv_w_time_3.setText(w_time_3);
                        tv_w_time_4.setText(w_time_4);
                        tv_w_time_5.setText(w_time_5);

                        // optString without a fallback returns "" for a missing key, so a missing
                        // or empty temperature leaves the slot blank.
                        if (json.optString("temp1").equals("")) {
                            tv_w_temp_1.setText("");
                        } else {
                            tv_w_temp_1.setText(json.optString("temp1", ""));
                        }
                        if (json.optString("temp2").equals("")) {
                            tv_w_temp_2.setText("");
                        } else {
                            tv_w_temp_2.setText(json.optString("temp2", ""));
                        }
                        if (json.optString("temp3").equals("")) {
                            tv_w_temp_3.setText("");
                        } else {
                            tv_w_temp_3.setText(json.optString("temp3", ""));
                        }
                        if (json.optString("temp4").equals("")) {
                            tv_w_temp_4.setText("");
                        } else {
                            tv_w_temp_4.setText(json.optString("temp4", ""));
                        }
                        if (json.optString("temp5").equals("")) {
                            tv_w_temp_5.setText("");
                        } else {
                            tv_w_temp_5.setText(json.optString("temp5", ""));
                        }

                        // 晴れ(w_100)で6時前または19時より後なら夜のアイコンを使う
                        String w_weather_1 = json.optString("weather1", null);
                        // A missing weather key leaves this slot's previous image in place.
                        // Otherwise the named icon is resolved, and a clear-weather code "w_100"
                        // with a real time may switch to the night variant.
                        if (w_weather_1 != null) {
                            int w_weather_icon_1 = getResources().getIdentifier(w_weather_1, "drawable", getActivity().getPackageName());
                            if ("w_100".equals(w_weather_1) && !"--時".equals(w_time_1)) {
                                // The hour is the time text minus its last character. "21時" gives
                                // 21, which is above 19, so the night icon is used; "19時" keeps
                                // the day icon; "5時" gives 5, below 6, so it is night.
                                int hour = Integer.parseInt(w_time_1.substring(0, w_time_1.length() - 1));
                                if (hour < 6 || hour > 19) {
                                    w_weather_icon_1 = getResources().getIdentifier("w_100_n", "drawable", getActivity().getPackageName());
                                }
                            }
                            iv_w_weather_1.setImageResource(w_weather_icon_1);
                        }

                        // Same rule for slot 2, pairing weather2 with time2.
                        String w_weather_2 = json.optString("weather2", null);
                        if (w_weather_2 != null) {
                            int w_weather_icon_2 = getResources().getIdentifier(w_weather_2, "drawable", getActivity().getPackageName());
                            if ("w_100".equals(w_weather_2) && !"--時".equals(w_time_2)) {
                                int hour = Integer.parseInt(w_time_2.substring(0, w_time_2.length() - 1));
                                if (hour < 6 || hour > 19) {
                                    w_weather_icon_2 = getResources().getIdentifier("w_100_n", "drawable", getActivity().getPackageName());
                                }
                            }
                            iv_w_weather_2.setImageResource(w_weather_icon_2);
                        }

                        // Same rule for slot 3, pairing weather3 with time3.
                        String w_weather_3 = json.optString("weather3", null);
                        if (w_weather_3 != null) {
                            int w_weather_icon_3 = getResources().getIdentifier(w_weather_3, "drawable", getActivity().getPackageName());
                            if ("w_100".equals(w_weather_3) && !"--時".equals(w_time_3)) {
                                int hour = Integer.parseInt(w_time_3.substring(0, w_time_3.length() - 1));
                                if (hour < 6 || hour > 19) {
                                    w_weather_icon_3 = getResources().getIdentifier("w_100_n", "drawable", getActivity().getPackageName());
                                }
                            }
                            iv_w_weather_3.setImageResource(w_weather_icon_3);
                        }

                        // Same rule for slot 4, pairing weather4 with time4.
                        String w_weather_4 = json.optString("weather4", null);
                        if (w_weather_4 != null) {
                            int w_weather_icon_4 = getResources().getIdentifier(w_weather_4, "drawable", getActivity().getPackageName());
                            if ("w_100".equals(w_weather_4) && !"--時".equals(w_time_4)) {
                                int hour = Integer.parseInt(w_time_4.substring(0, w_time_4.length() - 1));
                                if (hour < 6 || hour > 19) {
                                    w_weather_icon_4 = getResources().getIdentifier("w_100_n", "drawable", getActivity().getPackageName());
                                }
                            }
                            iv_w_weather_4.setImageResource(w_weather_icon_4);
                        }

                        // Same rule for slot 5, pairing weather5 with time5.
                        String w_weather_5 = json.optString("weather5", null);
                        if (w_weather_5 != null) {
                            int w_weather_icon_5 = getResources().getIdentifier(w_weather_5, "drawable", getActivity().getPackageName());
                            if ("w_100".equals(w_weather_5) && !"--時".equals(w_time_5)) {
                                int hour = Integer.parseInt(w_time_5.substring(0, w_time_5.length() - 1));
                                if (hour < 6 || hour > 19) {
                                    w_weather_icon_5 = getResources().getIdentifier("w_100_n", "drawable", getActivity().getPackageName());
                                }
                            }
                            iv_w_weather_5.setImageResource(w_weather_icon_5);
                        }

                        // アラームタイトル表示の条件
                        String special_alarm = json.optString("special_alarm", "");
                        // Each alert field is a space-separated list of names, and "" means that
                        // level is absent.
                        String alarm = json.optString("alarm", "");
                        String warning = json.optString("warning", "");

                        // Labels are added in level order (special alarm, alarm, warning), so
                        // every level present is listed even though only one sets the background.
                        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

                        if (!"".equals(special_alarm)) {
                            // One label per name: "A B" yields two labels.
                            String[] alarmNames = special_alarm.split(" ");
                            for (String alarmName : alarmNames) {
                                // Inflated against the strip for its layout params but not
                                // attached, then added explicitly; each level has its own label
                                // layout.
                                TextView warningLabelText = (TextView) layoutInflater.inflate(R.layout.weather_spalarm_text, warningLabelParent, false);
                                warningLabelText.setText(alarmName);

                                warningLabelParent.addView(warningLabelText);
                            }
                        }

                        if (!"".equals(alarm)) {
                            String[] alarmNames = alarm.split(" ");
                            for (String alarmName : alarmNames) {
                                // Alarm names use the alarm label layout.
                                TextView warningLabelText = (TextView) layoutInflater.inflate(R.layout.weather_alarm_text, warningLabelParent, false);
                                warningLabelText.setText(alarmName);

                                warningLabelParent.addView(warningLabelText);
                            }
                        }

                        if (!"".equals(warning)) {
                            String[] alarmNames = warning.split(" ");
                            for (String alarmName : alarmNames) {
                                // Warning names use the warning label layout.
                                TextView warningLabelText = (TextView) layoutInflater.inflate(R.layout.weather_warning_text, warningLabelParent, false);
                                warningLabelText.setText(alarmName);

                                warningLabelParent.addView(warningLabelText);
                            }
                        }

                        // アラーム背景の表示/非表示条件
                        if (!"".equals(special_alarm)) {
                            // Only the first non-empty level in the chain (special alarm, then
                            // alarm, then warning) chooses the style. With both alarm and warning
                            // set, the card gets the alarm background and white text while the
                            // warning labels are still listed.
                            homeWeather.setBackground(getResources().getDrawable(R.drawable.corner_radius_weather_spalarm));
                            alarmBg.setVisibility(View.GONE);
                            spAlarmBg.setVisibility(View.VISIBLE);
                            setTextColorWhite();
                            warningLabelParent.setBackground(getResources().getDrawable(R.drawable.corner_radius_warning_label));
                        } else if (!"".equals(alarm)) {
                            // Alarm style: the alarm image is shown, the special image hidden, and
                            // white text plus a label-strip background are applied as for a
                            // special alarm.
                            homeWeather.setBackground(getResources().getDrawable(R.drawable.corner_radius_weather_alarm));
                            alarmBg.setVisibility(View.VISIBLE);
                            spAlarmBg.setVisibility(View.GONE);
                            setTextColorWhite();
                            warningLabelParent.setBackground(getResources().getDrawable(R.drawable.corner_radius_warning_label));
                        } else if (!"".equals(warning)) {
                            // Warning style keeps the normal text colors, and the label strip
                            // stays without a background.
                            homeWeather.setBackground(getResources().getDrawable(R.drawable.corner_radius_weather_warning));
                            alarmBg.setVisibility(View.GONE);
                            spAlarmBg.setVisibility(View.GONE);
                            setTextColorNormal();
                        } else {
                            // No alert: neutral background, both alarm images hidden, normal
                            // colors.
                            homeWeather.setBackground(getResources().getDrawable(R.drawable.corner_radius_gray2));
                            alarmBg.setVisibility(View.GONE);
                            spAlarmBg.setVisibility(View.GONE);
                            setTextColorNormal();
                        }
                } catch (JSONException e) {
                    // Every read above uses opt methods, so only the JSONObject constructor throws
                    // here; in that case no widget has been changed.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Compact mode hides tomorrow's column and the divider and sets today's texts to fixed sp
     * sizes. It needs onCreateView to have run, and nothing here restores the sizes.
     */
    public void setMinimumDisp() {
        tomorrowWeatherParent.setVisibility(View.GONE);
        homeWeatherBorder.setVisibility(View.GONE);

        todayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        todayWeatherMaxTempText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        todayWeatherMaxC.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        todayWeatherMaxDiffText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        todayWeatherMinTempText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        todayWeatherMinC.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        todayWeatherMinDiffText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
    }
}
