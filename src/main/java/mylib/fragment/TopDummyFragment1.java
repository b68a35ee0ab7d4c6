/*
 * Fragment that only shows a fixed layout and adds no behavior of its own once the view exists.
 */
package mylib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.co.lorretix.umkapp.R;

public class TopDummyFragment1 extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null root the inflated layout comes back unattached, and the fragment manager
        // then adds it to the container.
        return inflater.inflate(R.layout.fragment_top_dummy1, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
