/*
 * Drives the seller flows through the app's own screens after ShopApi.start() has run once for the
 * class: sign-up, login after logout, activation of an existing shop, shop-code login, profile
 * completion and their error messages. Fields are found by their hints and buttons by their text.
 * Every step that waits on a reply uses Ui.await, which idles the main looper until the condition
 * holds. Results are read from the "app" preferences and from the WebView's last URL.
 */
package com.brivoto.albaye3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import shopapi.ShopApi;

/** Sign-up, login, activation, shop-code login and profile completion, through the app's own screens and the stand-in API. */
@RunWith(RobolectricTestRunner.class)
public class SellerAccountTest {
  private static final String START = "https://api.shop-platform.example/app";

  @BeforeClass
  public static void api() throws Exception {
    ShopApi.start();
  }

  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE);
  }

  /**
   * Fills the sign-up form with this phone and a password the form accepts, submits it and waits
   * until the WebView appears; each caller passes a different phone.
   */
  private static MainActivity signUp(String phone) throws Exception {
    MainActivity a = Ui.start();
    Ui.type(a, "رقم الموبايل", phone);
    Ui.type(a, "كلمة السر", "dokan2024");
    Ui.tap(a, "سجّل المتجر");
    Ui.await(() -> Ui.shown(a, R.id.web));
    return a;
  }

  @Test
  public void signUpSavesSessionAndOpensDashboard() throws Exception {
    MainActivity a = signUp("01055500001");
    assertEquals(START, Ui.lastUrl(a));
    // A new account gets a session of at least ten characters and profile_done false;
    // completedProfileHidesCard relies on that false value to see the card.
    assertTrue(prefs().getString("sess", "").length() >= 10);
    assertFalse(prefs().getBoolean("profile_done", true));
    assertTrue(Ui.shown(a, R.id.navBar));
  }

  @Test
  public void logsInAgainAfterLogout() throws Exception {
    MainActivity a = signUp("01055500002");
    Ui.tap(a, "حسابي");
    Ui.tap(a, "تسجيل الخروج");
    assertEquals("", prefs().getString("sess", ""));
    Ui.tap(a, "عندي حساب — دخول");
    Ui.type(a, "موبايل المتجر", "01055500002");
    Ui.type(a, "كلمة السر", "dokan2024");
    Ui.tap(a, "دخول");
    Ui.await(() -> Ui.shown(a, R.id.web));
    assertTrue(prefs().getString("sess", "").length() >= 10);
  }

  @Test
  public void activatesExistingShop() throws Exception {
    MainActivity a = Ui.start();
    // Switches the form to activation, which adds the field for the code that was received.
    Ui.tap(a, "متجري موجود بالفعل — فعّله هنا");
    Ui.type(a, "رقم الموبايل", "01012345678");
    Ui.type(a, "الكود اللي جالك", "482913");
    Ui.type(a, "كلمة السر", "noor7731");
    Ui.tap(a, "فعّل ودخل");
    Ui.await(() -> Ui.shown(a, R.id.web));
    assertEquals(START, Ui.lastUrl(a));
    // The stored shop name was never typed, so it comes from the reply, and profile_done starts
    // true, unlike after sign-up.
    assertEquals("مكتبة النور", prefs().getString("shop_name", ""));
    assertTrue(prefs().getBoolean("profile_done", false));
  }

  @Test
  public void shopCodeOpensStartPage() throws Exception {
    MainActivity a = Ui.start();
    Ui.pageFinished(a, START);
    Ui.tap(a, "دخول بالكود");
    Ui.type(a, "كود المتجر", "sama-mgr-2046");
    Ui.tap(a, "دخول");
    // Waits for the login layer to close; the code then rides on START as k and is saved as
    // mgr_code.
    Ui.await(() -> !Ui.shown(a, R.id.loginLayer));
    assertEquals(START + "?k=sama-mgr-2046", Ui.lastUrl(a));
    assertTrue(Ui.shown(a, R.id.web));
    assertEquals("sama-mgr-2046", prefs().getString("mgr_code", ""));
  }

  @Test
  public void completedProfileHidesCard() throws Exception {
    MainActivity a = signUp("01055500003");
    Ui.pageFinished(a, START);
    assertTrue(Ui.shown(a, R.id.topCard));
    Ui.tap(a, "كمّل بيانات متجرك");
    Ui.type(a, "اسم المتجر", "دكان سعاد");
    Ui.tap(a, "حفظ");
    Ui.await(() -> !Ui.shown(a, R.id.nativeLayer));
    assertFalse(Ui.shown(a, R.id.topCard));
    // Saving closes the form, hides the card and reloads the WebView once.
    assertEquals(1, shadowOf(Ui.web(a)).getReloadInvocations());
    assertTrue(prefs().getBoolean("profile_done", false));
    assertEquals("دكان سعاد", prefs().getString("shop_name", ""));
  }

  @Test
  public void signUpAndLoginErrors() throws Exception {
    MainActivity a = Ui.start();
    // The first two attempts fail the form's own checks, a four-digit phone and then an all-digit
    // seven-character password, so each message is asserted at once. The later attempts need
    // Ui.await because the refusal comes from the API.
    Ui.type(a, "رقم الموبايل", "0105");
    Ui.type(a, "كلمة السر", "dokan2024");
    Ui.tap(a, "سجّل المتجر");
    assertTrue(Ui.shows(a, "اكتب رقم موبايل صح"));
    Ui.type(a, "رقم الموبايل", "01055500004");
    Ui.type(a, "كلمة السر", "1234567");
    Ui.tap(a, "سجّل المتجر");
    assertTrue(Ui.shows(a, "كلمة السر ٧ خانات على الأقل، وفيها حرف ورقم."));
    Ui.type(a, "رقم الموبايل", "01012345678");
    Ui.type(a, "كلمة السر", "dokan2024");
    Ui.tap(a, "سجّل المتجر");
    Ui.await(() -> Ui.shows(a, "الرقم ده متسجل قبل كده — دوس «عندي حساب»."));

    Ui.tap(a, "عندي حساب — دخول");
    Ui.type(a, "موبايل المتجر", "01122334455");
    Ui.type(a, "كلمة السر", "wrong999");
    Ui.tap(a, "دخول");
    Ui.await(() -> Ui.shows(a, "الرقم أو كلمة السر مش مظبوطين"));
    // A refused login stores no session.
    assertEquals("", prefs().getString("sess", ""));
  }

  @Test
  public void activationErrors() throws Exception {
    MainActivity a = Ui.start();
    Ui.tap(a, "متجري موجود بالفعل — فعّله هنا");
    Ui.type(a, "رقم الموبايل", "01122334455");
    Ui.type(a, "الكود اللي جالك", "111111");
    Ui.type(a, "كلمة السر", "sama2046");
    Ui.tap(a, "فعّل ودخل");
    Ui.await(() -> Ui.shows(a, "الكود غلط أو انتهى. اطلب كود جديد."));
    // Only the phone and the code change, and the password typed before stays; the refusal keeps
    // the WebView hidden.
    Ui.type(a, "رقم الموبايل", "01099999999");
    Ui.type(a, "الكود اللي جالك", "550071");
    Ui.tap(a, "فعّل ودخل");
    Ui.await(() -> Ui.shows(a, "الرقم مش مطابق للمتجر. اكتب نفس رقم المتجر."));
    assertFalse(Ui.shown(a, R.id.web));
  }

  @Test
  public void shopCodeErrors() throws Exception {
    MainActivity a = Ui.start();
    Ui.pageFinished(a, START);
    Ui.tap(a, "دخول بالكود");
    // A two-character code is refused without waiting; an unknown code waits for the reply, keeps
    // the login layer open and stores no mgr_code.
    Ui.type(a, "كود المتجر", "ab");
    Ui.tap(a, "دخول");
    assertTrue(Ui.shows(a, "اكتب الكود اللي جالك من البوت."));
    Ui.type(a, "كود المتجر", "not-a-manager-code");
    Ui.tap(a, "دخول");
    Ui.await(() -> Ui.shows(a, "الكود غلط. راجع الكود اللي جالك من البوت."));
    assertTrue(Ui.shown(a, R.id.loginLayer));
    assertEquals("", prefs().getString("mgr_code", ""));
  }

  @Test
  public void profileErrors() throws Exception {
    // A session value the API does not accept. Saving with an empty name is refused at once, and
    // saving with a name waits for the API's refusal.
    prefs().edit().putString("sess", "expired-session-42").apply();
    MainActivity a = Ui.start();
    Ui.pageFinished(a, START);
    Ui.tap(a, "كمّل بيانات متجرك");
    Ui.tap(a, "حفظ");
    assertTrue(Ui.shows(a, "اكتب اسم المتجر"));
    Ui.type(a, "اسم المتجر", "دكان سعاد");
    Ui.tap(a, "حفظ");
    Ui.await(() -> Ui.shows(a, "الجلسة انتهت — اعمل دخول تاني"));
  }
}
