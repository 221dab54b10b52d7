/*
 * Drives the web-view extension through its host object as a frame would, and checks what each
 * step gives. Each test builds the activity under Robolectric and creates the object from an
 * 8-byte property record. It then runs actions and expressions through the host and drains pushed
 * events with frame() to see which conditions fired. Page loads, script answers and permission
 * replies are acted out through the WebView shadow, a helper thread that answers through the
 * HTMLOUT interface, and the activity's permission callback. The download test serves a file from
 * a local HTTP server and polls frames until an event comes.
 */
package Extensions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Objects.CExtension;
import Runtime.MMFRuntime;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CRunWebView2Test {
	/**
	 * The requests are checked with containsAll, so a request with extra or reordered entries
	 * still passes.
	 */
	static final String[] PERMISSIONS = { Manifest.permission.INTERNET,
			Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };

	/**
	 * Gives each test its own directory for the screenshot and the downloads; JUnit deletes it
	 * after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	MMFRuntime runtime;
	/**
	 * Set by each test; framesUntil reads it, so a test must assign it before polling.
	 */
	CExtension ho;

	@Before
	public void setUp() {
		// setup() runs onCreate, which makes the control view and the run header and sets the
		// static instance that the permission check goes through; create() needs all three.
		runtime = Robolectric.buildActivity(MMFRuntime.class).setup().get();
	}

	/** The host creates the object from its stored properties: 320x240, flags 0. */
	static CExtension create(MMFRuntime runtime, boolean granted) {
		// Permissions are granted before creation, so the extension finds them at once; with false
		// nothing is granted, and a request is expected to be pushed.
		if (granted) shadowOf(runtime.getApplication()).grantPermissions(PERMISSIONS);
		// The host object adds itself to the run header's object list, which is how a later
		// permission result reaches this extension.
		CExtension ho = new CExtension(runtime.run, new CRunWebView2());
		// The record is read as two little-endian shorts and an int, in that order: width 320,
		// height 240, flags 0.
		ho.create(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 320).putShort((short) 240).putInt(0).array());
		return ho;
	}

	WebView view() {
		// The control view holds only this object's view, so the first child is the WebView; after
		// a relaunch it is the replacement view.
		return (WebView) runtime.controlView.getChildAt(0);
	}

	/** Robolectric's WebView reports the URL's load as the renderer would. */
	static void loadPage(CExtension ho, WebView view, String url) {
		// The shadow runs the started and finished callbacks on the next load, then is switched
		// back so later javascript loads fire none; idling the main looper runs what was posted
		// meanwhile.
		shadowOf(view).performSuccessfulPageLoadClientCallbacks();
		ho.action(CRunWebView2.LOADURL, url);
		shadowOf(view).performNoPageLoadClientCallbacks();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page answers through HTMLOUT, from its own thread, once the view has loaded the script that asks. */
	static void answerWhenAsked(WebView view, String script, Consumer<CRunWebView2.MyJavaScriptInterface> answer) {
		CRunWebView2.MyJavaScriptInterface js = (CRunWebView2.MyJavaScriptInterface) shadowOf(view).getJavascriptInterface("HTMLOUT");
		new Thread(() -> {
			// Polls every 2 ms, up to 1000 times (about 2 s), for the view's last loaded URL to
			// equal the script; the answer is sent even if the script never shows, and an
			// interrupt ends the thread with no answer.
			for (int i = 0; i < 1000 && !script.equals(shadowOf(view).getLastLoadedUrl()); i++) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					return;
				}
			}
			// Runs on the helper thread while the test thread is still inside the expression call
			// waiting for the page, as a real page's answer would arrive.
			answer.accept(js);
		}).start();
	}

	@Test
	public void createPutsTheSizedViewInTheControlViewAndPushesThePermissionRequest() {
		ho = create(runtime, false);
		WebView view = view();
		// The size comes from the property record through the host's layout parameters.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		assertEquals(320, params.width);
		assertEquals(240, params.height);
		assertNotNull(shadowOf(view).getJavascriptInterface("HTMLOUT"));
		// No request exists until the activity asks for the kept permissions, so this call is what
		// makes the pushed request visible.
		runtime.askForPermissionsApi23();
		assertTrue(Arrays.asList(shadowOf(runtime).getLastRequestedPermission().requestedPermissions)
				.containsAll(Arrays.asList(PERMISSIONS)));

		// Pausing and resuming the object are expected to reach the WebView's own pause and
		// resume.
		ho.ext.pauseRunObject();
		assertTrue(shadowOf(view).wasOnPauseCalled());
		ho.ext.continueRunObject();
		assertTrue(shadowOf(view).wasOnResumeCalled());
		// Destroying is expected to take the view out of the control view and destroy it.
		ho.destroy();
		assertEquals(0, runtime.controlView.getChildCount());
		assertTrue(shadowOf(view).wasDestroyCalled());
	}

	@Test
	public void loadUrlLoadsTheUrlWithItsTwoHeaders() {
		ho = create(runtime, true);
		ho.action(CRunWebView2.LOADURL, "http://example.test/a");
		assertEquals("http://example.test/a", shadowOf(view()).getLastLoadedUrl());
		assertEquals("no-cache", shadowOf(view()).getLastAdditionalHttpHeaders().get("Cache-Control"));
		assertEquals("ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3",
				shadowOf(view()).getLastAdditionalHttpHeaders().get("Accept-Charset"));
	}

	@Test
	public void loadUrlWithoutPermissionsAsksAndLoadsInANewViewOnceGranted() {
		ho = create(runtime, false);
		WebView first = view();
		ho.action(CRunWebView2.LOADURL, "http://example.test/a");
		// Without permissions the URL is not loaded yet.
		assertNotEquals("http://example.test/a", shadowOf(first).getLastLoadedUrl());
		PermissionsRequest request = shadowOf(runtime).getLastRequestedPermission();
		assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(PERMISSIONS)));

		// The grant must come before the callback, because the extension's check reads the current
		// grant state rather than the results array.
		shadowOf(runtime.getApplication()).grantPermissions(PERMISSIONS);
		// new int[3] is three zeros, and zero is PERMISSION_GRANTED.
		runtime.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
		// The load is expected in a new view that replaces the old one, leaving one child.
		assertNotSame(first, view());
		assertEquals(1, runtime.controlView.getChildCount());
		assertEquals("http://example.test/a", shadowOf(view()).getLastLoadedUrl());
	}

	@Test
	public void aDeniedAnswerKeepsTheViewAndLoadsNothing() {
		ho = create(runtime, false);
		WebView first = view();
		ho.action(CRunWebView2.LOADURL, "http://example.test/a");
		PermissionsRequest request = shadowOf(runtime).getLastRequestedPermission();
		// -1 is PERMISSION_DENIED; with nothing granted the check fails, so the first view stays
		// and nothing loads.
		runtime.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { -1, -1, -1 });
		assertSame(first, view());
		assertNotEquals("http://example.test/a", shadowOf(first).getLastLoadedUrl());
	}

	@Test
	public void htmlDocumentsAndInsertedHtmlReachTheView() {
		ho = create(runtime, true);
		ho.action(CRunWebView2.BLOCKHTML, "<p>hi</p>");
		assertEquals("<p>hi</p>", shadowOf(view()).getLastLoadData().data);
		ho.action(CRunWebView2.LOADDOCDOCUMENT, "<svg/>", "image/svg+xml", "http://base.test/");
		ShadowWebView.LoadDataWithBaseURL doc = shadowOf(view()).getLastLoadDataWithBaseURL();
		assertEquals("http://base.test/", doc.baseUrl);
		assertEquals("<svg/>", doc.data);
		assertEquals("image/svg+xml", doc.mimeType);

		// The element index and position are put into the script as numbers; the HTML goes in as
		// given, already quoted.
		String insert = "javascript:document.elements[1].insertAdjacentHTML (2,'<b>x</b>');";
		ho.action(CRunWebView2.INSERTHTML, 1, 2, "'<b>x</b>'");
		assertEquals(insert, shadowOf(view()).getLastLoadedUrl());
		// Position 5 and element -1 are expected to load nothing, so the last URL is still the
		// first insert's.
		ho.action(CRunWebView2.INSERTHTML, 1, 5, "'<i>y</i>'");
		ho.action(CRunWebView2.INSERTHTML, -1, 2, "'<i>y</i>'");
		assertEquals(insert, shadowOf(view()).getLastLoadedUrl());
	}

	@Test
	public void navigationAndLinkTaps() {
		ho = create(runtime, true);
		WebView view = view();
		ho.action(CRunWebView2.LOADURL, "http://example.test/");
		// Right after the load both the current and the navigated URL give the loaded URL.
		assertEquals("http://example.test/", ho.expression(CRunWebView2.GETCURRENTURL).getString());
		assertEquals("http://example.test/", ho.expression(CRunWebView2.GETNAVIGATETURL).getString());
		// Two history entries give back and forward somewhere to go; only the number of calls is
		// checked.
		shadowOf(view).pushEntryToHistory("http://example.test/a");
		shadowOf(view).pushEntryToHistory("http://example.test/b");
		ho.action(CRunWebView2.GOBACKWEB);
		ho.action(CRunWebView2.GOFORWARDWEB);
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertEquals(1, shadowOf(view).getGoForwardInvocations());
		ho.action(CRunWebView2.REFRESHWEB);
		// Refresh goes through a javascript URL, not through the view's reload().
		assertEquals("javascript:window.location.reload( true )", shadowOf(view).getLastLoadedUrl());

		WebViewClient client = shadowOf(view).getWebViewClient();
		// In the default mode false lets the view load the link itself, and click then navigate
		// fire, in that order, because frame() keeps the push order.
		assertFalse(client.shouldOverrideUrlLoading(view, "http://example.test/b"));
		assertEquals(Arrays.asList(CRunWebView2.ONWEBCLICK, CRunWebView2.ONNAVIGATE), ho.frame());
		assertEquals("http://example.test/b", ho.expression(CRunWebView2.GETLASTCLICKED).getString());

		// In mode 1 the link is taken over: only the click fires, and the tel: scheme starts a
		// dial activity.
		ho.action(CRunWebView2.SETNAVMODE, 1);
		assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
		assertEquals(Arrays.asList(CRunWebView2.ONWEBCLICK), ho.frame());
		Intent dial = shadowOf(runtime).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:123", dial.getDataString());
		client.shouldOverrideUrlLoading(view, "mailto:a@b.test");
		// The started intent carries a send intent in EXTRA_INTENT, as a chooser does, addressed
		// to the mailto recipient.
		Intent mail = shadowOf(runtime).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "a@b.test" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void loadEventsFireOnceEachAndAnErrorGivesItsCode() {
		ho = create(runtime, true);
		WebView view = view();
		// After the page finishes, the extension is expected to ask for the page width with this
		// script; the helper answers 980.
		answerWhenAsked(view, "javascript:window.HTMLOUT.GetPageWidth(document.body.clientWidth);", js -> js.GetPageWidth("980"));
		loadPage(ho, view, "http://example.test/");
		List<Integer> fired = ho.frame();
		// Events come from the load callbacks and the page's thread, so they are sorted before
		// comparing.
		Collections.sort(fired);
		assertEquals(Arrays.asList(CRunWebView2.ONLOADCOMPLETE, CRunWebView2.STARTEDLOADING, CRunWebView2.ONPROGRESS), fired);
		// A second frame fires nothing, so each load event fired once.
		assertEquals(Collections.emptyList(), ho.frame());
		assertEquals(100.0, ho.expression(CRunWebView2.GETWEBPROG).getDouble(), 0);
		assertEquals(980, ho.expression(CRunWebView2.GETWEBPAGEWIDTH).getInt());
		// The page height is read from the view's content height, not asked of the page.
		assertEquals(view.getContentHeight(), ho.expression(CRunWebView2.GETWEBPAGEHEIGHT).getInt());

		shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://x.test/");
		assertEquals(Arrays.asList(CRunWebView2.ONERROR), ho.frame());
		// The error callback's code is kept and given back as the error value.
		assertEquals(WebViewClient.ERROR_HOST_LOOKUP, ho.expression(CRunWebView2.GETERRORVAL).getInt());
	}

	@Test
	public void snippetsAndScriptFunctionsRunOnTheLoadedPage() {
		ho = create(runtime, true);
		WebView view = view();
		loadPage(ho, view, "http://example.test/");
		// Until the page answers a snippet, the result is the empty string.
		assertEquals("", ho.expression(CRunWebView2.GETEXECUTESNIPPET).getString());
		ho.action(CRunWebView2.EXECUTESNIPPET, "f", "1");
		assertEquals("javascript:f(1)", shadowOf(view).getLastLoadedUrl());
		((CRunWebView2.MyJavaScriptInterface) shadowOf(view).getJavascriptInterface("HTMLOUT")).Execute("done");
		assertEquals("done", ho.expression(CRunWebView2.GETEXECUTESNIPPET).getString());

		// Pushed arguments are joined with commas in push order; the call empties the list, so g
		// gets none.
		ho.action(CRunWebView2.PUSHARGUMENT, "1");
		ho.action(CRunWebView2.PUSHARGUMENT, "'a'");
		ho.action(CRunWebView2.CALLSCRIPTFUNCTION, "f");
		assertEquals("javascript:f(1,'a')", shadowOf(view).getLastLoadedUrl());
		ho.action(CRunWebView2.CALLSCRIPTFUNCTION, "g");
		assertEquals("javascript:g()", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void scriptExpressionsReturnWhatThePageAnswers() {
		ho = create(runtime, true);
		WebView view = view();
		loadPage(ho, view, "http://example.test/");
		// Clears the load events, so the last frame holds only the status change.
		ho.frame();
		answerWhenAsked(view, "javascript:window.HTMLOUT.ExecuteIntValue(n(2));", js -> js.ExecuteIntValue("7"));
		assertEquals(7, ho.expression(CRunWebView2.GETCALLFUNCTIONINT, "n", "2").getInt());
		// With an empty argument the name is sent alone, without parentheses.
		answerWhenAsked(view, "javascript:window.HTMLOUT.ExecuteFloatValue(x);", js -> js.ExecuteFloatValue("1.5"));
		assertEquals(1.5, ho.expression(CRunWebView2.GETCALLFUNCTIONFLOAT, "x", "").getDouble(), 0);
		answerWhenAsked(view, "javascript:window.HTMLOUT.ExecuteStrValue(s('a'));", js -> js.ExecuteStrValue("hello"));
		assertEquals("hello", ho.expression(CRunWebView2.GETCALLFUNCTIONSTR, "s", "'a'").getString());
		answerWhenAsked(view, "javascript:window.HTMLOUT.GetHTMLSource('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');",
				js -> js.GetHTMLSource("<html><body/></html>"));
		assertEquals("<html><body/></html>", ho.expression(CRunWebView2.GETHTMLSOURCE).getString());
		answerWhenAsked(view, "javascript:window.HTMLOUT.GetStatus(window.status);", js -> js.GetStatus("busy"));
		assertEquals("busy", ho.expression(CRunWebView2.GETSTATUSSTR).getString());
		// The status answer also pushes the status-change event.
		assertEquals(Arrays.asList(CRunWebView2.ONSTATUSCHANGE), ho.frame());
	}

	@Test
	public void domQueriesReturnWhatThePageAnswers() {
		ho = create(runtime, true);
		WebView view = view();
		loadPage(ho, view, "http://example.test/");
		String ask = "javascript:window.HTMLOUT.GetDOMInfo(";
		answerWhenAsked(view, ask + "document.getElementsByName('user')[0].value);", js -> js.GetDOMInfo("bob"));
		assertEquals("bob", ho.expression(CRunWebView2.GETFORMITEM, "user").getString());
		answerWhenAsked(view, ask + "document.getElementsByTagName('div')[0].sourceIndex);", js -> js.GetDOMInfo("4"));
		assertEquals("4", ho.expression(CRunWebView2.GETTAGID, "div").getString());
		answerWhenAsked(view, ask + "document.getElementById('title').textContent);", js -> js.GetDOMInfo("Title"));
		// The tag and the index do not appear in the expected script; the element is looked up by
		// its id alone.
		assertEquals("Title", ho.expression(CRunWebView2.GETTEXTID, "h1", "title", 0).getString());
		answerWhenAsked(view, ask + "document.getElementsByClassName('note')[1].textContent);", js -> js.GetDOMInfo("Second"));
		// Here the index picks the second element with the class.
		assertEquals("Second", ho.expression(CRunWebView2.GETTEXTCLS, "p", "note", 1).getString());
	}

	/**
	 * No helper answers, so each call waits out its limit before giving 0 or the empty string;
	 * this test is slow for that reason.
	 */
	@Test
	public void aScriptAnswerThatNeverComesGivesZeroOrEmptyAfterTheWait() {
		ho = create(runtime, true);
		loadPage(ho, view(), "http://example.test/");
		assertEquals(0, ho.expression(CRunWebView2.GETCALLFUNCTIONINT, "n", "").getInt());
		assertEquals("", ho.expression(CRunWebView2.GETCALLFUNCTIONSTR, "s", "").getString());
		assertEquals("", ho.expression(CRunWebView2.GETTEXTID, "h1", "title", 0).getString());
	}

	@Test
	public void aPageAlertShowsItsMessageAndOkConfirmsIt() {
		ho = create(runtime, true);
		boolean[] confirmed = { false };
		// The JsResult's receiver records whether the dialog confirmed.
		JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
		// True means the extension handles the alert itself, with its own dialog.
		assertTrue(shadowOf(view()).getWebChromeClient().onJsAlert(view(), "http://example.test/", "Hello", result));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hello", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the button click posted, which confirms the result.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(confirmed[0]);
	}

	@Test
	public void windowActionsShowMoveSizeScrollAndZoomTheView() {
		ho = create(runtime, true);
		WebView view = view();
		ho.action(CRunWebView2.HIDEWEBWINDOW);
		// Hiding is expected to leave the view INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, view.getVisibility());
		ho.action(CRunWebView2.SHOWWEBWINDOW);
		assertEquals(View.VISIBLE, view.getVisibility());
		ho.action(CRunWebView2.SETWEBXPOSITION, 10);
		ho.action(CRunWebView2.SETWEBYPOSITION, 20);
		ho.action(CRunWebView2.SETWEBWSIZE, 200);
		ho.action(CRunWebView2.SETWEBHSIZE, 100);
		// The new place and size are applied when the frame lays out the view: margins 10 and 20,
		// size 200x100.
		ho.frame();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		assertEquals(Arrays.asList(10, 20, 200, 100), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));

		// 1 turns the wide viewport on and 0 turns it off.
		ho.action(CRunWebView2.RESIZETOFIT, 1);
		assertTrue(view.getSettings().getUseWideViewPort());
		ho.action(CRunWebView2.RESIZETOFIT, 0);
		assertFalse(view.getSettings().getUseWideViewPort());
		ho.action(CRunWebView2.INLINEHTML5, 1);
		assertTrue(view.getSettings().getDatabaseEnabled());
		ho.action(CRunWebView2.SCROLLWEBXY, 5, 7);
		assertEquals(Arrays.asList(5, 7), Arrays.asList(view.getScrollX(), view.getScrollY()));
		ho.action(CRunWebView2.SCROLLWEBTOP);
		assertEquals(Arrays.asList(0, 0), Arrays.asList(view.getScrollX(), view.getScrollY()));
		// Zooming is expected to reload the page once, so the count is taken before the action.
		int reloads = shadowOf(view).getReloadInvocations();
		ho.action(CRunWebView2.SETZOOMWEB, 2.0);
		assertEquals(reloads + 1, shadowOf(view).getReloadInvocations());
		// The zoom expression gives the view's current scale.
		assertEquals(view.getScale(), ho.expression(CRunWebView2.GETWEBOPTICALZOOM).getDouble(), 0);
	}

	@Test
	public void setUserAgentIsWhatGetUserAgentGives() {
		ho = create(runtime, true);
		ho.action(CRunWebView2.SETUSERAGENT, "Agent/1.0");
		assertEquals("Agent/1.0", ho.expression(CRunWebView2.GETUSERAGENT).getString());
	}

	@Test
	public void grabWebImageWritesAPngForAPngName() throws Exception {
		ho = create(runtime, true);
		// The view gets a 40x30 minimum size before it is captured to the file.
		view().setMinimumWidth(40);
		view().setMinimumHeight(30);
		File png = new File(folder.getRoot(), "shot.png");
		ho.action(CRunWebView2.GRABWEBIMAGE, png.getPath());
		byte[] bytes = Files.readAllBytes(png.toPath());
		// Only the PNG signature at the start of the file is checked.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(bytes, 4));
	}

	@Test
	public void downloadWritesTheFileOrFailsWith404() throws Exception {
		byte[] body = new byte[10000];
		Arrays.fill(body, (byte) 'w');
		// Port 0 lets the system pick a free port, read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/file", exchange -> {
			// The length is sent first, then the body is written, and the stream is closed by
			// try-with-resources.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
		try {
			ho = create(runtime, true);
			ho.action(CRunWebView2.DOWNURLFILE, url, folder.getRoot().getPath(), "got.bin");
			// The download runs off the test thread, so frames are polled until the load-complete
			// event arrives.
			List<Integer> fired = framesUntil(CRunWebView2.ONLOADCOMPLETE);
			assertTrue(fired.contains(CRunWebView2.ONPROGRESS));
			assertArrayEquals(body, Files.readAllBytes(new File(folder.getRoot(), "got.bin").toPath()));
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the server running.
			server.stop(0);
		}
		// This download runs after the server has stopped and is expected to fire the error event
		// with 404 as its value.
		ho.action(CRunWebView2.DOWNURLFILE, url, folder.getRoot().getPath(), "none.bin");
		framesUntil(CRunWebView2.ONERROR);
		assertEquals(404, ho.expression(CRunWebView2.GETERRORVAL).getInt());
	}

	/** The host's frames, until the condition fires or five seconds pass. */
	List<Integer> framesUntil(int condition) throws InterruptedException {
		// Polls up to 500 times every 10 ms (about 5 s), idling the main looper each time so
		// posted work runs, and returns every code fired, so callers can check others too.
		List<Integer> fired = new ArrayList<Integer>();
		for (int i = 0; i < 500 && !fired.contains(condition); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			fired.addAll(ho.frame());
		}
		assertTrue(fired.contains(condition));
		return fired;
	}
}
