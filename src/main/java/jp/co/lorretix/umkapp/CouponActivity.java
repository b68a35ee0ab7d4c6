/*
 * Runs the coupon top screen. onCreate sizes the title and button images to the screen width, and
 * wires buttons that open web coupon pages carrying the stored user ID or open the QR reader. It
 * also starts checkCouponEvent, which fetches event data in the background and, when it succeeds,
 * shows one event button. Tutorial pages in a ViewFlipper, from tutorial1 to tutorial4, are paged
 * by horizontal drags routed through a GestureDetector, and the shared isSliding flag blocks new
 * flips while a page slides out. The tutorial opens on the first visit and from its button, and
 * Back returns to MainActivity.
 */
package jp.co.lorretix.umkapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;

import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.StringUtils;
import mylib.data.CouponEventData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * クーポントップ画面Activity
 */
public class CouponActivity extends BaseActivity {
    private static final String TAG = "CouponActivity";

    //チュートリアル画像のスライドアニメーション中かどうか
    private Boolean isSliding = false;

    //インジケータ用ジェスチャー検出処理
    private GestureDetector gesture;
    /**
     * Attached only to out-animations, so isSliding is true exactly while the outgoing page is
     * sliding away.
     */
    private Animation.AnimationListener flipListener;

    /**
     * Kept as a builder, not a dialog: each show() call on an AlertDialog.Builder creates and
     * shows a new dialog, so the same builder serves every error path in checkCouponEvent.
     */
    private AlertDialog.Builder errDialog;

    /**
     * Empty string when no USER_ID is stored; it is appended as is to every web coupon URL this
     * screen builds.
     */
    private String mUserId;

    //Analytics用
    private FirebaseAnalytics mAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Analytics初期化
        mAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_coupon);

        //プリファレンスからユーザーIDを取得
        SharedPreferences sp = SpAppPref.getPref(this);
        mUserId = sp.getString("USER_ID", "");

        // Must run before checkCouponEvent, whose failure paths call errDialog.show() and need the
        // builder to exist.
        createErrorAlertDialog();

        //画面表示域のサイズを取得
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        //タイトル画像サイズ変更
        ImageView title_image = (ImageView)findViewById(R.id.title_image);
        ViewGroup.LayoutParams layoutParams = title_image.getLayoutParams();
        Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.coupon_title);
        // Scales the height so the image keeps its aspect ratio at 70% of the screen width; e.g. a
        // 600x200 image on a 1080 px wide screen gives 200*1080*0.7/600 = 252 px.
        layoutParams.height = (int)(image.getHeight() * metrics.widthPixels * 0.7 / image.getWidth());
        title_image.setLayoutParams(layoutParams);

        //クーポンなしユーザーボタン画像サイズ変更
        ImageView show_input = (ImageView)findViewById(R.id.show_input);
        layoutParams = show_input.getLayoutParams();
        image = BitmapFactory.decodeResource(getResources(), R.drawable.btn_coupon_no);
        // Same scaling at 40% of the screen width; btn_h is kept so the QR button below gets the
        // same height and the two buttons line up.
        final int btn_h = layoutParams.height = (int)(image.getHeight() * metrics.widthPixels * 0.4 / image.getWidth());
        show_input.setLayoutParams(layoutParams);

        show_input.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                //アクセスログを送信
                mAnalytics.logEvent("umk_coupon_top_detail", new Bundle());

                //WEBクーポン画面に遷移
                String url = "https://api.example/api/coupon2/coupon_no_input.php?user_id="+mUserId;
                Intent intent = new Intent(CouponActivity.this, WebCouponActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                startActivity(intent);
            }
        });

        //QR読み取り開始ボタン
        ImageView start_capture = (ImageView)findViewById(R.id.start_capture);
        layoutParams = start_capture.getLayoutParams();
        layoutParams.height = btn_h;
        start_capture.setLayoutParams(layoutParams);

        start_capture.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                //アクセスログを送信
                mAnalytics.logEvent("umk_coupon_top_qr", new Bundle());

                //QR読み取り処理に遷移
                Intent intent = new Intent(CouponActivity.this, QrActivity.class);
                startActivity(intent);
            }
        });

        //クーポン利用店リストボタン
        Button use_coupon = (Button)findViewById(R.id.use_coupon);
        use_coupon.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                //アクセスログを送信
                mAnalytics.logEvent("umk_coupon_top_list", new Bundle());

                //WEBクーポン画面に遷移
                String url = "https://api.example/api/coupon2/coupon_shop_list.php?user_id="+mUserId;
                Intent intent = new Intent(CouponActivity.this, WebCouponActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                startActivity(intent);
            }
        });

        //クーポンイベントの有無を確認
        checkCouponEvent();

        //チュートリアルボタン画像サイズ変更
        ImageView show_tutorial = (ImageView)findViewById(R.id.show_tutorial);
        layoutParams = show_tutorial.getLayoutParams();
        image = BitmapFactory.decodeResource(getResources(), R.drawable.coupon_tutorial);
        // Uses the same 40% width scaling as the no-coupon button, so the tutorial button's height
        // follows its own image's aspect ratio.
        layoutParams.height = (int)(image.getHeight() * metrics.widthPixels * 0.4 / image.getWidth());
        show_tutorial.setLayoutParams(layoutParams);

        //チュートリアル表示用View取得
        final FrameLayout tutorial_bg = (FrameLayout)findViewById(R.id.tutorial_bg);
        // These three views are final so the gesture, click and touch listeners below can use them
        // after onCreate returns.
        final FrameLayout tutorialView = (FrameLayout)findViewById(R.id.tutorial);
        final ViewFlipper flipper = (ViewFlipper)findViewById(R.id.flipper);

        //アニメーション終了後のリスナー
        flipListener = new Animation.AnimationListener(){
            //アニメーション開始時
            @Override
            public void onAnimationStart(Animation arg0) {
                // Set when the outgoing page starts its slide; onScroll reads this to ignore drags
                // until the slide ends.
                isSliding = true;//スライド中
            }
            //アニメーション終了時
            @Override
            public void onAnimationEnd(Animation arg0) {
                // Cleared when the slide ends, so the next scroll step past the threshold can flip
                // again.
                isSliding = false;//スライド終了
            }
            //アニメーション繰り返し時
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
        };

        //ジェスチャー検出処理開始
        //onScroll以外はログ出力のみ
        gesture = new GestureDetector(this, new GestureDetector.OnGestureListener(){

            // タッチの終了時など
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.v(TAG, "onSingleTapUp");
                return true;
            }

            // タッチダウン時
            @Override
            public boolean onDown(MotionEvent e) {
                Log.v(TAG, "onDown");
                // Returning true on down makes GestureDetector.onTouchEvent report the down as
                // handled, so the flipper keeps receiving the move events that drive onScroll.
                return true;
            }

            // 押下時
            @Override
            public void onShowPress(MotionEvent e) {
                Log.v(TAG, "onShowPress");
            }

            //フリップ時
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Log.v(TAG, "onFling");
                return true;
            }

            //ロングタップ
            @Override
            public void onLongPress(MotionEvent e) {
                Log.v(TAG, "onLongPress");
            }

            //スクロール時
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Log.v(TAG, "onScroll");
                //スライド中は再スライドの処理を取らないようにする
                if(isSliding) {
                    // Ignores only this scroll step; the same drag can still flip once the current
                    // animation ends and isSliding is false.
                    return false;
                }

                // distanceX is the previous x minus the current x, so it is positive when the
                // finger moves left; e.g. x going from 300 to 270 gives 30, which passes the 20 px
                // threshold and shows the next page, while a 10 px step does nothing.
                if(Math.abs(distanceX) > 20) {
                    if(distanceX > 0) {
                        // tutorial4 is the last page, so leftward drags stop there instead of
                        // wrapping around to the first.
                        if(flipper.getCurrentView().getId() == R.id.tutorial4) {
                            return false;
                        }

                        Animation flipInAnim = AnimationUtils.loadAnimation(CouponActivity.this, R.anim.telop_right_in);
                        flipInAnim.setFillBefore(true);
                        flipper.setInAnimation(flipInAnim);

                        Animation flipOutAnim = AnimationUtils.loadAnimation(CouponActivity.this, R.anim.telop_left_out);
                        flipOutAnim.setFillBefore(true);
                        // Only the out-animation carries flipListener, so isSliding follows the
                        // outgoing page.
                        flipOutAnim.setAnimationListener(flipListener);
                        flipper.setOutAnimation(flipOutAnim);

                        flipper.showNext();
                    }else{
                        // tutorial1 is the first page, so rightward drags stop there instead of
                        // wrapping around to the last.
                        if(flipper.getCurrentView().getId() == R.id.tutorial1) {
                            return false;
                        }

                        Animation flipInAnim = AnimationUtils.loadAnimation(CouponActivity.this, R.anim.telop_left_in);
                        flipInAnim.setFillBefore(true);
                        flipper.setInAnimation(flipInAnim);

                        Animation flipOutAnim = AnimationUtils.loadAnimation(CouponActivity.this, R.anim.telop_right_out);
                        flipOutAnim.setFillBefore(true);
                        flipOutAnim.setAnimationListener(flipListener);
                        flipper.setOutAnimation(flipOutAnim);

                        // Mirrors the forward case with the animation directions reversed, so the
                        // previous page enters from the left.
                        flipper.showPrevious();
                    }
                }

                return true;
            }
        });

        show_tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutorialView.setVisibility(View.VISIBLE);
                // Shows the tutorial and its background together; the close button hides both.
                tutorial_bg.setVisibility(View.VISIBLE);
            }
        });

        //チュートリアル画像背景はクリック不可
        tutorial_bg.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch stops taps from reaching the coupon buttons under the
                // tutorial overlay.
                return true;
            }});

        //チュートリアル×ボタン押下時
        ImageView tutorial_close = (ImageView)findViewById(R.id.tutorial_close);
        tutorial_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutorialView.setVisibility(View.GONE);
                tutorial_bg.setVisibility(View.GONE);
            }
        });

        //スライダーイベント
        flipper.setOnTouchListener(new View.OnTouchListener(){
            @Override
        public boolean onTouch(View v, MotionEvent event) {
                Log.v(TAG, "onTouch");
                // Returning the detector's result lets the flipper keep getting the rest of a drag
                // once onDown has reported it as handled.
                return gesture.onTouchEvent(event);
            }
        });

        //初回表示時
        Boolean is_first = sp.getBoolean("VISIT_COUPON_FIRST", true);
        // Defaults to true, so the tutorial opens on the very first visit; the flag is then stored
        // as false so later visits skip it.
        if(is_first) {
            //説明画面を表示
            tutorialView.setVisibility(View.VISIBLE);
            tutorial_bg.setVisibility(View.VISIBLE);

            //初回表示でなくする
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("VISIT_COUPON_FIRST", false);
            editor.apply();
        }
    }

    /**
     * Fetches event data on the thread-pool executor, then parses it and fills the event button in
     * onPostExecute on the main thread. A null response, including the one left by a caught
     * IOException, or JSON that cannot be parsed shows the network error dialog.
     */
    private void checkCouponEvent() {
        new AsyncTask<Void, Void, String> () {
            @Override
            protected String doInBackground(Void...params){

                HttpManager httpManager = new HttpManager();

                String response_json_string = null;
                try {
                    response_json_string = httpManager.doGet("https://api.example/api/coupon2/check_coupon_event.php");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return response_json_string;
            }

            @Override
            protected void onPostExecute(String response_json_string){
                // A screen closed while the request ran shows nothing.
                if(isFinishing() || isDestroyed()) {
                    return;
                }
                // Null means doGet gave no body or threw; no events can be shown, so only the
                // error dialog appears.
                if(response_json_string == null) {
                    //エラーダイアログを表示して処理を完了
                    errDialog.show();
                    return;
                }

                ArrayList<CouponEventData> eventData = new ArrayList<>();
                //クーポンイベントの判定結果をパース
                try {
                    // Starts empty so the catch below can add the whole response as a single
                    // object.
                    JSONArray json_array = new JSONArray();
                    // An object body becomes a one-element array; a body that is neither makes the
                    // JSONObject constructor in the inner catch throw, and the outer catch shows
                    // the error dialog.
                    try{
                        //本来レスポンスはJSONArray形式だが
                        //配列でないオブジェクトのレスポンスが来てしまったときの対策
                        json_array = new JSONArray(response_json_string);
                    }catch(JSONException e) {
                        //配列でなければ単一オブジェクトとして格納する
                        json_array.put(new JSONObject(response_json_string));
                    }

                    for (int i = 0; i < json_array.length(); i++) {
                        JSONObject obj = (JSONObject) json_array.get(i);
                        String appli_text = JSONUtils.optString(obj, "appli_text");
                        // Entries whose appli_text StringUtils.isEmptyTrm flags are skipped, so
                        // they can never become the button text.
                        if(StringUtils.isEmptyTrm(appli_text)) {
                            continue;
                        }

                        CouponEventData coupon_data = new CouponEventData();
                        coupon_data.setEventId(JSONUtils.optInt(obj, "event_id"));
                        coupon_data.setAppliText(appli_text);
                        eventData.add(coupon_data);
                    }
                } catch (JSONException e) {
                    //エラーダイアログを表示して処理を完了
                    errDialog.show();
                    return;
                }

                //データが存在する場合はイベント領域を表示する
                int count = 0;
                // Only the first remaining event is shown: count becomes 1 after the first pass
                // and the next pass breaks. With no events the loop does nothing and event_area
                // keeps the visibility set by the layout.
                for (int i = 0; i < eventData.size(); i++) {
                    LinearLayout event_area = null;
                    Button event_button = null;

                    //ボタンは1件のみ描画する
                    if(count > 0) {
                        break;
                    }

                    if(count == 0) {
                        //イベントエリアを取得
                        event_area = (LinearLayout)findViewById(R.id.event_area);
                        event_button = (Button)findViewById(R.id.event_button);
                    }
                    count ++;

                    //イベント領域を表示
                    event_area.setVisibility(View.VISIBLE);

                    //ボタンのテロップ部分
                    event_button.setText(eventData.get(i).getAppliText());

                    //イベントボタンの処理定義
                    event_button.setOnClickListener(new Button.OnClickListener(){
                        // Opens the same event list URL whichever event supplied the button text;
                        // only the user ID is added.
                        @Override
                        public void onClick(View v) {
                            //アクセスログを送信
                            mAnalytics.logEvent("umk_coupon_top_event_list", new Bundle());

                            //WEBクーポン画面に遷移
                            String url = "https://api.example/api/coupon2/coupon_event_list.php?user_id="+mUserId;
                            Intent intent = new Intent(CouponActivity.this, WebCouponActivity.class);
                            intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                            startActivity(intent);
                        }
                    });
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    //ネットワークエラー用ダイアログビルダーを生成
    private void createErrorAlertDialog() {
        // The OK button only dismisses the dialog, and the screen stays as it was.
        errDialog = new AlertDialog.Builder(this);
        errDialog.setMessage(R.string.msg_network_ng_2);
        errDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //OKボタン押下時はなにもしない

            }
        });
        errDialog.create();
    }

    /**
     * キーダウン処理をオーバーライド
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which clears the activities above
        // it if it is already in the task, then finishes this screen; returning true stops the
        // default Back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //戻るボタン押下→TOPに強制遷移
            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(resultIntent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A Menu key press is consumed here. Other key-down events fall through into the ACTION_UP
        // case and break, so every event except Menu-down still reaches the superclass.
        switch ( event.getAction() ) {
            case KeyEvent.ACTION_DOWN:
                // Keys
                switch ( event.getKeyCode() ) {
                    case KeyEvent.KEYCODE_MENU:
                        //onKeyDownが呼ばれなくなるようtrueを返す。
                        return true;
                }
            case KeyEvent.ACTION_UP:
                break;
        }
        return super.dispatchKeyEvent( event );
    }
}
