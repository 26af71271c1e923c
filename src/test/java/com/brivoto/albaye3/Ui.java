package com.brivoto.albaye3;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives MainActivity as a user would: starts it, finds its views by their words, taps and types. */
final class Ui {
  private Ui() {}

  static ActivityController<MainActivity> launch(Intent intent) {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
    settle();
    return c;
  }

  static MainActivity start() {
    return launch(new Intent(Intent.ACTION_MAIN)).get();
  }

  /** Runs what the main thread has due, the splash fade included. */
  static void settle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
  }

  static WebView web(MainActivity a) {
    return a.findViewById(R.id.web);
  }

  static String lastUrl(MainActivity a) {
    return shadowOf(web(a)).getLastLoadedUrl();
  }

  /** The page has loaded, as the WebView tells its client. */
  static void pageFinished(MainActivity a, String url) {
    shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), url);
    settle();
  }

  static boolean shown(MainActivity a, int id) {
    return a.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /** The visible text view (or field, by its hint) that shows these words, or null. */
  static TextView find(View v, String words) {
    if (v.getVisibility() != View.VISIBLE) return null;
    if (v instanceof TextView) {
      TextView t = (TextView) v;
      if (words.contentEquals(t.getText()) || (t instanceof EditText && words.contentEquals(String.valueOf(t.getHint())))) return t;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        TextView t = find(((ViewGroup) v).getChildAt(i), words);
        if (t != null) return t;
      }
    }
    return null;
  }

  static boolean shows(MainActivity a, String words) {
    return find(a.getWindow().getDecorView(), words) != null;
  }

  static void tap(MainActivity a, String words) {
    TextView t = find(a.getWindow().getDecorView(), words);
    assertNotNull("no \"" + words + "\" on screen", t);
    View v = t; // a touch goes to the nearest view that takes clicks
    while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
    v.performClick();
    settle();
  }

  static void type(MainActivity a, String hint, String text) {
    TextView t = find(a.getWindow().getDecorView(), hint);
    assertNotNull("no field \"" + hint + "\" on screen", t);
    t.setText(text);
  }

  /** Waits for the stand-in API's reply, which the app hands to the main thread, until done holds. */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      Thread.sleep(20);
    }
    fail("no reply in time");
  }
}
