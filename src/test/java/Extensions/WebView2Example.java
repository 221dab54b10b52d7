/*
 * Walks one object through creation, a page load, a script call and destruction under Robolectric,
 * doing the host's frame work by hand and printing what each step shows; it asserts nothing. It
 * reuses the test class's create and answerWhenAsked helpers, so it depends on their timing.
 */
package Extensions;

import static org.robolectric.Shadows.shadowOf;

import Objects.CExtension;
import Runtime.MMFRuntime;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The example: does the host's part, as a frame's events would, and prints what each step shows. */
@RunWith(RobolectricTestRunner.class)
public class WebView2Example {
	/**
	 * Indexed by condition code: each code that frame() returns is printed as CONDITIONS[code], so
	 * the order must match the extension's codes.
	 */
	static final String[] CONDITIONS = { "On load complete", "On status change", "Started loading", "On navigate",
			"On web click", "On error", "On progress" };

	@Test
	public void run() {
		MMFRuntime runtime = Robolectric.buildActivity(MMFRuntime.class).setup().get();
		CExtension ho = CRunWebView2Test.create(runtime, true);
		WebView view = (WebView) runtime.controlView.getChildAt(0);
		ViewGroup.LayoutParams size = view.getLayoutParams();
		System.out.println("Created: a WebView of " + size.width + "x" + size.height + " in the control view");

		// The same load as loadPage, inlined so the current URL can be printed before the looper
		// runs.
		shadowOf(view).performSuccessfulPageLoadClientCallbacks();
		ho.action(CRunWebView2.LOADURL, "https://example.org/");
		shadowOf(view).performNoPageLoadClientCallbacks();
		System.out.println("Load URL (a0), then Current URL (e2): " + ho.expression(CRunWebView2.GETCURRENTURL).getString());
		shadowOf(Looper.getMainLooper()).idle();
		List<String> fired = new ArrayList<String>();
		for (int code : ho.frame()) fired.add(CONDITIONS[code]);
		System.out.println("The page loads; conditions fired on the next frame: " + fired);
		System.out.println("Progress (e17): " + ho.expression(CRunWebView2.GETWEBPROG).getDouble());
		System.out.println("Get user agent (e18): " + ho.expression(CRunWebView2.GETUSERAGENT).getString());

		// The helper thread answers once the view loads this script, while the expression below
		// waits.
		CRunWebView2Test.answerWhenAsked(view, "javascript:window.HTMLOUT.ExecuteStrValue(greet('world'));",
				js -> js.ExecuteStrValue("Hello, world"));
		System.out.println("Call function string greet('world') (e9), the page answers: "
				+ ho.expression(CRunWebView2.GETCALLFUNCTIONSTR, "greet", "'world'").getString());

		ho.destroy();
		// Destroying is expected to leave the control view empty.
		System.out.println("Destroyed: views left in the control view: " + runtime.controlView.getChildCount());
	}
}
