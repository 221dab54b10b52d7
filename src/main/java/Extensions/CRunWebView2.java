/*
 * Wraps an Android WebView as a runtime view object and maps numbered conditions, actions and
 * expressions onto page loading, navigation, scripting, scrolling, zoom, screenshots and file
 * downloads. WebView and chrome-client callbacks record what happened as bits in webStatus and
 * push an event, and each condition tests and clears its own bit, so it is true once per recorded
 * event. Expressions that need a value from the page set webWait, start a WebWaiter timer, inject
 * a javascript: URL that calls back into the HTMLOUT interface, and spin in webHolding until
 * either the callback or the timer clears webWait. On newer devices runtime permissions gate
 * geolocation, and a Load URL issued without them is parked in api23_fromAction and replayed after
 * onRequestPermissionsResult rebuilds the view.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;

import Services.CBinaryFile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CRunWebView2 extends CRunViewExtension {
	// Conditions
	public static final int ONLOADCOMPLETE = 0;
	public static final int ONSTATUSCHANGE = 1;
	public static final int STARTEDLOADING = 2;
	public static final int ONNAVIGATE = 3;
	public static final int ONWEBCLICK = 4;
	public static final int ONERROR = 5;
	public static final int ONPROGRESS = 6;
	/**
	 * Condition codes are the numbers matched in condition(); CND_LAST is one past the highest and
	 * is also the count returned by getNumberOfConditions.
	 */
	public static final int CND_LAST = 7;

	// Actions
	public static final int LOADURL = 0;
	/**
	 * Action codes, starting at LOADURL = 0, are the numbers matched in action(); the numbered
	 * comments above each action method repeat the same index.
	 */
	public static final int BLOCKHTML = 1;
	public static final int GOFORWARDWEB = 2;
	public static final int GOBACKWEB = 3;
	public static final int STOPWEB = 4;
	public static final int REFRESHWEB = 5;
	public static final int EXECUTESNIPPET = 6;
	public static final int PUSHARGUMENT = 7;
	public static final int CALLSCRIPTFUNCTION = 8;
	public static final int HIDEWEBWINDOW = 9;
	public static final int SHOWWEBWINDOW = 10;
	public static final int SETWEBXPOSITION = 11;
	public static final int SETWEBYPOSITION = 12;
	public static final int SETWEBWSIZE = 13;
	public static final int SETWEBHSIZE = 14;
	public static final int RESIZETOFIT = 15;
	public static final int INLINEHTML5 = 16;
	public static final int LOADDOCDOCUMENT = 17;
	public static final int SCROLLWEBTOP = 18;
	public static final int SCROLLWEBEND = 19;
	public static final int SCROLLWEBXY = 20;
	public static final int SETZOOMWEB = 21;
	public static final int GRABWEBIMAGE = 22;
	public static final int INSERTHTML = 23;
	public static final int SETNAVMODE = 24;
	public static final int SETUSERAGENT = 25;
	public static final int DOWNURLFILE = 26;

	// Expressions
	public static final int GETERRORVAL = 0;
	/**
	 * Expression codes matched in expression(); GETWEBPROG has no method of its own and is
	 * answered inline there.
	 */
	public static final int GETSTATUSSTR = 1;
	public static final int GETCURRENTURL = 2;
	public static final int GETNAVIGATETURL = 3;
	public static final int GETLASTCLICKED = 4;
	public static final int GETHTMLSOURCE = 5;
	public static final int GETEXECUTESNIPPET = 6;
	public static final int GETCALLFUNCTIONINT = 7;
	public static final int GETCALLFUNCTIONFLOAT = 8;
	public static final int GETCALLFUNCTIONSTR = 9;
	public static final int GETWEBPAGEWIDTH = 10;
	public static final int GETWEBPAGEHEIGHT = 11;
	public static final int GETWEBOPTICALZOOM = 12;
	public static final int GETFORMITEM = 13;
	public static final int GETTAGID = 14;
	public static final int GETTEXTID = 15;
	public static final int GETTEXTCLS = 16;
	public static final int GETWEBPROG = 17;
	public static final int GETUSERAGENT = 18;

	/**
	 * Created in createWebView and set to null by destroyWebView; most actions call it without a
	 * null check, so they expect the view to exist.
	 */
	private WebView myWebView = null;
	/**
	 * Registered with the WebView under the name HTMLOUT; injected scripts call its methods to
	 * hand values back to Java.
	 */
	public MyJavaScriptInterface mJavaScriptInterface;

	private String ImgName = null; //image filename
	private String webStatStr = null; //status message
	private String webSource = null; //web HLTML source
	private String webSnippet = null; //web HLTML snippet result
	/**
	 * Shared result slot for GetCallFunctionStr, GetFormItem, GetTagId, GetTextId, GetTextClass
	 * and GetUserAgent; each resets it to "" first, so a query that times out returns the empty
	 * string.
	 */
	private String webStrRes = null; //web HLTML snippet result
	private String webAppData = null; //base storage folder
	private String loadURL = null;
	/**
	 * Comma-joined argument list built by PushArgument and consumed, then cleared, by
	 * CallScriptFunction; pushing "1" then "'a'" gives "1,'a'".
	 */
	private String webArguments = ""; //pushed script function arguments
	public String OverideUserAgent  = "Mozilla/5.0 (Linux; Android 2.2.0; Malata SMB-1002A)AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 MobileSafari/535.19";

	private String webLastClick = null; //last hit 
	private int webFlags = 0; //HTML target event types
	/**
	 * When non-zero, shouldOverrideUrlLoading keeps every link other than about:blank out of the
	 * WebView and hands only tel: and mailto: links to other apps.
	 */
	private int webNavMode = 0; //HTML target navigation type
	/**
	 * Zoom in percent; SetZoomWeb stores factor times 100 and onPageFinished multiplies it by the
	 * current scale to set the initial scale.
	 */
	private int webZoom = 100; //zoom to be applied
	/**
	 * Bit mask of the WEB* flags; callbacks set bits, and the matching condition clears its bit
	 * when it reports true.
	 */
	private int webStatus = 0; //flags for loading status
	/**
	 * Incremented on each page start, decremented when a redirected load finishes and zeroed on a
	 * full finish; the DOM queries run only while it is 0.
	 */
	private int webCount = 0; //how many frames to load
	/**
	 * Holds PAGE_STARTED, PAGE_REDIRECTED or PAGE_FINISHED; script actions and page queries run
	 * only when it is PAGE_FINISHED.
	 */
	private int webViewPreviousState = 0; //page loading process
	private int webIntRes = 0; //web HLTML Int result
	private int webWidth = 0; //web HLTML Page width
	private int webHeight = 0; //web HLTML Page height
	/**
	 * Percent from 0 to 100, shared by page-load progress from the chrome client and by
	 * DownloadFile progress.
	 */
	private double webProgress = 0.0; //web HLTML page load progress
	private float webFloatRes = 0; //web HLTML Float result

	/**
	 * Set when a link override arrives before the previous page finished; the next onPageFinished
	 * then counts as an intermediate finish and raises no load-complete event.
	 */
	private boolean webRedirect = false; //redirect pending
	private boolean webFirstTime = true; //first creation of the view
	/**
	 * Volatile because the JavaScript bridge and timer threads clear it while the calling thread
	 * spins on it in webHolding.
	 */
	public volatile boolean webWait = false; //web HLTML query change on last
	public boolean webHTML = false; //web HLTML query change on last
	public int webError = 0; //error code
	public int androidapi = 0; // android api level

	/**
	 * Passed to loadData by BlockHTML together with the null encoding field.
	 */
	private String mimetype = "text/html; charset=UTF-8;ISO-8859-1;ANSI";
	private String encoding = null;


	/**
	 * Values stored in webViewPreviousState.
	 */
	private final int PAGE_STARTED = 1;
	private final int PAGE_REDIRECTED = 2;
	private final int PAGE_FINISHED = 3;
	private final int PAGE_STATUS = 4;

	/**
	 * One distinct power of two per condition, OR-ed into webStatus by the callbacks.
	 */
	private final int WEBCLICK = 1;
	private final int WEBSTATS = 2;
	private final int WEBLOADED = 4;
	private final int WEBSTARTS = 8;
	private final int WEBISNAV = 16;
	private final int WEBERROR = 32;
	private final int WEBPROGRESS = 64;
	/**
	 * Milliseconds a WebWaiter allows a page callback before the waiting code stops blocking;
	 * createRunView lowers it to 300 on devices above API 16.
	 */
	private int WEBDELAY = 600;


	/**
	 * Single CValue reused and overwritten by every expression method except GETWEBPROG.
	 */
	private CValue expRet;

	public CRunWebView2() {
		// Cached SDK level used throughout to choose between API-specific calls.
		androidapi = Build.VERSION.SDK_INT;
		expRet = new CValue(0);
	}

	// ------------------------------------------------------------------
	// Nombre des conditions / Number of conditions
	// ------------------------------------------------------------------
	public int getNumberOfConditions() {
		return CND_LAST;
	}
	/**
	 * Result callbacks reached from the JavaScript interface; each stores a non-null value and
	 * clears webWait to release webHolding, while a null keeps the value the caller reset
	 * beforehand.
	 */
	private void StrResult(String htmlResult) {
		if (htmlResult!=null) webStrRes = htmlResult;
		webWait=false;
	}
	private void IntResult(String htmlResult) {
		try {
			// Parsing through double accepts decimal text and truncates toward zero: "3.7" gives 3
			// and "-2.9" gives -2; unparsable text leaves the 0 the caller set.
			if (htmlResult!=null) webIntRes = (int)Double.parseDouble(htmlResult);
		} catch (NumberFormatException e) {}
		webWait=false;
	}
	private void FloatResult(String htmlResult) {
		try {
			// Unparsable text is swallowed, leaving the 0 that GetCallFunctionFloat set before the
			// query.
			if (htmlResult!=null) webFloatRes = Float.valueOf(htmlResult);
		} catch (NumberFormatException e) {}
		webWait=false;
	}
	private void SourceResult(String htmlSource) {
		if (htmlSource!=null) webSource = htmlSource;
		webWait=false;
	}
	private void StatusResult(String htmlStatus) {
		// Only a non-null status records the text, raises ONSTATUSCHANGE and clears webWait; on
		// null the WebWaiter timer is what ends the wait.
		if (htmlStatus!=null) {
			webStatStr = htmlStatus;
			webStatus |= WEBSTATS;
			ho.pushEvent(ONSTATUSCHANGE,0);
			webWait=false;
		}
	}
	private void WidthResult(String htmlStatus) {
		// Expects integer text, as produced from document.body.clientWidth by the query in
		// onPageFinished.
		if (htmlStatus!=null) webWidth = Integer.parseInt(htmlStatus);
		webWait=false;
	}
	private void SnippetResult(String htmlResult) {
		if (htmlResult!=null) webSnippet = htmlResult;
		webWait=false;
	}

	/**
	 * Builds the WebView, turns on cookies, installs chrome and view clients, applies settings,
	 * registers the HTMLOUT bridge and attaches the view; flag_location enables geolocation with
	 * its database in the cache directory.
	 */
	private void createWebView(boolean flag_location) {

		myWebView = new WebView(ho.getControlsContext());
		CookieSyncManager.createInstance(ho.getControlsContext());
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();

		myWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Progress arrives as 0 to 100; the flag is set and the event pushed on every
				// change.
				webStatus |= WEBPROGRESS;
				webProgress = progress;
				ho.pushEvent(ONPROGRESS,0);
			}
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
				// Shows the page's alert as a non-cancelable dialog titled with the app title;
				// confirm() on OK lets the page script continue, and returning true tells the
				// WebView the alert was handled.
				new AlertDialog.Builder( ho.getControlsContext() )
				.setTitle( MMFRuntime.inst.getTitle() )
				.setMessage( message )
				.setIcon( android.R.drawable.ic_dialog_info )
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
				.setCancelable (false)
				.create()
				.show();
				return true;
			};
			public boolean onConsoleMessage (ConsoleMessage cm) {
				// Page console output goes to the log under the tag WebView2; returning true marks
				// the message as handled.
				Log.d("WebView2", cm.message() +
						" -- From line " + cm.lineNumber() + " of " + cm.sourceId());
				return true;
			}
		}
				);

		myWebView.setWebViewClient(new WebViewClient() { 

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link records its URL and raises ONWEBCLICK; arriving before the previous
				// page finished marks a redirect so the next finish is treated as intermediate.
				webLastClick=url;
				webStatus |= WEBCLICK;
				ho.pushEvent(ONWEBCLICK,0);
				if (webViewPreviousState!=PAGE_FINISHED) webRedirect = true;
				webViewPreviousState = PAGE_REDIRECTED;
				// Returning true cancels the load in the view, so in this mode only tel: (dialer)
				// and mailto: (mail chooser) links go anywhere; "mailto:x" becomes recipient "x",
				// and other URLs are dropped.
				if (webNavMode!=0 && !url.equalsIgnoreCase("about:blank") ) {
					if(url.startsWith("tel:")) {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						MMFRuntime.inst.startActivity(intent);
					}
					if(url.startsWith("mailto:")){
						String mail=url.replaceFirst("mailto:","");
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/plain"); 
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{mail});
						MMFRuntime.inst.startActivity(Intent.createChooser(emailIntent, "Send Email"));
					}
					return true;
				}
				// Returning false lets the WebView load the URL itself, and ONNAVIGATE is raised.
				webStatus |= WEBISNAV;
				ho.pushEvent(ONNAVIGATE,0);
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The blank page resets progress to 0 so a later real load starts from zero.
				if (url == null || view == null) return;
				if (url.contentEquals ("about:blank")) {
					webProgress = 0.0;
				}
				// With webZoom 150 and a current scale of 1.0 the initial scale becomes 150.
				view.setInitialScale((int) (webZoom * view.getScale()));
				if (!webRedirect) webViewPreviousState = PAGE_FINISHED;
				// Because the line above sets PAGE_FINISHED whenever no redirect is pending, this
				// test is true only when webRedirect was set: the finish is intermediate, so the
				// pending count drops and no completion is reported.
				if (webViewPreviousState!=PAGE_FINISHED || webRedirect) {
					webRedirect = false;
					webCount--;
					view.invalidate();
					return;
				} 
			
				// For real pages on API above 7, the body width is requested through the bridge
				// and the UI blocks up to WEBDELAY + 50 ms for WidthResult.
				if (androidapi>7 && !url.contentEquals ("about:blank")) {
					webWait = true;
					new WebWaiter( WEBDELAY + 50);
					view.loadUrl("javascript:window.HTMLOUT.GetPageWidth(document.body.clientWidth);");
					webHolding();
				}
				webHeight = view.getContentHeight();
				webViewPreviousState = PAGE_FINISHED;
				webStatus |= WEBLOADED;
				// A finished load clears any pending navigate flag, so OnNavigate is not reported
				// after the load completes.
				webStatus &= ~WEBISNAV;
				// Zeroing the count reopens the DOM queries, which require no pending loads.
				webCount=0;
				ho.pushEvent(ONLOADCOMPLETE,0);
				// Plugins start as ON_DEMAND at creation and switch to ON after the first
				// completed load on API above 11.
				if (androidapi > 11) view.getSettings().setPluginState(WebSettings.PluginState.ON);
			}

			@Override
			public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
				webCount++;
				webViewPreviousState = PAGE_STARTED;
				webStatus |= WEBSTARTS;
				ho.pushEvent(STARTEDLOADING,0);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// The code is kept for GetErrorVal.
				webError = errorCode;
				webStatus |= WEBERROR;
				ho.pushEvent(ONERROR,0);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// reject pages with an invalid certificate
				handler.cancel();
			}
		});


		// Below API 14 a tap makes the view take focus; returning false leaves the event to the
		// WebView's own handling.
		if (androidapi<14) {
			myWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch ( event.getAction() ) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if ( !v.hasFocus() ) {
							v.requestFocus();
						}
						break;
					}
					return false;
				}
			}
					);
		}
		myWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		myWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		myWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		myWebView.getSettings().setSupportZoom(true);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setDomStorageEnabled(true);

		// The cache directory serves as the geolocation database path here and as the app cache
		// path in InlineHTML5.
		webAppData = MMFRuntime.inst.getCacheDir().getAbsolutePath();
		myWebView.getSettings().setAllowFileAccess(true);
		if (flag_location) {
			myWebView.getSettings().setGeolocationEnabled(true);
			myWebView.getSettings().setGeolocationDatabasePath( webAppData );
		}

		myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mJavaScriptInterface = new MyJavaScriptInterface(); 
		// The name must match window.HTMLOUT in every injected script and the name removed in
		// destroyWebView.
		myWebView.addJavascriptInterface(mJavaScriptInterface, "HTMLOUT");
		setView (myWebView);
		myWebView.setInitialScale(100);
		myWebView.getSettings().setNeedInitialFocus( true );
		// Only on first creation: load about:blank and block for WEBDELAY, then reload; the blank
		// page skips the width query in onPageFinished, so the timer is what ends this wait.
		if (webFirstTime) {
			myWebView.loadUrl("about:blank");
			webWait = true;
			new WebWaiter( WEBDELAY );
			webHolding();
			myWebView.reload();
			webFirstTime = false;
			webProgress = 0.0;
		}
	}

	@SuppressLint("NewApi")
	private void destroyWebView() {
		if (myWebView != null) {
			myWebView.stopLoading ();
			ho.hoAdRunHeader.rhApp.controlView.removeView(myWebView);

			myWebView.goBack () ;
			myWebView.clearHistory();
			myWebView.clearFormData();
			if (androidapi > 10 ) myWebView.removeJavascriptInterface("HTMLOUT");

			myWebView.clearCache(true);
			myWebView.destroyDrawingCache();
			myWebView.destroy();
		}
		myWebView = null;
	}


	// ------------------------------------------------------------------
	// Appelé à la création de l'objet / Called while object creating
	// ------------------------------------------------------------------
	public void createRunView(CBinaryFile file, CCreateObjectInfo cob, int version) {
		// Object data layout read in order: short width, short height, then int flags.
		ho.hoImgWidth = file.readShort();
		ho.hoImgHeight = file.readShort();
		webFlags = file.readInt(); 

		if (MMFRuntime.deviceApi>16) WEBDELAY = 300;
		
		enabled_perms = false;
		// On device and target API above 22 the location and internet permissions are checked; if
		// any is missing they are requested and the view is built without geolocation until
		// onRequestPermissionsResult answers.
		if ((MMFRuntime.deviceApi > 22) && (MMFRuntime.targetApi > 22)) {
			permissionsApi23 = new HashMap<String, String>();
			permissionsApi23.put( Manifest.permission.ACCESS_COARSE_LOCATION, "Coarse Location");
			permissionsApi23.put( Manifest.permission.ACCESS_FINE_LOCATION, "Fine Location");
			permissionsApi23.put( Manifest.permission.INTERNET, "Internet");

			if (!MMFRuntime.inst.verifyOkPermissionsApi23(permissionsApi23)) {
				MMFRuntime.inst.pushForPermissions(permissionsApi23, PERMISSIONS_WEBVIEW_REQUEST);
			} else enabled_perms = true;
		} else enabled_perms = true;
		createWebView(enabled_perms);

	}

	@Override
	@SuppressLint("NewApi")
	public void destroyRunObject(boolean bFast) {
		destroyWebView();
	}

	@Override
	@SuppressLint("NewApi")
	public void pauseRunObject() {
		// Stops loading and, on API above 10, pauses the WebView's processing; continueRunObject
		// reverses the pause.
		if (myWebView != null) {
			myWebView.stopLoading();
			if (androidapi > 10) myWebView.onPause();
		}
	}

	@Override
	public void continueRunObject() {
		if (androidapi > 10) myWebView.onResume();
		myWebView.invalidate();
	}
	
	/**
	 * Request code by which onRequestPermissionsResult recognises this object's request among
	 * those returned.
	 */
	private static int PERMISSIONS_WEBVIEW_REQUEST = 12377885;
	private HashMap<String, String> permissionsApi23;
	private boolean enabled_perms;
	/**
	 * -1 when nothing waits; 1 when LoadUrl ran without permissions and its load must be replayed
	 * once they are granted.
	 */
	private int api23_fromAction;
	
	@SuppressLint("NewApi") @Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults,
			List<Integer> permissionsReturned ) {
		
		// When this request is answered and granted, the view is destroyed and rebuilt with
		// geolocation on, then a pending Load URL is replayed; any other answer clears
		// enabled_perms.
		if ( permissionsReturned.contains(PERMISSIONS_WEBVIEW_REQUEST) ) {
			enabled_perms = verifyResponseApi23(permissions,permissionsApi23);
			if (enabled_perms) {
				destroyWebView();
				createWebView(enabled_perms);
				if (api23_fromAction>0) {
				switch (api23_fromAction) {
				case 1:
					// Same settings and headers as LoadUrl, applied to the URL it stored in
					// loadURL.
					if (MMFRuntime.deviceApi<19) myWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
					myWebView.setInitialScale(100);
					if (MMFRuntime.deviceApi>16) myWebView.getSettings().setLoadWithOverviewMode(true);
					myWebView.getSettings().setUseWideViewPort(true);   
					Map<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("Accept-Charset","ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3");
					extraHeaders.put("Cache-Control","no-cache"); //no-cache
					myWebView.loadUrl(loadURL,extraHeaders);
					
					break;
				}//swith fromAction
				}
			}//enabled_perms
		} //permission
		else enabled_perms=false;
	}//onRequestPermissionResult
	
	
	// ------------------------------------------------------------------
	// Routine d'appel des conditions / Condition call routine
	// ------------------------------------------------------------------
	public boolean condition(int num, CCndExtension cnd) {
		// Returns false for CND_LAST and for any number not listed.
		switch (num) {
		case CND_LAST:
			break;
		case ONLOADCOMPLETE:
			return OnLoadComplete (cnd);
		case ONSTATUSCHANGE:
			return OnStatusChange (cnd);
		case ONNAVIGATE:
			return OnNavigate (cnd);
		case ONWEBCLICK:
			return OnWebClick (cnd);
		case ONERROR:
			return OnError (cnd);
		case ONPROGRESS:
			return OnProgress (cnd);
		case STARTEDLOADING:
			return StartedLoading (cnd);
		}
		return false;
	}

	// ------------------------------------------------------------------
	// Routine d'appel des actions / Action call routine
	// ------------------------------------------------------------------
	public void action(int num, CActExtension act) {
		// Numbers not listed are ignored.
		switch (num) {
		case LOADURL:
			LoadUrl(act);
			break;
		case BLOCKHTML:
			BlockHTML(act);
			break;
		case GOFORWARDWEB:
			GoForwardWeb(act);
			break;
		case GOBACKWEB:
			GoBackWeb(act);
			break;
		case STOPWEB:
			StopWeb(act);
			break;
		case REFRESHWEB:
			RefreshWeb(act);
			break;
		case EXECUTESNIPPET:
			ExecuteSnippet(act);
			break;
		case CALLSCRIPTFUNCTION:
			CallScriptFunction(act);
			break;
		case HIDEWEBWINDOW:
			HideWebWindow(act);
			break;
		case SHOWWEBWINDOW:
			ShowWebWindow(act);
			break;
		case SETWEBXPOSITION:
			SetWebXPosition(act);
			break;
		case SETWEBYPOSITION:
			SetWebYPosition(act);
			break;
		case SETWEBWSIZE:
			SetWebWSize(act);
			break;
		case SETWEBHSIZE:
			SetWebHSize(act);
			break;
		case RESIZETOFIT:
			ResizeToFit(act);
			break;
		case INLINEHTML5:
			InlineHTML5(act);
			break;
		case SCROLLWEBTOP:
			ScrollWebTop(act);
			break;
		case SCROLLWEBEND:
			ScrollWebEnd(act);
			break;
		case SCROLLWEBXY:
			ScrollWebXY(act);
			break;
		case LOADDOCDOCUMENT:
			LoadDocDocument(act);
			break;
		case SETZOOMWEB:
			SetZoomWeb(act);
			break;
		case PUSHARGUMENT:
			PushArgument(act);
			break;
		case GRABWEBIMAGE:
			GrabWebImage(act);
			break;
		case INSERTHTML:
			InsertHTML(act);
			break;
		case SETNAVMODE:
			SetNavMode(act);
			break;
		case SETUSERAGENT:
			SetUserAgent(act);
			break;
		case DOWNURLFILE:
			DownloadURL(act);
			break;
		}
	}

	// ------------------------------------------------------------------
	// Routine d'appel des expressions / Expression call routine
	// ------------------------------------------------------------------
	public CValue expression(int num) {
		// Returns null for any number not listed.
		switch (num) {
		//0    INT;      GetErrorVal( );
		case GETERRORVAL:
			return GetErrorVal();

		//1    STRING;   GetStatusStr( );
		case GETSTATUSSTR:
			return GetStatusStr();
		//2    STRING;   GetCurrentURL( );
		case GETCURRENTURL:
			return GetCurrentURL();
		//3    STRING;   GetNavigatetURL( );
		case GETNAVIGATETURL:
			return GetNavigatetURL();
		//4    STRING;   GetLastClicked( );
		case GETLASTCLICKED:
			return GetLastClicked();
		//5    STRING;   GetHTMLSource( );
		case GETHTMLSOURCE:
			return GetHTMLSource();
		case GETEXECUTESNIPPET:
		    return GetExecuteSnippet();
		case GETCALLFUNCTIONINT:
		    return GetCallFunctionInt();
		case GETCALLFUNCTIONFLOAT:
		    return GetCallFunctionFloat();
		case GETCALLFUNCTIONSTR:
		    return GetCallFunctionStr();
		case GETWEBPAGEWIDTH:
		    return GetWebPageWidth();
		case GETWEBPAGEHEIGHT:
		    return GetWebPageHeight();
		case GETWEBOPTICALZOOM:
		    return GetWebOpticalZoom();
		case GETFORMITEM:
		    return GetFormItem();
		case GETTAGID:
		    return GetTagId();
		case GETTEXTID:
		    return GetTextId();
		case GETTEXTCLS:
		    return GetTextClass();
		case GETWEBPROG:
		    // Builds a fresh CValue rather than overwriting expRet.
		    return new CValue( webProgress );
		case GETUSERAGENT:
		    return GetUserAgent();
		}

		return null;
	}

	private boolean OnLoadComplete(CCndExtension cnd) {
		// Each condition below follows this pattern: true once when its bit is set, clearing the
		// bit so the next test is false until the callback sets it again.
		if ((webStatus & WEBLOADED)!=0) {
			webStatus &= ~WEBLOADED;
			return true;
		}
		return false;
	}

	private boolean OnStatusChange(CCndExtension cnd) {
		if ((webStatus & WEBSTATS)!=0) {
			webStatus &= ~WEBSTATS;
			return true;
		}
		return false;
	}

	private boolean StartedLoading(CCndExtension cnd) {
		if ((webStatus & WEBSTARTS)!=0) {
			webStatus &= ~WEBSTARTS;
			return true;
		}
		return false;
	}

	private boolean OnNavigate(CCndExtension cnd) {
		if ((webStatus & WEBISNAV)!=0) {
			webStatus &= ~WEBISNAV;
			return true;
		}
		return false;
	}

	private boolean OnWebClick(CCndExtension cnd) {
		if ((webStatus & WEBCLICK)!=0) {
			webStatus &= ~WEBCLICK;
			return true;
		}
		return false;
	}

	private boolean OnError(CCndExtension cnd) {
		if ((webStatus & WEBERROR)!=0) {
			webStatus &= ~WEBERROR;
			return true;
		}
		return false;
	}

	private boolean OnProgress(CCndExtension cnd) {
		if ((webStatus & WEBPROGRESS)!=0) {
			webStatus &= ~WEBPROGRESS;
			return true;
		}
		return false;
	}

	// ------------------------------------------------------------------
	// Actions
	// ------------------------------------------------------------------

	//0 	Load URL into window (String)
	private void LoadUrl(CActExtension act) {
		// Stored so a replay after a permission grant can load the same URL.
		loadURL = act.getParamExpString(rh, 0);
		
		api23_fromAction = -1;
		
		// Without permissions the load is deferred: permissions are asked for and the load happens
		// in onRequestPermissionsResult only if they are granted.
		if (!enabled_perms) {
			MMFRuntime.inst.askForPermissionsApi23();
			api23_fromAction = 1;
		} else {
				// Below API 19 default zoom is FAR; above API 16 overview mode is on; the headers
				// send an Accept-Charset preference list and Cache-Control no-cache with this
				// request only.
				if (MMFRuntime.deviceApi<19) myWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
				myWebView.setInitialScale(100);
				if (MMFRuntime.deviceApi>16) myWebView.getSettings().setLoadWithOverviewMode(true);
				myWebView.getSettings().setUseWideViewPort(true);   
				Map<String, String> extraHeaders = new HashMap<String, String>();
				extraHeaders.put("Accept-Charset","ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3");
				extraHeaders.put("Cache-Control","no-cache"); //no-cache
				myWebView.loadUrl(loadURL,extraHeaders);
		}
	}
	//1 	Block and show HTML (String)
	private void BlockHTML(CActExtension act) {
		String html = act.getParamExpString(rh, 0);
		// The view is moved to a blank page before the HTML string is loaded with the mimetype
		// field and null encoding.
		myWebView.loadUrl("about:blank");

		myWebView.loadData(html, mimetype, encoding);
	}

	//2 	Go Forward
	private void GoForwardWeb(CActExtension act) {
		// Loading stops only when there is history to move to.
		if (myWebView.canGoForward()) myWebView.stopLoading(); 
		myWebView.goForward();
	}
	//3 	Go Back
	private void GoBackWeb(CActExtension act) {
		if (myWebView.canGoBack()) myWebView.stopLoading();
		myWebView.goBack();
	}
	//4 	Stop
	private void StopWeb(CActExtension act) {
	    myWebView.stopLoading();
	}
	//5 	Refresh
	private void RefreshWeb(CActExtension act) {
	    if (myWebView != null) myWebView.stopLoading();
	    // Reload runs as page script with the forced-reload argument true.
	    myWebView.loadUrl("javascript:window.location.reload( true )");
	}
	//6 	Execute HTML snippet (String ToExecute, String Argument)
	private void ExecuteSnippet(CActExtension act) {
	    String xfunction = act.getParamExpString(rh, 0);
	    String argument = act.getParamExpString(rh, 1);
	    // Runs only after a full finish and with a non-empty name; "f" with "1,2" becomes
	    // "javascript:f(1,2)", and an empty argument gives "javascript:f"; the result is not
	    // captured unless the script calls HTMLOUT.Execute.
	    if ((webViewPreviousState==PAGE_FINISHED)&&(xfunction.length()>0)) {
	        if (argument.length()>0) xfunction = "javascript:"+xfunction+"("+argument+")";
	        else xfunction = "javascript:"+xfunction;
	        myWebView.loadUrl(xfunction);
	    }
	    return;
	}
	//7 	Push Argument (String)
	private void PushArgument(CActExtension act) {
	    if (webArguments.length()>0) webArguments += ",";
	    webArguments += act.getParamExpString(rh, 0);
	}
	//8 	Call Script Function (String function)
	private void CallScriptFunction(CActExtension act) {
	    String xfunction = act.getParamExpString(rh, 0);
	    if ((webViewPreviousState==PAGE_FINISHED)&&(xfunction.length()>0)) {
	        // With "g" and pushed arguments "1,'a'" this loads "javascript:g(1,'a')"; the argument
	        // list is cleared whether or not the call ran.
	        myWebView.loadUrl("javascript:"+xfunction+"("+webArguments+")");
	    }
	    webArguments = "";
	}
	//9 	Hide Web Window
	private void HideWebWindow(CActExtension act) {
	    myWebView.setVisibility(View.INVISIBLE);
	    return;
	}
	//10 	Show Web Window
	private void ShowWebWindow(CActExtension act) {
	    myWebView.setVisibility(View.VISIBLE);
	    return;
	}
	//11 	Set X position (int32 X)
	private void SetWebXPosition(CActExtension act) {
		// Writes the object position directly; SetWebYPosition does the same for hoY.
		ho.hoX = act.getParamExpression(rh,0);
	}
	//12 	Set Y position (int32 Y) 
	private void SetWebYPosition(CActExtension act) {
		ho.hoY = act.getParamExpression(rh,0);
	}
	//13 	Set Width (int32 Width)
	private void SetWebWSize(CActExtension act) {
		// Resizes the object, then invalidates the view so it is redrawn.
		ho.setWidth(act.getParamExpression(rh, 0));
		if (myWebView != null) myWebView.invalidate();
	}
	//14 	Set Height (int32 Height)
	private void SetWebHSize(CActExtension act) {
		ho.setHeight(act.getParamExpression(rh, 0));
		if (myWebView != null) myWebView.invalidate();
	}
	//15 	Fit Size to Contents (int16 bool)
	private void ResizeToFit(CActExtension act) {
	    // A positive value turns the wide viewport on, zero or less turns it off; in both branches
	    // overview mode ends false.
	    int zdisplay = act.getParamExpression(rh, 0);
	    if (zdisplay > 0) {
	    	myWebView.getSettings().setLoadWithOverviewMode(true);
	    	myWebView.getSettings().setUseWideViewPort(true);
	    	myWebView.getSettings().setLoadWithOverviewMode(false);
	    } else {
	    	myWebView.getSettings().setLoadWithOverviewMode(true);
	    	myWebView.getSettings().setUseWideViewPort(false);
	    	myWebView.getSettings().setLoadWithOverviewMode(false);
	    }
	}
	//16 	Enable inline HTML5  (int16 bool)
	private void InlineHTML5(CActExtension act) {
	    int html5e = act.getParamExpression(rh, 0);
	    if (html5e > 0) {
	        // A positive value enables app cache in the cache directory capped at 8 * 1048576 =
	        // 8388608 bytes, plus database and DOM storage; zero or less changes nothing.
	        myWebView.getSettings().setAppCacheEnabled(true);
	        myWebView.getSettings().setAppCachePath(webAppData);
	        myWebView.getSettings().setAppCacheMaxSize(8 * 1048576);
	        myWebView.getSettings().setDatabaseEnabled(true);
	        myWebView.getSettings().setDomStorageEnabled(true);
	    }
	}
	//17 	Load document (String Data, String MimeType, String BaseURL)
	private void LoadDocDocument(CActExtension act) {
	    String data = act.getParamExpString(rh, 0);
	    String mime = act.getParamExpString(rh, 1);
	    String baseUrl = act.getParamExpString(rh, 2);
	    // This local shadows the field, so documents are always decoded as utf-8; empty data is
	    // ignored, an empty base URL is passed as null, and no history URL is given.
	    String encoding = "utf-8";
	    if (data.length()>0) {
	        if (baseUrl.length()>0) myWebView.loadDataWithBaseURL(baseUrl, data, mime, encoding, null);
	        else myWebView.loadDataWithBaseURL(null, data, mime, encoding, null);
	    }
	}
	//18 	Push Scroll to Top 
	@SuppressLint("NewApi")
	private void ScrollWebTop(CActExtension act) {
	    myWebView.setScrollContainer(true);
	    // API above 13 sets scroll offsets directly; older versions use scrollTo.
	    if (androidapi > 13) {
	        myWebView.setScrollX(0);
	        myWebView.setScrollY(0);
	    } else myWebView.scrollTo(0, 0);
	}
	//19 	Push Scroll to End 
	@SuppressLint("NewApi")
	private void ScrollWebEnd(CActExtension act) {
	    myWebView.setScrollContainer(true);
	    if (androidapi > 13) {
	        myWebView.setScrollX(0);
	        // The bottom offset is content height times scale, for example 2000 * 1.5 = 3000
	        // pixels, followed by a small fling.
	        myWebView.setScrollY((int)(myWebView.getContentHeight() * myWebView.getScale()));
	        myWebView.flingScroll(1, 1);
	    } else {
	        myWebView.scrollTo(0, 0);
	        myWebView.flingScroll(0, (int)(myWebView.getContentHeight() * myWebView.getScale()));
	    }
	}
	//20 	Push Scroll to X,Y (int32 X, int32 Y)
	@SuppressLint("NewApi")
	private void ScrollWebXY(CActExtension act) {
	    int xpos = act.getParamExpression(rh, 0);
	    int ypos = act.getParamExpression(rh, 1);
	    // Negative coordinates are ignored; older APIs scroll to the origin and fling by the
	    // coordinates scaled by the current zoom.
	    if ((xpos >= 0)&&(ypos >= 0)) {
	        myWebView.setScrollContainer(true);
	        if (androidapi > 13) {
	            myWebView.setScrollX(xpos);
	            myWebView.setScrollY(ypos);
	            myWebView.flingScroll(1, 1);
	        } else {
	            myWebView.scrollTo(0, 0);
	            myWebView.flingScroll((int)(xpos * myWebView.getScale()), (int)(ypos * myWebView.getScale()));
	        }
	    }
	}
	//21 	Set Zoom (double Zoom)
	private void SetZoomWeb(CActExtension act) {
	    float zfactor = act.getParamExpFloat(rh, 0);
	    // Accepts factors from 0 up to below 4.01: 1.5 gives 150 and 4.005 truncates to 400; the
	    // reload lets onPageFinished apply it.
	    if ((zfactor >= 0)&&(zfactor < 4.01)) {
	        webZoom = (int)(zfactor * 100);        
	        myWebView.reload();
	    }
	}
	
	//22 	Grab Web Image (String Path)
	@SuppressLint("NewApi")
	private void GrabWebImage(CActExtension act) {
	  //capture myWebView into Bitmap 
	    String i_name = act.getParamExpString(rh, 0);
	    // The view is measured without constraints and laid out at its measured size before being
	    // drawn into an ARGB bitmap of that size.
	    if (i_name.length()>0) {
	        ImgName = i_name;
	        myWebView.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
	                View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
	        myWebView.layout(0, 0, myWebView.getMeasuredWidth(), myWebView.getMeasuredHeight());
	        myWebView.setDrawingCacheEnabled(true);        
	        myWebView.buildDrawingCache();

	        Bitmap screenshot = Bitmap.createBitmap(myWebView.getMeasuredWidth(), myWebView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);        
	        Canvas webCanvas = new Canvas(screenshot);        
	        Paint paint = new Paint();
	        int iHeight = screenshot.getHeight();        
	        webCanvas.drawBitmap(screenshot, 0, iHeight, paint);

	        myWebView.draw(webCanvas);


	        if(screenshot!=null) {      
	        	// convert bitmap to outputstream
	        	String[] result = ImgName.toLowerCase().split("\\.");
	        	String ext = result[result.length-1];
	        	ByteArrayOutputStream mByteArrayOpStream = new ByteArrayOutputStream();
	        	if (ext.equals("jpg")) screenshot.compress(Bitmap.CompressFormat.JPEG, 90, mByteArrayOpStream);
	        	else if (ext.equals("png")) screenshot.compress(Bitmap.CompressFormat.PNG, 0, mByteArrayOpStream);
	        	else if(androidapi > 13 ) screenshot.compress(Bitmap.CompressFormat.WEBP, 0, mByteArrayOpStream);


	        	try {
	        		// Bytes are written only when the file reports writable; I/O errors are
	        		// printed and the action returns.
	        		File ImgFile = new File(ImgName); 
	        		ImgFile.createNewFile();
	        		ImgFile.mkdir();
	        		boolean isWritable = ImgFile.canWrite();
	        		if(isWritable) {
	        			try (FileOutputStream fOut = new FileOutputStream(ImgFile)) {
	        				fOut.write(mByteArrayOpStream.toByteArray());
	        				fOut.getFD().sync();
	        			}
	        		}
	        	}catch(FileNotFoundException ex){
	        		ex.printStackTrace();
	        	}catch(IOException e){
	        		e.printStackTrace();
	        	}
	        }
	    }
	}
	//23 	Insert HTML 
	private void InsertHTML(CActExtension act) {
	    int elem = act.getParamExpression(rh, 0);
	    int position = act.getParamExpression(rh, 1);
	    String html_code = act.getParamExpString(rh, 2);
	    // Position must be 0 to 4 and html_code is pasted into the script verbatim, so it must be
	    // a JavaScript expression: 0, 1 and "'<b>x</b>'" give
	    // "document.elements[0].insertAdjacentHTML (1,'<b>x</b>')".
	    if ((html_code.length()>0)&&(elem>-1)&&(position>-1)&&(position<5)) {
	    	String java_s = "javascript:document.elements["+elem+"].insertAdjacentHTML ("+position+","+html_code+");";
	    	myWebView.loadUrl(java_s);
	    }
	}
	//24 	Set Navigation Mode (Int16Type mode)
	private void SetNavMode(CActExtension act) {
	    // Read by shouldOverrideUrlLoading on each link.
	    webNavMode = act.getParamExpression(rh, 0);
	}
	//25 	Set UserAgent (String user_agent)
	private void SetUserAgent(CActExtension act) {
	    String u_agent = act.getParamExpString(rh, 0);
	    // Applies to requests made after the change.
	    myWebView.getSettings().setUserAgentString(u_agent);
	}
	//26 	Download and Save as (String URL, String DirPath, String FileName)
	private void DownloadURL(CActExtension act) {
		String url = act.getParamExpString(rh, 0);
	    String folder = act.getParamExpString(rh, 1);
	    String filename = act.getParamExpString(rh, 2);
	    // With separator "/", folder "a" and empty filename give "a/" (length 2, rejected) while
	    // "a/b" is accepted; the download runs on an AsyncTask given url and path.
	    String path = folder + File.separator + filename;
	    if (path.length()>2 && url.length()>0) {
	    	DownloadFile downloadFile = new DownloadFile();
	    	downloadFile.execute(url,path);
	    }
	}


	// ------------------------------------------------------------------
	// Expressions
	// ------------------------------------------------------------------

	//0 	Get HTML transaction error code (Int32Type mode)
	private CValue GetErrorVal() {
	    // Last WebView error code; DownloadFile sets 0 on success and 404 on any exception.
	    expRet.forceInt(webError);
	    return expRet;
	}
	//1 	Get Status Text Message (String)
	private CValue GetStatusStr() {
		// Queries window.status through the bridge and blocks; StatusResult also raises
		// ONSTATUSCHANGE, and the result is "" when the page is unfinished or the wait times out.
		webStatStr = "";
		if (webViewPreviousState==PAGE_FINISHED) {
			webWait = true;
			new WebWaiter( WEBDELAY );
			myWebView.loadUrl("javascript:window.HTMLOUT.GetStatus(window.status);");
			webHolding();
		}
		expRet.forceString(webStatStr);
		return expRet;
	}
	//2 	Get Current URL (String)
	private CValue GetCurrentURL() {
		expRet.forceString("");
		// getOriginalUrl gives the URL first requested for the current page, while
		// GetNavigatetURL's getUrl gives the current one.
		if (myWebView!=null) expRet.forceString( myWebView.getOriginalUrl());
		return expRet;
	}
	//3 	Get Navigated URL (String)
	private CValue GetNavigatetURL() {
		expRet.forceString("");
		if (myWebView!=null) expRet.forceString( myWebView.getUrl());
		return expRet;
	}
	//4 	Get Last Clicked URL (String)
	private CValue GetLastClicked() {
	    expRet.forceString("");
	    if (webLastClick!=null) expRet.forceString( webLastClick );
	    return expRet;
	}
	//5 	Get HTML Source (String)
	private CValue GetHTMLSource() {
		webSource = "";
		if (webViewPreviousState==PAGE_FINISHED) {
			webWait = true;
			new WebWaiter( WEBDELAY );
			// innerHTML excludes the html element itself, so the source is rebuilt with a bare
			// <html> wrapper without its attributes.
			myWebView.loadUrl("javascript:window.HTMLOUT.GetHTMLSource('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
			webHolding();
		}
		expRet.forceString(webSource);
		return expRet;
	}
	//6 	Get Last Snipped Result (String)
	private CValue GetExecuteSnippet() {
	    expRet.forceString("");//def
	    if (webSnippet!=null) expRet.forceString( webSnippet );
	    return expRet;
	}
	//7 	Get Call Function Int (String ToExecute, String Argument)
	private CValue GetCallFunctionInt() {
	    // Both parameters are read before any check so the runtime's parameter order is consumed;
	    // "f" and "2" load "javascript:window.HTMLOUT.ExecuteIntValue(f(2));" and IntResult parses
	    // the returned text.
	    String zfunction = ho.getExpParam().getString();
	    String zargument = ho.getExpParam().getString();
	    webIntRes = 0;
	    if ((webViewPreviousState==PAGE_FINISHED)&&(zfunction.length()>0)) {
	        if (zargument.length()>0) zfunction = "javascript:window.HTMLOUT.ExecuteIntValue("+zfunction+"("+zargument+"));";
	        else zfunction = "javascript:window.HTMLOUT.ExecuteIntValue("+zfunction+");";
	        webWait = true;
	        new WebWaiter( WEBDELAY );
	        myWebView.loadUrl(zfunction);
	        webHolding();
	    }
	    expRet.forceInt(webIntRes);
	    return expRet;
	}
	//8 	Get Call Function Float (String ToExecute, String Argument)
	private CValue GetCallFunctionFloat() {
	    String zfunction = ho.getExpParam().getString();
	    String zargument = ho.getExpParam().getString();
	    webFloatRes = 0;
	    if ((webViewPreviousState==PAGE_FINISHED)&&(zfunction.length()>0)) {
	        // Same construction as GetCallFunctionInt, routed to FloatResult; the 0 set above is
	        // returned on timeout or bad text.
	        if (zargument.length()>0) zfunction = "javascript:window.HTMLOUT.ExecuteFloatValue("+zfunction+"("+zargument+"));";
	        else zfunction = "javascript:window.HTMLOUT.ExecuteFloatValue("+zfunction+");";
	        webWait = true;
	        new WebWaiter( WEBDELAY );
	        myWebView.loadUrl(zfunction);
	        webHolding();
	    }
	    expRet.forceDouble(webFloatRes);
	    return expRet;
	}
	//9 	Get Call Function String (String ToExecute, String Argument)
	private CValue GetCallFunctionStr() {
		webStrRes = "";
	    String zfunction = ho.getExpParam().getString();
	    String zargument = ho.getExpParam().getString();
	    if ((webViewPreviousState==PAGE_FINISHED)&&(zfunction.length()>0)) {
	        // Same construction, routed to StrResult through ExecuteStrValue.
	        if (zargument.length()>0) zfunction = "javascript:window.HTMLOUT.ExecuteStrValue("+zfunction+"("+zargument+"));";
	        else zfunction = "javascript:window.HTMLOUT.ExecuteStrValue("+zfunction+");";
	        webWait = true;
	        new WebWaiter( WEBDELAY );
	        myWebView.loadUrl(zfunction);
	        webHolding();
	    }
	    expRet.forceString(webStrRes);
	    return expRet;
	}
	//10   Get Web Page Width (Int32Type mode)
	private CValue GetWebPageWidth() {
	    // Width recorded by the query in onPageFinished; 0 until a page with API above 7 has
	    // finished.
	    expRet.forceInt(webWidth);
	    return expRet;
	}
	//11   Get Web Page Height (Int32Type mode)
	private CValue GetWebPageHeight() {
		expRet.forceInt(webHeight);
	    return expRet;
	}
	//12   Get Web Optical Zoom (Double mode)
	private CValue GetWebOpticalZoom() {
	    float webvZoom = 0;
	    // Current WebView scale, or 0 when there is no view.
	    if (myWebView != null) webvZoom = myWebView.getScale();        
	    expRet.forceDouble(webvZoom);
	    return expRet;
	}
	//13   Get Form Item (String Name)
	private CValue GetFormItem() {
		webStrRes = "";
	    String item_name = ho.getExpParam().getString();
	    // Requires a view, no pending loads and a finished page; the name goes inside single
	    // quotes and the first element with that name supplies its value.
	    if ((myWebView != null)&&(webCount==0)&&(webViewPreviousState==PAGE_FINISHED)&&(item_name.length()>0)) {
	        String xfunction = "javascript:window.HTMLOUT.GetDOMInfo(document.getElementsByName('"+item_name+"')[0].value);";
	        webWait = true;
	        new WebWaiter( WEBDELAY );
	        myWebView.loadUrl(xfunction);
	        webHolding();
	    }        
	    expRet.forceString(webStrRes);
	    return expRet;
	}
	//14   Get Tag ID (String TagID)
	private CValue GetTagId() {
		webStrRes = "";
	    String tagname = ho.getExpParam().getString();
	    if ((myWebView != null)&&(webCount==0)&&(webViewPreviousState==PAGE_FINISHED)&&(tagname.length()>0)) {
	        // Returns sourceIndex of the first element with the tag name, through GetDOMInfo.
	        String xfunction = "javascript:window.HTMLOUT.GetDOMInfo(document.getElementsByTagName('"+tagname+"')[0].sourceIndex);";
	        webWait = true;
	        new WebWaiter( WEBDELAY );
	        myWebView.loadUrl(xfunction);
	        webHolding();
	    }        
	    expRet.forceString(webStrRes);
	    return expRet;
	}
	//15   Get Text Content By ID (String TagName, String TagID, int item)
	private CValue GetTextId() {
		webStrRes = "";
	    String tagname = ho.getExpParam().getString();
	    String id = ho.getExpParam().getString();
	    // The third parameter is read and discarded to keep parameter order; tagname is only
	    // checked for being non-empty, and the element is found by id alone.
	    ho.getExpParam().getInt();
	    if ((myWebView != null)&&(webCount==0)&&(webViewPreviousState==PAGE_FINISHED)&&(tagname.length()>0)&&(id.length()>0)) {
	        String xfunction = "javascript:window.HTMLOUT.GetDOMInfo(document.getElementById('"+id+"').textContent);";
	        webWait = true;
	        new WebWaiter( WEBDELAY );
	        myWebView.loadUrl(xfunction);
	        webHolding();
	    }        
	    expRet.forceString(webStrRes);
	    return expRet;
	}
	//16   Get Text Content By Class (String TagName, String ClassName, int item)
	private CValue GetTextClass() {
		webStrRes = "";
	    String tagname = ho.getExpParam().getString();
	    String cls = ho.getExpParam().getString();
	    // item indexes into the elements of the class, so 0 is the first.
	    int item = ho.getExpParam().getInt();
	    if ((myWebView != null)&&(webViewPreviousState==PAGE_FINISHED)&&(tagname.length()>0)&&(cls.length()>0)) {
	        String xfunction = "javascript:window.HTMLOUT.GetDOMInfo(document.getElementsByClassName('"+cls+"')["+item+"].textContent);";
	        webWait = true;
	        new WebWaiter( WEBDELAY  );
	        myWebView.loadUrl(xfunction);
	        webHolding();
	    }        
	    expRet.forceString(webStrRes);
	    return expRet;
	}                                                
	//17   Get Web Progress (Double mode)
	//GETWEBPROG); //defined inline
	//18   Get User Agent (String)
	private CValue GetUserAgent() {
		webStrRes = "";
		// Reads the current user agent from settings, so it reflects SetUserAgent.
		if (myWebView != null) webStrRes = myWebView.getSettings().getUserAgentString();
	    expRet.forceString(webStrRes);
	    return expRet;
	}


	/**
	 * Blocks the calling thread until the bridge callback or the WebWaiter timer clears webWait;
	 * every caller starts a WebWaiter first, bounding the wait by its delay.
	 */
	private void webHolding() {
		while (webWait){ //holding till value is ok
		}
	}

	//custom class for dealing with Java <-> JavaScript token usage
	final class MyJavaScriptInterface {
		/**
		 * Each annotated method is callable from page script as window.HTMLOUT.<name> and forwards
		 * its text to the matching result handler.
		 */
		@JavascriptInterface 
		public void GetStatus(String htmlStatus) {
			StatusResult(htmlStatus);
		}
		@JavascriptInterface 
		public void GetHTMLSource(String htmlResult) {
			SourceResult(htmlResult);
		}
		/**
		 * Fills webSnippet, which GetExecuteSnippet returns.
		 */
		@JavascriptInterface 
		public void Execute(String htmlResult) {
			SnippetResult(htmlResult);
		}
		@JavascriptInterface 
		public void ExecuteStrValue(String htmlResult) {
			StrResult(htmlResult);
		}
		@JavascriptInterface 
		public void ExecuteIntValue(String htmlResult) {
			IntResult(htmlResult);
		}
		@JavascriptInterface 
		public void ExecuteFloatValue(String htmlResult) {
			FloatResult(htmlResult);
		}
		/**
		 * Shares StrResult with ExecuteStrValue, so DOM queries land in webStrRes.
		 */
		@JavascriptInterface 
		public void GetDOMInfo(String htmlResult) {
			StrResult(htmlResult);
		}
		@JavascriptInterface 
		public void GetPageWidth(String htmlResult) {
			WidthResult(htmlResult);
		}
	}

	// Wait timer
	private class WebWaiter {

		/**
		 * Each WebWaiter owns its own Timer thread, cancelled after its single task runs.
		 */
		Timer timer;

		public WebWaiter(int milliseconds) {
			timer = new Timer();
			timer.schedule(new WaitTask(), milliseconds);
		}

		class WaitTask extends TimerTask {
			public void run() {
				// After the delay the wait is released whether or not the page answered.
				webWait = false;
				timer.cancel(); //Terminate the timer thread
			}
		}
	}

	/**
	 * Downloads a URL to a file on a background thread; parameters are the URL and the target
	 * path, and success returns the path.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {
		public int getFileSizeAtURL(URL url)
		{
			// Reads Content-Length over a separate HTTP connection; any exception, including a
			// non-HTTP URL failing the cast, leaves -1.
			int filesize = -1;
			try
			{
				HttpURLConnection http = (HttpURLConnection)url.openConnection();
				filesize = http.getContentLength();
				http.disconnect();
			}
			catch(Exception e)
			{

			}

			return filesize;
		}
		@Override
		protected String doInBackground(String... aurl) {
			try
			{
				URL url = new URL(aurl[0]);
				int fileLength = getFileSizeAtURL(url);
				URLConnection connection = url.openConnection();
				connection.connect();
				
				
				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(aurl[1]);


				// Copies in 4096-byte chunks.
				byte data[] = new byte[4096];
				long total = 0;
				int count;

				while ((count = input.read(data)) != -1)
				{
					total += count;
					publishProgress((int) ((total * 100) / fileLength));

					output.write(data, 0, count);

					// Progress is updated only when the length is known: 2048 of 8192 bytes gives
					// 25.
					if (count > 0 && fileLength > 0) {
						webProgress = (int)(((total * 100) / (float)fileLength));
						ho.pushEvent(ONPROGRESS,0);
						webStatus |= WEBPROGRESS;
					}

				}

				// flush and close the streams
				output.flush();
				output.close();
				input.close();

				// Success when fewer than 5 bytes remain against the reported length: 8192 of 8192
				// gives 0; with an unknown length of -1 the difference is negative and also
				// passes.
				if (fileLength-total < 5) {
					webProgress = 100.0;
					ho.pushEvent(ONPROGRESS,0);
					webStatus |= WEBPROGRESS;
					webStatus |= WEBLOADED;
					webError = 0;
					ho.pushEvent(ONLOADCOMPLETE,0);
					return aurl[1];
				}

			}
			catch (Exception e) {
				// Any exception during the download reports error 404 and raises ONERROR.
				e.printStackTrace();
				webError = 404;
				webStatus |= WEBERROR;
				ho.pushEvent(ONERROR,0);
			}
			return null;
		}



	}

}
