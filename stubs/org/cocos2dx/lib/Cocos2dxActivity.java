/*
 * Stand-in for cocos2d-x's Java side (not part of this source): the activity that hosts the
 * engine. It only shows the GL view that onCreateView() returns; the engine itself is not run.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(onCreateView());
	}

	public abstract Cocos2dxGLSurfaceView onCreateView();
}
