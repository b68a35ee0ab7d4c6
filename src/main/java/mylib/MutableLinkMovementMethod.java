/*
 * Replaces the default link handling of a TextView. When a touch is released over any
 * ClickableSpan, it logs an analytics event carrying the prize id and type given to the
 * constructor. It then opens the constructor's URL in whatever activity handles ACTION_VIEW,
 * instead of running the span's own onClick. Every other touch falls through to
 * LinkMovementMethod, so scrolling and selection keep working.
 */
package mylib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * プレゼント説明のリンク用MovementMethod。
 * リンクがタップされたらFirebase Analyticsにプレゼントのidと種別を記録し、URLを開く。
 */
public class MutableLinkMovementMethod extends LinkMovementMethod {
    private static final String TAG = "MutableLinkMovement";

    private final String mPrizeId;
    private final String mUrl;
    // 1:通常のプレゼント 2:決済のプレゼント
    private final int mType;
    private final FirebaseAnalytics mAnalytics;

    public MutableLinkMovementMethod(String prizeId, String url, int type, FirebaseAnalytics analytics) {
        mPrizeId = prizeId;
        mUrl = url;
        mType = type;
        mAnalytics = analytics;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // タップ位置の文字にリンクがあるか調べる（LinkMovementMethodと同じ求め方）
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            // getOffsetForHorizontal returns the nearest character even when x lies past the end
            // of the line, so a tap to the right of a link that ends a line still finds that link.
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
            if (links.length != 0) {
                // The URL opened is always mUrl, whichever span was touched; the span's own target
                // is not read.
                onLinkClick(widget);
                return true;
            }
        }
        // Returning true above skips super on ACTION_UP, so the base class never fires the span's
        // onClick for a link tap.
        return super.onTouchEvent(widget, buffer, event);
    }

    private void onLinkClick(TextView widget) {
        // Firebase Analytics
        Bundle params = new Bundle();
        params.putString("prize_id", mPrizeId);
        params.putInt("type", mType);
        mAnalytics.logEvent("umk_prize_link", params);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
        try {
            widget.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A device with no app for the URL only gets a warning log; the analytics event has
            // already been sent by then.
            Log.w(TAG, "Activity was not found for intent, " + intent.toString());
        }
    }
}
