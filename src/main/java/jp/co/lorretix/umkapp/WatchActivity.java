/*
 * Shows a screen of link buttons; each button logs its own analytics event and then opens a fixed
 * video address from SpAppURL in an outside viewer. In onCreate, the image height is worked out
 * before any button is wired up, because setClick resizes each button to that height. The menu key
 * is swallowed on key-down. A nested callback class and getPackage check whether a given package
 * is installed.
 */
package jp.co.lorretix.umkapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import mylib.StringUtils;
import mylib.ViewUtils;

/******************************************************************************/
// 視聴画面クラス
/******************************************************************************/
public class WatchActivity extends BaseActivity {

    /**
     * Set only by declareImgHeight and read by findListViewById. If a button were wired before
     * declareImgHeight ran, it would get height 0.
     */
    private int m_imgHeight;
    FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must be assigned before the click listeners below can run, since each one calls logEvent
        // on it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Has to come before setContentView. Android throws an AndroidRuntimeException if a window
        // feature is requested after the content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        /* 画面レイアウト読み込み */
        setContentView(R.layout.activity_watch);

        /* 閉じるボタン処理 */
        ImageView btnClose = this.findViewById(R.id.btnClose);
        // The close button is found with plain findViewById, so unlike the other buttons it is not
        // resized.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                finish();
            }
        });

        //画像の高さを宣言
        declareImgHeight();

        // The same steps repeat for each button: log an event under its own name, then hand its
        // playlist address to an ACTION_VIEW intent.
        setClick(R.id.watch_yokaban, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.protect(view);
                //ボタン押したときにイベントを送る
                mFirebaseAnalytics.logEvent("umk_yokaban", new Bundle());
                Uri uri = Uri.parse(SpAppURL.YOKABAN);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
            }
        });
        setClick(R.id.watch_youtube_tokimeki, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.protect(view);
                //ボタン押したときにイベントを送る
                mFirebaseAnalytics.logEvent("umk_youtube_tokimeki", new Bundle());
                Uri uri = Uri.parse(SpAppURL.YOUTUBE_TOKIMEKI);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
            }
        });
        setClick(R.id.watch_mamatv, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.protect(view);
                //ボタン押したときにイベントを送る
                mFirebaseAnalytics.logEvent("umk_mamatv", new Bundle());
                Uri uri = Uri.parse(SpAppURL.MAMATV);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
            }
        });
        setClick(R.id.watch_live, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.protect(view);
                //ボタン押したときにイベントを送る
                mFirebaseAnalytics.logEvent("umk_link", new Bundle());
                Uri uri = Uri.parse(SpAppURL.UMK_LINK);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
            }
        });
        setClick(R.id.watch_youtube, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.protect(view);
                //ボタン押したときにイベントを送る
                mFirebaseAnalytics.logEvent("umk_official_youtube", new Bundle());
                Uri uri = Uri.parse(SpAppURL.YOUTUBE);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
            }
        });
    }
    /**
     * Only logs. It does not call setIntent, so getIntent() still returns the intent that first
     * started the screen.
     */
    @Override
    protected final void onNewIntent(Intent intent) {
        Log.d("onNewIntent", "onNewIntent");
    }

    /******************************************************************************/
    // ボタンタッチイベント処理 　メニューボタンを厳重にガードする処理
    /******************************************************************************/
    @Override
    public final boolean dispatchKeyEvent(final KeyEvent event) {
        // Only the menu key-down is consumed; its key-up and every other key go on to the default
        // handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected final void onStart() {

        super.onStart();

        mFirebaseAnalytics.setCurrentScreen(this, "WatchActivity", null);

    }


    /**
     * ビューを取得し、高さを画像の高さに合わせる
     */
    private <T extends View> T findListViewById(final int _id) {
        // If the id is not in activity_watch, findViewById returns null and the next line throws a
        // NullPointerException.
        View v = this.findViewById(_id);
        ViewGroup.LayoutParams param = v.getLayoutParams();
        param.height = m_imgHeight;
        v.setLayoutParams(param);
        // The cast is unchecked, so a wrong type parameter only fails where the caller uses the
        // result.
        return (T) v;
    }

    /**
     * 画像の高さを計算
     */
    private void declareImgHeight() {
        Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.a_gourmet_820_240_bg);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Scales the bitmap's height by screen width over bitmap width to keep its aspect ratio.
        // For example, 240 × 1080 / 820 = 259200 / 820 = 316 after integer truncation. Multiplying
        // before dividing keeps that precision.
        m_imgHeight = img.getHeight() * dm.widthPixels / img.getWidth();
    }

    private void setClick(final int _id, final View.OnClickListener _listener) {
        final View view = this.findListViewById(_id);
        view.setOnClickListener(_listener);
    }

    /**
     * If no installed app can handle the intent, the exception is caught and the tap simply does
     * nothing.
     */
    void startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    private static abstract class PackageUtil {
        private final String mTargetName;

        PackageUtil(String targetPackageName) {
            // Turning null into "" lets getPackage call equals on the name without a null check.
            if (targetPackageName == null) {
                targetPackageName = "";
            }
            mTargetName = targetPackageName;
        }

        String getTargetName() {
            return mTargetName;
        }

        abstract void onHaving(String packageName);

        abstract void onNotHaving();
    }
    /**
     * Scans the installed applications in order and calls onHaving for the first exact name match,
     * then stops. If nothing matches, onNotHaving is called once. From Android 11 on, this list
     * holds only the packages visible to this app.
     */
    void getPackage(final PackageUtil packageUtil ) {
        String targetName = packageUtil.getTargetName();
        List<ApplicationInfo> packageList = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo info : packageList)
        {
            Log.d("appli-packageName" , info.packageName);
           // Entries that StringUtils.isEmptyTrm flags are skipped, so an empty target name never
           // counts as a match.
           if( !StringUtils.isEmptyTrm(info.packageName))
           {
               //　対象パッケージがインストールされているか確認する
               if(targetName.equals(info.packageName)){
                   packageUtil.onHaving(info.packageName);
                   return;
               }
           }
        }
        packageUtil.onNotHaving();
    }
}
