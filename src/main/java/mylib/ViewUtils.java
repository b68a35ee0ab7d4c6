/*
 * Static view helpers. One disables a view for a second to block double taps. One measures the
 * widest row a spinner's adapter produces. On API 35 and above, one pads the view with id main by
 * the system bar and keyboard insets and gives it a vertical gradient background.
 */
package mylib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import jp.co.lorretix.umkapp.R;

public class ViewUtils {

    /**
     * Lock-out time in milliseconds for protect.
     */
    private static final long DELAY = 1000L;

    public static void protect(final View view) {
        // ２度押し(２重起動)を防ぐための設定
        view.setEnabled(false);

        // new Handler() binds to the calling thread's Looper, so protect must be called from a
        // thread that has one, normally the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // viewを有効にする
                view.setEnabled(true);
            }
        }, DELAY);
    }

    /**
     * Returns 0 for a null spinner, a null adapter or an empty adapter; otherwise it returns the
     * largest measured item width, e.g. items measuring 80, 120 and 100 give 120.
     */
    public static int measureContentWidthPerfectly(Spinner spinner) {
        if (spinner == null) {
            return 0;
        }
        SpinnerAdapter adapter = spinner.getAdapter();
        if (adapter == null) {
            return 0;
        }
        View itemView = null;
        int maxWidth = 0;
        int itemType = 0;

        // The spinner's current measured width and height are passed unchanged as the measure
        // specs for every item.
        int widthMeasureSpec = spinner.getMeasuredWidth();
        int heightMeasureSpec = spinner.getMeasuredHeight();
        int count = adapter.getCount();

        for (int i = 0; i < count; i++) {
            final int positionType = adapter.getItemViewType(i);
            // A recycled view is only reused for items of the same view type; when the type
            // changes it is cleared so the adapter inflates a fresh one.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }

            itemView = adapter.getView(i, itemView, spinner);
            // Views inflated without a parent may lack layout params, and measure needs them, so
            // WRAP_CONTENT is supplied.
            if (itemView.getLayoutParams() == null) {
                itemView.setLayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
        }
        return maxWidth;
    }

    /*
    API 35以上の場合、mainビューにシステムバーとIMEの領域分のパディングを設定し、背景をグラデーションにする
     */
    public static void setEdgePaddingFor35(final Activity activity) {
        if (Build.VERSION.SDK_INT >= 35) {

            final View main = activity.findViewById(R.id.main);
            if (main != null) {

                activity.getWindow().setNavigationBarContrastEnforced(false);    //ナビゲーションバーのコントラストを強制的に有効にならないようにする
                // Masks the night-mode bits out of uiMode; only UI_MODE_NIGHT_YES counts as dark.
                final int nightModeFlags = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                boolean isDarkMode = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES);
                setGradationMain(main, isDarkMode);

                ViewCompat.setOnApplyWindowInsetsListener(main, new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat insets) {
                        // Uses the union of system bar and IME insets, so while the keyboard is
                        // open the bottom padding grows to cover it.
                        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
                        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                        // The insets are returned unconsumed so child views still receive them.
                        return insets;
                    }
                });
            } else {
                // mainのID指定物Viewが見つからない場合はLogに警告を出す
                Log.w("API35 Alert", "main View が見つかりませんでした。IDの指定を確認してください。");
            }
        }
    }

    /**
     * Colours the given view's background: a solid primary-dark band at the top, blending to black
     * in dark mode or light grey otherwise.
     */
    private static void setGradationMain(View v, boolean isDarkMode) {
        int[] gradientColors;
        Context context = v.getContext();

        if (isDarkMode == true) {
            // ダークモード時のカラー設定
            gradientColors = new int[]{
                    context.getColor(R.color.colorPrimaryDark),
                    context.getColor(R.color.colorPrimaryDark),
                    Color.parseColor("#000000"),
                    Color.parseColor("#000000")
            };
        } else {
            // ライトモード時のカラー設定
            gradientColors = new int[]{
                    context.getColor(R.color.colorPrimaryDark),
                    context.getColor(R.color.colorPrimaryDark),
                    Color.parseColor("#F2F2F2"),
                    Color.parseColor("#F2F2F2")
            };
        }

        // GradientDrawableの作成
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);

        gradientDrawable.setGradientCenter(0.5f, 0.5f);
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        // The offsets 0, 0.3, 0.7 and 1.0 hold the top 30% at primary dark, blend across the
        // middle 40%, and hold the bottom 30% at the second colour.
        gradientDrawable.setColors(gradientColors, new float[]{0.0f, 0.3f, 0.7f, 1.0f});

        // Viewの背景に設定
        v.setBackground(gradientDrawable);
    }
}
