/*
 * Finishes itself on creation when its "auto_finish" string extra contains "auto_finish";
 * otherwise it stays open.
 */
package com.obnebex.novods;

import android.app.Activity;
import android.os.Bundle;

public class dummyActivity extends Activity{
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String autoFinish = getIntent().getStringExtra("auto_finish");
		if(autoFinish != null && autoFinish.contains("auto_finish"))
			finish();
	}
}
