/*
 * Defers a call to showCustomerStore on the held activity until run is invoked.
 */
package com.brivoto.albaye3;

class ShowCustomerStoreRunnable implements Runnable {
  final MainActivity activity;

  ShowCustomerStoreRunnable(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.showCustomerStore();
  }
}
