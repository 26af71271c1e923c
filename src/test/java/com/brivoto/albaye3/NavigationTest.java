/*
 * Starts the app with a saved session and shop name, then drives the bottom tabs, the account
 * screen, logout and the back key through Ui. A tab counts as active when its text colour is
 * R.color.accent, and the inactive one carries 0xFF8FA3BD. The logout tests check that the session
 * keys, the cookie on START and the pages' web storage are cleared.
 */
package com.brivoto.albaye3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebStorage;

/** The bottom tabs, the account screen and logout, and the back key. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
  private static final String START = "https://api.shop-platform.example/app";

  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE);
  }

  private static MainActivity startWithSession() {
    prefs().edit().putString("sess", "seller-session-0001").putString("shop_name", "دكان سعاد").apply();
    return Ui.start();
  }

  private static int tabColour(MainActivity a, int i) {
    return ((TextView) ((LinearLayout) a.findViewById(R.id.navBar)).getChildAt(i)).getCurrentTextColor();
  }

  /**
   * Sends the down and the up event of one back press, then settles the main looper so that work
   * the activity posted runs before the assertions.
   */
  private static void back(MainActivity a) {
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    Ui.settle();
  }

  @Test
  public void tabsOpenDashboardAndAccount() {
    MainActivity a = startWithSession();
    int accent = a.getColor(R.color.accent);
    Ui.tap(a, "حسابي");
    assertTrue(Ui.shows(a, "انت داخل على: دكان سعاد"));
    assertFalse(Ui.shown(a, R.id.web));
    assertEquals(accent, tabColour(a, 1));
    assertEquals(0xFF8FA3BD, tabColour(a, 0));
    // Moves the page off START so the next assertion proves that the dashboard tab loads START
    // again.
    Ui.web(a).loadUrl("about:blank");
    Ui.tap(a, "اللوحة");
    assertEquals(START, Ui.lastUrl(a));
    assertTrue(Ui.shown(a, R.id.web));
    assertFalse(Ui.shown(a, R.id.nativeLayer));
    assertEquals(accent, tabColour(a, 0));
  }

  @Test
  public void accountScreenWithAndWithoutSession() {
    MainActivity a = startWithSession();
    Ui.tap(a, "حسابي");
    Ui.tap(a, "تسجيل الخروج");
    assertTrue(Ui.shows(a, "سجّل المتجر"));
    assertFalse(Ui.shown(a, R.id.navBar));
    assertEquals("", prefs().getString("sess", ""));
    assertEquals("", prefs().getString("shop_name", ""));

    Ui.tap(a, "بتشتري؟");
    Ui.type(a, "الصق رابط المتجر", "https://api.shop-platform.example/s/shop12");
    Ui.tap(a, "افتح المتجر");
    // Entered as a buyer with no session, so the account tab offers sign-up and login instead of a
    // shop name, and the shop-code choice opens the login layer.
    Ui.tap(a, "حسابي");
    assertTrue(Ui.shows(a, "سجّل متجرك"));
    assertTrue(Ui.shows(a, "عندي حساب — دخول"));
    Ui.tap(a, "عندي كود متجر");
    assertTrue(Ui.shown(a, R.id.loginLayer));
    assertFalse(Ui.shown(a, R.id.nativeLayer));
  }

  /** Counts wipes of the pages' web storage, which Robolectric's WebStorage ignores. */
  @Implements(WebStorage.class)
  public static class CountingWebStorage extends ShadowWebStorage {
    /**
     * Static, so it outlives a single test; backAfterLogoutOpensDashboardSignedOut zeroes it
     * before counting.
     */
    static int wipes;
    @Implementation protected void deleteAllData() { wipes++; }
  }

  @Test
  @Config(shadows = CountingWebStorage.class)
  public void backAfterLogoutOpensDashboardSignedOut() {
    MainActivity a = startWithSession();
    // Plants a session cookie on START so the test can see logout remove it.
    CookieManager.getInstance().setCookie(START, "bs_sess=seller-session-0001");
    CountingWebStorage.wipes = 0;
    Ui.tap(a, "حسابي");
    Ui.tap(a, "تسجيل الخروج");
    // Back from the signed-out form loads START, with the cookie gone and web storage wiped
    // exactly once.
    back(a);
    assertEquals(START, Ui.lastUrl(a));
    assertNull(CookieManager.getInstance().getCookie(START));
    assertEquals(1, CountingWebStorage.wipes);
  }

  @Test
  public void backLeavesFormThenWalksHistoryThenLeaves() {
    MainActivity a = startWithSession();
    Ui.tap(a, "حسابي");
    Ui.web(a).loadUrl("about:blank");
    back(a);
    assertEquals(START, Ui.lastUrl(a));
    assertTrue(Ui.shown(a, R.id.web));
    assertFalse(a.isFinishing());
    // Robolectric's WebView keeps no history of its own, so canGoBack is set by hand. With
    // history, the key calls goBack once and the activity stays; without it, the activity
    // finishes.
    shadowOf(Ui.web(a)).setCanGoBack(true);
    back(a);
    assertEquals(1, shadowOf(Ui.web(a)).getGoBackInvocations());
    assertFalse(a.isFinishing());
    shadowOf(Ui.web(a)).setCanGoBack(false);
    back(a);
    assertTrue(a.isFinishing());
  }
}
