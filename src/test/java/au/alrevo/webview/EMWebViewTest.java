/*
 * Drives the web screen through Robolectric shadows. The first test loads a page, forces a
 * connection error, reloads from the warning dialog, answers a file chooser and calls the script
 * bridge registered as "Mobile". The second test denies a geolocation prompt and checks that a
 * failing subresource leaves the page shown. Each step is checked from what the screen asked the
 * platform to do, as recorded by the shadows: loaded URLs, reload counts, started activities,
 * dialogs and toasts.
 */
package au.alrevo.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quametro.android_utilities.R;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class EMWebViewTest
{
	@Test
	public void loadsAPageWarnsOnErrorsReloadsTakesFilesAndTalksToTheScript()
	{
		EMWebView screen = Robolectric.buildActivity(EMWebView.class).setup().get();
		ShadowWebView web = shadowOf(screen._webView);
		// The latest dialog right after setup is the connection warning. It is already showing,
		// with its progress indicator visible, before any page has loaded.
		Dialog warn = ShadowDialog.getLatestDialog();
		assertTrue(warn.isShowing());
		assertEquals(View.VISIBLE, warn.findViewById(R.id.progReload).getVisibility());

		screen._webView.loadUrl("http://127.0.0.1/app");
		assertEquals("http://127.0.0.1/app", web.getLastLoadedUrl());
		WebViewClient client = web.getWebViewClient();
		// The four-argument onReceivedError reports a failure of the main page. The onPageFinished
		// that follows must keep the warning up and fill in its error text rather than hide it.
		client.onReceivedError(screen._webView, WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1/app");
		client.onPageFinished(screen._webView, "http://127.0.0.1/app");
		assertTrue(warn.isShowing());
		assertEquals("¡Error al conectar!", ((TextView) warn.findViewById(R.id.txtDescriptionError)).getText().toString());
		// Pressing reload counts one reload and hides both the web view and the reload button.
		// Only the next onPageFinished, with no error since, dismisses the warning and shows the
		// page again.
		warn.findViewById(R.id.btnReload).performClick();
		assertEquals(1, web.getReloadInvocations());
		assertEquals(View.GONE, screen._webView.getVisibility());
		assertEquals(View.GONE, warn.findViewById(R.id.btnReload).getVisibility());
		client.onPageFinished(screen._webView, "http://127.0.0.1/app");
		assertFalse(warn.isShowing());
		assertEquals(View.VISIBLE, screen._webView.getVisibility());

		AtomicReference<Uri[]> chosen = new AtomicReference<>();
		// The callback only records the picked URIs. The chooser result is replayed through the
		// activity's result path, so the content URI set as the result's data becomes the first
		// element.
		screen.webChromeClient.onShowFileChooser(screen._webView, chosen::set, null);
		Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		assertEquals(Uri.parse("content://media/1"), chosen.get()[0]);

		EMJScriptInterface script = (EMJScriptInterface) web.getJavascriptInterface("Mobile");
		script._ShowMessage("Hola");
		assertEquals("Hola", ShadowToast.getTextOfLatestToast());
		script._SetSizeWindow(360, 640);
		// A global layout triggers the keyboard size check, and idling the main looper runs the
		// posted script call. The size passed to the page here is 0.0.
		screen.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:Mobile._SetKeyBoardSize(0.0);", web.getLastLoadedUrl());
	}

	@Test
	public void asksBeforeAPageUsesTheLocationAndKeepsThePageWhenOneOfItsImagesFails()
	{
		EMWebView screen = Robolectric.buildActivity(EMWebView.class).setup().get();
		Dialog warn = ShadowDialog.getLatestDialog();
		List<Boolean> answers = new ArrayList<>();
		// The prompt must not answer by itself. The callback only fires after an option is picked
		// in the alert dialog, so the list is still empty at this point.
		screen.webChromeClient.onGeolocationPermissionsShowPrompt("http://127.0.0.1", (origin, allow, retain) -> answers.add(allow));
		assertTrue(answers.isEmpty());
		// Pressing the negative button denies the origin. The answer arrives once the looper runs,
		// so the list holds exactly one false.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList(false), answers);

		WebViewClient client = shadowOf(screen._webView).getWebViewClient();
		// The dynamic proxy implements the request with every method returning false. As a result
		// isForMainFrame() is false, and the error counts as one for a subresource rather than for
		// the page.
		WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false);
		client.onReceivedError(screen._webView, image, new WebResourceError()
		{
			@Override public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
			@Override public CharSequence getDescription() { return "not found"; }
		});
		client.onPageFinished(screen._webView, "http://127.0.0.1/app");
		assertFalse(warn.isShowing());
		assertEquals(View.VISIBLE, screen._webView.getVisibility());
	}
}
