/*
 * Exercises the ways in that end on a page: a buyer pasting a store link, a custom-scheme link
 * carrying a k code, a share link delivered to a running activity, and the code panel's skip
 * button. Each test judges the result by the WebView's last loaded URL and by whether the WebView,
 * the tabs and the overlay layers are visible.
 */
package com.brivoto.albaye3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The buyer's store link, deep links and the code panel's skip: the ways in that end on a page. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
  private static final String BASE = "https://api.shop-platform.example";

  @Test
  public void buyerOpensStoreLink() {
    MainActivity a = Ui.start();
    Ui.tap(a, "بتشتري؟");
    Ui.type(a, "الصق رابط المتجر", "shop12");
    Ui.tap(a, "افتح المتجر");
    // A bare shop name only brings up a hint and loads nothing; the full link then loads as given,
    // with the tabs and no overlay.
    assertTrue(Ui.shows(a, "الصق الرابط كامل زي ما وصلك"));
    assertFalse(Ui.shown(a, R.id.web));
    Ui.type(a, "الصق رابط المتجر", BASE + "/s/shop12");
    Ui.tap(a, "افتح المتجر");
    assertEquals(BASE + "/s/shop12", Ui.lastUrl(a));
    assertTrue(Ui.shown(a, R.id.web));
    assertTrue(Ui.shown(a, R.id.navBar));
    assertFalse(Ui.shown(a, R.id.nativeLayer));
  }

  @Test
  public void codeLinkOpensStartPageAndRechecksSession() {
    // The k value is appended to the start page URL and saved as mgr_code in the preferences.
    MainActivity a = Ui.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("albaye3://open?k=noor-mgr-7731"))).get();
    assertEquals(BASE + "/app?k=noor-mgr-7731", Ui.lastUrl(a));
    assertTrue(Ui.shown(a, R.id.web));
    assertEquals("noor-mgr-7731", RuntimeEnvironment.getApplication()
        .getSharedPreferences("app", Context.MODE_PRIVATE).getString("mgr_code", ""));
    Ui.pageFinished(a, BASE + "/app?k=noor-mgr-7731");
    // Three seconds of main-thread time pass before the last evaluated script's callback is
    // answered with an empty JS string; the app then shows the login layer with a message.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    shadowOf(Ui.web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
    assertTrue(Ui.shown(a, R.id.loginLayer));
    assertTrue(Ui.shows(a, "الجلسة انتهت. ادخل الكود تاني."));
  }

  @Test
  public void shopLinkArrivingOverSignupFormOpensShopPage() {
    ActivityController<MainActivity> c = Ui.launch(new Intent(Intent.ACTION_MAIN));
    // newIntent hands the link to the activity that is already showing the sign-up form; its s
    // value, shop12, becomes the page BASE + /s/shop12.
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://share-links.example/l/seller?s=shop12")));
    MainActivity a = c.get();
    assertEquals(BASE + "/s/shop12", Ui.lastUrl(a));
    assertTrue(Ui.shown(a, R.id.web));
    assertFalse(Ui.shown(a, R.id.nativeLayer));
  }

  @Test
  public void skippingCodePanelOverSignupShowsStartPage() {
    MainActivity a = Ui.start();
    Ui.pageFinished(a, BASE + "/app");
    Ui.tap(a, "دخول بالكود");
    Ui.tap(a, "تخطي");
    assertEquals(BASE + "/app", Ui.lastUrl(a));
    assertTrue(Ui.shown(a, R.id.web));
    assertFalse(Ui.shown(a, R.id.nativeLayer));
    assertFalse(Ui.shown(a, R.id.loginLayer));
  }
}
