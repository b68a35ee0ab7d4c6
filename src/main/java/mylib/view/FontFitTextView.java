package mylib.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextViewのサイズを横幅に合わせて自動調整させるクラス
 */
public class FontFitTextView extends AppCompatTextView {
    /** 文字最小サイズ */
    private static final float MIN_TEXT_SIZE = 10.0f;

    public FontFitTextView(Context context) {
        super(context);
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * View.onLayout()内で実行し、サイズを合わせる
     *
     * @param changed レイアウトが変更されたらtrue
     * @param left レイアウトの左端位置(px)
     * @param top レイアウトの上端位置(px)
     * @param right レイアウトの右端位置(px)
     * @param bottom レイアウトの下端位置(px)
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Runs after super.onLayout so getWidth returns the laid-out width.
        resize();
    }

    /**
     * テキストをViewのサイズに合わせ調整する
     */
    private void resize() {
        // The text's own paint (typeface, letter spacing) and the width inside the padding.
        Paint paint = new Paint(getPaint());
        int viewWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        float textSize = getTextSize();
        paint.setTextSize(textSize);
        float measuredWidth = paint.measureText(getText().toString());
        // Shrinks by 1 px per step from the current size until the text fits or the 10 px floor is
        // hit. Example: 40 px text measuring 500 px in a 400 px content area ends near 32 px.
        while (viewWidth < measuredWidth) {
            if (MIN_TEXT_SIZE >= textSize) {
                textSize = MIN_TEXT_SIZE;
                break;
            }

            textSize -= 1;
            paint.setTextSize(textSize);
            measuredWidth = paint.measureText(getText().toString());
        }

        // getTextSize is in pixels, so the size is set back in pixels, not sp.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}
