/*
 * Runs the game under Robolectric through create, going to the background and returning, without
 * any assertions. It prints the content view tree before and after, one line per view with its
 * class, size in pixels and any TextView text. Children are indented two spaces per level.
 */
package jp.basicinc.motelife.moe;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the game under Robolectric (README: mvn test -Dtest=Launch) and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() {
		ActivityController<MoteLifeMoe> game = Robolectric.buildActivity(MoteLifeMoe.class).setup();
		print((ViewGroup) game.get().findViewById(android.R.id.content), "");
		System.out.println("-> background");
		game.pause().stop();
		System.out.println("-> return");
		// restart, then start and resume, the order Android uses when an activity comes back from
		// the background.
		game.restart().start().resume();
		print((ViewGroup) game.get().findViewById(android.R.id.content), "");
	}

	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
				+ (view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : ""));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
