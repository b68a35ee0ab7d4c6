/*
 * Forces the hosting activity into sensor landscape while the layout is visible, and restores the
 * orientation the activity requested before once the layout is hidden or gone. The flag means
 * repeated VISIBLE calls keep the first saved value, and hiding without a prior show does nothing.
 * The activity is found by unwrapping context wrappers; without one, only the visibility changes.
 */
package mylib.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 全画面表示用のFrameLayout。
 * 表示（VISIBLE）している間は画面を横向きにし、非表示にすると元の向きに戻す。
 */
public class LandscapeFrameLayout extends FrameLayout {

    private boolean mLandscape = false;
    private int mSavedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public LandscapeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        Activity activity = findActivity(getContext());
        if (activity == null) {
            return;
        }
        if (visibility == VISIBLE) {
            if (!mLandscape) {
                // Saved before switching, so hiding restores, for example, portrait rather than
                // unspecified.
                mSavedOrientation = activity.getRequestedOrientation();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                mLandscape = true;
            }
        } else if (mLandscape) {
            activity.setRequestedOrientation(mSavedOrientation);
            mLandscape = false;
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
