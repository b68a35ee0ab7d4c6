/*
 * Shows a YouTube player on a home screen, fed by a playlist fetched as JSON over HTTP.
 * selectedFragment runs the fetch on a background thread, records when it last succeeded, and in
 * onPostExecute cues the first entry and, for non-live lists, builds a row of thumbnails whose
 * clicks cue other entries. Flags on the fragment keep fetches from overlapping, skip fetches
 * within five minutes of the last one, and log one analytics event for the first playback of each
 * cued video. In fullscreen, the player's view is moved into a frame owned by the activity, and
 * the back key is forwarded to the activity while it is there.
 */
package mylib.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import jp.co.lorretix.umkapp.R;
import jp.co.lorretix.umkapp.SpAppPref;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import mylib.HttpManager;
import mylib.ImageManager;
import mylib.view.LandscapeFrameLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopYouTubeFlagment extends Fragment {

    /**
     * Activity-level container that holds the player's fullscreen view; it is VISIBLE only between
     * the enter and exit fullscreen callbacks.
     */
    public LandscapeFrameLayout mFrameLayout;


    private final String TAG = "TopYouTube";

    YouTubePlayerView homeYouTubeView;

    /**
     * True from the start of a fetch until its onPostExecute, so a second call to selectedFragment
     * in between returns at once.
     */
    private boolean isRequesting;
    /**
     * Set once a response parses; only then does the five-minute skip in selectedFragment apply.
     */
    private boolean hasLoaded;
    /**
     * Set once a video has been cued; onResume refetches only when it is true.
     */
    private boolean hasMovieLoaded;
    /**
     * Cleared whenever a video is cued, so the next PLAYING state logs exactly one event for it.
     */
    private Boolean hasLogged = false;

    /**
     * ID of the entry last cued; a new response is compared with it to tell whether a live stream
     * changed.
     */
    private String mYouTubeID = "";

    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fetched here so the state listener created in onCreateView can log events.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

    }


    private WebChromeClient mWebChromeClient;
    /**
     * View handed over by the player on entering fullscreen; non-null means fullscreen is active,
     * which the back-key listener checks.
     */
    private View mVideoView;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Reset on every view creation, so a recreated view always fetches again, ignoring the
        // five-minute window, and cues a video anew.
        isRequesting = false;
        hasLoaded = false;
        hasMovieLoaded = false;
        final View v = inflater.inflate(R.layout.fragment_top_youtube, null);

        mSp = SpAppPref.getPref(getActivity());

        homeYouTubeTitle = v.findViewById(R.id.homeYouTubeTitle);

        //SetFullscreen
        mFrameLayout = getActivity().findViewById(R.id.video_parent_frame);

        homeYouTubeView = v.findViewById(R.id.youtube_player_view);

        AbstractYouTubePlayerListener listener = new AbstractYouTubePlayerListener() {
            @Override
            public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState state) {
                super.onStateChange(youTubePlayer, state);

                // Only the first PLAYING state after a cue is logged, together with the ID that
                // was cued.
                if (!hasLogged) {
                    if (state == PlayerConstants.PlayerState.PLAYING) {
                        Bundle bundle = new Bundle();
                        bundle.putString("YouTubeID", mYouTubeID);
                        mFirebaseAnalytics.logEvent("umk_youtube_play", bundle);
                        hasLogged = true;
                    }
                }
            }

            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer) {
            }
        };

        // Turns on the player controls and the fullscreen button, and sets the page origin the
        // embedded player reports.
        IFramePlayerOptions options = new IFramePlayerOptions.Builder()
                .controls(1)
                .fullscreen(1)
                .origin("https://www.station.example/")
                .build();

        homeYouTubeView.initialize(listener, options);

        // The player view follows the fragment view's lifecycle through this observer, so it is
        // released when the view is destroyed.
        getViewLifecycleOwner().getLifecycle().addObserver(homeYouTubeView);


        // Moves the player's fullscreen view into the activity frame and shows it; exit removes
        // it, hides the frame again and makes the inline player visible.
        homeYouTubeView.addFullscreenListener(new FullscreenListener() {
            @Override
            public void onEnterFullscreen(@NonNull View fullscreenView, @NonNull Function0<Unit> exitFullscreen) {
                mFrameLayout.setVisibility(View.VISIBLE);
                mVideoView = fullscreenView;
                mFrameLayout.addView(mVideoView);
            }

            @Override
            public void onExitFullscreen() {
                mFrameLayout.removeView(mVideoView);
                mFrameLayout.setVisibility(View.GONE);
                mVideoView = null;
                if (homeYouTubeView != null) {
                    homeYouTubeView.setVisibility(View.VISIBLE);
                }
            }

        });


        // Acts only on ACTION_DOWN; a back press in fullscreen goes to the activity's onKeyDown
        // and its result is returned, while every other key returns false and keeps its default
        // handling.
        v.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mVideoView != null) {
                        return getActivity().onKeyDown(keyCode, event);
                    }
                }
                return false;
            }
        });

        return v;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first load has to come from an outside call to selectedFragment; once something has
        // been cued, each resume refreshes the list.
        if (hasMovieLoaded) {
            selectedFragment();
        }
    }

    /**
     * 動画を一時停止
     */
    public void stopMovie() {
        if (homeYouTubeView != null) {
            // The pause is deferred until the player is ready, so it is safe to call before
            // initialization finishes.
            homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                @Override
                public void onYouTubePlayer(@NonNull YouTubePlayer youTubePlayer) {
                    youTubePlayer.pause();
                }
            });
        }
    }

    TextView homeYouTubeTitle;
    ImageView selectedThumb;
    SharedPreferences mSp;

    private int movieIndex;

    /**
     * Starts a playlist fetch unless one is running, the fragment is detached, or the last success
     * was less than five minutes ago. Example: a fetch stored 3 minutes ago is after the cutoff of
     * now minus 5 minutes, so the method returns; one stored 6 minutes ago is before it, so a new
     * request starts.
     */
    public void selectedFragment() {
        if (isRequesting) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // 5分以内の前回取得タイミングの場合、通信しない
        SharedPreferences pref = SpAppPref.getPref(activity);
        // A stored value of 0 means no fetch has succeeded yet, and then the time check is
        // skipped.
        Long oldTime = pref.getLong("GetYouTubeDate", 0);
        if (hasLoaded && oldTime != null && oldTime != 0) {
            Date oldDate = new Date(oldTime);
            Date nowDate = new Date();

            Calendar cal5m = Calendar.getInstance();
            cal5m.setTime(nowDate);
            cal5m.add(Calendar.MINUTE, -5);

            if (oldDate.after(cal5m.getTime())) {
                return;
            }
        }
        isRequesting = true;

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // Stays null when the request throws, and onPostExecute then returns, leaving the
                // current list and player untouched.
                String response = null;
                HttpManager http = new HttpManager();

                try {
                    response = http.doGet("https://api.example/api/public_html/interface/youtube/get_youtube_list2.php");

                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return response;
            }

            @Override
            protected void onPostExecute(String jsonString) {
                // Cleared before any early return, so a failed or discarded response does not
                // block later requests.
                isRequesting = false;

                if (jsonString == null) {
                    return;
                }

                if (getActivity() == null) {
                    return;
                }

                View v = getView();
                if (v == null) {
                    return;
                }

                try {
                    JSONObject baseObject = new JSONObject(jsonString);
                    // A missing is_live counts as not live.
                    int is_live = baseObject.optInt("is_live", 0);

                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    // 最後に受信した時刻を記録
                    SharedPreferences pref = SpAppPref.getPref(activity);
                    Date nowDate = new Date();
                    SharedPreferences.Editor editor = pref.edit();
                    // Stored before play_list is read, so a response that parses but has no usable
                    // list still starts the five-minute window.
                    editor.putLong("GetYouTubeDate", nowDate.getTime());
                    editor.apply();

                    hasLoaded = true;
                    mYouTubeList = baseObject.getJSONArray("play_list");

                    // An empty play_list makes get(0) throw, and the catch below then ends
                    // processing with the new list already stored.
                    JSONObject firstEntry = (JSONObject) mYouTubeList.get(0);

                    String oldYouTubeID = mYouTubeID;
                    mYouTubeID = firstEntry.optString("youtube_id", "");

                    // ContinueText, Thumbnail
                    if (!(is_live == 1 && mYouTubeID.equals(oldYouTubeID))) {
                        if (is_live == 1) {
                            v.findViewById(R.id.home_content_title).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.homeYouTubeContinueText).setVisibility(View.GONE);
                            v.findViewById(R.id.homeYouTubeThumbScroll).setVisibility(View.GONE);
                        } else {
                            setThumbnail();
                            v.findViewById(R.id.home_content_title).setVisibility(View.GONE);
                            v.findViewById(R.id.homeYouTubeContinueText).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.homeYouTubeThumbScroll).setVisibility(View.VISIBLE);
                        }

                    } else {
                        return;
                    }


                    // Matches the first thumbnail, which setThumbnail highlights.
                    movieIndex = 0;
                    // Cleared only once a new list is shown, so that it cues the first entry
                    // again; a failed request or an unchanged live video keeps the loaded state.
                    hasMovieLoaded = false;

                    String title = firstEntry.optString("title", "");
                    homeYouTubeTitle.setText(title);

                    // AndroidYouTubePlayerを使用
                    if (homeYouTubeView != null && !"".equals(mYouTubeID)) {
                        if (!hasMovieLoaded) {
                            // The cue waits until the player is ready, but hasMovieLoaded is set
                            // right away, so onResume can refetch even before the cue has run.
                            homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                                @Override
                                public void onYouTubePlayer(@NonNull YouTubePlayer youTubePlayer) {
                                    hasLogged = false;

                                    homeYouTubeView.setVisibility(View.VISIBLE);
                                    youTubePlayer.cueVideo(mYouTubeID, 0);
                                }
                            });
                            hasMovieLoaded = true;
                        }
                    }


                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        };

        // Runs on the shared thread pool rather than the serial default executor, so other
        // AsyncTasks do not hold it up.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private JSONArray mYouTubeList;

    /**
     * Needs a non-null fragment view; it is called only from onPostExecute after that check. Old
     * thumbnails are removed first, so repeated calls never stack rows.
     */
    private void setThumbnail() {
        LinearLayout parent = getView().findViewById(R.id.homeYouTubeThumbParent);

        parent.removeAllViews();
        if (mYouTubeList == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        int listSize = mYouTubeList.length();

        try {

            for (int i = 0; i < listSize; i++) {

                // An entry without youtube_id throws here, which ends the loop; thumbnails added
                // before it stay.
                String youTubeId = mYouTubeList.getJSONObject(i).getString("youtube_id");
                // Builds the medium-size thumbnail address from the ID and passes it to
                // ImageManager as a one-element array.
                final String[] url = {
                        "https://img.youtube.com/vi/" + youTubeId + "/mqdefault.jpg"
                };

                final ImageView image = (ImageView) inflater.inflate(R.layout.inc_home_youtube_thumb, parent, false);

                parent.addView(image);

                ImageManager iManager = new ImageManager(image);
                iManager.execute(url);

                // Only the first thumbnail starts highlighted, matching movieIndex 0 set after
                // this call.
                if (i == 0) {
                    selectedThumb = image;
                    selectedThumb.setBackgroundColor(Color.BLUE);
                }

                final int index = i;

                // ここにクリック後のイベントを入れる
                image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // A click on the entry already selected does nothing.
                        if (movieIndex == index) {
                            return;
                        }

                        // 切り替え
                        selectedThumb.setBackgroundColor(Color.TRANSPARENT);
                        selectedThumb = (ImageView) v;
                        selectedThumb.setBackgroundColor(Color.BLUE);

                        movieIndex = index;

                        try {
                            JSONObject entry = (JSONObject) mYouTubeList.get(movieIndex);

                            mYouTubeID = entry.optString("youtube_id", "");
                            String title = entry.optString("title", "");
                            homeYouTubeTitle.setText(title);

                            // AndroidYouTubePlayerを使用
                            homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                                @Override
                                public void onYouTubePlayer(@NonNull YouTubePlayer youTubePlayer) {

                                    hasLogged = false;
                                    hasMovieLoaded = true;

                                    youTubePlayer.cueVideo(mYouTubeID, 0);
                                }
                            });


                            // Choosing the last entry sets the index to -1. Example: with 3
                            // entries, clicking index 2 leaves movieIndex at -1, so a second click
                            // on index 2 is no longer ignored and cues that video again.
                            if ((mYouTubeList.length() - 1) <= movieIndex) {
                                movieIndex = -1;
                            }

                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                });

            }
        }catch (JSONException e){
            // 不正な項目があればそこで打ち切る
        }

    }


    public void setMaximumDsp() {

    }

    public void setMinimumDisp() {

    }
}
