/*
 * Fragment with ten news rows and a bottom link, each of which opens WebActivity. Row taps look up
 * their URL in newsLinks by the index stored as the row's tag. selectedFragment fetches a JSON
 * array on a background thread and fills each row's title, thumbnail, date and link. It skips the
 * fetch when a load already happened within the last ten minutes. hasLoaded and the saved
 * GetNewsDate together form that throttle.
 */
package mylib.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import jp.co.lorretix.umkapp.R;
import jp.co.lorretix.umkapp.SpAppPref;
import jp.co.lorretix.umkapp.WebActivity;

import mylib.HttpManager;
import mylib.ImageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopNewsFragment extends Fragment {
    private final String TAG = "TopNews";
    /**
     * Set only after a fetched feed reaches a live view; until then every selection fetches and
     * the saved time is not checked.
     */
    private Boolean hasLoaded = false;
    /**
     * Ten slots, indexed 0 to 9 to match homeNews1 to homeNews10, hold empty strings until a feed
     * fills them, and a row with an empty link ignores taps.
     */
    ArrayList<String> newsLinks = new ArrayList<String>(Arrays.asList(new String[]{"", "", "", "", "", "", "", "", "", "",}));
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_news, null);

        for (int i = 0; i < 10; i++) {
            Resources resources = getResources();
            // Row ids are found by name at runtime, so i = 0 finds homeNews1. The layout must
            // define all ten ids, or findViewById returns null and setTag fails.
            LinearLayout linearLayout = (LinearLayout) view.findViewById(resources.getIdentifier("homeNews" + (i + 1), "id", getActivity().getPackageName()));
            // The tag carries the slot index, so the click handler reads back which newsLinks
            // entry belongs to the tapped row.
            linearLayout.setTag(i);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int i = (int) view.getTag();
                    String link = newsLinks.get(i);

                    // リンク先があったら飛ばす
                    if (link != null && !link.equals("") && !link.equals("null")) {
                        mFirebaseAnalytics.logEvent("umk_top_news", new Bundle());
                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", link);
                        startActivity(intent);
                    }
                }
            });
        }

        // その他
        TextView bottomLink = (TextView) view.findViewById(R.id.homeNewsBottomLinkText);
        bottomLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebActivity.class);
                mFirebaseAnalytics.logEvent("umk_top_news", new Bundle());
                intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://www.station.example/news/#from_app");
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void selectedFragment() {

        Context context = getActivity();
        if (context == null) {
            return;
        }

        // SharedPreferencesの書き込み・読み込みを行うためのオブジェクトを作成
        final SharedPreferences sp = SpAppPref.getPref(context);
        // Example: last fetch at 12:00 and a selection at 12:09 gives a cutoff of 11:59, so the
        // stamp is after it and the method returns. At 12:11 the cutoff is 12:01, so it fetches
        // again. A stamp of 0 always fetches.
        if (hasLoaded) {
            long getTime = sp.getLong("GetNewsDate", 0);
            if (getTime != 0) {
                Date lastDate = new Date(getTime);
                Date now = new Date();

                Calendar todayCal = Calendar.getInstance();
                todayCal.setTime(now);
                todayCal.add(Calendar.MINUTE, -10);

                // 前回取得から10分以内なら何もしない
                if (lastDate.after(todayCal.getTime())) {
                    return;
                }
            }
        }

        // The thread pool executor lets this request run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                // Stays null when the request throws, and onPostExecute then stops without
                // touching any state.
                String result = null;
                try {
                    result = httpManager.doGet("https://api.example/api/public_html/uploads/news/news.json");
                } catch (IOException ex) {

                    Log.e(TAG, ex.getMessage(), ex);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String jsonString) {
                if (jsonString == null) {
                    return;
                }

                // If the fragment was detached or its view destroyed while the request ran,
                // nothing is saved, so the next selection fetches again.
                if (getActivity() == null) {
                    return;
                }

                View view = getView();
                if (view == null) {
                    return;
                }
                hasLoaded = true;

                // 取得日時を保存
                Date date = new Date();
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong("GetNewsDate", date.getTime());
                editor.apply();
                JSONArray newsJsonArray = null;
                try {
                    newsJsonArray = new JSONArray(jsonString);
                    // Reads exactly indices 0 to 9. A shorter array makes getJSONObject throw,
                    // which is caught below; rows filled before that point keep their new content
                    // and the later ones keep their old content.
                    for (int i = 0; i < 10; i++) {
                        JSONObject newsObject = newsJsonArray.getJSONObject(i);

                        // context is the activity captured when selectedFragment ran, so its
                        // package name is used to resolve the row ids.
                        Integer titleId = getResources().getIdentifier("homeNewsText" + (i + 1), "id", context.getPackageName());
                        Integer thumbnailId = getResources().getIdentifier("homeNewsThumbnail" + (i + 1), "id", context.getPackageName());
                        Integer dateId = getResources().getIdentifier("homeNewsDate" + (i + 1), "id", context.getPackageName());
                        TextView textView = (TextView) view.findViewById(titleId);
                        ImageView imageView = (ImageView) view.findViewById(thumbnailId);
                        TextView textDate = (TextView) view.findViewById(dateId);

                        // タイトル
                        if (!newsObject.optString("title", "").equals("") && !newsObject.optString("title", "").equals("null")) {
                            textView.setText(newsObject.optString("title"));
                        } else {
                            textView.setText("-");
                        }
                        // リンク先
                        newsLinks.set(i, newsObject.optString("link_url", ""));

                        // サムネ
                        String url = newsObject.optString("img_url", "-");
                        // Each row starts its own ImageManager for its ImageView, and an empty or
                        // "null" URL leaves the current image as it is.
                        if (!url.equals("") && !url.equals("null")) {
                            ImageManager imageManager = new ImageManager(imageView);
                            imageManager.execute(url);
                        }

                        // 時間
                        if (!newsObject.optString("datetime", "").equals("") && !newsObject.optString("datetime", "").equals("null")) {
                            textDate.setText(newsObject.optString("datetime"));
                        } else {
                            textDate.setText("-");
                        }

                    }

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);

                    // 例外発生時は何もしない
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Hides only the homeNews3 row. getView must be non-null, so this is called after
     * onCreateView.
     */
    public void setMinimumDisp() {

        View v = getView();
        v.findViewById(R.id.homeNews3).setVisibility(View.GONE);

    }

    public void setMaximumDisp() {

    }


}
