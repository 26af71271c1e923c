/*
 * Defers a call to showOwnerForm on the held activity until run is invoked.
 */
package com.brivoto.albaye3;

class ShowOwnerFormRunnable implements Runnable {
  final MainActivity activity;

  ShowOwnerFormRunnable(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.showOwnerForm();
  }
}
