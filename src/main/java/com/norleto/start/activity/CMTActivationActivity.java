/*
 * An activity that does nothing beyond the default onCreate.
 */
package com.norleto.start.activity;

import android.app.Activity;
import android.os.Bundle;

public class CMTActivationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
}
