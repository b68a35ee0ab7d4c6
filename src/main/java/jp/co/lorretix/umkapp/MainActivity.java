package jp.co.lorretix.umkapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mylib.DisplayUtils;
import mylib.EmergencyEventSwitch;
import mylib.HttpManager;
import mylib.HttpTaskSendDailyStep;
import mylib.JSONUtils;
import mylib.PrizeCheckManager;
import mylib.StringUtils;
import mylib.TopViewPager;
import mylib.ViewUtils;
import mylib.adapter.TopPageAdapter;
import mylib.fragment.TopGourmetFragment;
import mylib.fragment.TopNewsFragment;
import mylib.fragment.TopNoaFlagment;
import mylib.fragment.TopWeatherFlagment;
import mylib.fragment.TopYouTubeFlagment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from thumbMap, the shared fields below are read and written from view callbacks and
 * AsyncTask onPostExecute, which all run on the main thread. The emergency check thread reaches
 * views only through mEmergeButtonHandler.
 */
public class MainActivity extends BaseActivity {
	
	
	static final String TAG = "MainActivity";
    static final boolean DEBUG = false;

    /**
     * Intent extra that holds a target string in the form tryOpen accepts. It is read on a fresh
     * start in onCreate and again in onNewIntent.
     */
    static final String INTENT_EXTRA_KEY_TARGET = "target";
    /**
     * Boolean intent extra. When true, the first window focus opens the YouTube page instead of
     * the news page.
     */
    static final String IS_YOUTUBE_LIVE = "isYouTubeLive";

	/**
	 * Created in onCreate. Every menu item, badge tap, ticker tap and ticker display logs a named
	 * event through it, mostly with an empty bundle.
	 */
	private FirebaseAnalytics mAnalytics;
    /**
     * Created in onCreate on the main thread, so Runnables posted to it from the emergency check
     * thread change views on the main thread.
     */
    private Handler mEmergeButtonHandler;
    /**
     * Emergency button. It is shown with server text when setEmergeButton gets a non-empty URL and
     * label, and hidden otherwise.
     */
    private TextView mEmergeTextButton;
    private int mDisplaySizeX;
    private int mDisplaySizeY;
    private float mDisplayDensity;
    /**
     * Set by setSpecificOpened when a special page is launched from the emergency check. The next
     * onResume clears it and starts the check with its opening flag false.
     */
    private boolean mOpenedSpecific;

	LinearLayout leftMenuLayout;
	LinearLayout rightMenuLayout;
	LinearLayout bottomMenuLayout;
	
	/**
	 * Dim overlay shown under any open menu. Touching it closes the open menu and consumes the
	 * touch.
	 */
	View grayView;
	
	TopViewPager topPager;
	TopPageAdapter topPageAdapter;
	/**
	 * Ticker container with one child per message. It flips on its own only when there are two or
	 * more messages.
	 */
	private ViewFlipper flipperView;

    /**
     * Placeholder child that keeps the ticker three lines tall until the first fetch replaces it.
     */
    private TextView telopTextView;
	private DisplayMetrics displayMetrics;
	/**
	 * Listener attached to swipe-triggered out animations; it brackets each manual slide with
	 * isTelopSliding.
	 */
	private Animation.AnimationListener telopListener;
	/**
	 * Turns horizontal drags on the ticker into manual next or previous flips.
	 */
	private GestureDetector telopGesture;
	/**
	 * Screen density used for the pager margin and the thumbnail width.
	 */
	private float density;
	/**
	 * True from the start to the end of a swipe-triggered out animation. Swipes and ticker taps
	 * are ignored while it is true.
	 */
	private boolean isTelopSliding;

	/**
	 * True until the first window focus has picked the opening page. onResume skips its page
	 * refresh and tab data load until then.
	 */
	private Boolean firstDisp = true;
	
	/**
	 * Lets the first onResume skip the ticker fetch, because onCreate has already started one.
	 */
	private Boolean firstSetInfo = true;
	
    /**
     * Four parallel lists, one entry per ticker item in server order: text, id, link and thumbnail
     * basename. Index i in each list belongs to flipper child i. Every successful fetch replaces
     * all four with new lists.
     */
    private ArrayList<String> mInformationTextList;
    private ArrayList<String> mInformationIdList;
    private ArrayList<String> mInformationLinkList;
    private ArrayList<String> mInformationThumbList;
    /**
     * Basename to Base64 thumbnail, collected during one ticker build and then written back as the
     * whole cache. It is a ConcurrentHashMap because loadThumbImage writes to it from a background
     * thread while the main thread also writes to it.
     */
    private Map<String, String> thumbMap;
    /**
     * Number of items in the current list whose thumbnail basename is not empty, as judged by
     * StringUtils.isEmptyTrm.
     */
    private int thumbCount;
    /**
     * Thumbnails resolved so far, from cache or by download attempt. When it equals thumbCount,
     * thumbMap is saved.
     */
    private int hashCount;
    /**
     * Thumbnail width in dp. It is converted to pixels, rounded, when the ticker is built.
     */
    private final int telopThumbWidth = 80;

	/**
	 * Found by fragment tag at first focus or whenever the YouTube page is shown. It stays null
	 * until then, so each use checks it.
	 */
	private TopYouTubeFlagment youTubeFlagment;

	/**
	 * Request to show the YouTube page at first focus. It is set from the launch intent, or by a
	 * home_youtube target that arrives before the fragment is known, and it is cleared whenever
	 * changeHomeSlide shows the YouTube page.
	 */
	Boolean isYouTubeLive = false;

	/**
	 * Pager and tab indexes. Pages 0 and 6 are edge copies: tab 0 uses the gourmet layout and tab
	 * 6 uses the news layout. changeHomeSlide moves from 0 to 5 and from 6 to 1.
	 */
	final int TAB_NUM_DUMMY1 = 0;
    final int TAB_NUM_NEWS = 1;
    final int TAB_NUM_WEATHER = 2;
    final int TAB_NUM_YOUTUBE = 3;
    final int TAB_NUM_NOA = 4;
    final int TAB_NUM_GOURMET = 5;
    final int TAB_NUM_DUMMY2 = 6;
    TabLayout tabLayout;
    TabLayout.Tab selectedTab;

    /**
     * Example: for a pager with view id 42 and an adapter whose item id equals its position, index
     * 3 gives android:switcher:42:3. A lookup with this tag returns null if the pager has not
     * created that page.
     */
    private String makeFragmentName(TopPageAdapter adapter, int viewId, int index) {
        // これが FragmentPagerAdapter の内部で使われているタグ名のフォーマット。
        // もし Android Support Library のバージョンがあがってタグ名のフォーマットが
        // 変わったらこのメソッドも見直さないといけない。
        return "android:switcher:" + viewId + ":" + adapter.getItemId(index);
    }

    /**
     * Converts dp to pixels with the current display metrics, and the int cast truncates. For
     * example, 10.5 dp at density 1.5 is 15.75, which becomes 15.
     */
    public int dp2px(final float dp, final Context context){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Plays one fade resource on both the pager and the colored tab bar. Only the tab listener
     * calls it, when tab 0 or tab 6 is selected.
     */
    private void fadeAnimPager() {
	    Animation anim = AnimationUtils.loadAnimation(this, R.anim.pager_alpha_fadeinout);
        topPager.startAnimation(anim);
        findViewById(R.id.originalTabBar1).startAnimation(anim);
        return;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Loads the banner ad. changeHomeSlide later hides it, as INVISIBLE, on the YouTube page
		// only.
		AdView adView = (AdView) findViewById(R.id.homeAdView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		// Notification channels exist only from API 26. The old channel is deleted if it is
		// present, and the new one is created only if it is absent, so repeated launches change
		// nothing once both steps have run. The new channel shows no badge.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = getSystemService(NotificationManager.class);
			String oldChannelId = getString(R.string.channel_id_old);
			if (manager.getNotificationChannel(oldChannelId) != null) {
                manager.deleteNotificationChannel(oldChannelId);
            }
			String channelId = getString(R.string.channel_id_new);
			if (manager.getNotificationChannel(channelId) == null) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                String channelName = getString(R.string.channel_name);
                String channelDescription = getString(R.string.channel_description);
                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                channel.setDescription(channelDescription);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
		}
		mAnalytics = FirebaseAnalytics.getInstance(this);

        mEmergeButtonHandler = new Handler();
        mEmergeTextButton = (TextView)findViewById(R.id.emerge_text_btn);

        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(this);
        mDisplaySizeX = dm.widthPixels;
        mDisplaySizeY = dm.heightPixels;
        mDisplayDensity = dm.density;

		density = this.getResources().getDisplayMetrics().density;

        // Metrics of the default display. Their scaledDensity sets the ticker text padding, so the
        // padding grows with the user's font scale.
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        flipperView = (ViewFlipper)findViewById(R.id.flipper);
		
		// 下からのメニュー
		setBottomMenuEvent();
		
		// 左からのメニュー
		setLeftMenuEvent();
		
		// 右からのメニュー
		setRightMenuEvent();

		// Seven pages. An offscreen limit of 6 keeps every page created once loaded, so the tag
		// lookups can find any page, not only the neighbours of the current one. The margin is 10
		// dp, for example 30 px at density 3.0.
		topPager = (TopViewPager) findViewById(R.id.mainPager);
		topPageAdapter = new TopPageAdapter(getSupportFragmentManager());
		topPager.setAdapter(topPageAdapter);
		topPager.setOffscreenPageLimit(6);
		topPager.setPageMargin((int) (10*density));

		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // setupWithViewPager creates one tab per adapter page, so the seven getTabAt calls below
        // assume seven pages. The custom views give tabs 0 and 6 the same layouts as their real
        // pages 5 and 1.
        tabLayout.setupWithViewPager(topPager);

        tabLayout.getTabAt(0).setCustomView(R.layout.tab_gourmet);
        tabLayout.getTabAt(1).setCustomView(R.layout.tab_news);
        tabLayout.getTabAt(2).setCustomView(R.layout.tab_weather);
        tabLayout.getTabAt(3).setCustomView(R.layout.tab_youtube);
        tabLayout.getTabAt(4).setCustomView(R.layout.tab_noa);
        tabLayout.getTabAt(5).setCustomView(R.layout.tab_gourmet);
        tabLayout.getTabAt(6).setCustomView(R.layout.tab_news);

        // Only the idle state is handled. After a swipe or scroll settles, any YouTube video is
        // stopped and changeHomeSlide runs for the settled page. That call is where an edge copy
        // is swapped for its real page.
        topPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state){
					case ViewPager.SCROLL_STATE_IDLE:
						// 動画(YouTube)が表示されているときは、停止する
						if(youTubeFlagment != null) {
							youTubeFlagment.stopMovie();
						}
						int selectedPageId = topPager.getCurrentItem();
						changeHomeSlide(selectedPageId, false);
				}
			}
		});

		// Selecting either edge-copy tab starts the fade. The swap to the real page happens later,
		// when the pager settles.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				int pos = tab.getPosition();
				if(pos == TAB_NUM_DUMMY1 || pos == TAB_NUM_DUMMY2) {
	                fadeAnimPager();
                }
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		
		leftMenuLayout = (LinearLayout) findViewById(R.id.leftLayout);
		rightMenuLayout = (LinearLayout) findViewById(R.id.rightLayout);
		bottomMenuLayout = (LinearLayout) findViewById(R.id.bottomLayout);
		grayView = findViewById(R.id.grayView);
		// Closes the left menu first, otherwise the right one, otherwise the bottom one, one per
		// touch event. It always returns true, so touches never reach views under the overlay
		// while it is visible.
		grayView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(isLeftVisible || isRightVisible || isBottomVisible) {
					if(isLeftVisible) {
						closeLeftMenu(true);
					} else if(isRightVisible) {
						closeRightMenu(true);
					} else {
						closeBottomMenu(true);
					}
				}
				return true;
			}
		});

		// Returning false lets the close button still run its own touch handling after the menu
		// starts closing. The bottom and right close buttons below work the same way.
		findViewById(R.id.leftMenuCloseButton).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if(isLeftVisible) {
					closeLeftMenu(true);
				}
				return false;
			}
		});

        findViewById(R.id.bottomMenuCloseButton).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(isBottomVisible) {
                    closeBottomMenu(true);
                }
                return false;
            }
        });

        findViewById(R.id.rightMenuCloseButton).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(isRightVisible) {
                    closeRightMenu(true);
                }
                return false;
            }
        });

		findViewById(R.id.ic_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    ViewUtils.protect(v);
				Intent intent	= new Intent(MainActivity.this, SettingsActivity.class);
				startActivity(intent);
			}
		});
		ImageView prefImage = (ImageView) findViewById(R.id.mainOshirase);
		// Logs the tap and hides the unread badge at once, without waiting for a server recount.
		// It then opens the history screen on its message tab.
		prefImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Bundle bundle = new Bundle();
			    mAnalytics.logEvent("umk_badge", bundle);
			    findViewById(R.id.oshirase_badge).setVisibility(View.GONE);
				Intent intent	= new Intent(MainActivity.this, NotificationHistoryActivity.class);
				intent.putExtra("tab", "msg");
				startActivity(intent);
			}
		});

		/// あなたにオススメの案内 ///
		// よく読まれる、見られる、楽しめるものにタッチイベントを追加
		
		// た行
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			// Opens the left menu. The menu slides from one parent height below into place in 300
			// ms while the overlay fades in. Both views are made visible right after the
			// animations start, and the flag tells the overlay and the close button which menu is
			// open.
			@Override
			public void onClick(View v) {
				// アニメーション
				TranslateAnimation anim = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
						TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
				anim.setDuration(300);
				anim.setRepeatCount(0);
				anim.setFillAfter(false);
				leftMenuLayout.startAnimation(anim);
				
				// 透明度のアニメーション
				AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
				alphaAnim.setDuration(300);
				alphaAnim.setFillAfter(false);
				grayView.startAnimation(alphaAnim);
				grayView.setVisibility(View.VISIBLE);
				leftMenuLayout.setVisibility(View.VISIBLE);
				
				isLeftVisible = true;
			}
		});
		// あ行
		findViewById(R.id.btn_know).setOnClickListener(new View.OnClickListener() {
			// Opens the right menu in the same way as the left one: a 300 ms upward slide, an
			// overlay fade-in and the right flag set.
			@Override
			public void onClick(View v) {
				// アニメーション
				TranslateAnimation anim = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
						TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
				anim.setDuration(300);
				anim.setRepeatCount(0);
				anim.setFillAfter(false);
				rightMenuLayout.startAnimation(anim);
				
				// 透明度のアニメーション
				AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
				alphaAnim.setDuration(300);
				alphaAnim.setFillAfter(false);
				grayView.startAnimation(alphaAnim);
				grayView.setVisibility(View.VISIBLE);
				rightMenuLayout.setVisibility(View.VISIBLE);
				
				isRightVisible = true;
			}
		});
		// は行
		findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
			// Opens the bottom menu in the same way: a 300 ms upward slide, an overlay fade-in and
			// the bottom flag set.
			@Override
			public void onClick(View v) {
				// アニメーション
				TranslateAnimation anim = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
						TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
				anim.setDuration(300);
				anim.setRepeatCount(0);
				anim.setFillAfter(false);
				bottomMenuLayout.startAnimation(anim);
				
				// 透明度のアニメーション
				AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
				alphaAnim.setDuration(300);
				alphaAnim.setFillAfter(false);
				grayView.startAnimation(alphaAnim);
				grayView.setVisibility(View.VISIBLE);
				bottomMenuLayout.setVisibility(View.VISIBLE);

				isBottomVisible = true;
			}
		});
		
		isTelopSliding = false;
		
		// Builds the ticker placeholder and gesture handling, then starts the first fetch. That
		// first fetch runs regardless of the five-minute limit.
		initInformationFeature();
		
        // Extras are read only on a fresh start, so an activity restored from saved state does not
        // open the same push target again.
        if (savedInstanceState == null) {
		    Intent intent = getIntent();
		    if (intent != null) {
		        this.isYouTubeLive = intent.getBooleanExtra(IS_YOUTUBE_LIVE, false);
		        // Removed after reading, so later reads of this intent see no YouTube request.
		        intent.removeExtra(IS_YOUTUBE_LIVE);

                String targetAction = intent.getStringExtra(INTENT_EXTRA_KEY_TARGET);
                if (targetAction != null) {
                    checkPushNotification(intent);
                }
            }
        }
	}
	
	/**
	 * Open state of each menu. The open handlers set it true, and the close methods set it false,
	 * at the end of the one-second delay when no animation is used.
	 */
	Boolean isLeftVisible = false;
	Boolean isRightVisible = false;
	Boolean isBottomVisible = false;
	
	/**
	 * With isAnimation true, the slide-down and the 500 ms overlay fade start, and the views are
	 * hidden and the flag cleared right away. With false, nothing changes for 1000 ms; then a
	 * Handler created on the calling thread hides the overlay and the menu and clears the flag.
	 * Menu item handlers pass false after launching another screen, so the menu stays up while
	 * that screen opens.
	 */
	private void closeLeftMenu(Boolean isAnimation) {
		if(isAnimation) {
			// アニメーション
			TranslateAnimation anim = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f);
			anim.setDuration(300);
			anim.setRepeatCount(0);
			anim.setFillAfter(false);
			leftMenuLayout.startAnimation(anim);
			
			// 透明度のアニメーション
			AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
			alphaAnim.setDuration(500);
			alphaAnim.setFillAfter(false);
			grayView.startAnimation(alphaAnim);
			
			grayView.setVisibility(View.GONE);
			leftMenuLayout.setVisibility(View.GONE);
			
			isLeftVisible = false;
		} else {
			new Handler().postDelayed(new Runnable() {
			    @Override public void run() {
			    	grayView.setVisibility(View.GONE);
					leftMenuLayout.setVisibility(View.GONE);
					
					isLeftVisible = false;
			    }
			}, 1000);
		}
	}
	
	/**
	 * Same steps as closeLeftMenu, applied to the right menu and isRightVisible.
	 */
	private void closeRightMenu(Boolean isAnimation) {
		if(isAnimation) {
			// アニメーション
			TranslateAnimation anim = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f);
			anim.setDuration(300);
			anim.setRepeatCount(0);
			anim.setFillAfter(false);
			rightMenuLayout.startAnimation(anim);
			
			// 透明度のアニメーション
			AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
			alphaAnim.setDuration(500);
			alphaAnim.setFillAfter(false);
			grayView.startAnimation(alphaAnim);
			
			grayView.setVisibility(View.GONE);
			rightMenuLayout.setVisibility(View.GONE);
			
			isRightVisible = false;
		} else {
			new Handler().postDelayed(new Runnable() {
			    @Override public void run() {
			    	grayView.setVisibility(View.GONE);
					rightMenuLayout.setVisibility(View.GONE);
					
					isRightVisible = false;
			    }
			}, 1000);
		}
	}
	
	/**
	 * Same steps as closeLeftMenu, applied to the bottom menu and isBottomVisible.
	 */
	private void closeBottomMenu(Boolean isAnimation) {
		if(isAnimation) {
			// アニメーション
			TranslateAnimation anim = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f);
			anim.setDuration(300);
			anim.setRepeatCount(0);
			anim.setFillAfter(false);
			bottomMenuLayout.startAnimation(anim);
			
			// 透明度のアニメーション
			AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
			alphaAnim.setDuration(500);
			alphaAnim.setFillAfter(false);
			grayView.startAnimation(alphaAnim);
			
			grayView.setVisibility(View.GONE);
			bottomMenuLayout.setVisibility(View.GONE);
			
			isBottomVisible = false;
		} else {
			new Handler().postDelayed(new Runnable() {
			    @Override public void run() {
			    	grayView.setVisibility(View.GONE);
					bottomMenuLayout.setVisibility(View.GONE);
					
					isBottomVisible = false;
			    }
			}, 1000);
		}
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            String targetAction = intent.getStringExtra(INTENT_EXTRA_KEY_TARGET);
            if(targetAction != null) {
                checkPushNotification(intent);
            }
        }
    }
	
	/**
	 * Reads the target extra and passes it to tryOpen. Both callers have already checked that the
	 * extra is not null.
	 */
	private void checkPushNotification(Intent intent) {
		String action = intent.getStringExtra(INTENT_EXTRA_KEY_TARGET);
		tryOpen(action);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (firstDisp == true) {
			String ntf = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_NEWS);
			TopNewsFragment newsFragment = (TopNewsFragment) getSupportFragmentManager().findFragmentByTag(ntf);
			String ytf = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_YOUTUBE);
			youTubeFlagment = (TopYouTubeFlagment) getSupportFragmentManager().findFragmentByTag(ytf);

			// YouTube ライブ指定時は YouTube タブ、それ以外はニュースタブを開く
			if (isYouTubeLive) {
				if (youTubeFlagment != null) {
					changeHomeSlide(TAB_NUM_YOUTUBE, true);
				}
			} else {
				if (newsFragment != null) {
					changeHomeSlide(TAB_NUM_NEWS, false);
				}
			}

			getResources().getBoolean(R.bool.is_tablet);
			firstDisp = false;
		}
	}

	/**
	 * Sets up the ticker: a placeholder child, a listener for swipe animations and a gesture
	 * detector for drags. It then starts the first fetch, whose result replaces the placeholder.
	 */
	private void initInformationFeature() {
        telopTextView = new TextView(this);
        // Padding of 10 and 5 scaled-density units on the left and right, matching the padding of
        // the real item text views built later.
        telopTextView.setPadding((int)(10f*displayMetrics.scaledDensity), 0, (int)(5f*displayMetrics.scaledDensity), 0);
        telopTextView.setText("\n\n\n");
        telopTextView.setMinLines(3);
        telopTextView.setMaxLines(3);
        flipperView.addView(telopTextView);
        
        // Attached only to swipe out animations. At their end the default right-in and left-out
        // animations are loaded again, without this listener, so the automatic flips that follow
        // do not change isTelopSliding.
        telopListener = new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {
				isTelopSliding = true;
			}
			@Override public void onAnimationRepeat(Animation animation) { }
			
			@Override public void onAnimationEnd(Animation animation) {
				isTelopSliding = false;
				
				flipperView.setInAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_right_in));
				flipperView.setOutAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_left_out));
			}
		};

		telopGesture = new GestureDetector(this, new GestureDetector.OnGestureListener() {
			// onDown and onSingleTapUp return false, so a plain tap passes through the touch
			// listener to the flipper's click listener. onScroll and onFling return true, which
			// keeps drags and flings from it.
			@Override public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			@Override public void onShowPress(MotionEvent e) {
			}
			// distanceX is the previous x minus the current x, so a finger moving left gives a
			// positive value and shows the next item, and moving right shows the previous one. The
			// 20 px threshold applies to each scroll event, not to the whole drag. Nothing happens
			// with one item or during a slide. Flipping is stopped around the manual flip and
			// restarted after it.
			@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		        if (!isTelopSliding && mInformationTextList.size() > 1 && Math.abs(distanceX) > 20f) {
		        	flipperView.stopFlipping();

                    if(distanceX > 0) {
                        Animation inAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_right_in);
                        inAnimation.setFillBefore(true);
                        flipperView.setInAnimation(inAnimation);
                        
                        Animation outAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_left_out);
                        outAnimation.setFillBefore(true);
                        outAnimation.setAnimationListener(telopListener);
                        flipperView.setOutAnimation(outAnimation);
                        
                        flipperView.showNext();
		        	} else {
                        Animation inAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_left_in);
                        inAnimation.setFillBefore(true);
                        flipperView.setInAnimation(inAnimation);
                        
                        Animation outAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_right_out);
                        outAnimation.setFillBefore(true);
                        outAnimation.setAnimationListener(telopListener);
                        flipperView.setOutAnimation(outAnimation);
                        
                        flipperView.showPrevious();
                    }
                    
                    flipperView.startFlipping();
                }
                
                return true;
			}
			@Override public void onLongPress(MotionEvent e) {
			}
			@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return true;
			}
			@Override public boolean onDown(MotionEvent e) {
				return false;
			}
		});

        getTelopData(true);
	}

    /**
     * お知らせ未読カウントを取得するタスク
     */
	private void getOshiraseCount() {
	    SharedPreferences preferences = SpAppPref.getPref(this);
		Long lastClickDate = preferences.getLong("TapOshiraseDate", 0);
		String user_id = preferences.getString("USER_ID", "");
		String url;
		if (lastClickDate != 0) {
			Date tapDate = new Date(lastClickDate);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss", Locale.US);
			url = "https://api.example/api/interface/information/get_count2.php?date=" + simpleDateFormat.format(tapDate) + "&user_id=" + user_id;
		} else {
			url = "https://api.example/api/interface/information/get_count2.php?date=" + "&user_id=" + user_id;
		}
		final String linkUrl = url;
        // The request runs on the thread pool. onPostExecute runs on the main thread and returns
        // early when the request failed, so the badge stays as it was.
        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... args) {
                HttpManager httpManager = new HttpManager();
                try {
                    return httpManager.doGet(linkUrl);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return null;
                }
            }

            /** 取得したJSONデータを処理 */
            protected void onPostExecute(String jsonString){
                if (jsonString == null) {
                    return;
                } else {
                    try{
                        JSONObject rootJson = new JSONObject(jsonString);
                        // A missing or non-integer count throws JSONException, which is logged,
                        // and the badge stays unchanged.
                        int count = rootJson.getInt("count");
                        TextView badgeView = (TextView)findViewById(R.id.oshirase_badge);
                        // Zero hides the badge, 1 to 99 show the number, and anything above 99
                        // shows 99+; for example, 120 shows 99+.
                        if (count == 0) {
                            badgeView.setVisibility(View.GONE);
                        }else{
                            if (count > 99) {
                                badgeView.setVisibility(View.VISIBLE);
                                badgeView.setText("99+");
                            }else{
                                badgeView.setVisibility(View.VISIBLE);
                                badgeView.setText(String.valueOf(count));
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    /**
     * テロップのデータを取得するタスク
     * @param isCreate 呼び出し元がonCreate ?
     */
	private void getTelopData(final boolean isCreate) {
        // The counters and the map are reset before the time check, so they are reset even when no
        // fetch follows.
        thumbCount = 0;
        hashCount = 0;
	    thumbMap = new ConcurrentHashMap<>();
        final SharedPreferences sp = SpAppPref.getPref(this);
        // Example: a last fetch at 10:00 and a resume at 10:03 give a limit of 9:58, and 10:00 is
        // after it, so nothing is fetched. A resume at 10:06 gives 10:01, and the fetch runs.
        if (!isCreate) {
            long lastGetTime = sp.getLong("GetTelopDate", 0);
            if (lastGetTime != 0) {
                Date oldGetDate = new Date(lastGetTime);
                Date nowDate = new Date();
                Calendar nowCalendar = Calendar.getInstance();
                nowCalendar.setTime(nowDate);
                nowCalendar.add(Calendar.MINUTE, -5);
                if (oldGetDate.after(nowCalendar.getTime())) {
                    return;
                }
            }
        }
        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... args) {
                HttpManager httpManager = new HttpManager();
                try {
                    return httpManager.doGet("https://api.example/api/public_html/interface/info_msg/get_list2.php");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return null;
                }
            }

            /** 取得したJSONデータを処理 */
            protected void onPostExecute(String stringJson){
                if (stringJson == null) {
                    return;
                } else {
                    try {
						// A response that is not a JSON array throws here, before the fetch time
						// is saved, so the next resume tries again without waiting.
						JSONArray jsonArray = new JSONArray(stringJson);
						Date remoteDate = new Date();

						// Saved before the items are parsed, so an empty list still starts the
						// five-minute wait.
						SharedPreferences.Editor sEditor = sp.edit();
						sEditor.putLong("GetTelopDate",remoteDate.getTime());
						sEditor.apply();
                        mInformationTextList = new ArrayList<>();
                        mInformationIdList = new ArrayList<>();
                        mInformationLinkList = new ArrayList<>();
                        mInformationThumbList = new ArrayList<>();

                        // Thumbnail cache: one JSON object in its own preferences file, mapping
                        // basename to Base64 image data. A missing basename makes optString return
                        // an empty string, which leads to a download below.
                        SharedPreferences spThumb = getSharedPreferences("ThumbData", MODE_PRIVATE);
                        SharedPreferences.Editor spThumbEditor = spThumb.edit();
                        String stringThumbs = spThumb.getString("ThumbJSON", "{\"\":\"\"}");
                        final JSONObject jsonThumbs = new JSONObject(stringThumbs);

                        int count = jsonArray.length();
                        // Builds the four lists in server order. Each item with a non-empty
                        // basename counts toward thumbCount, which sets how many resolutions must
                        // finish before the cache is saved.
                        for(int i=0; i<count; i++) {
                            JSONObject jsonObject = (JSONObject)jsonArray.get(i);
                            mInformationTextList.add(JSONUtils.optString(jsonObject, "message"));
                            mInformationIdList.add(JSONUtils.optString(jsonObject, "info_id"));
                            mInformationLinkList.add(JSONUtils.optString(jsonObject, "link_url"));
                            String basename = JSONUtils.optString(jsonObject, "thumb_file");
                            mInformationThumbList.add(basename);
                            if(!StringUtils.isEmptyTrm(basename)) {
                                thumbCount++;
                            }
                        }
                        // An empty list leaves the flipper's children as they were, which is the
                        // placeholder on the first fetch or the previous items on a refresh. Only
                        // the touch listener is then set.
                        if(mInformationTextList.size() > 0) {
                            // On the first fetch only the placeholder is present. Later fetches
                            // clear the earlier items.
                            if (isCreate) {
                                flipperView.removeView(telopTextView);
                            } else {
                                flipperView.removeAllViews();
                            }
                            // The dp width is rounded to the nearest pixel: 80 dp at density 2.625
                            // is 210.0, plus 0.5 is 210.5, which truncates to 210.
                            int imgWidth = (int) (0.5 + telopThumbWidth * density);
                            for(int i=0; i<mInformationTextList.size(); i++) {
                                LinearLayout linearLayout = new LinearLayout(MainActivity.this);
                                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                                String thumb = mInformationThumbList.get(i);
                                ImageView thumbImage = new ImageView(MainActivity.this);
                                thumbImage.setLayoutParams(new LinearLayout.LayoutParams(imgWidth, LinearLayout.LayoutParams.MATCH_PARENT));
                                // A cached thumbnail is decoded at once and copied into thumbMap;
                                // an uncached one is downloaded in the background, and the image
                                // view stays empty until it arrives.
                                if (thumb != null && !thumb.isEmpty()) {
                                    thumbImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    String sThumb = jsonThumbs.optString(thumb);
                                    if(!sThumb.isEmpty()) {
                                        byte[] bytes = Base64.decode(sThumb, Base64.DEFAULT);
                                        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                        thumbImage.setImageBitmap(bmp);
                                        thumbMap.put(thumb, sThumb);
                                        hashCount++;
                                        // Once every thumbnail has been resolved, the cache is
                                        // rewritten from thumbMap alone, so entries for basenames
                                        // that are not in the current list are dropped. Example:
                                        // three thumbnails, two cached and one not. hashCount
                                        // reaches 2 here, and the third increment, in
                                        // loadThumbImage, triggers the write.
                                        if(hashCount == thumbCount) {
                                            Gson gson = new Gson();
                                            spThumbEditor.putString("ThumbJSON", gson.toJson(thumbMap));
                                            spThumbEditor.apply();
                                        }
                                    } else {
                                        loadThumbImage(thumbImage, thumb);
                                    }
                                }
                                linearLayout.addView(thumbImage);
                                
                                TextView textView = new TextView(MainActivity.this);
                                textView.setPadding((int) (10f * displayMetrics.scaledDensity), 0, (int) (5f * displayMetrics.scaledDensity), 0);
                                textView.setText(mInformationTextList.get(i));
                                textView.setTextColor(Color.BLACK);
                                textView.setMinLines(3);
                                textView.setMaxLines(3);
                                textView.setGravity(Gravity.CENTER_VERTICAL);
                                linearLayout.addView(textView);
                                
                                flipperView.addView(linearLayout);
                            }
                            // With two or more items, flipping starts now and auto-start is on. A
                            // single item is stopped so it stays in place.
                            if(mInformationTextList.size() > 1) {
                                flipperView.setAutoStart(true);
                                flipperView.startFlipping();
                            } else {
                                flipperView.setAutoStart(false);
                                flipperView.stopFlipping();
                            }

                            // Replaced on every successful fetch that has items. It reads the list
                            // fields at tap time, so it always uses the latest lists.
                            flipperView.setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    ViewUtils.protect(v);
                                    if(!isTelopSliding && mInformationLinkList.size() > 0) {
                                        // Children are added in list order, so the displayed child
                                        // index is also the list index. Taps during a slide, after
                                        // a later fetch returned no items, and on items with an
                                        // empty link do nothing.
                                        int index = (flipperView.getDisplayedChild()) % mInformationLinkList.size();
                                        if (index >= 0 && index < mInformationLinkList.size()) {
                                            String id = mInformationIdList.get(index);
                                            String link = mInformationLinkList.get(index);
                                            if (link != null && !link.isEmpty()) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("id", id);
                                                bundle.putString("url", link);
                                                mAnalytics.logEvent("umk_telop", bundle);
                                                tryOpen(link);
                                            }
                                        }
                                    }
                                }
                            });

                            // The old listener is removed first, so only one layout listener is
                            // attached at any time.
                            if (telopChangeListener != null) {
                                flipperView.removeOnLayoutChangeListener(telopChangeListener);
                            }
                            telopChangeListener = new View.OnLayoutChangeListener() {
                                @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                    // isDispTelopFirst is never set back to true, so only the
                                    // first layout change after the first install is skipped, not
                                    // one per fetch.
                                    if (isDispTelopFirst == true) {
                                        isDispTelopFirst = false;
                                        return;
                                    }
                                    if (mInformationLinkList.size() == 0) {
                                        return;
                                    }
                                    // Logs the id and link of the displayed item at each later
                                    // layout change of the flipper.
                                    int index = (flipperView.getDisplayedChild()) % mInformationLinkList.size();
                                    String id = mInformationIdList.get(index);
                                    String link = mInformationLinkList.get(index);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("id", id);
                                    bundle.putString("url", link);
                                    mAnalytics.logEvent("umk_telop_disp", bundle);
                                }
                            };
                            flipperView.addOnLayoutChangeListener(telopChangeListener);
                        }
                        // Set even when the list is empty. The gesture detector's onScroll then
                        // sees one item or fewer and does nothing.
                        flipperView.setOnTouchListener(new View.OnTouchListener() {
                            @Override public boolean onTouch(View v, MotionEvent event) {
                                return telopGesture.onTouchEvent(event);
                            }
                        });
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            };
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	/**
	 * targetを可能なら内部受信、不可ならActionViewでやってみる
	 * @param target 遷移先情報
	 */
	private void tryOpen(String target) {
	    if (target == null || target.isEmpty()) return;
	    // in-app://の場合
	    if(target.startsWith("in-app://")) {
			if (target.startsWith("in-app://web/")) {
				String url = target.substring("in-app://web/".length());
				Intent intent = new Intent(this, WebActivity.class);
				intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
				startActivity(intent);
			} else if (target.startsWith("in-app://history/")) {
                Intent intent= new Intent(this, NotificationHistoryActivity.class);
                intent.putExtra("tab", "push");
                startActivity(intent);
            }else if (target.startsWith("in-app://information/")) {
                // The information and message box targets hide the unread badge before opening
                // their history tab, just as a tap on the bell does.
                findViewById(R.id.oshirase_badge).setVisibility(View.GONE);
                Intent intent= new Intent(this, NotificationHistoryActivity.class);
                intent.putExtra("tab", "info");
                startActivity(intent);
            }else if (target.startsWith("in-app://message_box/")) {
                findViewById(R.id.oshirase_badge).setVisibility(View.GONE);
                Intent intent= new Intent(this, NotificationHistoryActivity.class);
                intent.putExtra("tab", "msg");
                startActivity(intent);
            }else if (target.startsWith("in-app://home_youtube/")) {
                // If the YouTube fragment is not known yet, the request is only remembered for the
                // first window focus. Otherwise the request is cleared, and the pager scrolls to
                // the YouTube page and runs its selectedFragment.
                isYouTubeLive = true;
                if (youTubeFlagment != null) {
                    isYouTubeLive = false;
                    topPager.setCurrentItem(TAB_NUM_YOUTUBE, true);
                    youTubeFlagment.selectedFragment();
                }
            }else if (target.startsWith("in-app://news")) {
                startNews();
			}else if (target.startsWith("in-app://eat/")) {
                startGourmet();
			}else if (target.startsWith("in-app://movie/")) {
                startMovie();
            }else if (target.startsWith("in-app://message/")) {
                startMessage();
			}else if (target.startsWith("in-app://prize/")) {
			    String prizeId = target.substring("in-app://prize/".length());
			    if (prizeId.isEmpty()) {
                    startPrize();
                } else {
			        movePrizePage(prizeId);
                }
			}else if (target.startsWith("in-app://shopping/")) {
                startShopping();
			}else if (target.startsWith("in-app://event/")) {
                startEvent();
			}else if (target.startsWith("in-app://doctor/")) {
                startDoctor();
			}else if (target.startsWith("in-app://bousai/")) {
                startBousai();
			}else if (target.startsWith("in-app://traffic/")) {
                startTraffic();
			}else if (target.startsWith("in-app://website/")) {
                startWebsite();
			}else if (target.startsWith("in-app://bouhan/")) {
                startBouhan();
			}else if (target.startsWith("in-app://viewing/")) {
                startViewing();
			}else if (target.startsWith("in-app://ticket/")) {
                startTicket();
            }else if (target.startsWith("in-app://coupon/")) {
                // Asks the server whether coupons exist: if yes, the coupon screen opens; if not,
                // a web page opens. A failure shows the network error dialog.
                new CouponBehaviorTask(new CouponBehaviorTask.Listener() {
                    @Override
                    public void onServerError() {
                        showServerErrorDialog2();
                    }

                    @Override
                    public void onDone(final boolean exists) {
                        if (exists) {
                            Log.v("Coupon", "couponButton");
                            Intent intent = new Intent(MainActivity.this, CouponActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent	= new Intent(MainActivity.this, WebCouponActivity.class);
                            intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://api.example/api/coupon2/coupon_coming.php");
                            startActivity(intent);
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else if (target.startsWith("in-app://coupon_shop/")) {
                // The coupon shop, coupon event and takeout targets each open a web coupon page
                // with the stored user id, which is empty if none is stored.
                SharedPreferences spSettings = SpAppPref.getPref(MainActivity.this);
                String uuid = spSettings.getString("USER_ID", "");
                String url = "https://api.example/api/coupon2/coupon_shop_list.php?user_id=" + uuid;
                Intent intent	= new Intent(MainActivity.this, WebCouponActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                startActivity(intent);
            }else if (target.startsWith("in-app://coupon_event/")) {
                SharedPreferences spSettings = SpAppPref.getPref(MainActivity.this);
                String uuid = spSettings.getString("USER_ID", "");
                String url = "https://api.example/api/coupon2/coupon_event_list.php?user_id=" + uuid;
                Intent intent	= new Intent(MainActivity.this, WebCouponActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                startActivity(intent);
            }else if (target.startsWith("in-app://takeout/")) {
                SharedPreferences sp = SpAppPref.getPref(this);
                String url = "https://api.example/api/coupon2/coupon_takeout_list.php?user_id="+sp.getString("USER_ID", "");
                Intent intent= new Intent(this, WebCouponActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                startActivity(intent);
            }else if (target.startsWith("in-app://weather/")) {
                startWeather();
			}else if (target.startsWith("in-app://stamprally/")) {
                startStamprally();
			}else if (target.startsWith("in-app://stamp_from_qr/")) {
			    // The whole target is passed on, so the QR parameters can be parsed from it.
			    startStamprallyFromQr(target);
            }else if (target.startsWith("in-app://contact")) {
                startContact();
            }else if (target.startsWith("in-app://enquete/")) {
                startChoice(target.substring("in-app://enquete/".length()));
            }else if (target.startsWith("in-app://pedometer/")) {
                startStep();
            }else if (target.startsWith("in-app://gacha_top/")) {
                startGachaTop();
			}else if (target.startsWith("in-app://qr_gacha/")) {
                startQrGacha();
			}else if (target.startsWith("in-app://keyword_gacha/")) {
                startKeywordGacha();
			}else if (target.startsWith("in-app://free_gacha/")) {
                startFreeGacha();
			}else if (target.startsWith("in-app://paypay_result/")) {
                startPaypayResult(target);
            }
		} else {
	        Uri uri = Uri.parse(target);
	        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(intent);
	    }
	}

	/**
	 * The text after the prefix is the prize id. The result page URL carries that id, the stored
	 * user id and a flag marking the request as coming after a PayPay payment.
	 */
	void startPaypayResult(String target) {
        String prizeId = target.substring("in-app://paypay_result/".length());
        SharedPreferences preferences = SpAppPref.getPref(this);
        String uuid = preferences.getString("USER_ID", "");
        String url = "https://api.example/api/public_html/prize_user_result.php?id=" + prizeId + "&uuid=" + uuid + "&is_after_paypay=1";
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
        startActivity(intent);
    }

    /**
     * Downloads one ticker thumbnail in the background, re-encodes it as PNG and stores its Base64
     * form in thumbMap. A failed download or decode leaves no entry, so that thumbnail is
     * downloaded again on a later fetch.
     */
    private void loadThumbImage(final ImageView thumbImage, final String basename) {
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                try {
                    URL url = new URL("https://api.example/api/public_html/uploads/info_msg/" + basename);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;

                    InputStream in = (InputStream) url.getContent();
                    Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
                    in.close();
                    if (bmp == null) {
                        return null;
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value has no effect. Base64.DEFAULT inserts
                    // line breaks, and Base64.decode reads them back when the cache is used.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] bytes = baos.toByteArray();
                    String sThumb = Base64.encodeToString(bytes, Base64.DEFAULT);
                    thumbMap.put(basename, sThumb);
                    return bmp;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            protected void onPostExecute(Bitmap bmp) {
                super.onPostExecute(bmp);
                // Counted even when the download failed, so the cache can still be saved once
                // every thumbnail has been tried. The image and the save are skipped when the
                // activity is finishing or lacks window focus.
                hashCount++;
                if (!MainActivity.this.isFinishing() && MainActivity.this.hasWindowFocus()) {
                    if (bmp != null) {
                        thumbImage.setImageBitmap(bmp);
                    }
                    if (thumbCount == hashCount) {
                        Gson gson = new Gson();
                        String json = gson.toJson(thumbMap);
                        SharedPreferences sp = MainActivity.this.getSharedPreferences("ThumbData", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("ThumbJSON", json);
                        editor.apply();
                    }
                }
            }
        }.execute();
    }


	/**
	 * Passes the stored user id, the prize id and false to PrizeCheckManager and runs it on the
	 * thread pool.
	 */
	private void movePrizePage(String prizeId) {
	    SharedPreferences prefs = SpAppPref.getPref(this);
	    String uuid = prefs.getString("USER_ID", "");
	    PrizeCheckManager prizeCheckManager = new PrizeCheckManager(MainActivity.this, uuid, prizeId, false);
        prizeCheckManager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	/**
	 * Each bottom menu item logs its own event, launches its screen and then calls
	 * closeBottomMenu(false), which hides the menu one second later. The coupon item closes the
	 * menu only after the server answers with a result; on a server error the menu stays open
	 * behind the dialog.
	 */
	private void setBottomMenuEvent() {
		// スタンプラリー
		findViewById(R.id.slidingmenu_stamprally).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    ViewUtils.protect(v);
				Bundle bundle = new Bundle();
				mAnalytics.logEvent("umk_stamprally", bundle);
				startStamprally();
				closeBottomMenu(false);
			}
		});
		
		// クーポン
		findViewById(R.id.slidingmenu_coupon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    ViewUtils.protect(v);
				Bundle bundle = new Bundle();
				mAnalytics.logEvent("umk_deals_coupon", bundle);
                new CouponBehaviorTask(new CouponBehaviorTask.Listener() {
                    @Override
                    public void onServerError() {
                        showServerErrorDialog2();
                    }

                    @Override
                    public void onDone(final boolean exists) {
                        if (exists) {
                            Log.v("Coupon", "couponButton");
                            Intent intent	= new Intent(MainActivity.this, CouponActivity.class);
                            startActivity(intent);
                            closeBottomMenu(false);
                        } else {
                            Intent intent	= new Intent(MainActivity.this, WebCouponActivity.class);
                            intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://api.example/api/coupon2/coupon_coming.php");
                            startActivity(intent);
							closeBottomMenu(false);
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		
		// ガチャ
		findViewById(R.id.slidingmenu_gacha).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    ViewUtils.protect(v);
				Bundle bundle = new Bundle();
				mAnalytics.logEvent("umk_gacha", bundle);
				startGachaTop();
				closeBottomMenu(false);
			}
		});
		
		// 歩数計
		findViewById(R.id.slidingmenu_step).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    ViewUtils.protect(v);
				Bundle bundle = new Bundle();
				mAnalytics.logEvent("umk_pedometer", bundle);
				startStep();
				closeBottomMenu(false);
			}
		});
		
		// ショッピング
		findViewById(R.id.slidingmenu_shopping).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    ViewUtils.protect(v);
				Bundle bundle = new Bundle();
				mAnalytics.logEvent("umk_shopping", bundle);
				startShopping();
				closeBottomMenu(false);
			}
		});
		
		// 視聴
		findViewById(R.id.slidingmenu_viewing).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    ViewUtils.protect(v);
				Bundle bundle = new Bundle();
				mAnalytics.logEvent("umk_viewing", bundle);
				startViewing();
				closeBottomMenu(false);
			}
		});
	}
	
	/**
	 * Left menu items follow the same pattern: log an event, launch, then close the left menu
	 * after a one-second delay. The survey item passes an empty id, which opens the survey list.
	 */
	private void setLeftMenuEvent() {
		// 投稿番組
		findViewById(R.id.slidingmenu_contribution).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    ViewUtils.protect(v);
				Bundle bundle = new Bundle();
				mAnalytics.logEvent("umk_movie", bundle);
				startMovie();
				closeLeftMenu(false);
			}
		});
		
		// メッセージ
		findViewById(R.id.slidingmenu_message).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    ViewUtils.protect(v);
				Bundle bundle = new Bundle();
				mAnalytics.logEvent("umk_message", bundle);
				startMessage();
				closeLeftMenu(false);
			}
		});
		
		// 懸賞・プレゼント
		findViewById(R.id.slidingmenu_prize).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    ViewUtils.protect(v);
				Bundle bundle = new Bundle();
				mAnalytics.logEvent("umk_prize", bundle);
				startPrize();
				closeLeftMenu(false);
			}
		});

		// アンケート
		findViewById(R.id.slidingmenu_question).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    ViewUtils.protect(v);
				Bundle bundle = new Bundle();
				mAnalytics.logEvent("umk_choice", bundle);
				startChoice("");
				closeLeftMenu(false);
			}
		});
	}
	
	/**
	 * Right menu items follow the same pattern and close the right menu after a one-second delay.
	 */
	private void setRightMenuEvent() {
		// グルメ情報
		findViewById(R.id.slidingmenu_gourmet).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    ViewUtils.protect(v);
				Bundle bundle = new Bundle();
				mAnalytics.logEvent("umk_eat", bundle);
				startGourmet();
				closeRightMenu(false);
			}
		});
		
		// イベント情報
		findViewById(R.id.slidingmenu_event).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    ViewUtils.protect(v);
				Bundle bundle = new Bundle();
				mAnalytics.logEvent("umk_event", bundle);
				startEvent();
				closeRightMenu(false);
			}
		});
		
		// 休日当番医
		findViewById(R.id.slidingmenu_doctor).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    ViewUtils.protect(v);
				Bundle bundle = new Bundle();
				mAnalytics.logEvent("umk_doctor", bundle);
				startDoctor();
				closeRightMenu(false);
			}
		});
		
		// 防災情報
		findViewById(R.id.slidingmenu_bousai).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                ViewUtils.protect(v);
				Bundle bundle = new Bundle();
				mAnalytics.logEvent("umk_disaster_prevention", bundle);
				startBousai();
				closeRightMenu(false);
			}
		});

		// 交通情報
		findViewById(R.id.slidingmenu_traffic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                ViewUtils.protect(v);
				Bundle bundle = new Bundle();
				mAnalytics.logEvent("umk_traffic_info", bundle);
				startTraffic();

				closeRightMenu(false);
			}
		});

		// 防犯情報
		findViewById(R.id.slidingmenu_jcode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                ViewUtils.protect(v);
				Bundle bundle = new Bundle();
				mAnalytics.logEvent("umk_bouhan", bundle);
                startBouhan();

				closeRightMenu(false);
			}
		});
	}

    /**
     * Starts the intent and catches ActivityNotFoundException, for example when no installed app
     * handles an ACTION_VIEW URI; the exception is only logged.
     */
    boolean startActivitySafely(Intent intent) {
	    try {
            startActivity(intent);
        } catch(ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Removes the ticker layout listener when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (telopChangeListener != null) {
            flipperView.removeOnLayoutChangeListener(telopChangeListener);
        }
	}

	/**
	 * Lets the layout listener skip its first call; it is never reset.
	 */
	private Boolean isDispTelopFirst = true;
    /**
     * The currently attached ticker layout listener, kept so a refresh or onDestroy can remove it.
     */
    View.OnLayoutChangeListener telopChangeListener;

	/**
	 * viewPagerId is a page index (0 to 6). smoothScroll is passed to setCurrentItem as the
	 * smooth-scroll flag. The two edge copies always jump with it false. Index 3 is the YouTube
	 * page, and the ad is hidden only there.
	 */
	private void changeHomeSlide(int viewPagerId, Boolean smoothScroll) {
		// Marks this tab's custom view as selected. For the news and gourmet pages the edge copy's
		// view is marked too, so both copies look selected.
		TabLayout.Tab tab = tabLayout.getTabAt(viewPagerId);
		tab.getCustomView().setSelected(true);
		// INVISIBLE keeps the ad's space in the layout, so the pages do not change size when the
		// YouTube page is shown.
		if (viewPagerId == TAB_NUM_YOUTUBE) {
			findViewById(R.id.homeAdView).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.homeAdView).setVisibility(View.VISIBLE);
		}
		// Settling on page 0 moves to page 5 without animation, and page 6 moves to page 1,
		// ignoring smoothScroll; the fragment and tab bar color of the real page are then updated.
		if (viewPagerId == TAB_NUM_DUMMY1) {
			topPager.setCurrentItem(TAB_NUM_GOURMET, false);
			tabLayout.getTabAt(TAB_NUM_DUMMY1).getCustomView().setSelected(true);
			String fname = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_GOURMET);
			TopGourmetFragment f = (TopGourmetFragment) getSupportFragmentManager().findFragmentByTag(fname);
			if (f != null)
				f.selectedFragment();
			findViewById(R.id.originalTabBar1).setBackgroundColor(getResources().getColor(R.color.tab_color_gourmet));
		} else if (viewPagerId == TAB_NUM_DUMMY2) {
			topPager.setCurrentItem(TAB_NUM_NEWS, false);
			tabLayout.getTabAt(TAB_NUM_DUMMY2).getCustomView().setSelected(true);
			String fname = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_NEWS);
			TopNewsFragment f = (TopNewsFragment) getSupportFragmentManager().findFragmentByTag(fname);
				if (f != null)
					f.selectedFragment();
				findViewById(R.id.originalTabBar1).setBackgroundColor(getResources().getColor(R.color.tab_color_news));
		} else if (viewPagerId == TAB_NUM_NEWS) {
			topPager.setCurrentItem(viewPagerId, smoothScroll);
			tabLayout.getTabAt(TAB_NUM_DUMMY2).getCustomView().setSelected(true);
			String fname = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_NEWS);
			TopNewsFragment f = (TopNewsFragment) getSupportFragmentManager().findFragmentByTag(fname);
				if (f != null)
					f.selectedFragment();
				findViewById(R.id.originalTabBar1).setBackgroundColor(getResources().getColor(R.color.tab_color_news));
		} else if (viewPagerId == TAB_NUM_WEATHER) {
			topPager.setCurrentItem(viewPagerId,  smoothScroll);
			String fname = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_WEATHER);
			TopWeatherFlagment f = (TopWeatherFlagment) getSupportFragmentManager().findFragmentByTag(fname);
			if (f != null)
			{
				f.selectedFragment();
			}
			findViewById(R.id.originalTabBar1).setBackgroundColor(getResources().getColor(R.color.tab_color_weather));
		} else if (viewPagerId == TAB_NUM_YOUTUBE) {
			topPager.setCurrentItem(viewPagerId,  smoothScroll);
			isYouTubeLive = false;
			String fname = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_YOUTUBE);
			youTubeFlagment = (TopYouTubeFlagment) getSupportFragmentManager().findFragmentByTag(fname);
			if (youTubeFlagment != null)
			{
				youTubeFlagment.selectedFragment();
			}
			findViewById(R.id.originalTabBar1).setBackgroundColor(getResources().getColor(R.color.tab_color_youtube));
		} else if (viewPagerId == TAB_NUM_GOURMET) {
			topPager.setCurrentItem(viewPagerId,  smoothScroll);
			tabLayout.getTabAt(TAB_NUM_DUMMY1).getCustomView().setSelected(true);
			String fname = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_GOURMET);
			TopGourmetFragment f = (TopGourmetFragment) getSupportFragmentManager().findFragmentByTag(fname);
			if (f != null)
				f.selectedFragment();
			findViewById(R.id.originalTabBar1).setBackgroundColor(getResources().getColor(R.color.tab_color_gourmet));
        } else if (viewPagerId == TAB_NUM_NOA) {
            topPager.setCurrentItem(viewPagerId,  smoothScroll);
            String fname = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_NOA);
            TopNoaFlagment f = (TopNoaFlagment) getSupportFragmentManager().findFragmentByTag(fname);
            if (f != null)
            {
                f.selectedFragment();
            }
            findViewById(R.id.originalTabBar1).setBackgroundColor(getResources().getColor(R.color.tab_color_noa));
        }
	}

    @Override
    protected void onStart() {
        // Checks the push token on every start. Daily steps are sent only when the sensor flag,
        // which defaults to true, and the user flag, which defaults to false, are both true.
        super.onStart();
		FcmTokenChecker.checkToken(this);

		SharedPreferences p = SpAppPref.getPref(this);
		boolean isSensor = p.getBoolean("sp.stepsensor.available", true);
		boolean isLogin = p.getBoolean("sp.stepsensor.user.available", false);
		if ((isSensor) && (isLogin)) {
			HttpTaskSendDailyStep httpTaskSendDailyStep = new HttpTaskSendDailyStep(getApplicationContext(), this);
			httpTaskSendDailyStep.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

    @Override
    protected void onResume() {
        // Before the first focus, the opening page is left to onWindowFocusChanged. After it,
        // every resume runs changeHomeSlide for the current page and reloads the tab data.
        super.onResume();
		if (firstDisp == false) {
			int currentItem = topPager.getCurrentItem();
			changeHomeSlide(currentItem, false);
			// タブのデータ(グルメ情報)を取得+反映する
			loadTabMenuData();
		}
		getOshiraseCount();
        if (!firstSetInfo) {
            getTelopData(false);
        } else {
            firstSetInfo = false;
        }

        // After a special page was opened, the check runs once with its opening flag false, and
        // later resumes pass true again.
        if (mOpenedSpecific) {
            mOpenedSpecific = false;
            getEmergencyEventThread(false).start();
        } else {
            getEmergencyEventThread().start();
        }
	}

	/**
	 * Fetches the gourmet tab data, at most once every ten minutes. The title, URL and in-app flag
	 * are saved in preferences, the gourmet tab is retitled, and the gourmet page is refreshed if
	 * it is the current one.
	 */
	private void loadTabMenuData() {
        Context context = CustomApplication.getInstance();
        SharedPreferences sp = SpAppPref.getPref(context);
        final SharedPreferences.Editor sEditor = sp.edit();
        Long lastDate = sp.getLong("GetHomeTabDate", 0);
        if (lastDate != 0){
            Date lastdate = new Date(lastDate);
            Date nowDate = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(nowDate);
            // Example: with a last load at 10:00, a resume at 10:08 gives a limit of 9:58, so
            // nothing is loaded; a resume at 10:11 loads again.
            calendar.add(Calendar.MINUTE, -10);
            if (lastdate.after(calendar.getTime())) {
                return;
            }
        }
        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... args) {
                HttpManager httpManager = new HttpManager();
                try {
                    return httpManager.doGet("https://api.example/api/public_html/interface/home_slide/get_slide.php");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    return null;
                }
            }
            /** 取得したJSONデータを処理 */
            protected void onPostExecute(String jsonString) {
                // A failed request shows the network error dialog and saves no timestamp, so the
                // next resume tries again.
                if (jsonString == null) {
                    showServerErrorDialog2();
                    return;
                }
                if(!isFinishing() && topPager != null) {
                    int currentItem = topPager.getCurrentItem();
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        Date lastdate = new Date();
                        sEditor.putLong("GetHomeTabDate", lastdate.getTime());
                        // The timestamp is committed before the gourmet object is read. If that
                        // object lacks a title or URL, the error dialog is shown, but the next
                        // load still waits ten minutes.
                        sEditor.commit();
                        
                        JSONObject gourmet = jsonObject.optJSONObject("gourmet");
                        if(gourmet != null) {
                            sEditor.putString("GourmetTitle", gourmet.getString("title"));
                            sEditor.putString("GourmetUrl", gourmet.getString("url"));
                            // in_app defaults to 1 when the server leaves it out.
                            sEditor.putInt("GourmetInApp", gourmet.optInt("in_app", 1));
                            sEditor.apply();
                            // Only the tab at TAB_NUM_GOURMET is retitled, through its
                            // android.R.id.text1 view when its layout has one.
                            View view = tabLayout.getTabAt(TAB_NUM_GOURMET).getCustomView();
                            if(view != null) {
                                TextView text1View = (TextView)view.findViewById(android.R.id.text1);
                                if(text1View != null) {
                                    text1View.setText(gourmet.getString("title"));
                                }
                                if(currentItem == TAB_NUM_GOURMET) {
                                    String fname = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_GOURMET);
                                    TopGourmetFragment f = (TopGourmetFragment) getSupportFragmentManager().findFragmentByTag(fname);
                                    if (f != null)
                                        f.selectedFragment();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        showServerErrorDialog2();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Shows the given text with an OK button that only closes the dialog.
	 */
	private void showMessageDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder( this ); //AlertDialog.Builderインスタンスを生成
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog dialog = builder.create(); //アラームダイアログ作成
		dialog.show(); //AlertDialog表示
	}

	/**
	 * Builds the network error dialog without showing it.
	 */
	private AlertDialog createServerErrorDialog2() {
		AlertDialog.Builder builder = new AlertDialog.Builder( this ); //AlertDialog.Builderインスタンスを生成
		builder.setMessage(R.string.msg_network_ng_2);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builder.create(); //アラームダイアログ作成
		return dialog;
	}

	/**
	 * Shows the network error dialog unless the activity is already finishing.
	 */
	void showServerErrorDialog2() {
	    if (isFinishing()) {
	        return;
        }
		AlertDialog.Builder builder = new AlertDialog.Builder( this ); //AlertDialog.Builderインスタンスを生成
		builder.setMessage(R.string.msg_network_ng_2);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builder.create(); //アラームダイアログ作成
		dialog.show(); //AlertDialog表示
	}

	/**
	 * The launchers below open either a dedicated activity or a WebActivity subclass with a fixed
	 * page. Some use the extra key INTENT_ACTION_EXTRA_URL and others use url.
	 */
	void startNews() {
        Intent intent	= new Intent(MainActivity.this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://www.station.example/news/#from_app");
		startActivity(intent);
	}

	void startMovie() {
		Intent intent	= new Intent(MainActivity.this, ContributionProgramActivity.class);
		startActivity(intent);
	}

	void startMessage() {
		Intent intent	= new Intent(MainActivity.this, MessageProgramActivity.class);
		startActivity(intent);
	}

	void startPrize() {
		Intent intent	= new Intent(MainActivity.this, WebPrizeListActivity.class);
		startActivity(intent);
	}

	void startGourmet() {
        Intent intent	= new Intent(MainActivity.this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://www.station.example/tenpo/#from_app");
		startActivity(intent);
	}

    void startEvent() {
        Intent intent	= new Intent(MainActivity.this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://www.station.example/event/");
        startActivity(intent);
    }

	/**
	 * Opens an external page through ACTION_VIEW rather than an in-app web view, so it goes
	 * through startActivitySafely.
	 */
	void startDoctor() {
        Uri uri = Uri.parse("https://www.iryou.teikyouseido.mhlw.go.jp/znk-web/juminkanja/S2310/initialize?pref=45");
        Intent intent	= new Intent(Intent.ACTION_VIEW, uri);
        startActivitySafely(intent);
	}

    void startBousai() {
	    Intent intent = new Intent(MainActivity.this, WebBousaiActivity.class);
	    intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://api.example/api/public_html/bousai_list.php");
	    startActivity(intent);
    }

    void startTraffic() {
        Intent intent = new Intent(MainActivity.this, WebTrafficActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://api.example/api/public_html/traffic_list.php");
        startActivity(intent);
    }

    void startWebsite() {
        Intent intent	= new Intent(MainActivity.this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://www.station.example/umksns.html");
        startActivity(intent);
    }

    void startBouhan() {
        Intent intent	= new Intent(MainActivity.this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://api.example/api/suspicious_info.php");
        startActivity(intent);
    }

	void startShopping() {
        Intent intent	= new Intent(MainActivity.this, WebPaymentPrizeListActivity.class);
        startActivity(intent);
	}

	void startViewing() {
        Intent intent	= new Intent(MainActivity.this, WatchActivity.class);
        startActivity(intent);
	}

	/**
	 * The stored user id is added as a uuid parameter and is empty when none is stored; the
	 * contact, survey, step and gacha launchers below do the same.
	 */
	void startTicket() {
        SharedPreferences spSettings = SpAppPref.getPref(MainActivity.this);
        String uuid = spSettings.getString("USER_ID", "");
	    String url = "https://api.example/api/public_html/movie_list.php?uuid=" + uuid;
        Intent intent	= new Intent(MainActivity.this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
        startActivity(intent);
    }

	void startStamprally() {
		Intent intent	= new Intent(MainActivity.this, WebStamprallyActivity.class);
		intent.putExtra("url", "https://api.example/api/stamprally/stamprally_list.php");
		startActivity(intent);
	}

	/**
	 * The text after the prefix must begin with two digit runs joined by an underscore. For
	 * example, 12_34 or 12_34x gives master_id=12 and spot_id=34, while abc or 12-34 matches
	 * nothing, and then no screen opens.
	 */
	void startStamprallyFromQr(String target) {
	    String param = target.substring("in-app://stamp_from_qr/".length());
        Matcher matcher = Pattern.compile("^(\\d+)_(\\d+)").matcher(param);
        if (matcher.find() && (matcher.groupCount() == 2)) {
            StringBuilder sb = new StringBuilder();
            sb.append("?master_id=").append(matcher.group(1));
            sb.append("&spot_id=").append(matcher.group(2));
            sb.append("&uuid=").append(SpAppPref.getPref(this).getString("USER_ID", ""));
            Intent intent	= new Intent(MainActivity.this, WebStamprallyActivity.class);
            intent.putExtra("url", "https://api.example/api/stamprally/stamp_get_from_qr.php" + sb.toString());
            startActivity(intent);
        }
    }

	void startWeather() {
		Intent intent = new Intent(MainActivity.this, WebWeatherActivity.class);
		intent.putExtra("INTENT_ACTION_EXTRA_TOMORROW", false);
		startActivity(intent);
	}

	void startContact() {
	    SharedPreferences sp = SpAppPref.getPref(this);
        Intent intent	= new Intent(MainActivity.this, WebChoiceActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://api.example/api/question/contact.php?uuid="+sp.getString("USER_ID", ""));
        startActivity(intent);
    }

    /**
     * An empty param opens the survey list; any other value is used as the pid of a single survey
     * page.
     */
    void startChoice(String param) {
        if("".equals(param)) {
		    SharedPreferences sp = SpAppPref.getPref(this);
            Intent intent = new Intent(MainActivity.this, WebChoiceActivity.class);
            intent.putExtra("INTENT_ACTION_EXTRA_URL", String.format("https://api.example/api/question/question_list.php?uuid=%s", sp.getString("USER_ID", "")));
            startActivity(intent);
        } else {
		    SharedPreferences sp = SpAppPref.getPref(this);
            Intent intent = new Intent(MainActivity.this, WebChoiceActivity.class);
            intent.putExtra("INTENT_ACTION_EXTRA_URL", String.format("https://api.example/api/question/question_parent.php?pid=%s&uuid=%s", param, sp.getString("USER_ID", "")));
            startActivity(intent);
        }
    }

    void startStep() {
        SharedPreferences sp = SpAppPref.getPref(this);
        Intent intent	= new Intent(MainActivity.this, WebHosuuActivity.class);
        intent.putExtra("url", "https://api.example/api/pedometer/pedometer_steps.php?uuid="+sp.getString("USER_ID", ""));
        startActivity(intent);
    }

    void startGachaTop() {
        SharedPreferences sp = SpAppPref.getPref(this);
        Intent intent = new Intent(MainActivity.this, WebGachaActivity.class);
        intent.putExtra("url", "https://api.example/api/gacha/gacha_top.php?uuid="+sp.getString("USER_ID", ""));
        startActivity(intent);
    }

    void startQrGacha() {
        Intent intent = new Intent(MainActivity.this, QrGachaActivity.class);
        startActivity(intent);
    }

    void startKeywordGacha() {
        SharedPreferences sp = SpAppPref.getPref(this);
        Intent intent = new Intent(MainActivity.this, WebGachaActivity.class);
        intent.putExtra("url", "https://api.example/api/gacha/input_code.php?uuid="+sp.getString("USER_ID", ""));
        startActivity(intent);
    }

    void startFreeGacha() {
        SharedPreferences sp = SpAppPref.getPref(this);
        Intent intent = new Intent(MainActivity.this, WebGachaActivity.class);
        intent.putExtra("url", "https://api.example/api/gacha/gacha_free_list.php?uuid="+sp.getString("USER_ID", ""));
        startActivity(intent);
    }

    /**
     * Starts the check with its opening flag set to true, the case used on ordinary resumes.
     */
    private Thread getEmergencyEventThread() {
        return this.getEmergencyEventThread(true);
    }

    /**
     * Returns an unstarted thread that runs an EmergencyEventSwitch with a Handler created on the
     * calling thread and the given opening flag. onResume starts a new one on each resume.
     */
    private Thread getEmergencyEventThread(boolean opening) {
        return new Thread(new EmergencyEventSwitch(new Handler(), opening) {

            @Override
            protected void onOpen(String url) {
                Intent intent = new Intent(MainActivity.this, WebSpecialActivity.class);
                intent.putExtra("url", url);
                setSpecificOpened();
                startActivity(intent);
            }

            @Override
            protected void setEmergeButton(final String url, final String btnText) {
                // Posted to mEmergeButtonHandler, so the button is changed on the main thread. The
                // button is shown only when both the URL and the label are non-empty.
                mEmergeButtonHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!"".equals(url) && !"".equals(btnText)) {
                            mEmergeTextButton.setVisibility(View.VISIBLE);
                            mEmergeTextButton.setText(btnText);
                            mEmergeTextButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A button tap opens the same special page as onOpen and sets
                                    // the same flag.
                                    Intent intent = new Intent(MainActivity.this, WebSpecialActivity.class);
                                    intent.putExtra("url", url);
                                    setSpecificOpened();
                                    startActivity(intent);
                                }
                            });
                        } else {
                            mEmergeTextButton.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            protected void onThrough(Integer result, String url) {

            }

            // Gives the check the same app preferences that the rest of this activity uses.
            @Override
            protected SharedPreferences sharedPreferences() {
                return SpAppPref.getPref(MainActivity.this);
            }

        });
    }

    /**
     * Records that a special page was opened, for the next onResume.
     */
    void setSpecificOpened() {
        mOpenedSpecific = true;
    }

    /**
     * Checks on the server whether any coupons exist and reports on the main thread through
     * Listener. It reports onDone with the server's boolean, or onServerError on any failure. The
     * class is static, so all it holds is the listener.
     */
    static class CouponBehaviorTask extends AsyncTask<Void, Void, String> {
        interface Listener {
            void onServerError();
            void onDone(boolean couponExists);
        }
        private Listener listener;

        CouponBehaviorTask(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = null;

            HttpManager httpManager = new HttpManager();
            try {
                result = httpManager.doGet("https://api.example/api/coupon2/check_exist.php");
            } catch (IOException e) {
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, which
                // reports the error.
                cancel(true);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String jsonString) {
            // A null body is treated as a server error, the same as a network failure.
            if (jsonString == null) {
                listener.onServerError();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // A missing or non-boolean result counts as no coupons, so onDone(false) is
                    // called and no error is reported.
                    boolean couponExists = jsonObject.optBoolean("result", false);
                    listener.onDone(couponExists);
                } catch (JSONException e) {
                    listener.onServerError();
                }
            }
        }

        /**
         * Reached after the IOException path, and also if the task is cancelled from outside;
         * either way the listener hears about a server error.
         */
        @Override
        protected void onCancelled() {
            listener.onServerError();
            super.onCancelled();
        }

    }
}
