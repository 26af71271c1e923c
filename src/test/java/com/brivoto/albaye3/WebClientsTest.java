/*
 * Calls MainActivity's WebViewClient and WebChromeClient directly, taken from Robolectric's
 * WebView shadow, with the test playing the page's part for links, downloads, file choosing,
 * location, load errors, progress and lifecycle. Started activities are read with
 * getNextStartedActivity, which takes each intent off the queue, so every check sees only the
 * latest step's intent. The Cookies shadow replaces CookieManager for the whole class so that the
 * flush on pause can be counted.
 */
package com.brivoto.albaye3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Links, downloads, file upload, location, the offline page, progress and lifecycle: the WebView's clients, the test playing the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.Cookies.class)
public class WebClientsTest {
  private static final String START = "https://api.shop-platform.example/app";

  private static WebViewClient client(MainActivity a) {
    return shadowOf(Ui.web(a)).getWebViewClient();
  }

  private static WebChromeClient chrome(MainActivity a) {
    return shadowOf(Ui.web(a)).getWebChromeClient();
  }

  /**
   * Returns false when the WebView should load the URL itself and true when the app has handled
   * it.
   */
  private static boolean tapLink(MainActivity a, String url) {
    return client(a).shouldOverrideUrlLoading(Ui.web(a), url);
  }

  private static Intent opened(MainActivity a) {
    return shadowOf(a).getNextStartedActivity();
  }

  @Test
  public void linksAndDownloads() {
    MainActivity a = Ui.start();
    // The API host, the bare domain and another subdomain stay in the WebView; a foreign host and
    // tel: go out as ACTION_VIEW intents.
    assertFalse(tapLink(a, "https://api.shop-platform.example/d"));
    assertFalse(tapLink(a, "https://shop-platform.example/"));
    assertFalse(tapLink(a, "https://cdn.shop-platform.example/x"));
    assertTrue(tapLink(a, "https://maps.example.com/place"));
    assertEquals(Uri.parse("https://maps.example.com/place"), opened(a).getData());
    assertTrue(tapLink(a, "tel:01012345678"));
    assertEquals(Intent.ACTION_VIEW, opened(a).getAction());
    assertTrue(tapLink(a, "app://reload"));
    assertEquals(START, Ui.lastUrl(a));

    shadowOf(Ui.web(a)).getDownloadListener().onDownloadStart("https://files.example/list.pdf", "", "", "application/pdf", 1);
    assertEquals(Uri.parse("https://files.example/list.pdf"), opened(a).getData());
    // A blob: download starts no activity, so opened returns null.
    shadowOf(Ui.web(a)).getDownloadListener().onDownloadStart("blob:https://api.shop-platform.example/1", "", "", "", 1);
    assertNull(opened(a));

    // With checkActivities on, startActivity throws when nothing resolves the intent, and the app
    // shows a toast instead.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertTrue(tapLink(a, "whatsapp://send?text=hi"));
    assertEquals("مش قادر أفتح اللينك ده", ShadowToast.getTextOfLatestToast());
  }

  /**
   * Only the mode and the accept types vary; the other getters return false or null.
   */
  private static FileChooserParams params(int mode, String... types) {
    return new FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return types; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  @Test
  public void fileUploadOneSeveralOrCancel() {
    MainActivity a = Ui.start();
    // A one-element array so the callbacks can hand out what the page receives.
    Uri[][] got = new Uri[1][];
    Uri photo = Uri.parse("content://media/1");
    Uri pdf = Uri.parse("content://docs/2");

    chrome(a).onShowFileChooser(Ui.web(a), v -> got[0] = v, params(FileChooserParams.MODE_OPEN, "image/*"));
    Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
    // The picking intent sits inside a chooser. A single accept type becomes its type, while
    // several go into EXTRA_MIME_TYPES with multiple selection allowed.
    assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
    assertArrayEquals(new Uri[] {photo}, got[0]);

    chrome(a).onShowFileChooser(Ui.web(a), v -> got[0] = v, params(FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", "application/pdf"));
    chooser = shadowOf(a).getNextStartedActivityForResult().intent;
    Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertArrayEquals(new String[] {"image/*", "application/pdf"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    // Several picks come back as ClipData, and both Uris reach the callback in order.
    ClipData clip = ClipData.newRawUri("", photo);
    clip.addItem(new ClipData.Item(pdf));
    Intent both = new Intent();
    both.setClipData(clip);
    shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, both);
    assertArrayEquals(new Uri[] {photo, pdf}, got[0]);

    chrome(a).onShowFileChooser(Ui.web(a), v -> got[0] = v, params(FileChooserParams.MODE_OPEN));
    // A cancelled pick still answers the callback, with null.
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(got[0]);
  }

  @Test
  public void locationIsDenied() {
    MainActivity a = Ui.start();
    // Collects origin, allow and retain as the callback receives them; location is refused and the
    // refusal is not remembered.
    Object[] answer = new Object[3];
    chrome(a).onGeolocationPermissionsShowPrompt(START, (origin, allow, retain) -> {
      answer[0] = origin;
      answer[1] = allow;
      answer[2] = retain;
    });
    assertArrayEquals(new Object[] {START, false, false}, answer);
  }

  private static WebResourceRequest request(boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(START); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  @Test
  public void offlinePageAndItsRetry() throws Exception {
    MainActivity a = Ui.start();
    // A sub-resource error loads nothing; a main-frame error loads offline.html from the assets.
    client(a).onReceivedError(Ui.web(a), request(false), null);
    assertNull(Ui.lastUrl(a));
    client(a).onReceivedError(Ui.web(a), request(true), null);
    assertEquals("file:///android_asset/offline.html", Ui.lastUrl(a));
    try (InputStream in = a.getAssets().open("offline.html")) {
      assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("href=\"app://reload\""));
    }
    assertTrue(tapLink(a, "app://reload"));
    assertEquals(START, Ui.lastUrl(a));
  }

  @Test
  public void progressBarFollowsLoading() {
    MainActivity a = Ui.start();
    ProgressBar bar = a.findViewById(R.id.progress);
    // Partial progress shows the bar at that value and 100 hides it; a finished page also hides
    // it, even after progress 70.
    chrome(a).onProgressChanged(Ui.web(a), 40);
    assertTrue(Ui.shown(a, R.id.progress));
    assertEquals(40, bar.getProgress());
    chrome(a).onProgressChanged(Ui.web(a), 100);
    assertFalse(Ui.shown(a, R.id.progress));
    chrome(a).onProgressChanged(Ui.web(a), 70);
    client(a).onPageFinished(Ui.web(a), START);
    assertFalse(Ui.shown(a, R.id.progress));
  }

  @Test
  public void historySurvivesRotationAndCookiesAreFlushedOnPause() {
    ActivityController<MainActivity> c = Ui.launch(new Intent(Intent.ACTION_MAIN));
    // Two pushed entries let the test see, after recreate, that both the last URL and a back step
    // survive.
    shadowOf(Ui.web(c.get())).pushEntryToHistory(START);
    shadowOf(Ui.web(c.get())).pushEntryToHistory(START + "/orders");
    RecordingWebView.Cookies.flushes = 0;
    // Pausing flushes the cookie store once; the counter was zeroed just before.
    c.pause();
    assertEquals(1, RecordingWebView.Cookies.flushes);
    c.resume();
    c.recreate();
    WebView web = Ui.web(c.get());
    assertEquals(START + "/orders", web.getUrl());
    assertTrue(web.canGoBack());
    assertFalse(Ui.shown(c.get(), R.id.nativeLayer));
  }
}
