/*
 * Launches MainActivity through Ui.start once with no sess stored and once with one, then reads
 * which layers are visible. Without a session the splash has faded and only the sign-up form
 * shows, with no bottom tabs and no WebView. With a session the WebView has loaded the /app start
 * page and the first tab is coloured with R.color.accent.
 */
package com.brivoto.albaye3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the launcher opens, for a new user and with a saved seller session. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void newUserLandsOnSignupForm() {
    MainActivity a = Ui.start();
    assertFalse(Ui.shown(a, R.id.splash));
    assertTrue(Ui.shows(a, "رقم الموبايل"));
    assertTrue(Ui.shows(a, "كلمة السر"));
    assertTrue(Ui.shows(a, "سجّل المتجر"));
    assertFalse(Ui.shown(a, R.id.navBar));
    assertFalse(Ui.shown(a, R.id.web));
  }

  @Test
  public void savedSessionOpensStartPageWithTabs() {
    // Stored before Ui.start so the new activity finds a session while it starts up.
    RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE)
        .edit().putString("sess", "saved-session-0123").apply();
    MainActivity a = Ui.start();
    assertEquals("https://api.shop-platform.example/app", Ui.lastUrl(a));
    assertTrue(Ui.shown(a, R.id.web));
    assertFalse(Ui.shown(a, R.id.splash));
    LinearLayout nav = a.findViewById(R.id.navBar);
    assertTrue(Ui.shown(a, R.id.navBar));
    assertEquals(a.getColor(R.color.accent), ((TextView) nav.getChildAt(0)).getCurrentTextColor());
  }
}
