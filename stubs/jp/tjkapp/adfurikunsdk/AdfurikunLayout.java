/*
 * Stand-in for the banner ad SDK's view (the SDK and its ad service are not part of this source).
 * It shows a plain placeholder banner, "AD n", and moves to the next one every ROTATE_MS while its
 * rotation runs and it is not paused; once destroyed it shows nothing.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdfurikunLayout extends TextView {
	private static final long ROTATE_MS = 30000;
	private int ad = 0;
	private boolean rotating = false;
	private boolean paused = false;
	private final Runnable rotate = new Runnable() {
		@Override
		public void run() {
			nextAd();
			schedule();
		}
	};

	public AdfurikunLayout(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(255, 193, 7));
		setTextColor(Color.BLACK);
		nextAd();
	}

	public void startRotateAd() {
		rotating = true;
		schedule();
	}

	public void nextAd() {
		setText("AD " + (++ad));
	}

	public void onPause() {
		paused = true;
		schedule();
	}

	public void onResume() {
		paused = false;
		schedule();
	}

	public void destroy() {
		rotating = false;
		schedule();
		setText("");
	}

	private void schedule() {
		removeCallbacks(rotate);
		if (rotating && !paused) {
			postDelayed(rotate, ROTATE_MS);
		}
	}
}
