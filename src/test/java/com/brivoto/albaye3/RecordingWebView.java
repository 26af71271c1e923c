/*
 * Shadows WebView so that each evaluateJavascript call is recorded before Robolectric's own shadow
 * handles it, with the script and its callback kept at the same index of two lists. Tests search
 * these by substring: count sees every recorded script, and callbackOf takes the newest match. The
 * nested Cookies shadow hands out one RoboCookieManager whose flush only increments a counter.
 */
package com.brivoto.albaye3;

import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, keeping every script that the app runs in the page with its callback. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  final List<String> scripts = new ArrayList<>();
  final List<ValueCallback<String>> callbacks = new ArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    callbacks.add(callback);
    super.evaluateJavascript(script, callback);
  }

  /** The callback of the last script that holds this text. */
  ValueCallback<String> callbackOf(String text) {
    // Searching backwards returns the callback of the latest load when a page has finished more
    // than once; no match fails the test.
    for (int i = scripts.size() - 1; i >= 0; i--) if (scripts.get(i).contains(text)) return callbacks.get(i);
    throw new AssertionError("no script with " + text);
  }

  int count(String text) {
    int n = 0;
    for (String s : scripts) if (s.contains(text)) n++;
    return n;
  }

  /** The cookie store, counting flushes. */
  @Implements(CookieManager.class)
  public static class Cookies {
    /**
     * Static and never reset here; tests zero it before they count.
     */
    static int flushes;
    private static final CookieManager JAR = new RoboCookieManager() {
      @Override
      public void flush() {
        flushes++;
      }
    };

    @Implementation
    protected static CookieManager getInstance() {
      return JAR;
    }
  }
}
