/*
 * Wraps the store's web dashboard in a WebView and adds native screens for seller sign-up, login,
 * shop activation, profile completion and a bottom tab bar. onCreate wires the views, WebView
 * settings and clients, then picks the first screen: a deep link, the start page when a saved
 * seller session exists, or the sign-up form. Native forms are rebuilt inside nativeForm on demand
 * and post JSON on background threads through httpJson or httpJsonHdr, whose callbacks run on the
 * UI thread and route into afterSellerAuth, afterAuth or afterCustAuth. Those handlers persist
 * session and shop fields in the "app" preferences, and later page loads read them back to push
 * the seller session into the page's localStorage.
 */
package com.brivoto.albaye3;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One activity hosts both the WebView and a native overlay (nativeLayer/nativeForm); most screens
 * switch between them by toggling visibility, so the WebView keeps its page and history while a
 * form is shown.
 */
public class MainActivity extends Activity {
  /**
   * Request codes tie startActivityForResult and requestPermissions to onActivityResult and
   * onRequestPermissionsResult; any other code falls through to the superclass there.
   */
  private static final int REQ_FILE = 4171;
  private static final int REQ_GEO = 4172;
  /**
   * Appended to the WebView's own user agent and to the fixed User-Agent of native requests, so
   * both kinds of traffic carry the same suffix.
   */
  private static final String UA_TAG = "Albaye3App/2.0";
  private static final String DEEP_SCHEME = "albaye3";
  /**
   * Sets a localStorage flag, adds a style rule that hides the element with id instGate, and hides
   * that element directly; each step has its own try block so one failure does not stop the
   * others.
   */
  private static final String GATE_JS = "(function(){try{localStorage.setItem('ehg_inst','1')}catch(e){};try{var s=document.createElement('style');s.textContent='#instGate{display:none!important}';document.documentElement.appendChild(s);}catch(e){};try{var g=document.getElementById('instGate');if(g){g.style.display='none';}}catch(e){}})()";
  private static final String BASE_URL = "https://api.shop-platform.example";
  private static final String SELLER_LOGIN_URL = "https://api.shop-platform.example/api/app/login";
  private static final String SIGNUP_URL = "https://api.shop-platform.example/api/app/signup";
  private static final String PROFILE_URL = "https://api.shop-platform.example/api/app/profile";
  private static final String INJECT_CSS = "";
  /**
   * Runs in the page: if localStorage holds role 'customer' or any customer session, it deletes
   * bs_csess, forces bs_role to 'merchant' and returns the marker that scrubCustomer checks for;
   * otherwise it returns 'ok', or 'err' when storage throws.
   */
  private static final String SCRUB_JS = "(function(){try{var r=localStorage.getItem('bs_role')||'';var c=localStorage.getItem('bs_csess')||'';if(r==='customer'||c){localStorage.removeItem('bs_csess');localStorage.setItem('bs_role','merchant');return 'fix';}return 'ok';}catch(e){return 'err';}})()";
  // swaps OpenStreetMap tiles for satellite imagery on the map pages
  private static final String SAT_JS = "(function(){try{if(window.__satx)return;window.__satx=1;var E='https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/';function fx(im){try{if(!im||im.tagName!=='IMG')return;var s=im.getAttribute('src')||'';if(s.indexOf('tile.openstreetmap.org')<0)return;if(im.getAttribute('data-sat')==='1')return;var m=s.match(/\\/(\\d+)\\/(\\d+)\\/(\\d+)\\.png/);if(!m)return;im.setAttribute('data-sat','1');im.setAttribute('src',E+m[1]+'/'+m[3]+'/'+m[2]);}catch(e){}}function sc(){try{var a=document.images;for(var i=0;i<a.length;i++)fx(a[i]);}catch(e){}}var mo=new MutationObserver(function(ms){for(var i=0;i<ms.length;i++){var t=ms[i].target;if(t&&t.tagName==='IMG')fx(t);var ad=ms[i].addedNodes;for(var j=0;j<ad.length;j++){var n=ad[j];if(!n||n.nodeType!==1)continue;if(n.tagName==='IMG')fx(n);else if(n.getElementsByTagName){var im=n.getElementsByTagName('img');for(var k=0;k<im.length;k++)fx(im[k]);}}}});mo.observe(document.documentElement,{childList:true,subtree:true,attributes:true,attributeFilter:['src']});sc();setInterval(sc,1500);if(!document.getElementById('satbadge')){var b=document.createElement('div');b.id='satbadge';b.textContent='صور الأقمار: Esri';b.style.cssText='position:fixed;left:8px;bottom:70px;z-index:40;background:#0b1220cc;color:#cbd6e6;font:11px Cairo,sans-serif;padding:3px 7px;border-radius:8px;pointer-events:none';document.body.appendChild(b);}}catch(e){}})()";
  /**
   * With this false, onGeolocationPermissionsShowPrompt denies every origin without asking the
   * user, and the runtime-permission path is never reached.
   */
  private static final boolean GEO = false;
  private WebView web;
  private View splash;

  /**
   * Latch for hideSplash, so the fade animation starts once no matter how many callers ask for it.
   */
  private boolean contentShown = false;
  private ProgressBar progress;
  /**
   * At most one file-chooser request is outstanding; it must be answered exactly once, either in
   * onActivityResult or when a newer chooser replaces it.
   */
  private ValueCallback<Uri[]> pendingFileCallback;
  /**
   * Held while the location permission dialog is up, then answered and cleared in
   * onRequestPermissionsResult.
   */
  private GeolocationPermissions.Callback pendingGeoCallback;
  private String pendingGeoOrigin;
  // --- login gate ---
  private static final String AUTH_URL    = "https://api.shop-platform.example/api/app/auth";
  private static final String START_URL   = "https://api.shop-platform.example/app";
  private static final String CLAIM_URL = "https://api.shop-platform.example/api/app/activate";
  private static final String APPLINK_PATH = "/l/seller";

  /**
   * Manager code restored from the "mgr_code" preference; when non-empty, loadStart appends it to
   * the start URL as k= and onPageFinished checks once whether the page accepted it.
   */
  private String mgrCode = "";
  // === DeepLink مدير المتجر ===
  private static final String APP_HOST   = "api.shop-platform.example";
  private static final String LINK_HOST  = "share-links.example";
  /**
   * Single preferences file shared by all screens; keys used include sess, cust_sess, manage_url,
   * shop_name, profile_done, mode, mgr_code, cust_name and cust_phone.
   */
  private static final String PREF  = "app";
  private static final String K_MANAGE = "manage_url";
  /**
   * False means onPageFinished still owes its one delayed localStorage check for the manager code;
   * the skip button and submitCode set it true, handleDeepLink resets it when a new code arrives.
   */
  private boolean sessionChecked = false;
  private View loginLayer;
  private EditText codeInput;
  private TextView loginErr;
  private Button loginBtn;
  /**
   * Manage URL returned by afterAuth; parseManage derives okey and oactUrl from it, and it
   * survives restarts under K_MANAGE.
   */
  private String manageUrl = "";
  /**
   * Seller session token from afterSellerAuth, persisted under "sess"; its presence decides the
   * start screen, the account screen variant and whether injectSession writes it into the page.
   */
  private String sess = "";
  private String custSess = "";
  private int custTries = 0;
  /**
   * Limits scrubCustomer to two runs for the life of this activity; it is never reset, so a page
   * that keeps returning the marker cannot reload forever.
   */
  private int scrubTries = 0;
  private String custName = "";
  private String custPhone = "";
  private static final String BOT_URL = "";

  /**
   * Owner key and activation URL, both derived by parseManage; an empty oactUrl makes saveInfo
   * skip the network and just continue.
   */
  private String okey = "";
  private String oactUrl = "";
  /**
   * True once the shop profile is complete; while false and a seller session exists, updateCard
   * shows the top card prompting the user to finish it.
   */
  private boolean profileDone = false;
  private static final boolean HIDE_GATE = false;
  private TextView ownerBtn;
  private View topCard;
  private TextView cardLabel;
  /**
   * Counts injectSession attempts, capped at two; reset to zero on every successful seller login
   * and on logout so the new session gets injected.
   */
  private int sessTries = 0;
  private LinearLayout navBar;
  /**
   * Index of the highlighted tab in navItems; -1 leaves every tab in the default colour.
   */
  private int navSel = -1;
  /**
   * Each entry is {label, type, value}, in the same order as the TextViews added to navBar, so a
   * tab's index finds its action.
   */
  private final ArrayList<String[]> navItems = new ArrayList<String[]>();
  /**
   * Two tabs: a web tab loading the relative path /app and a native tab whose value "account"
   * makes openTab call showAccount.
   */
  private static final String NAV_JSON = "[[\"اللوحة\",\"url\",\"/app\"],[\"حسابي\",\"native\",\"account\"]]";
  private View nativeLayer;
  private LinearLayout nativeForm;
  private TextView errText;
  private static final String CUST_LOGIN_URL = "";
  private static final String CUST_REG_URL = "";
  private static final String CUST_BOOK_URL = "";
  private static final String LOGIN_URL = "";
  private static final String REG_URL = "";
  private static final String META_URL = "";
  private static final boolean CUST_WEB = false;
  // feature toggles
  private static final boolean HAS_CUSTOMER = false;
  /**
   * HAS_LOGIN adds the shop-code button and the owner form route; HAS_SESS selects the phone and
   * password account screens over the code-only flow.
   */
  private static final boolean HAS_LOGIN = true;
  private static final boolean HAS_REG = false;
  private static final boolean HAS_SESS = true;

  // "login" pill -> opens the owner code panel
  private static final String PILL_TEXT = "دخول بالكود";
  /**
   * With "login" the pill opens the code panel; any other value falls back to OWNER_URL, and the
   * pill hides when that is empty too.
   */
  private static final String PILL_ACTION = "login";
  private static final String OWNER_URL = "";

  /**
   * Message returned by pwError whenever a new password fails its length, letter or digit rule.
   */
  private static final String PW_MSG = "كلمة السر ٧ خانات على الأقل، وفيها حرف ورقم.";
  /**
   * JSON array of province names parsed by govSpinner; the selected name is what the profile forms
   * send as gov.
   */
  private static final String GOVS_JSON = "[\"القاهرة\",\"الجيزة\",\"الإسكندرية\",\"القليوبية\",\"الدقهلية\",\"الشرقية\",\"المنوفية\",\"الغربية\",\"كفر الشيخ\",\"البحيرة\",\"دمياط\",\"بورسعيد\",\"الإسماعيلية\",\"السويس\",\"شمال سيناء\",\"جنوب سيناء\",\"الفيوم\",\"بني سويف\",\"المنيا\",\"أسيوط\",\"سوهاج\",\"قنا\",\"الأقصر\",\"أسوان\",\"البحر الأحمر\",\"الوادي الجديد\",\"مطروح\"]";
  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // The ids looked up below must exist in activity_main; only ownerBtn and topCard are
    // null-checked, the rest are used directly.
    setContentView(R.layout.activity_main);

    web = findViewById(R.id.web);
    splash = findViewById(R.id.splash);
    progress = findViewById(R.id.progress);
    loginLayer = findViewById(R.id.loginLayer);
    codeInput = findViewById(R.id.codeInput);
    loginErr = findViewById(R.id.loginErr);
    loginBtn = findViewById(R.id.loginBtn);
    // Restored before the clients are set up so the first onPageFinished already sees a saved code
    // and can run its session check.
    mgrCode = getSharedPreferences(PREF, MODE_PRIVATE).getString("mgr_code", "");
    loginBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { submitCode(); } });
    final View openBot = findViewById(R.id.openBot);
    if (BOT_URL.length() > 0) {
      openBot.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) { openExternal(Uri.parse(BOT_URL)); }
      });
    } else {
      openBot.setVisibility(View.GONE);
    }
    // "skip": hide the code panel and load the start page
    final View skipLogin = findViewById(R.id.skipLogin);
    // Skipping marks the session as checked, so onPageFinished will not reopen the code panel with
    // an expired-session message for this load.
    skipLogin.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        sessionChecked = true;
        loginLayer.setVisibility(View.GONE);
        loadStart();
      }
    });
    // The pill is optional in the layout; when present its click action is chosen once here from
    // PILL_ACTION and OWNER_URL, and onPageFinished later toggles its visibility to match.
    ownerBtn = findViewById(R.id.ownerBtn);
    if (ownerBtn != null) {
      if (PILL_TEXT.length() > 0) ownerBtn.setText(PILL_TEXT);
      if ("login".equals(PILL_ACTION)) {
        ownerBtn.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            ownerBtn.setVisibility(View.GONE);
            if (loginErr != null) loginErr.setVisibility(View.GONE);
            if (loginLayer != null) loginLayer.setVisibility(View.VISIBLE);
            if (codeInput != null) codeInput.requestFocus();
          }
        });
      } else if (OWNER_URL.length() > 0) {
        ownerBtn.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) { web.loadUrl(OWNER_URL); }
        });
      } else {
        ownerBtn.setVisibility(View.GONE); // no action configured -> hide
      }
    }
    // Persisted state is read back in one pass; parseManage must run here so okey and oactUrl are
    // ready if a profile step calls saveInfo after a restart.
    manageUrl = getSharedPreferences(PREF, MODE_PRIVATE).getString(K_MANAGE, "");
    sess = getSharedPreferences(PREF, MODE_PRIVATE).getString("sess", "");
    custSess = getSharedPreferences(PREF, MODE_PRIVATE).getString("cust_sess", "");
    profileDone = getSharedPreferences(PREF, MODE_PRIVATE).getBoolean("profile_done", false);
    if (manageUrl.length() > 0) parseManage(manageUrl);

    topCard = findViewById(R.id.topCard);
    cardLabel = findViewById(R.id.cardLabel);
    // Tapping the completion card opens the native seller profile form.
    if (topCard != null) topCard.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { sellerProfileStep(); }
    });
    navBar = findViewById(R.id.navBar);
    nativeLayer = findViewById(R.id.nativeLayer);
    nativeForm = findViewById(R.id.nativeForm);
            // Tabs are built before the first page load so paintNav and applyNavInsets have
            // children and a visible bar to work with.
            setupNav();
    WebSettings s = web.getSettings();
    // JavaScript and DOM storage are required: the dashboard keeps its session in localStorage,
    // and every injected script reads or writes it there.
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setJavaScriptCanOpenWindowsAutomatically(true);
    s.setSupportMultipleWindows(false);
    s.setLoadsImagesAutomatically(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    // Mixed content is refused and file and content URLs are blocked, so the WebView only loads
    // network resources and its bundled offline page path.
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    s.setUseWideViewPort(true);
    s.setLoadWithOverviewMode(false);
    s.setUserAgentString(s.getUserAgentString() + " " + UA_TAG);
    s.setSafeBrowsingEnabled(true);

    // Third-party cookies are accepted for this WebView; onPause flushes the cookie store so a
    // login survives the process being killed.
    final CookieManager cm = CookieManager.getInstance();
    cm.setAcceptCookie(true);
    cm.setAcceptThirdPartyCookies(web, true);

    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) {
        return handleUrl(request.getUrl());
      }
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(Uri.parse(url));
      }
      @Override
      public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
        // سكرّب مبكّر قبل ما الصفحة ترسم
        view.evaluateJavascript(SCRUB_JS, null);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // The first finished page dismisses the splash; the pill is shown only while the code
        // panel is closed, or for URL mode only off pages containing "/app".
        hideSplash();
        progress.setVisibility(View.GONE);
        if (ownerBtn != null) {
          if ("login".equals(PILL_ACTION)) {
            final boolean panelOpen = (loginLayer != null && loginLayer.getVisibility() == View.VISIBLE);
            ownerBtn.setVisibility(panelOpen ? View.GONE : View.VISIBLE);
          } else if (OWNER_URL.length() > 0) {
            final boolean onApp = (url != null && url.indexOf("/app") >= 0);
            ownerBtn.setVisibility(onApp ? View.GONE : View.VISIBLE);
          }
        }
        // Scripts are queued in this order on the same page; scrubCustomer and injectSession may
        // each trigger a reload, which re-enters onPageFinished, and their try counters stop that
        // from looping.
        injectCss(view);
        applyTextFix(view);
        scrubCustomer(view, url);
        injectSession(view, url);
        injectCustSession(view, url);
        hideAppDownload(view);
        // Satellite tiles are injected only on platform pages whose path is /d or carries a /d?
        // query; for example BASE_URL + "/d?list=1", which afterCustAuth loads, matches.
        if (url != null && url.startsWith(BASE_URL) && (url.indexOf("/d?") > 0 || url.endsWith("/d"))) {
          view.evaluateJavascript(SAT_JS, null);
        }
        updateCard();
        // One check per code: after 3 s the page's bs_sess is read back; evaluateJavascript
        // returns a JSON-encoded string, so an empty value arrives as two quote characters, hence
        // length > 2 means a session exists.
        if (!sessionChecked && mgrCode.length() > 0) {
          sessionChecked = true;
          view.postDelayed(new Runnable() { public void run() {
            view.evaluateJavascript("(function(){try{return localStorage.getItem('bs_sess')||''}catch(e){return ''}})()", new ValueCallback<String>() {
              public void onReceiveValue(String v) {
                boolean loggedIn = (v != null && v.length() > 2);
                if (!loggedIn && loginLayer != null) {
                  loginErr.setText("الجلسة انتهت. ادخل الكود تاني.");
                  loginErr.setVisibility(View.VISIBLE);
                  loginLayer.setVisibility(View.VISIBLE);
                }
              }
            });
          }}, 3000);
        }
      }

      @Override
      public void onReceivedError(WebView view, android.webkit.WebResourceRequest r, android.webkit.WebResourceError e) {
        // Only main-frame failures swap in the bundled offline page; failed images or scripts on a
        // loaded page are ignored.
        if (r != null && r.isForMainFrame()) {
          hideSplash();
          view.loadUrl("file:///android_asset/offline.html");
        }
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int p) {
        // The bar shows while progress is below 100 and hides at 100; onPageFinished also hides it
        // in case 100 never arrives.
        if (p < 100) {
          progress.setVisibility(View.VISIBLE);
          progress.setProgress(p);
        } else {
          progress.setVisibility(View.GONE);
        }
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback cb) {
        // With permission already held (or below API 23) the origin is allowed without retaining
        // the grant; otherwise the request waits in pendingGeo* until the user answers.
        if (GEO) {
          if (Build.VERSION.SDK_INT >= 23 &&
              checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            pendingGeoCallback = cb;
            pendingGeoOrigin = origin;
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_GEO);
          } else {
            cb.invoke(origin, true, false);
          }
        } else {
          cb.invoke(origin, false, false);
        }
      }

      @Override
      public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams params) {
        // A new chooser replaces any unanswered one, which is first answered with null so the
        // page's earlier request ends.
        if (pendingFileCallback != null) {
          pendingFileCallback.onReceiveValue(null);
          pendingFileCallback = null;
        }
        pendingFileCallback = cb;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (params != null) {
          String[] types = params.getAcceptTypes();
          if (types != null) {
            ArrayList<String> mime = new ArrayList<>();
            for (String t : types) {
              if (t != null && t.trim().length() > 0) mime.add(t.trim());
            }
            if (mime.size() == 1) {
              intent.setType(mime.get(0));
            } else if (mime.size() > 1) {
              intent.putExtra(Intent.EXTRA_MIME_TYPES, mime.toArray(new String[0]));
            }
          }
          if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
          }
        }
        // If no picker app exists the callback is answered with null and cleared here, since
        // onActivityResult will never run for it.
        try {
          startActivityForResult(Intent.createChooser(intent, "اختار ملف"), REQ_FILE);
          return true;
        } catch (ActivityNotFoundException e) {
          pendingFileCallback = null;
          cb.onReceiveValue(null);
          return false;
        }
      }
    });

    web.setDownloadListener(new android.webkit.DownloadListener() {
      @Override
      public void onDownloadStart(String url, String ua, String cd, String mime, long len) {
        // Only http and https downloads are handed to another app; other schemes such as data or
        // blob URLs are ignored.
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
          openExternal(Uri.parse(url));
        }
      }
    });

    // On recreation the saved WebView history is restored and no start screen is chosen; otherwise
    // a deep link wins, then a saved seller session, then the sign-up form.
    if (saved != null) {
      web.restoreState(saved);
    } else {
      // لو فتح من رابط مدير المتجر: نحفظ الكود ونروح للّوحة
      if (handleDeepLink(getIntent())) {
        hideSplash();
      } else if (sess.length() > 0) {
        // user is logged in -> straight to his app home
        hideSplash();
        navSel = 0;
        paintNav();
        web.loadUrl(START_URL);
      } else {
        // new users land on the sign-up form
        showSignup();
      }
    }

    // failsafe: ensure splash is gone within 8s even if something stalls
    splash.postDelayed(new Runnable() {
      public void run() { hideSplash(); }
    }, 8000);
  }



/**
 * Parses NAV_JSON into navItems and equal-width tabs, then shows the bar and reserves space for
 * it; a string under five characters builds nothing, and a malformed entry stops the loop and
 * skips the show step, leaving earlier tabs invisible.
 */
private void setupNav() {
    if (navBar == null) return;
    if (NAV_JSON.length() < 5) return;
    try {
      org.json.JSONArray arr = new org.json.JSONArray(NAV_JSON);
      for (int i = 0; i < arr.length(); i++) {
        org.json.JSONArray t = arr.getJSONArray(i);
        navItems.add(new String[]{ t.getString(0), t.getString(1), t.getString(2) });
        TextView tv = new TextView(this);
        tv.setText(t.getString(0)); tv.setTextSize(12.5f);
        tv.setTypeface(null, Typeface.BOLD); tv.setGravity(Gravity.CENTER);
        tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        final int idx = i;
        tv.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ openTab(idx);} });
        navBar.addView(tv);
      }
      navBar.setVisibility(View.VISIBLE);
      applyNavInsets();
    } catch (Exception ignored) {}
  }

/**
 * Replaces the tabs from a new JSON list, clearing navItems with the views so indexes stay
 * aligned; unlike setupNav it leaves the bar's visibility and the WebView margin untouched.
 */
private void applyNav(String json) {
    if (navBar == null || json == null || json.length() < 5) return;
    navBar.removeAllViews();
    navItems.clear();
    try {
      org.json.JSONArray arr = new org.json.JSONArray(json);
      for (int i = 0; i < arr.length(); i++) {
        org.json.JSONArray t = arr.getJSONArray(i);
        navItems.add(new String[]{ t.getString(0), t.getString(1), t.getString(2) });
        TextView tv = new TextView(this);
        tv.setText(t.getString(0)); tv.setTextSize(12.5f);
        tv.setTypeface(null, Typeface.BOLD); tv.setGravity(Gravity.CENTER);
        tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        final int idx = i;
        tv.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ openTab(idx);} });
        navBar.addView(tv);
      }
    } catch (Exception ignored) {}
  }

/**
 * Colours the tab at navSel with the accent and all others grey; it must run after every navSel
 * change since tabs hold no selected state.
 */
private void paintNav() {
    if (navBar == null) return;
    int accent = getResources().getColor(R.color.accent);
    int def = 0xFF8FA3BD;
    for (int i = 0; i < navBar.getChildCount(); i++) {
      View c = navBar.getChildAt(i);
      if (c instanceof TextView) ((TextView)c).setTextColor(i == navSel ? accent : def);
    }
  }

/**
 * Out-of-range indexes are ignored. Native tabs render a form ("bookings" shows the booking list,
 * anything else the account screen); web tabs prefix relative values with BASE_URL, so "/app"
 * loads BASE_URL + "/app" while "http..." values load as given.
 */
private void openTab(int idx) {
    if (idx < 0 || idx >= navItems.size()) return;
    navSel = idx; paintNav();
    if (loginLayer != null) loginLayer.setVisibility(View.GONE);
    String t = navItems.get(idx)[1]; String v = navItems.get(idx)[2];
    if ("native".equals(t)) {
      // "bookings" tab (=حجوزاتي) opens the native booking list; anything else -> account
      if ("bookings".equals(v)) showBookings(); else showAccount();
      return;
    }
    nativeLayer.setVisibility(View.GONE);
    web.setVisibility(View.VISIBLE);
    String url = v.startsWith("http") ? v : (BASE_URL + v);
    web.loadUrl(url);
  }

/**
 * Keeps the page clear of the bar: bottom margin is 58 dp while navBar is visible and 0 when
 * hidden, so callers run it after every navBar visibility change.
 */
private void applyNavInsets() {
    if (navBar == null || web == null) return;
    ViewGroup.LayoutParams lp = web.getLayoutParams();
    if (lp instanceof ViewGroup.MarginLayoutParams) {
      ((ViewGroup.MarginLayoutParams)lp).bottomMargin =
        (navBar.getVisibility() == View.VISIBLE) ? dp(58) : 0;
      web.setLayoutParams(lp);
    }
  }

/**
 * Rounds to the nearest pixel: at density 2.75, dp(58) = (int)(159.5 + 0.5) = 160.
 */
private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }

private void openWeb(String url) { if (nativeLayer != null) nativeLayer.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); web.loadUrl(url); }

/**
 * Three variants: with a seller session, a shop card with dashboard and logout; without one and
 * HAS_SESS, sign-up, login and code entry; otherwise the owner form or the start page.
 */
private void showAccount() {
    if (nativeForm == null) return;
    hideSplash();
    if (loginLayer != null) loginLayer.setVisibility(View.GONE);
    nativeForm.removeAllViews(); errText = null;
    web.setVisibility(View.GONE); nativeLayer.setVisibility(View.VISIBLE);
    if (sess.length() > 0) {
      addTitle("متجرك");
      String nm = getSharedPreferences(PREF, MODE_PRIVATE).getString("shop_name", "");
      addText(nm.length()>0 ? ("انت داخل على: " + nm) : "انت داخل على متجرك.");
      addButton("افتح لوحة المتجر", true,  new Runnable(){public void run(){ openTab(0); }});
      // Logout clears the session, the pages' storage and cookies, and resets sessTries so the next
      // login is injected again; profile_done and manage_url stay in preferences.
      addButton("تسجيل الخروج",   false, new Runnable(){public void run(){
        sess=""; sessTries=0;
        android.webkit.WebStorage.getInstance().deleteAllData(); CookieManager.getInstance().removeAllCookies(null);
        getSharedPreferences(PREF, MODE_PRIVATE).edit().remove("sess").remove("shop_name").remove("mode").apply();
        if (HAS_SESS) showSignup(); else { nativeLayer.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); web.loadUrl(START_URL); }
      }});
    } else if (HAS_SESS) {
      addTitle("البائع المصري");
      addText("سجّل متجرك مرة واحدة، وبعدها تدخل على لوحتك من التطبيق على طول.");
      addButton("سجّل متجرك", true,  new Runnable(){public void run(){ showSignup(); }});
      addButton("عندي حساب — دخول", false, new Runnable(){public void run(){ showSellerLogin(); }});
      if (HAS_LOGIN) addButton("عندي كود متجر", false, new Runnable(){public void run(){
        if (loginLayer != null) { nativeLayer.setVisibility(View.GONE); loginLayer.setVisibility(View.VISIBLE); if (codeInput != null) codeInput.requestFocus(); }
      }});
    } else {
      if (HAS_LOGIN) showOwnerForm(); else { nativeLayer.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); web.loadUrl(START_URL); }
    }
  }

/**
 * Drops the manage-URL login state in memory and in preferences, then re-evaluates the completion
 * card.
 */
private void clearAccount() {
    manageUrl = ""; okey = ""; oactUrl = ""; profileDone = false;
    getSharedPreferences(PREF, MODE_PRIVATE).edit().remove(K_MANAGE).remove("shop_name").remove("profile_done").apply();
    updateCard();
  }

private void addLogo(){
    ImageView img = new ImageView(this);
    img.setImageResource(R.drawable.splash_logo);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(84), dp(84));
    lp.gravity = Gravity.CENTER_HORIZONTAL; lp.bottomMargin = dp(14);
    img.setLayoutParams(lp); nativeForm.addView(img);
  }

/**
 * Every title is preceded by the logo, so a form starting with addTitle gets its logo
 * automatically.
 */
private TextView addTitle(String s){
    addLogo();
    TextView tv = new TextView(this); tv.setText(s); tv.setTextColor(0xFFFFFFFF); tv.setTextSize(20);
    tv.setTypeface(null, Typeface.BOLD); tv.setGravity(Gravity.CENTER); tv.setPadding(0,0,0,dp(8));
    nativeForm.addView(tv); return tv;
  }

private TextView addText(String s){
    TextView tv = new TextView(this); tv.setText(s); tv.setTextColor(0xFF9FB0C6); tv.setTextSize(14.5f);
    tv.setLineSpacing(dp(5), 1.0f); tv.setGravity(Gravity.CENTER); tv.setPadding(0,0,0,dp(14));
    nativeForm.addView(tv); return tv;
  }

private Button addButton(String txt, boolean primary, final Runnable act){
    Button b = new Button(this); b.setText(txt); b.setTextSize(16);
    b.setAllCaps(false);
    if (primary) { b.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(R.color.accent)));
      b.setTextColor(0xFF0B1220); }
    else { b.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF16233A)); b.setTextColor(0xFFFFFFFF); }
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
    lp.topMargin = dp(10); b.setLayoutParams(lp);
    b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ act.run(); }});
    nativeForm.addView(b); return b;
  }

private EditText addField(String hint, int inputType){
    EditText et = new EditText(this); et.setHint(hint); et.setInputType(inputType); et.setTextSize(16);
    et.setTextColor(0xFFFFFFFF); et.setHintTextColor(0xFF6B7C93);
    et.setBackgroundColor(0xFF16233A); et.setPadding(dp(14),dp(12),dp(14),dp(12));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(10); et.setLayoutParams(lp); nativeForm.addView(et); return et;
  }

/**
 * Creates the message line lazily at the current end of the form; every form sets errText to null
 * after clearing nativeForm so the next message creates a fresh line in the new form instead of
 * updating a detached view.
 */
private void noteView(){
    if (errText != null) return;
    TextView t = new TextView(this); t.setTextColor(0xFFFF8A8A); t.setTextSize(13.5f);
    t.setGravity(Gravity.CENTER); t.setPadding(0,dp(12),0,0); t.setVisibility(View.GONE);
    nativeForm.addView(t); errText = t;
  }

/**
 * Errors and progress notes share the same line and differ only in colour; each call replaces the
 * previous text.
 */
private void showErr(String s){ noteView(); errText.setTextColor(0xFFFF8A8A); errText.setText(s); errText.setVisibility(View.VISIBLE); }

private void showNote(String s){ noteView(); errText.setTextColor(0xFF9FB0C6); errText.setText(s); errText.setVisibility(View.VISIBLE); }

/**
 * Requires at least 8 phone characters and 4 password characters after trimming, then posts to
 * LOGIN_URL and hands the reply to afterAuth.
 */
private void showLogin(){
    nativeForm.removeAllViews(); errText = null;
    addTitle("دخول صاحب المحل");
    addText("اكتب موبايل المحل والباسورد اللي سجلت بيهم.");
    final EditText phone = addField("موبايل المحل", InputType.TYPE_CLASS_PHONE);
    final EditText pass  = addPasswordField("كلمة السر");
    addButton("دخول", true, new Runnable(){public void run(){
      String p = phone.getText().toString().trim(), pw = pass.getText().toString().trim();
      if (p.length() < 8) { showErr("اكتب رقم موبايل صح"); return; }
      if (pw.length() < 4) { showErr("اكتب الباسورد"); return; }
      JSONObject o = new JSONObject(); try { o.put("phone", p); o.put("pass", pw); } catch (Exception e) { return; }
      showNote("بندخل...");
      httpJson(LOGIN_URL, o.toString(), new Callback(){public void done(int code, String b){ afterAuth(code, b); }});
    }});
    addButton("رجوع", false, new Runnable(){public void run(){ showAccount(); }});
  }

/**
 * A null body means the request failed outright. On ok, the manage link comes from "manage" or
 * "link" and relative values are anchored, e.g. "s/ab12/app?k=x" becomes BASE_URL +
 * "/s/ab12/app?k=x"; "incomplete" decides profileDone. A need_claim code starts activation, and
 * unparsable bodies show the rate-limit text only for HTTP 429.
 */
private void afterAuth(int code, String body){
    if (body == null) { showErr("مفيش اتصال بالنت. جرب تاني."); return; }
    try {
      JSONObject j = new JSONObject(body);
      if (j.optBoolean("ok")) {
        String m = j.optString("manage", "");
        if (m.length() == 0) m = j.optString("link", "");
        if (m.length() > 0 && !m.startsWith("http")) m = BASE_URL + (m.startsWith("/") ? m : "/" + m);
        manageUrl = m; parseManage(m);
        getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("mode","owner").apply();
        if (navBar != null) navBar.setVisibility(View.VISIBLE); applyNavInsets();
        profileDone = !j.optBoolean("incomplete", false);
        getSharedPreferences(PREF, MODE_PRIVATE).edit().putString(K_MANAGE,m).putString("shop_name", j.optString("name","")).putBoolean("profile_done", profileDone).apply();
        updateCard();
        if (m.length() > 0) openWeb(m); else showAccount();
      } else {
        String code2 = j.optString("code", "");
        if ("need_claim".equals(code2)) {
          showClaim(j.optString("phone",""), j.optString("name",""));
        } else {
          String er = j.optString("error", "");
          if ("key".equals(er) || "pass".equals(er)) showErr("الباسورد غلط");
          else if (er.length() > 0) showErr(er);
          else showErr("معرفناش نسجّل. جرب تاني.");
        }
      }
    } catch (Exception e) {
      showErr(code == 429 ? "محاولات كتير. استنى شوية وجرب تاني." : "حصلت مشكلة. جرب تاني.");
    }
  }

  private interface Callback { void done(int code, String body); }

/**
 * One thread per call: GET when body is null, otherwise a JSON POST, with 15 s connect and 20 s
 * read timeouts. Codes of 400 and up read the error stream so server JSON errors still reach the
 * handler; any exception yields a null body, and the callback always runs on the UI thread.
 */
private void httpJson(final String urlStr, final String body, final Callback cb){
    new Thread(new Runnable(){ public void run(){
      String res = null; int code = 0;
      try {
        URL u = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setConnectTimeout(15000); conn.setReadTimeout(20000);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent",
          "Mozilla/5.0 (Linux; Android 14; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/120.0.0.0 Mobile Safari/537.36 " + UA_TAG);
        if (body != null) {
          conn.setRequestMethod("POST");
          conn.setRequestProperty("Content-Type", "application/json");
          conn.setDoOutput(true);
          OutputStream os = conn.getOutputStream(); os.write(body.getBytes("UTF-8")); os.close();
        }
        code = conn.getResponseCode();
        InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
        if (is != null) {
          ByteArrayOutputStream buf = new ByteArrayOutputStream();
          byte[] chunk = new byte[4096]; int n;
          while ((n = is.read(chunk)) > 0) buf.write(chunk, 0, n);
          is.close(); res = new String(buf.toByteArray(), "UTF-8");
        }
      } catch (Exception e) { res = null; }
      final int fc = code; final String fb = res;
      runOnUiThread(new Runnable(){public void run(){ cb.done(fc, fb); }});
    }}).start();
  }

/**
 * Builds a row with the field and an eye toggle plus a hint line, and returns only the field, so
 * callers read it like any other input.
 */
private EditText addPasswordField(String hint){
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
    row.setBackgroundColor(0xFF16233A);
    LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rlp.topMargin = dp(10); row.setLayoutParams(rlp);
    final EditText et = new EditText(this); et.setHint(hint); et.setTextSize(16);
    et.setTextColor(0xFFFFFFFF); et.setHintTextColor(0xFF6B7C93);
    et.setBackgroundColor(0x00000000); et.setPadding(dp(14),dp(12),dp(6),dp(12));
    et.setInputType(hiddenType());
    et.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView eye = new TextView(this); eye.setText("\uD83D\uDC41"); // 👁 = show/hide toggle
    eye.setTextSize(17); eye.setPadding(dp(10),dp(12),dp(14),dp(12));
    eye.setTextColor(0xFF9FB0C6);
    eye.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
      int t = et.getInputType();
      // Starts hidden (class text plus the password variation bit); a tap on a field with that bit
      // switches to plain text and gold, a second tap finds neither bit and hides it again. The
      // cursor is moved to the end because changing the input type resets it.
      boolean vis = ((t & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) || ((t & 0x10) != 0);
      et.setInputType(vis ? visibleType() : hiddenType());
      eye.setTextColor(vis ? 0xFFF5C451 : 0xFF9FB0C6); // gold when revealed
      et.setSelection(et.getText().length());
    }});
    row.addView(et); row.addView(eye); nativeForm.addView(row);
    TextView tip = new TextView(this); tip.setText("٧ خانات على الأقل، حرف ورقم");
    tip.setTextColor(0xFF6B7C93); tip.setTextSize(12.5f); tip.setPadding(dp(6),dp(6),dp(6),0);
    nativeForm.addView(tip);
    return et;
  }

private int hiddenType(){ return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD; }

private int visibleType(){ return InputType.TYPE_CLASS_TEXT; }

/**
 * Accepts 7 to 72 characters with at least one Latin or Arabic letter (U+0621 to U+064A) and one
 * digit, and returns null on success; "abc1234" passes, "1234567" fails for lack of a letter.
 */
private String pwError(String p){
    boolean ok = p.length() >= 7 && p.length() <= 72
              && p.matches(".*[A-Za-z\\u0621-\\u064A].*")
              && p.matches(".*[0-9].*");
    return ok ? null : PW_MSG;
  }

/**
 * Hides app-link and .apk anchors plus any short clickable element (under 40 characters) whose
 * text asks to download or install the app; it reruns at 900 ms and 2200 ms to reach elements
 * rendered after load.
 */
private void hideAppDownload(final WebView view) {
    String js =
      "(function(){try{" +
      "var i,e;" +
      // explicit app-link / .apk links
      "var a=document.querySelectorAll('a[href*=\"share-links.example/l/\"],a[href*=\"/l/barber\"],a[href*=\"/l/seller\"],a[href$=\".apk\"]');" +
      "for(i=0;i<a.length;i++){a[i].style.display='none';}" +
      // any short button/link whose text says download/install the app
      "var b=document.querySelectorAll('a,button,div[role=button]');" +
      "for(i=0;i<b.length;i++){e=b[i];var t=(e.textContent||'');" +
      "if(t.length<40&&/(حمّل|حمل|نزّل|نزل) ?التطبيق/.test(t)){e.style.display='none';}}" +
      "}catch(err){}})()";
    view.evaluateJavascript(js, null);
    view.postDelayed(new Runnable(){public void run(){ view.evaluateJavascript(js, null); }}, 900);
    view.postDelayed(new Runnable(){public void run(){ view.evaluateJavascript(js, null); }}, 2200);
  }

/**
 * The pairs are embedded as a JS array literal and applied to every text node in order; the longer
 * phrase pair comes first so it is replaced whole before the bare-word pair would split it. It
 * runs once per page and does not see text added later.
 */
private void applyTextFix(WebView view){
    String p = "[[\"على تلجرام\",\"في التطبيق\"],[\"تلجرام\",\"التطبيق\"],[\"تليجرام\",\"التطبيق\"],[\"البوت\",\"التطبيق\"]]";
    if (p.length() < 5) return;
    String js =
      "(function(){try{" +
      "var M=" + p + ";" +
      "var w=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT,null,false);var n;" +
      "while((n=w.nextNode())){var t=n.nodeValue,o=t;" +
      "for(var i=0;i<M.length;i++){if(t.indexOf(M[i][0])>=0){t=t.split(M[i][0]).join(M[i][1]);}}" +
      "if(t!==o){n.nodeValue=t;}}" +
      "}catch(e){}})()";
    view.evaluateJavascript(js, null);
  }

/**
 * Sends a fixed placeholder shop name with the phone and a password that passed pwError, then
 * reuses afterAuth.
 */
private void showRegister(){
    nativeForm.removeAllViews(); errText = null;
    addTitle("سجّل محلك");
    addText("رقم موبايلك وكلمة سر، وبس.");
    final EditText phone = addField("رقم الموبايل", InputType.TYPE_CLASS_PHONE);
    final EditText pass  = addPasswordField("كلمة السر");
    addButton("سجّل", true, new Runnable(){public void run(){
      String p = phone.getText().toString().trim(), pw = pass.getText().toString().trim();
      if (p.length() < 8) { showErr("اكتب رقم موبايل صح"); return; }
      String pe = pwError(pw); if (pe != null) { showErr(pe); return; }
      JSONObject o = new JSONObject();
      try { o.put("name", "محلي"); o.put("phone", p); o.put("pass", pw); } catch (Exception e) { return; }
      showNote("بنسجّل...");
      httpJson(REG_URL, o.toString(), new Callback(){public void done(int code, String b){ afterAuth(code, b); }});
    }});
    addButton("عندي حساب — دخول", false, new Runnable(){public void run(){ showLogin(); }});
  }

/**
 * Example: ".../s/abc1/app?k=XYZ&x=1" gives okey "XYZ" and oactUrl BASE_URL + "/s/abc1/oact".
 * Without "/s/" followed by "/app" the activation URL stays empty; the key is cut at the first
 * '&'.
 */
private void parseManage(String m){
    String s = "", k = "";
    okey = ""; oactUrl = "";
    int i = m.indexOf("/s/");
    if (i >= 0) { int e = m.indexOf("/app", i); if (e > i) s = m.substring(i+3, e); }
    int ki = m.indexOf("k=");
    if (ki >= 0) { k = m.substring(ki+2); int amp = k.indexOf('&'); if (amp >= 0) k = k.substring(0, amp); okey = k; }
    if (s.length() > 0) oactUrl = BASE_URL + "/s/" + s + "/oact";
  }

/**
 * The card shows only with a seller session, an incomplete profile and no native form on screen;
 * when shown the WebView is pushed down 52 dp so the card does not cover the page.
 */
private void updateCard(){
    if (topCard == null || web == null) return;
    boolean fillingForm = (nativeLayer != null && nativeLayer.getVisibility() == View.VISIBLE);
    boolean show = !profileDone && (sess.length() > 0) && !fillingForm;
    if (cardLabel != null) cardLabel.setText(sess.length() > 0 ? "كمّل بيانات متجرك" : "كمّل بيانات محلك");
    topCard.setVisibility(show ? View.VISIBLE : View.GONE);
    ViewGroup.LayoutParams lp = web.getLayoutParams();
    if (lp instanceof ViewGroup.MarginLayoutParams) {
      ((ViewGroup.MarginLayoutParams)lp).topMargin = show ? dp(52) : 0;
      web.setLayoutParams(lp);
    }
  }

/**
 * Adds the key and op "info" to each step's body. The reply is not inspected: any result, even a
 * failure, advances to next, and the last step marks the profile done and reloads the page.
 * Without oactUrl it skips the request and runs next directly.
 */
private void saveInfo(JSONObject body, final boolean last, final Runnable next){
    if (oactUrl.length() == 0) { if (next != null) next.run(); return; }
    try { body.put("k", okey); body.put("op", "info"); } catch (Exception e) {}
    httpJson(oactUrl, body.toString(), new Callback(){public void done(int code, String b){
      if (last) {
        profileDone = true;
        getSharedPreferences(PREF, MODE_PRIVATE).edit().putBoolean("profile_done", true).apply();
        nativeLayer.setVisibility(View.GONE); updateCard();
        web.reload();
      } else if (next != null) { next.run(); }
    }});
  }

/**
 * First wizard step: prefills the saved shop name (or a default), saves it locally before posting,
 * then continues to profileStep2; the later button closes the wizard without saving.
 */
private void profileStep1(){
    hideSplash(); nativeForm.removeAllViews(); errText = null; nativeLayer.setVisibility(View.VISIBLE);
    addTitle("اسم محلك");
    addText("الاسم اللي الزباين هيشوفوه.");
    final EditText name = addField("اسم المحل", InputType.TYPE_CLASS_TEXT);
    String nm = getSharedPreferences(PREF, MODE_PRIVATE).getString("shop_name", "");
    name.setText(nm.length() > 1 ? nm : "محلي");
    addButton("التالي", true, new Runnable(){public void run(){
      String n = name.getText().toString().trim();
      if (n.length() < 2) { showErr("اكتب اسم المحل"); return; }
      JSONObject b = new JSONObject(); try { b.put("name", n); } catch (Exception e) {}
      getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("shop_name", n).apply();
      saveInfo(b, false, new Runnable(){public void run(){ profileStep2(); }});
    }});
    addButton("بعدين", false, new Runnable(){public void run(){ nativeLayer.setVisibility(View.GONE); updateCard(); }});
  }

/**
 * A null spinner sends an empty province; the city text is sent as typed after trimming.
 */
private void profileStep2(){
    nativeForm.removeAllViews(); errText = null; nativeLayer.setVisibility(View.VISIBLE);
    addTitle("المحافظة والمدينة");
    addText("عشان الزباين القريبين يلاقوك.");
    final Spinner gov = govSpinner();
    final EditText city = addField("المدينة أو الحي", InputType.TYPE_CLASS_TEXT);
    addButton("التالي", true, new Runnable(){public void run(){
      String g = (gov != null) ? String.valueOf(gov.getSelectedItem()) : "";
      JSONObject b = new JSONObject();
      try { b.put("gov", g); b.put("city", city.getText().toString().trim()); } catch (Exception e) {}
      saveInfo(b, false, new Runnable(){public void run(){ profileStep3(); }});
    }});
    addButton("بعدين", false, new Runnable(){public void run(){ nativeLayer.setVisibility(View.GONE); updateCard(); }});
  }

/**
 * Fetches presets with a GET before drawing the choices, so the list and buttons appear below the
 * title only once the reply arrives; a failed or empty reply gives an empty list and the user
 * cannot finish.
 */
private void profileStep3(){
    nativeForm.removeAllViews(); errText = null; nativeLayer.setVisibility(View.VISIBLE);
    addTitle("خدماتك وأسعارها");
    addText("اختار اللي بتقدمه. تقدر تعدّل السعر بعدين من اللوحة.");
    httpJson(META_URL, null, new Callback(){public void done(int code, String b){
      final ArrayList<String> items = new ArrayList<String>();
      try {
        JSONObject r = new JSONObject(b == null ? "{}" : b);
        org.json.JSONArray pr = r.optJSONArray("presets");
        if (pr != null) for (int i = 0; i < pr.length(); i++) items.add(pr.getJSONArray(i).toString());
      } catch (Exception e) {}
      final LinearLayout box = new LinearLayout(MainActivity.this);
      box.setOrientation(LinearLayout.VERTICAL);
      nativeForm.addView(box);
      for (int i = 0; i < items.size(); i++) {
        final String raw = items.get(i);
        String label = raw;
        String tag = raw;
        try {
          // A preset like ["Cut", 50, 30] gets the label "Cut — 50 جنيه" and the tag
          // {"n":"Cut","p":50,"m":30}; if the ints are missing the tag stays the raw array text,
          // which fails to parse as an object on submit and is skipped.
          org.json.JSONArray x = new org.json.JSONArray(raw);
          label = x.getString(0) + " — " + x.getString(1) + " جنيه";
          // the checkbox tag carries the service as {n, p, m}
          try {
            JSONObject o = new JSONObject(); o.put("n", x.getString(0)); o.put("p", x.getInt(1)); o.put("m", x.getInt(2));
            tag = o.toString();
          } catch (Exception e) {}
        } catch (Exception e) {}
        CheckBox cb = new CheckBox(MainActivity.this);
        cb.setText(label); cb.setTextColor(0xFFD6E1F0); cb.setTextSize(15);
        cb.setTag(tag);
        box.addView(cb);
      }
      addButton("خلص", true, new Runnable(){public void run(){
        org.json.JSONArray out = new org.json.JSONArray();
        for (int i = 0; i < box.getChildCount(); i++) {
          View c = box.getChildAt(i);
          if (c instanceof CheckBox && ((CheckBox)c).isChecked()) {
            try { out.put(new JSONObject(String.valueOf(c.getTag()))); } catch (Exception e) {}
          }
        }
        // At least one parsed service must be checked before the list is sent as the final wizard
        // step.
        if (out.length() == 0) { showErr("اختار خدمة واحدة على الأقل"); return; }
        JSONObject body = new JSONObject(); try { body.put("services", out); } catch (Exception e) {}
        saveInfo(body, true, null);
      }});
      addButton("بعدين", false, new Runnable(){public void run(){ nativeLayer.setVisibility(View.GONE); updateCard(); }});
    }});
  }

/**
 * One form serves both modes; register mode enforces pwError, login only needs a non-empty
 * password, and the switch link rebuilds the form in the opposite mode.
 */
private void showCustomerAuth(final boolean registerMode){
    nativeForm.removeAllViews(); errText = null;
    web.setVisibility(View.GONE); nativeLayer.setVisibility(View.VISIBLE);
    if (navBar != null) navBar.setVisibility(View.GONE); applyNavInsets();
    addTitle(registerMode ? "سجّل كعميل" : "دخول العميل");
    addText("رقم موبايلك وكلمة سر.");
    final EditText phone = addField("رقم الموبايل", InputType.TYPE_CLASS_PHONE);
    final EditText pass  = addPasswordField("كلمة السر");
    addButton(registerMode ? "سجّل" : "دخول", true, new Runnable(){public void run(){
      String p = phone.getText().toString().trim(), pw = pass.getText().toString().trim();
      if (p.length() < 8) { showErr("اكتب رقم موبايل صح"); return; }
      if (registerMode) {
        String pe = pwError(pw); if (pe != null) { showErr(pe); return; }
      } else if (pw.length() < 1) { showErr("اكتب كلمة السر"); return; }
      JSONObject o = new JSONObject(); try { o.put("phone", p); o.put("pass", pw); } catch (Exception e) { return; }
      showNote(registerMode ? "بنسجّل..." : "بندخل...");
      httpJson(registerMode ? CUST_REG_URL : CUST_LOGIN_URL, o.toString(), new Callback(){public void done(int code, String b){ afterCustAuth(code, b); }});
    }});
    addLink(registerMode ? "عندي حساب — دخول" : "معنديش حساب — سجّل", new Runnable(){public void run(){ showCustomerAuth(!registerMode); }});
    addLink("رجوع", new Runnable(){public void run(){ showWelcome(); }});
  }

/**
 * On ok the customer session, name and phone are kept, with name and phone falling back to the
 * nested "cust" object, mode is set to customer and the shop list page /d?list=1 opens as tab 0.
 */
private void afterCustAuth(int code, String body){
    if (body == null) { showErr("مفيش اتصال بالنت. جرب تاني."); return; }
    try {
      JSONObject j = new JSONObject(body);
      if (j.optBoolean("ok")) {
        custSess = j.optString("sess", "");
        custName = j.optString("name", "");
        custPhone = j.optString("phone", "");
        JSONObject cu = j.optJSONObject("cust");
        if (cu != null) {
          if (custName.length() == 0) custName = cu.optString("name", "");
          if (custPhone.length() == 0) custPhone = cu.optString("phone", "");
        }
        getSharedPreferences(PREF, MODE_PRIVATE).edit()
          .putString("cust_sess", custSess).putString("cust_name", custName).putString("cust_phone", custPhone)
          .putString("mode", "customer").apply();
        nativeLayer.setVisibility(View.GONE); web.setVisibility(View.VISIBLE);
        if (navBar != null) navBar.setVisibility(View.VISIBLE); applyNavInsets();
        navSel = 0; custTries = 0; paintNav();
        web.loadUrl(BASE_URL + "/d?list=1");
      } else {
        String er = j.optString("error", "");
        if ("phone_taken".equals(er)) showErr("الرقم ده متسجل قبل كده — دوس «عندي حساب»");
        else if ("auth".equals(er)) showErr("الرقم أو كلمة السر مش مظبوطين");
        else if ("bad_pass".equals(er) || "pass".equals(er)) {
          String msg = j.optString("msg", "");
          showErr(msg.length() > 0 ? msg : "كلمة السر ٧ خانات على الأقل، وفيها حرف ورقم.");
        }
        else if ("bad_phone".equals(er) || "phone".equals(er)) showErr("رقم الموبايل مش مظبوط");
        else if ("rate".equals(er) || "slow".equals(er)) showErr("محاولات كتير، استنى شوية وجرب تاني");
        else showErr("مقدرناش نكمل. جرب تاني.");
      }
    } catch (Exception e) {
      showErr(code == 429 ? "محاولات كتير، استنى شوية" : "حصلت مشكلة. جرب تاني.");
    }
  }

private void injectCustSession(WebView view, String url){}

/**
 * Without a customer session only a login prompt is shown. Otherwise bookings are fetched with the
 * session header; a 401 or no_sess clears the stored session and redraws, which then ends on the
 * login prompt.
 */
private void showBookings(){
    nativeForm.removeAllViews(); errText = null;
    web.setVisibility(View.GONE); nativeLayer.setVisibility(View.VISIBLE);
    addTitle("حجوزاتي");
    if (custSess.length() == 0) {
      addText("سجّل دخولك عشان تشوف حجوزاتك.");
      addButton("دخول / تسجيل", true, new Runnable(){public void run(){ showCustomerAuth(true); }});
      return;
    }
    final TextView status = addText("بنجيب حجوزاتك...");
    httpJsonHdr(CUST_BOOK_URL, null, "x-cust-sess", custSess, new Callback(){public void done(int code, String b){
      if (b == null) { status.setText("مفيش اتصال بالنت. جرب تاني."); return; }
      try {
        JSONObject j = new JSONObject(b);
        if (!j.optBoolean("ok")) {
          if (code == HttpURLConnection.HTTP_UNAUTHORIZED || "no_sess".equals(j.optString("error"))) {
            custSess = ""; getSharedPreferences(PREF, MODE_PRIVATE).edit().remove("cust_sess").apply();
            showBookings(); return;
          }
          status.setText("مقدرناش نجيب الحجوزات."); return;
        }
        org.json.JSONArray arr = j.optJSONArray("bookings");
        int n = arr == null ? 0 : arr.length();
        status.setText(n == 0 ? "مفيش حجوزات لسه. اختار حلاق من «المحلات» واحجز." : ("عندك " + n + " حجز"));
        for (int i = 0; i < n; i++) {
          JSONObject d = arr.getJSONObject(i);
          TextView card = new TextView(MainActivity.this);
          String st = d.optString("status_label", "");
          card.setText(d.optString("shop","") + "\n" + d.optString("svc","") + " — " + d.optString("price","") + " جنيه\n" +
                       d.optString("day","") + " " + d.optString("time","") + (st.length()>0 ? ("\n"+st) : ""));
          card.setTextColor(0xFFD6E1F0); card.setTextSize(14.5f); card.setLineSpacing(dp(4), 1.0f);
          card.setBackgroundColor(0xFF16233A); card.setPadding(dp(14),dp(12),dp(14),dp(12));
          LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          clp.topMargin = dp(10); card.setLayoutParams(clp); nativeForm.addView(card);
        }
      } catch (Exception e) { status.setText("حصلت مشكلة في قراءة الحجوزات."); }
    }});
  }

/**
 * Same request flow as httpJson plus one extra header, sent only when its value is non-empty, so
 * an empty session simply makes an anonymous request.
 */
private void httpJsonHdr(final String urlStr, final String body, final String hdrName, final String hdrVal, final Callback cb){
    new Thread(new Runnable(){ public void run(){
      String res = null; int code = 0;
      try {
        URL u = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setConnectTimeout(15000); conn.setReadTimeout(20000);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent",
          "Mozilla/5.0 (Linux; Android 14; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/120.0.0.0 Mobile Safari/537.36 " + UA_TAG);
        if (hdrVal.length() > 0) conn.setRequestProperty(hdrName, hdrVal);
        if (body != null) {
          conn.setRequestMethod("POST");
          conn.setRequestProperty("Content-Type", "application/json");
          conn.setDoOutput(true);
          OutputStream os = conn.getOutputStream(); os.write(body.getBytes("UTF-8")); os.close();
        }
        code = conn.getResponseCode();
        InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
        if (is != null) {
          ByteArrayOutputStream bo = new ByteArrayOutputStream();
          byte[] ch = new byte[4096]; int n;
          while ((n = is.read(ch)) > 0) bo.write(ch, 0, n);
          is.close(); res = new String(bo.toByteArray(), "UTF-8");
        }
      } catch (Exception e) { res = null; }
      final int fc = code; final String fb = res;
      runOnUiThread(new Runnable(){public void run(){ cb.done(fc, fb); }});
    }}).start();
  }

/**
 * Accepts the completion flag either at the top level or inside the nested shop object.
 */
private boolean sellerProfileDone(JSONObject j){
    if (j.optBoolean("profileDone", false)) return true;
    JSONObject shop = j.optJSONObject("shop");
    return shop != null && shop.optBoolean("profileDone", false);
  }

/**
 * Requires a name and a province of at least two characters, then posts with the seller session
 * header. On ok, completion and the shop name come from the reply (empty name if it has no shop
 * object); the 401 message appears only when the body is not JSON.
 */
private void sellerProfileStep(){
    hideSplash(); nativeForm.removeAllViews(); errText = null; nativeLayer.setVisibility(View.VISIBLE);
    addTitle("بيانات متجرك");
    addText("اسم المتجر والمحافظة، وبس.");
    final EditText name = addField("اسم المتجر", InputType.TYPE_CLASS_TEXT);
    String nm = getSharedPreferences(PREF, MODE_PRIVATE).getString("shop_name", "");
    if (nm.length() > 1) name.setText(nm);
    final Spinner gov = govSpinner();
    addButton("حفظ", true, new Runnable(){public void run(){
      String n = name.getText().toString().trim();
      String g = (gov != null) ? String.valueOf(gov.getSelectedItem()) : "";
      if (n.length() < 2) { showErr("اكتب اسم المتجر"); return; }
      if (g.length() < 2) { showErr("اختار المحافظة"); return; }
      JSONObject o = new JSONObject(); try { o.put("name", n); o.put("gov", g); } catch (Exception e) { return; }
      showNote("بنحفظ...");
      httpJsonHdr(PROFILE_URL, o.toString(), "x-app-sess", sess, new Callback(){public void done(int code, String b){
        if (b == null) { showErr("مفيش اتصال بالنت. جرب تاني."); return; }
        try {
          JSONObject j = new JSONObject(b);
          if (j.optBoolean("ok")) {
            profileDone = sellerProfileDone(j);
            JSONObject shop = j.optJSONObject("shop");
            String nm2 = shop != null ? shop.optString("name", "") : "";
            getSharedPreferences(PREF, MODE_PRIVATE).edit().putBoolean("profile_done", profileDone).putString("shop_name", nm2).apply();
            nativeLayer.setVisibility(View.GONE); updateCard();
            web.reload();
          } else {
            String er = j.optString("error", "");
            showErr("name".equals(er) ? "اكتب اسم المتجر" : ("gov".equals(er) ? "اختار المحافظة" : "مقدرناش نحفظ. جرب تاني."));
          }
        } catch (Exception e) { showErr(code == HttpURLConnection.HTTP_UNAUTHORIZED ? "الجلسة انتهت — اعمل دخول تاني" : "حصلت مشكلة. جرب تاني."); }
      }});
    }});
    addButton("بعدين", false, new Runnable(){public void run(){ nativeLayer.setVisibility(View.GONE); updateCard(); }});
  }

/**
 * Returns null when the province list is empty or unparsable, and callers then send an empty
 * province. Closed items use white text on the dark field, dropdown rows dark text.
 */
private Spinner govSpinner(){
    ArrayList<String> items = new ArrayList<String>();
    try { org.json.JSONArray ga = new org.json.JSONArray(GOVS_JSON); for (int i=0;i<ga.length();i++) items.add(ga.getString(i)); } catch (Exception e) {}
    if (items.isEmpty()) return null;
    Spinner sp = new Spinner(this);
    ArrayAdapter<String> ad = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items){
      @Override public View getView(int pos, View cv, ViewGroup p){ TextView t=(TextView)super.getView(pos,cv,p); t.setTextColor(0xFFFFFFFF); t.setTextSize(16); t.setPadding(dp(14),dp(12),dp(14),dp(12)); return t; }
      @Override public View getDropDownView(int pos, View cv, ViewGroup p){ TextView t=(TextView)super.getDropDownView(pos,cv,p); t.setTextColor(0xFF0B1220); t.setTextSize(16); t.setPadding(dp(16),dp(14),dp(16),dp(14)); return t; }
    };
    ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    sp.setAdapter(ad);
    sp.setBackgroundColor(0xFF16233A);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
    lp.topMargin = dp(10); sp.setLayoutParams(lp);
    nativeForm.addView(sp);
    return sp;
  }

/**
 * Default screen for users without a session: it hides the tab bar and posts phone and password to
 * SIGNUP_URL, sharing afterSellerAuth with login and activation.
 */
private void showSignup(){
    hideSplash(); nativeForm.removeAllViews(); errText = null;
    web.setVisibility(View.GONE); nativeLayer.setVisibility(View.VISIBLE);
    if (navBar != null) navBar.setVisibility(View.GONE); applyNavInsets();
    addTitle("سجّل متجرك");
    addText("رقم موبايلك وكلمة سر، وبس.");
    final EditText phone = addField("رقم الموبايل", InputType.TYPE_CLASS_PHONE);
    final EditText pass  = addPasswordField("كلمة السر");
    addButton("سجّل المتجر", true, new Runnable(){public void run(){
      String p = phone.getText().toString().trim(), pw = pass.getText().toString().trim();
      if (p.length() < 8) { showErr("اكتب رقم موبايل صح"); return; }
      String pe = pwError(pw); if (pe != null) { showErr(pe); return; }
      JSONObject o = new JSONObject();
      try { o.put("phone", p); o.put("pass", pw); } catch (Exception e) { showErr("في مشكلة في البيانات"); return; }
      showNote("بنسجّل المتجر...");
      httpJson(SIGNUP_URL, o.toString(), new Callback(){public void done(int code, String b){ afterSellerAuth(code, b); }});
    }});
    addLink("عندي حساب — دخول", new Runnable(){public void run(){ showSellerLogin(); }});
    if (CLAIM_URL.length() > 0) addLink("متجري موجود بالفعل — فعّله هنا", new Runnable(){public void run(){ showClaimOne(); }});
    addLink("بتشتري؟", new ShowCustomerStoreRunnable(this));
  }

/**
 * Login only checks lengths (8 for phone, 4 for password); password rules are left to the server.
 */
private void showSellerLogin(){
    nativeForm.removeAllViews(); errText = null;
    addTitle("دخول المتجر");
    addText("اكتب موبايل المتجر والباسورد.");
    final EditText phone = addField("موبايل المتجر", InputType.TYPE_CLASS_PHONE);
    final EditText pass  = addPasswordField("كلمة السر");
    addButton("دخول", true, new Runnable(){public void run(){
      String p = phone.getText().toString().trim(), pw = pass.getText().toString().trim();
      if (p.length() < 8) { showErr("اكتب رقم موبايل صح"); return; }
      if (pw.length() < 4) { showErr("اكتب الباسورد"); return; }
      JSONObject o = new JSONObject(); try { o.put("phone", p); o.put("pass", pw); } catch (Exception e) { return; }
      showNote("بندخل...");
      httpJson(SELLER_LOGIN_URL, o.toString(), new Callback(){public void done(int code, String b){ afterSellerAuth(code, b); }});
    }});
    if (CLAIM_URL.length() > 0) addLink("متجري موجود بالفعل — فعّله هنا", new Runnable(){public void run(){ showClaimOne(); }});
    addButton("رجوع", false, new Runnable(){public void run(){ showSignup(); }});
  }

/**
 * On ok the session, shop name and completion flag are saved and the start page opens as tab 0
 * with the bar restored. On failure a server "msg" is shown verbatim before any code mapping.
 */
private void afterSellerAuth(int code, String b){
    if (b == null) { showErr("مفيش اتصال بالنت. جرب تاني."); return; }
    try {
      JSONObject j = new JSONObject(b);
      if (j.optBoolean("ok")) {
        sess = j.optString("sess", "");
        JSONObject shop = j.optJSONObject("shop");
        String nm = shop != null ? shop.optString("name", "") : "";
        if (nm.length() == 0) nm = j.optString("name", "");
        profileDone = sellerProfileDone(j);
        getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("mode","owner").apply();
        if (navBar != null) navBar.setVisibility(View.VISIBLE); applyNavInsets();
        getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("sess", sess).putString("shop_name", nm).putBoolean("profile_done", profileDone).apply();
        sessTries = 0; updateCard();
        navSel = 0; paintNav();
        nativeLayer.setVisibility(View.GONE); web.setVisibility(View.VISIBLE);
        web.loadUrl(START_URL);
      } else {
        String er = j.optString("msg", "");
        if (er.length() > 0) { showErr(er); return; }
        er = j.optString("error", "bad");
        if ("phone_taken".equals(er)) showErr("الرقم ده متسجل قبل كده — دوس «عندي حساب».");
        else if ("auth".equals(er)) showErr("الرقم أو كلمة السر مش مظبوطين");
        else if ("pass".equals(er)) showErr("الباسورد ٤ لـ ٦ أرقام");
        else if ("phone".equals(er)) showErr("رقم الموبايل مش مظبوط");
        else if ("name".equals(er)) showErr("اكتب اسم المتجر");
        else if ("gov".equals(er)) showErr("اختار المحافظة");
        else if ("slow".equals(er)) showErr("محاولات كتير، استنى شوية وجرب تاني");
        else showErr("مقدرناش نكمل. جرب تاني.");
      }
    } catch (Exception e) {
      showErr(code == 429 ? "محاولات كتير، استنى شوية وجرب تاني" : "حصلت مشكلة. جرب تاني.");
    }
  }

/**
 * Needs a session of at least 10 characters, fewer than two tries, a platform page and a
 * non-customer mode. JSONObject.quote makes the token a safe JS string literal; when storage
 * differs it is written and the page reloads once, and the rerun after reload sees a match. The
 * result is JSON-encoded, hence indexOf.
 */
private void injectSession(WebView view, String url){
    if (sess.length() < 10 || sessTries >= 2) return;
    if (url == null || !url.startsWith(BASE_URL)) return;
    if ("customer".equals(getSharedPreferences(PREF, MODE_PRIVATE).getString("mode", ""))) return;
    final String q = JSONObject.quote(sess);
    String js = "(function(){try{var s=localStorage.getItem('bs_sess');if(s!==" + q + "){localStorage.setItem('bs_sess'," + q + ");return 'reload';}return 'ok';}catch(e){return 'err';}})()";
    sessTries++;
    view.evaluateJavascript(js, new ReloadValueCallback(this, view));
  }

/**
 * Same capped pattern as injectSession: runs SCRUB_JS on platform pages and reloads when the page
 * reports it changed storage.
 */
private void scrubCustomer(final WebView view, String url){
    if (url == null || !url.startsWith(BASE_URL)) return;
    if (scrubTries >= 2) return;
    scrubTries++;
    view.evaluateJavascript(SCRUB_JS, new ValueCallback<String>(){ public void onReceiveValue(String r){
      if (r != null && r.indexOf("fix") >= 0) view.reload();
    }});
  }

/**
 * Quotes and backslashes are stripped so the CSS fits inside a single-quoted JS string; the appx
 * id keeps repeated page finishes from stacking style elements.
 */
private void injectCss(WebView view){
    if (INJECT_CSS.length() == 0) return;
    String q = "'" + INJECT_CSS.replace("'", "").replace("\\", "") + "'";
    String js = "(function(){try{if(document.getElementById('appx'))return;" +
        "var st=document.createElement('style');st.id='appx';st.textContent=" + q + ";" +
        "document.documentElement.appendChild(st);}catch(e){}})()";
    view.evaluateJavascript(js, null);
  }

  @Override
protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return this link rather than the one that first started the
    // activity.
    setIntent(intent);
    handleDeepLink(intent);
  }

/**
 * Accepts https links on LINK_HOST under APPLINK_PATH or the app's own scheme. A k of at least 8
 * characters wins; otherwise a slug from s, or the path for the custom scheme, is kept to 4–12 of
 * [a-z0-9], so path "/shop12" opens BASE_URL + "/s/shop12". Any other matching link still loads
 * the start page and returns true.
 */
private boolean handleDeepLink(Intent intent) {
    if (intent == null) return false;
    Uri data = intent.getData();
    if (data == null) return false;
    String scheme = data.getScheme() == null ? "" : data.getScheme().toLowerCase();
    String path = data.getPath() == null ? "" : data.getPath();
    boolean isSellerLink = "https".equals(scheme) && LINK_HOST.equals(data.getHost()) && path.startsWith(APPLINK_PATH);
    boolean isAppScheme = DEEP_SCHEME.length() > 0 && DEEP_SCHEME.equals(scheme);
    if (!isSellerLink && !isAppScheme) return false;

    String k = data.getQueryParameter("k");
    if (k != null) {
      k = k.trim();
      if (k.length() >= 8) {
        mgrCode = extractCode(k);
        getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("mgr_code", mgrCode).apply();
        sessionChecked = false;
        hideSplash();
        if (loginLayer != null) loginLayer.setVisibility(View.GONE);
        // The code's validity is not checked here; onPageFinished's delayed localStorage check
        // reopens the panel if the page did not accept it.
        loadStart();   // مربع الكود بيتأكد في onPageFinished
        return true;
      }
    }

    String slug = data.getQueryParameter("s");
    if (slug == null && isAppScheme && path.length() > 1) slug = path.substring(1);
    if (slug != null) {
      slug = slug.replaceAll("[^a-z0-9]", "");
      if (slug.length() >= 4 && slug.length() <= 12) {
        hideSplash();
        navSel = 0; paintNav();
        openWeb(BASE_URL + "/s/" + slug);
        return true;
      }
    }

    hideSplash();
    loadStart();
    return true;
  }

/**
 * Picks '?' or '&' by whether START_URL already has a query and URL-encodes the code, so code
 * "ab_12" loads START_URL + "?k=ab_12".
 */
private void loadStart() {
    navSel = 0; paintNav();
    // الكود المحفوظ يروح في الرابط نفسه
    String startUrl = (mgrCode.length() > 0)
        ? (START_URL + (START_URL.indexOf('?') >= 0 ? "&" : "?") + "k=" + Uri.encode(mgrCode))
        : START_URL;
    openWeb(startUrl);
  }

/**
 * Accepts a whole link or a bare code: "...?k=AB12&x=1#top" gives "AB12", and " A b-1 " gives
 * "Ab-1", since everything outside letters, digits, '_' and '-' is removed.
 */
private static String extractCode(String raw) {
    String s = raw == null ? "" : raw.trim();
    int i = s.indexOf("k=");
    if (i >= 0) {
      s = s.substring(i + 2);
      int amp = s.indexOf('&'); if (amp >= 0) s = s.substring(0, amp);
      int hash = s.indexOf('#'); if (hash >= 0) s = s.substring(0, hash);
    }
    return s.replaceAll("[^A-Za-z0-9_-]", "");
  }

/**
 * Codes under three characters are rejected locally; the button stays disabled while checkCode
 * runs off the UI thread. Only 200 saves the code and loads the start page, 401 says the code is
 * wrong, and anything else, including -1, reports a connection problem.
 */
private void submitCode() {
    final String code = extractCode(codeInput.getText().toString());
    if (code.length() < 3) {
      loginErr.setText("اكتب الكود اللي جالك من البوت.");
      loginErr.setVisibility(View.VISIBLE);
      return;
    }
    loginBtn.setEnabled(false);
    loginErr.setText("بنتأكد من الكود...");
    loginErr.setVisibility(View.VISIBLE);
    new Thread(new Runnable() {
      public void run() {
        final int status = checkCode(code);
        runOnUiThread(new Runnable() { public void run() {
          loginBtn.setEnabled(true);
          if (status == HttpURLConnection.HTTP_OK) {
            mgrCode = code; sessionChecked = true;
            getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("mgr_code", code).apply();
            loginErr.setVisibility(View.GONE); loginLayer.setVisibility(View.GONE); loadStart();
          } else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            loginErr.setText("الكود غلط. راجع الكود اللي جالك من البوت.");
          } else {
            loginErr.setText("مش قادر أوصل للسيرفر. اتأكد من النت وجرب تاني.");
          }
        }});
      }
    }).start();
  }

/**
 * The body is built by hand, which stays valid JSON because clean holds only letters, digits, '_'
 * and '-'. A 200 counts as success only if the reply, with spaces removed, contains "ok":true,
 * otherwise 401; other statuses pass through and exceptions return -1. The connection is always
 * closed.
 */
private int checkCode(String code) {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(AUTH_URL).openConnection();
      c.setRequestMethod("POST");
      c.setConnectTimeout(15000); c.setReadTimeout(15000);
      c.setDoOutput(true);
      c.setRequestProperty("content-type", "application/json");
      String clean = code.replaceAll("[^A-Za-z0-9_-]", "");
      String body = "{\"k\":\"" + clean + "\"}";
      byte[] bytes = body.getBytes("UTF-8");
      OutputStream os = c.getOutputStream(); os.write(bytes); os.close();
      int status = c.getResponseCode();
      if (status == HttpURLConnection.HTTP_OK) {
        InputStream is = c.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[1024]; int n;
        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        is.close();
        String resp = new String(bo.toByteArray(), "UTF-8").replace(" ", "");
        return resp.indexOf("\"ok\":true") >= 0 ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_UNAUTHORIZED;
      }
      return status;
    } catch (Exception e) {
      return -1;
    } finally {
      if (c != null) c.disconnect();
    }
  }

private boolean handleUrl(Uri uri) {
    if (uri == null) return false;
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();

    if ("app".equals(scheme)) {
      String host = uri.getHost();
      if ("reload".equals(host)) web.loadUrl(START_URL);
      return true;
    }

    if ("http".equals(scheme) || "https".equals(scheme)) {
      String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
      if (host.equals(APP_HOST) || host.equals("shop-platform.example") || host.endsWith(".shop-platform.example")) {
        return false;
      }
      openExternal(uri);
      return true;
    }

    openExternal(uri);
    return true;
  }

/**
 * NEW_TASK lets the handler open outside this activity's task; when nothing can handle the URI a
 * short toast replaces the crash.
 */
private void openExternal(Uri uri) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } catch (Exception e) {
      Toast.makeText(this, "مش قادر أفتح اللينك ده", Toast.LENGTH_SHORT).show();
    }
  }

/**
 * Fades the splash over 220 ms, with fillAfter holding it transparent, then sets it GONE at 240 ms
 * so it stops taking touches once the fade has ended.
 */
private void hideSplash() {
    if (contentShown || splash == null) return;
    contentShown = true;
    AlphaAnimation anim = new AlphaAnimation(1f, 0f);
    anim.setDuration(220);
    anim.setFillAfter(true);
    splash.startAnimation(anim);
    splash.postDelayed(new Runnable() {
      public void run() { splash.setVisibility(View.GONE); }
    }, 240);
  }

  @Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == REQ_GEO) {
      if (pendingGeoCallback != null) {
        // An empty grant array (dialog dismissed) counts as denied; the page's origin is answered
        // either way and the pending pair is cleared.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
      }
      return;
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != REQ_FILE) {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }
    // Multiple picks arrive as ClipData, a single pick as getData, and cancel or no data as null;
    // the callback is always answered once and then cleared.
    if (pendingFileCallback == null) return;
    Uri[] result = null;
    if (resultCode == RESULT_OK && data != null) {
      if (data.getClipData() != null) {
        int n = data.getClipData().getItemCount();
        result = new Uri[n];
        for (int i = 0; i < n; i++) result[i] = data.getClipData().getItemAt(i).getUri();
      } else if (data.getData() != null) {
        result = new Uri[]{ data.getData() };
      }
    }
    pendingFileCallback.onReceiveValue(result);
    pendingFileCallback = null;
  }

  @Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back from a native form returns to tab 0 instead of leaving; then it walks WebView history,
    // and only with neither does the default action close the activity.
    if (keyCode == KeyEvent.KEYCODE_BACK && nativeLayer != null && nativeLayer.getVisibility() == View.VISIBLE) { openTab(0); return true; }
    if (keyCode == KeyEvent.KEYCODE_BACK && web != null && web.canGoBack()) {
      web.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved history is what onCreate restores when a bundle is present.
    if (web != null) web.saveState(outState);
  }

  @Override
protected void onPause() {
    // Cookies are flushed on every pause so the web login persists if the process dies in the
    // background.
    if (web != null) web.onPause();
    CookieManager.getInstance().flush();
    super.onPause();
  }

  @Override
protected void onResume() {
    super.onResume();
    if (web != null) web.onResume();
  }

  @Override
protected void onDestroy() {
    if (web != null) {
      // Loading a blank page before destroy stops the current page's scripts and media first.
      web.loadUrl("about:blank");
      web.destroy();
    }
    super.onDestroy();
  }

  /**
   * Shown when login reports an existing shop that must be activated: it posts the phone to
   * CLAIM_URL to request a code, and on ok moves to showClaimVerify with the name from the reply
   * or the one passed in.
   */
  private void showClaim(final String phone, final String shopName) {
    nativeForm.removeAllViews(); errText = null;
    web.setVisibility(View.GONE); nativeLayer.setVisibility(View.VISIBLE);
    if (navBar != null) navBar.setVisibility(View.GONE);
    applyNavInsets();
    addTitle("محلك موجود بالفعل");
    addText((shopName.length()>0?shopName:"المحل") + " متسجل قبل كده. هنبعت كود على تلجرام المحل عشان تفعّله هنا وتدخل بكلمة سر.");
    addButton("ابعتلي كود على تلجرام", true, new Runnable(){ public void run(){
      JSONObject o = new JSONObject();
      try { o.put("phone", phone); } catch (Exception e) { return; }
      showNote("بنبعت الكود...");
      httpJson(CLAIM_URL, o.toString(), new Callback(){ public void done(int code, String body){
        if (body == null){ showErr("مفيش اتصال بالنت. جرب تاني."); return; }
        try {
          JSONObject j = new JSONObject(body);
          if (j.optBoolean("ok")) { showClaimVerify(phone, j.optString("name", shopName)); return; }
          String e2 = j.optString("error","");
          if ("no_tg".equals(e2)) showErr("الرقم ده مش مربوط بتلجرام. كلّم الدعم.");
          else if ("rate".equals(e2)) showErr("محاولات كتير، استنى شوية");
          else showErr("مقدرناش نبعت الكود. جرب تاني.");
        } catch (Exception e) { showErr("حصلت مشكلة. جرب تاني."); }
      }});
    }});
    addLink("رجوع", new ShowOwnerFormRunnable(this));
  }

  /**
   * Posts phone, code and new password to the same CLAIM_URL. Known code errors are shown here;
   * everything else, success included, goes to afterAuth, which also reports bodies that do not
   * parse.
   */
  private void showClaimVerify(final String phone, final String shopName) {
    nativeForm.removeAllViews(); errText = null;
    addTitle("الكود وصل");
    addText("اكتب الكود اللي وصلك على تلجرام، واختار كلمة سر للمحل.");
    final EditText code = addField("الكود (٦ أرقام)", InputType.TYPE_CLASS_NUMBER);
    final EditText pass = addPasswordField("كلمة السر");
    addButton("فعّل ودخل", true, new Runnable(){ public void run(){
      String c = code.getText().toString().trim();
      String pw = pass.getText().toString().trim();
      if (c.length() < 4) { showErr("اكتب الكود اللي وصلك"); return; }
      String pe = pwError(pw); if (pe != null) { showErr(pe); return; }
      JSONObject o = new JSONObject();
      try { o.put("phone", phone); o.put("code", c); o.put("pass", pw); } catch (Exception e) { return; }
      showNote("بنفعّل...");
      httpJson(CLAIM_URL, o.toString(), new Callback(){ public void done(int httpCode, String body){
        if (body == null){ showErr("مفيش اتصال بالنت. جرب تاني."); return; }
        try {
          JSONObject j = new JSONObject(body);
          String e2 = j.optString("error","");
          if ("bad_code".equals(e2)) { showErr("الكود غلط أو انتهى. اطلب كود جديد."); return; }
          if ("bad_pass".equals(e2)) { showErr("كلمة السر ٧ خانات على الأقل، وفيها حرف ورقم."); return; }
          if ("no_code".equals(e2)) { showErr("اطلب كود جديد"); return; }
        } catch (Exception e) {}
        afterAuth(httpCode, body);
      }});
    }});
    addLink("رجوع", new ShowOwnerFormRunnable(this));
  }

  /**
   * Collects phone, code and password in one form; unlike showClaimVerify, a successful reply is
   * treated as a session login through afterSellerAuth, and a server "msg" is preferred for
   * password and unknown errors.
   */
  private void showClaimOne() {
    nativeForm.removeAllViews(); errText = null;
    web.setVisibility(View.GONE); nativeLayer.setVisibility(View.VISIBLE);
    if (navBar != null) navBar.setVisibility(View.GONE);
    applyNavInsets();
    addTitle("متجرك موجود بالفعل");
    addText("لو سجلت قبل كده، اكتب رقمك والكود اللي جالك، واختار كلمة سر.");
    final EditText phone = addField("رقم الموبايل", InputType.TYPE_CLASS_PHONE);
    final EditText code = addField("الكود اللي جالك", InputType.TYPE_CLASS_NUMBER);
    final EditText pass = addPasswordField("كلمة السر");
    addButton("فعّل ودخل", true, new Runnable(){ public void run(){
      String p = phone.getText().toString().trim();
      String c = code.getText().toString().trim();
      String pw = pass.getText().toString().trim();
      if (p.length() < 8) { showErr("اكتب رقم موبايل صح"); return; }
      if (c.length() < 4) { showErr("اكتب الكود اللي جالك"); return; }
      String pe = pwError(pw); if (pe != null) { showErr(pe); return; }
      JSONObject o = new JSONObject();
      try { o.put("phone", p); o.put("code", c); o.put("pass", pw); } catch (Exception e) { return; }
      showNote("بنفعّل...");
      httpJson(CLAIM_URL, o.toString(), new Callback(){ public void done(int httpCode, String body){
        if (body == null){ showErr("مفيش اتصال بالنت. جرب تاني."); return; }
        try {
          JSONObject j = new JSONObject(body);
          if (j.optBoolean("ok")) { afterSellerAuth(httpCode, body); return; }
          String e2 = j.optString("error", ""), m2 = j.optString("msg", "");
          if ("code".equals(e2)) showErr("الكود غلط أو انتهى. اطلب كود جديد.");
          else if ("pass".equals(e2)) showErr(m2.length()>0?m2:"كلمة السر ٧ خانات على الأقل، وفيها حرف ورقم.");
          else if ("phone".equals(e2)) showErr("الرقم مش مطابق للمتجر. اكتب نفس رقم المتجر.");
          else if ("rate".equals(e2) || "slow".equals(e2)) showErr("محاولات كتير، استنى شوية وجرب تاني");
          else showErr(m2.length()>0?m2:"مقدرناش نفعّل. جرب تاني.");
        } catch (Exception e) { showErr("حصلت مشكلة. جرب تاني."); }
      }});
    }});
    addLink("رجوع", new Runnable(){ public void run(){ showSellerLogin(); }});
  }

  /**
   * Text-only action in the accent colour, used for secondary choices under a form's main button.
   */
  private void addLink(String txt, final Runnable act) {
    TextView tv = new TextView(this); tv.setText(txt);
    tv.setTextColor(getResources().getColor(R.color.accent));
    tv.setTextSize(14.5f); tv.setGravity(Gravity.CENTER);
    tv.setPadding(0, dp(16), 0, 0);
    tv.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ act.run(); } });
    nativeForm.addView(tv);
  }

  // the welcome screen is the seller sign-up form
  private void showWelcome() { showSignup(); }

  /**
   * Same phone and password sign-up as showSignup with different wording; its back link goes to
   * showWelcome, which is the sign-up form.
   */
  final void showOwnerForm() {
    nativeForm.removeAllViews(); errText = null;
    web.setVisibility(View.GONE); nativeLayer.setVisibility(View.VISIBLE);
    if (navBar != null) navBar.setVisibility(View.GONE); applyNavInsets();
    addTitle("سجّل متجرك في دقيقة");
    addText("رقم موبايلك وكلمة سر.");
    final EditText phone = addField("رقم الموبايل", InputType.TYPE_CLASS_PHONE);
    final EditText pass  = addPasswordField("كلمة السر");
    addButton("سجّل متجرك", true, new Runnable(){ public void run(){ submitWelcome(phone, pass); }});
    addLink("عندك حساب؟ ادخل", new Runnable(){ public void run(){ showSellerLogin(); }});
    if (CLAIM_URL.length() > 0) addLink("متجري موجود بالفعل — فعّله هنا", new Runnable(){ public void run(){ showClaimOne(); }});
    if (HAS_LOGIN) addLink("رجوع", new Runnable(){ public void run(){ showWelcome(); }});
  }

  /**
   * Applies the same phone length and pwError checks as showSignup before posting to SIGNUP_URL.
   */
  private void submitWelcome(final EditText phone, final EditText pass) {
    String ph = phone.getText().toString().trim(), pw = pass.getText().toString().trim();
    if (ph.length() < 8) { showErr("اكتب رقم موبايل صح"); return; }
    String pe = pwError(pw); if (pe != null) { showErr(pe); return; }
    JSONObject o = new JSONObject();
    try { o.put("phone", ph); o.put("pass", pw); } catch (Exception e) { return; }
    showNote("بنسجّل...");
    httpJson(SIGNUP_URL, o.toString(), new Callback(){ public void done(int code, String b){ afterSellerAuth(code, b); }});
  }

  /**
   * Setting mode to customer makes injectSession skip writing the seller session on later page
   * loads.
   */
  private void customerMode() {
    getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("mode", "customer").apply();
    custTries = 0;
    nativeLayer.setVisibility(View.GONE); web.setVisibility(View.VISIBLE);
    if (navBar != null) navBar.setVisibility(View.VISIBLE); applyNavInsets();
    loadStart();
  }

  /**
   * Only checks that the pasted text starts with "http" before loading it in the WebView with the
   * tab bar restored.
   */
  final void showCustomerStore() {
    nativeForm.removeAllViews(); errText = null;
    web.setVisibility(View.GONE); nativeLayer.setVisibility(View.VISIBLE);
    if (navBar != null) navBar.setVisibility(View.GONE); applyNavInsets();
    addTitle("بتشتري؟");
    addText("افتح رابط المتجر اللي وصلك، وهتلاقي المنتجات وتقدر تطلب.");
    final EditText link = addField("الصق رابط المتجر", InputType.TYPE_TEXT_VARIATION_URI);
    addButton("افتح المتجر", true, new Runnable(){ public void run(){
      String u = link.getText().toString().trim();
      if (!u.startsWith("http")) { showErr("الصق الرابط كامل زي ما وصلك"); return; }
      nativeLayer.setVisibility(View.GONE); web.setVisibility(View.VISIBLE);
      if (navBar != null) navBar.setVisibility(View.VISIBLE); applyNavInsets();
      web.loadUrl(u);
    }});
    addLink("رجوع", new Runnable(){ public void run(){ showWelcome(); }});
  }
}
