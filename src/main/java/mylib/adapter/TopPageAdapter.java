/*
 * Supplies a fixed set of seven pages to the top pager. Positions 1 to 5 are news, weather, video,
 * program guide and gourmet. Positions 0 and 6 are placeholder fragments titled like positions 5
 * and 1, so each end repeats the page at the opposite end. The gourmet title comes from
 * SharedPreferences under GourmetTitle and falls back to a default.
 */
package mylib.adapter;

import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import jp.co.lorretix.umkapp.CustomApplication;
import jp.co.lorretix.umkapp.SpAppPref;

import mylib.fragment.TopDummyFragment1;
import mylib.fragment.TopGourmetFragment;
import mylib.fragment.TopNewsFragment;
import mylib.fragment.TopNoaFlagment;
import mylib.fragment.TopWeatherFlagment;
import mylib.fragment.TopYouTubeFlagment;

public class TopPageAdapter extends FragmentPagerAdapter {

    // 表示するタイトルのSP
    private SharedPreferences mSp;

    public TopPageAdapter(FragmentManager fm) {
        super(fm);
        // Preferences are fetched once from the application instance, but read on every title
        // request, so a new GourmetTitle shows the next time titles are asked for.
        mSp = SpAppPref.getPref(CustomApplication.getInstance());
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new TopDummyFragment1();
                break;
            case 1:
                fragment = new TopNewsFragment();
                break;
            case 2:
                fragment = new TopWeatherFlagment();
                break;
            case 3:
                fragment = new TopYouTubeFlagment();
                break;
            case 4:
                fragment = new TopNoaFlagment();
                break;
            case 5:
                fragment = new TopGourmetFragment();
                break;
            case 6:
                fragment = new TopDummyFragment1();
                break;
            // Positions outside 0 to 6 also get a placeholder, though getCount never yields them.
            default:
                fragment = new TopDummyFragment1();
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // 固定の7（5を2つで挟んだ状態）を返却
        return 7;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";
        switch (position) {
            case 0:
                // Same key and default as position 5, so the leading placeholder is labelled like
                // the gourmet page it stands in for.
                title = mSp.getString("GourmetTitle", "グルメ");
                break;
            case 1: title = "ニュース"; break;
            // The ideographic spaces (U+3000) pad the short titles on both sides.
            case 2: title = "\u3000天気\u3000"; break;
            case 3: title = "\u3000動画\u3000"; break;
            case 4: title = " 番組表 "; break;
            case 5: title = mSp.getString("GourmetTitle", "グルメ"); break;
            case 6: title = "ニュース"; break;
        }
        return title;
    }


}
