/*
 * A ViewPager that keeps its adapter as a TopPageAdapter and goes back to the first page each time
 * an adapter is set.
 */
package mylib;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import mylib.adapter.TopPageAdapter;

public class TopViewPager extends ViewPager {

    TopPageAdapter mTopPageAdapter;
    private boolean hasDragged = false;


    public TopViewPager(Context context) {
        super(context);
    }

    public TopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Any adapter that is not a TopPageAdapter fails this cast with ClassCastException before
        // the pager is changed.
        mTopPageAdapter = (TopPageAdapter) adapter;
        super.setAdapter(adapter);
        this.setCurrentItem(0);
    }
}
