/*
 * Base activity that runs ViewUtils.setEdgePaddingFor35 on itself after each layout-id
 * setContentView call has inflated the layout.
 */
package jp.co.lorretix.umkapp;

import androidx.appcompat.app.AppCompatActivity;

import mylib.ViewUtils;

public class BaseActivity extends AppCompatActivity {

	@Override
	public void setContentView(int layout_id){
		super.setContentView(layout_id);
		ViewUtils.setEdgePaddingFor35(this);
	}

}
