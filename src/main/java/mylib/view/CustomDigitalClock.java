/*
 * Shows the current date as a self-updating TextView, formatted with SimpleDateFormat. start posts
 * a Runnable that rewrites the text and reschedules itself on the Handler just after the next
 * whole wall-clock second. stop only clears mRunning, so the pending callback returns without
 * posting again. Attaching to a window starts the clock, and detaching stops it.
 */
package mylib.view;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CustomDigitalClock extends TextView {
    private static final String DEFAULT_FORMAT = "yyyy年M月d日E曜日";

    private Calendar mCalendar;
    private Handler mHandler;
    private Runnable mRunnable;
    private boolean mRunning = false;
    private SimpleDateFormat mSdf;

    public CustomDigitalClock(Context context) {
        this(context, null);
    }

    public CustomDigitalClock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomDigitalClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initClock();
    }

    private void initClock() {
        // The no-argument Handler binds to the Looper of the thread constructing the view, so
        // ticks run there.
        mHandler = new Handler();
        mCalendar = Calendar.getInstance();
        mSdf = new SimpleDateFormat(DEFAULT_FORMAT);
    }

    /**
     * カスタムクロックの時計を開始
     */
    public void start() {
        // Without this guard a second start would launch a second self-rescheduling chain.
        if (mRunning) {
            return;
        }
        mRunning = true;

        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (!mRunning) {
                    return;
                }
                // 時計が動いているかぎり何度も更新。
                mCalendar.setTimeInMillis(System.currentTimeMillis());
                setText(mSdf.format(mCalendar.getTime()));
                invalidate();

                // 次の更新を予約
                long now = SystemClock.uptimeMillis();
                // Waits out the rest of the current second. Example: wall time ending in 250 ms
                // gives 1000 - 250 = 750, so the next tick lands on the boundary. The target is
                // added to uptimeMillis because postAtTime measures in that time base.
                long next = now + (1000 - mCalendar.getTimeInMillis() % 1000);
                mHandler.postAtTime(mRunnable, next);
            }
        };
        // The first update runs synchronously, so the text is set before any delay.
        mRunnable.run();
    }

    /**
     * カスタムクロックの時計を停止
     */
    public void stop() {
        mRunning = false;
    }

    /**
     * 日付及び時刻を書式化するために使用する文字列をフォーマットに設定。
     *
     * @param format 文字列のフォーマットを表すパターン
     */
    public void setFormat(String format) {
        // The new pattern is picked up at the next tick.
        mSdf = new SimpleDateFormat(format);
    }

    /**
     * アタッチ
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    /**
     * デタッチ
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }
}
