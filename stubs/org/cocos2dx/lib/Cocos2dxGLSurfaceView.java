/*
 * Stand-in for cocos2d-x's GL view (not part of this source): a plain GLSurfaceView with no
 * renderer, so nothing is drawn.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}
}
