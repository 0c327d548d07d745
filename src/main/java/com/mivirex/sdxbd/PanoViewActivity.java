/*
 * Shows the pano layout, with no behaviour beyond BaseActivity.
 */
package com.mivirex.sdxbd;

import android.os.Bundle;

public class PanoViewActivity extends BaseActivity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pano_view);
	}
}
