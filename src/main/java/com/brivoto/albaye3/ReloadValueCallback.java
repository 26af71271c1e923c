/*
 * Receives a string value and reloads the held WebView when that text contains reload.
 */
package com.brivoto.albaye3;

import android.webkit.ValueCallback;
import android.webkit.WebView;

class ReloadValueCallback implements ValueCallback<String> {
  final MainActivity activity;
  final WebView view;

  ReloadValueCallback(MainActivity activity, WebView view) {
    this.activity = activity;
    this.view = view;
  }

  @Override
  public void onReceiveValue(String value) {
    // A null value is ignored; a match at any position counts, so "no reload" also triggers a
    // reload.
    if (value != null && value.indexOf("reload") >= 0) view.reload();
  }
}
