/*
 * Plays the page for MainActivity. finish reports a URL as loaded, lets 2.2 seconds of main-thread
 * time pass so the scripts the app posts get evaluated, and returns the RecordingWebView shadow,
 * which holds every script so far. The tests count script texts and answer callbacks with JSON
 * strings to see what the app injects on its start page, on /d pages and on other hosts.
 */
package com.brivoto.albaye3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** What every finished page gets; the test plays the page, answering the app's scripts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PageSetupTest {
  private static final String BASE = "https://api.shop-platform.example";
  private static final String SESS = "seller-session-0001";

  private static MainActivity startWithSession(boolean profileDone) {
    RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE).edit()
        .putString("sess", SESS).putBoolean("profile_done", profileDone).apply();
    return Ui.start();
  }

  private static RecordingWebView finish(MainActivity a, String url) {
    Ui.pageFinished(a, url);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
    return Shadow.extract(Ui.web(a));
  }

  @Test
  public void dashboardGetsSessionWithOneReload() {
    MainActivity a = startWithSession(false);
    RecordingWebView page = finish(a, BASE + "/app");
    // The session goes into the page's localStorage once. A "reload" answer reloads the page, and
    // an "ok" answer after the second load does not reload it again.
    assertEquals(1, page.count("localStorage.setItem('bs_sess',\"" + SESS + "\")"));
    page.callbackOf("bs_sess").onReceiveValue("\"reload\"");
    assertEquals(1, page.getReloadInvocations());
    finish(a, BASE + "/app").callbackOf("bs_sess").onReceiveValue("\"ok\"");
    assertEquals(1, page.getReloadInvocations());
    // These counts add up over both loads of /app, because the shadow keeps every script.
    assertEquals(2, page.count("createTreeWalker"));
    assertEquals(6, page.count("/l/seller"));
    assertEquals(0, page.count("__satx"));
    assertTrue(Ui.shown(a, R.id.topCard));
    assertEquals("كمّل بيانات متجرك", ((TextView) a.findViewById(R.id.cardLabel)).getText().toString());
    // With profile_done false, the top card asks for the profile and the WebView gets a positive
    // top margin below it.
    assertTrue(((ViewGroup.MarginLayoutParams) Ui.web(a).getLayoutParams()).topMargin > 0);
  }

  @Test
  public void scriptsOnlyWhereTheyBelong() {
    MainActivity a = startWithSession(true);
    // A page on another host gets neither session script and no top card.
    RecordingWebView page = finish(a, "https://elsewhere.example/page");
    assertEquals(0, page.count("bs_sess"));
    assertEquals(0, page.count("bs_csess"));
    assertFalse(Ui.shown(a, R.id.topCard));
    finish(a, BASE + "/d");
    assertEquals(1, page.count("__satx"));
    // The query string still matches /d, so __satx is injected again.
    finish(a, BASE + "/d?list=1");
    assertEquals(2, page.count("__satx"));
    page.callbackOf("bs_csess").onReceiveValue("\"fix\"");
    assertEquals(1, page.getReloadInvocations());
  }
}
