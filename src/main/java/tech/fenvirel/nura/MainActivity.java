/*
 * Hosts the web app in a single full-screen WebView and links it to native features: deep links,
 * notification permission, voice input, step counting, file and camera uploads, and the page's
 * camera and microphone prompts. onCreate builds the view, configures the settings, cookies and
 * clients, and then routes the launch intent. Public fields hold state that the lifecycle and
 * permission callbacks use later: onActivityResult answers filePathCallback once, and
 * onRequestPermissionsResult finishes pendingPermissionRequest. onResume registers the step sensor
 * again and, when a token is stored, starts a reminder poll.
 */
package tech.fenvirel.nura;

import storage.SecureStorage;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import core.AppInit;

import notifications.NotificationHelper;

import java.util.ArrayList;

import app.sync.DownloadStarter;
import app.sync.InsetsListener;
import app.sync.MainActivityTask;
import app.sync.PageWebViewClient;
import app.sync.SpeechListener;
import app.sync.StepCounter;
import app.sync.WebChromeHandler;
import app.sync.WorkoutBridge;

import tasks.MessageRunnable;

import tasks.RevokeTask;

import org.json.JSONObject;

/** Hosts Nura's web app in a WebView. */
public class MainActivity extends Activity {

  /**
   * Base for every in-app load and the origin of the app cookie; routeIntentPath and the retry
   * link add a path to it.
   */
  private static final String ORIGIN = "https://app.example";
  /**
   * Created in onCreate. Most methods here use it without a null check, so they must run after
   * onCreate.
   */
  public WebView webView;
  /**
   * Answered once in onActivityResult and then cleared. While it is null, activity results are
   * ignored.
   */
  public ValueCallback<Uri[]> filePathCallback;
  /**
   * Used only when the result comes back with request code 14.
   */
  public Uri cameraPhotoUri;
  /**
   * Held until the runtime permission result with request code 12 arrives. Then it is granted or
   * denied and cleared.
   */
  public PermissionRequest pendingPermissionRequest;
  public SpeechRecognizer speechRecognizer;
  /**
   * Read and cleared when the result for request code 15 arrives. If it is false, that result
   * starts no listening and sends no error event.
   */
  public boolean voiceRequested;
  /**
   * Closed together with popupWebView by dismissPopup, which sets both to null.
   */
  public Dialog popupDialog;
  public WebView popupWebView;
  /**
   * Created lazily. Call getStepCounter rather than reading this field directly.
   */
  public StepCounter stepCounter;
  /**
   * Added into the asking flag of stepStatusJson. It is cleared when the result for request code
   * 16 arrives.
   */
  public boolean stepPermissionRequested;
  /**
   * Bound to the main looper, so Runnables posted from background threads run on the UI thread.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Volatile, so a value written on one thread is seen by readers on another. It starts empty.
   */
  public volatile String pageHost = "";

  /** Decides how a URL opened from the WebView is handled; true means the WebView must not load it. */
  public static boolean handleDeepLink(MainActivity activity, Uri uri) {
    // A missing scheme becomes empty, so the equals checks below never throw and such URLs fall
    // through to the final return true.
    String scheme = uri.getScheme() == null ? "" : uri.getScheme();
    // Every nura: URL returns true, whatever its host, so the WebView never loads one. Unknown
    // hosts do nothing.
    if ("nura".equals(scheme)) {
      String host = uri.getHost() != null ? uri.getHost() : "";
      switch (host) {
        case "unlink":
          try {
            SecureStorage storage = new SecureStorage(activity);
            String token = storage.readToken();
            // The token was read before the key is removed, so it can still be passed to the
            // revoke task after local storage forgets it.
            SharedPreferences.Editor editor = storage.prefs.edit();
            editor.remove("rtoken");
            editor.apply();
            // Stops the periodic reminder poll; a pending one-shot poll uses a different unique
            // name.
            ReminderWorker.cancel(activity);
            AppInit.clear(activity);
            activity.mainHandler.post(new MainActivityTask(activity, 3));
            // Revocation runs on its own thread and only when a token was stored.
            if (token != null) {
              new Thread(new RevokeTask(2, token)).start();
            }
          } catch (Exception ignored) {}
          break;
        case "link": {
          String code = uri.getQueryParameter("code");
          // A link without a code parameter does nothing but still returns true.
          if (code == null) {
            break;
          }
          new Thread(new MessageRunnable(9, activity, code)).start();
          break;
        }
        case "pair":
          // Passes the whole URI on as the intent data.
          activity.startActivity(new Intent(activity, HealthSyncActivity.class).setData(uri));
          break;
        case "test":
          NotificationHelper.showNotification(activity, "Nura", "Reminders are working \ud83c\udf89", "/dashboard", "test");
          break;
        case "retry":
          activity.webView.loadUrl(ORIGIN + "/dashboard");
          break;
        case "notifications":
          activity.requestNotificationAccess();
          break;
        default:
          break;
      }
      return true;
    }
    // Example: a subdomain of razorpay.com passes the endsWith check and loads in place. A host
    // such as notrazorpay.com fails both checks and is handed to an external app.
    if ("https".equals(scheme)) {
      String host = uri.getHost() != null ? uri.getHost() : "";
      // Our own site and Razorpay stay in the WebView; other hosts go to an external app.
      if (!"app.example".equals(host) && !host.equals("razorpay.com") && !host.endsWith(".razorpay.com")) {
        try {
          activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
          Toast.makeText(activity, "No app found to open that", Toast.LENGTH_SHORT).show();
        }
        return true;
      }
      return false;
    }
    if ("http".equals(scheme)) {
      // Plain http is blocked outright. It is neither loaded nor handed off.
      return true;
    }
    if ("intent".equals(scheme)) {
      try {
        // A URI that fails to parse ends in the outer catch and is dropped silently.
        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        // Only let the page reach browsable activities, never a specific component.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        try {
          activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(activity, "No app found to open that", Toast.LENGTH_SHORT).show();
        }
      } catch (Exception ignored) {}
    } else if (scheme.equals("upi") || scheme.equals("tel") || scheme.equals("mailto") || scheme.equals("market")
        || scheme.equals("sms")) {
      // Only these five schemes go to an external handler. Any other scheme reaches the final
      // return true and is dropped.
      try {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
      } catch (ActivityNotFoundException e) {
        Toast.makeText(activity, "No app found to open that", Toast.LENGTH_SHORT).show();
      }
    }
    return true;
  }

  /** Asks for the notification permission once, afterwards opens the app's notification settings. */
  public final void requestNotificationAccess() {
    // The channel is created first, so it exists whichever branch follows. Below API 33 nothing
    // else happens, because no runtime permission is needed there.
    NotificationHelper.createChannel(this);
    if (Build.VERSION.SDK_INT >= 33
        && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
      // The system dialog is shown only if no rationale is suggested and it was never asked
      // before. The flag is saved first, so every later call goes to the settings screen instead.
      if (!shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")
          && !getSharedPreferences("nura", MODE_PRIVATE).getBoolean("asked_notif", false)) {
        getSharedPreferences("nura", MODE_PRIVATE).edit().putBoolean("asked_notif", true).apply();
        requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 13);
        return;
      }
      // The settings screen is opened for this package; if it cannot be opened, nothing happens.
      try {
        startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
            .putExtra("android.provider.extra.APP_PACKAGE", getPackageName()));
      } catch (Exception ignored) {}
    }
  }

  public final void startListening() {
    // Without a recognition service the page gets an error event, and no recognizer is created.
    if (!SpeechRecognizer.isRecognitionAvailable(this)) {
      sendSpeechEvent("error", "message", "Voice input isn't available on this phone. Type what you ate instead.");
      return;
    }
    // The old recognizer is destroyed first, so only one is ever active. SpeechRecognizer must be
    // used from the main thread.
    if (speechRecognizer != null) {
      speechRecognizer.destroy();
    }
    speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
    speechRecognizer.setRecognitionListener(new SpeechListener(this));
    // Free-form model with partial results in Indian English. Results reach the page through
    // SpeechListener.
    Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH")
        .putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
        .putExtra("android.speech.extra.PARTIAL_RESULTS", true)
        .putExtra("android.speech.extra.LANGUAGE", "en-IN");
    speechRecognizer.startListening(intent);
  }

  public final void dismissPopup() {
    // dismiss can throw if the window is already gone. Catching it lets the popup WebView still be
    // destroyed.
    try {
      if (popupDialog != null) {
        popupDialog.dismiss();
      }
    } catch (Exception ignored) {}
    if (popupWebView != null) {
      popupWebView.destroy();
      popupWebView = null;
    }
    // Both fields end up null, so a second call does nothing.
    popupDialog = null;
  }

  /** Grants the page only the camera/microphone resources the app itself holds permissions for. */
  public final void grantPermissions(PermissionRequest request) {
    ArrayList<String> granted = new ArrayList<>();
    // Each resource is granted only if the app holds the matching runtime permission. Example: a
    // request for video and audio with only CAMERA granted grants VIDEO_CAPTURE alone. Resources
    // of any other type are never granted.
    for (String resource : request.getResources()) {
      if ("android.webkit.resource.VIDEO_CAPTURE".equals(resource)
          && checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
        granted.add(resource);
      }
      if ("android.webkit.resource.AUDIO_CAPTURE".equals(resource)
          && checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
        granted.add(resource);
      }
    }
    // If nothing matched, the request is denied rather than left unanswered.
    if (granted.isEmpty()) {
      request.deny();
      return;
    }
    request.grant(granted.toArray(new String[0]));
  }

  /** Loads `ORIGIN + path` when the intent carries an in-app path; otherwise, if asked,
   *  lands on the dashboard when nothing is loaded yet. */
  public final void routeIntentPath(Intent intent, boolean setDefaultIfMissing) {
    String path = intent == null ? null : intent.getStringExtra("path");
    // Example: "/meals" loads ORIGIN + "/meals". "meals", "//meals" and a null extra are not
    // loaded.
    if (path != null && path.startsWith("/") && !path.startsWith("//")) {
      webView.loadUrl(ORIGIN + path);
    } else if (setDefaultIfMissing && webView.getUrl() == null) {
      webView.loadUrl(ORIGIN + "/dashboard");
    }
  }

  /** Passes a speech event to the page's `window.__nuraSpeech` handler. */
  public final void sendSpeechEvent(String type, String key, String value) {
    try {
      // JSONObject.toString yields an escaped JS object literal. Example: ("error", "message",
      // "x") becomes {"type":"error","message":"x"}. A null key sends the type alone.
      JSONObject event = new JSONObject().put("type", type);
      if (key != null) {
        event.put(key, value);
      }
      // The && guard skips the call when the page has not defined the handler.
      webView.evaluateJavascript("window.__nuraSpeech&&window.__nuraSpeech(" + event + ")", null);
    } catch (Exception ignored) {}
  }

  public final String stepStatusJson(boolean asking) {
    try {
      // The counter state gets two more fields: the current permission, and asking, which is true
      // if the caller asks or a request is still pending. Any failure returns "{}".
      JSONObject status = getStepCounter().buildState();
      status.put("permission",
              checkSelfPermission("android.permission.ACTIVITY_RECOGNITION") == PackageManager.PERMISSION_GRANTED)
          .put("asking", asking || stepPermissionRequested);
      return status.toString();
    } catch (Exception e) {
      return "{}";
    }
  }

  public final StepCounter getStepCounter() {
    if (stepCounter == null) {
      stepCounter = new StepCounter(this);
    }
    return stepCounter;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // White behind the WebView, so no other color shows while a page loads.
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xFFFFFFFF);
    webView = new WebView(this);
    webView.setBackgroundColor(0xFFFFFFFF);
    root.addView(webView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // Orange strip at the top, sized by the insets listener.
    View topBar = new View(this);
    topBar.setBackgroundColor(android.graphics.Color.parseColor("#FC4C02"));
    // The height starts at 0; the insets listener added below sets the real height.
    root.addView(topBar, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, 0, Gravity.TOP));
    setContentView(root);
    root.setOnApplyWindowInsetsListener(new InsetsListener(this, topBar));

    WebSettings s = webView.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    // Security: no file:// or content:// access, and never allow mixed content.
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setSupportMultipleWindows(true);                 // allow target=_blank popups
    s.setJavaScriptCanOpenWindowsAutomatically(true);
    s.setBuiltInZoomControls(false);
    s.setSupportZoom(false);

    // Marks the user agent so the site can tell it runs inside the app, and whether
    // this device is linked.
    boolean paired = false;
    try {
      // A readable token adds the " linked" suffix. Any storage failure counts as not linked.
      paired = new SecureStorage(this).readToken() != null;
    } catch (Exception ignored) {}
    // Used if the package lookup fails. The suffix reads " NuraApp/<versionName>", plus " linked"
    // when paired.
    String version = "0.0.0";
    try {
      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (Exception ignored) {}
    s.setUserAgentString(s.getUserAgentString() + " NuraApp/" + version
        + (paired ? " linked" : ""));

    // Enable WebView remote debugging for debuggable builds only.
    if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      android.webkit.WebView.setWebContentsDebuggingEnabled(true);
    }

    CookieManager cm = CookieManager.getInstance();
    cm.setAcceptCookie(true);
    // Max-Age 31536000 seconds is 365 days. Secure means the cookie is sent only over https.
    cm.setCookie(ORIGIN, "nura_app=" + version + "; Max-Age=31536000; Path=/; Secure; SameSite=Lax");
    // flush writes the cookie to storage at once instead of waiting.
    cm.flush();
    cm.setAcceptThirdPartyCookies(webView, true);
    // JS bridge, exposed to the page as `window.NuraNative`.
    webView.addJavascriptInterface(new WorkoutBridge(this), "NuraNative");
    webView.setWebViewClient(new PageWebViewClient(this, 0));
    webView.setWebChromeClient(new WebChromeHandler(this, 0));
    // Downloads the page starts are handed to DownloadStarter.
    webView.setDownloadListener(new DownloadStarter(this));
    // Handle a launch intent (e.g. a tapped reminder notification) by path, else
    // land on the dashboard.
    routeIntentPath(getIntent(), true);
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // With no pending chooser, the result is ignored.
    if (filePathCallback == null) {
      return;
    }
    // On cancel, failure or an unknown request code, null is sent, so the page's chooser still
    // completes.
    Uri[] results = null;
    if (resultCode == RESULT_OK) {
      if (requestCode == 14 && cameraPhotoUri != null) {
        // Photo taken with the camera.
        results = new Uri[]{cameraPhotoUri};
      } else if (requestCode == 11) {
        // File picked with the file chooser.
        results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
      }
    }
    // The callback is cleared after use, because each chooser may be answered only once.
    filePathCallback.onReceiveValue(results);
    filePathCallback = null;
  }

  @Override
  public final void onBackPressed() {
    // WebView history is used first. The activity closes only when the history is empty.
    if (webView.canGoBack()) webView.goBack();
    else super.onBackPressed();
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Resumes the WebView's timers and media that onPause paused.
    webView.onResume();
    // Re-register the step sensor if counting was left running.
    StepCounter counter = getStepCounter();
    // Lock on the counter so the check and registration run together. "listening" prevents
    // registering the same listener twice.
    synchronized (counter) {
      // "running" is the persisted flag that says counting was left on.
      if (counter.prefs.getBoolean("running", false)) {
        Sensor sensor = counter.stepSensor;
        if (sensor != null && !counter.listening) {
          // The result of registerListener is stored. A failed registration leaves listening
          // false, so the next resume tries again.
          counter.listening = counter.sensorManager.registerListener(counter, sensor, SensorManager.SENSOR_DELAY_UI);
        }
      }
    }
    try {
      // When linked, a one-shot reminder poll is queued and a background task is started. Storage
      // errors skip both.
      if (new SecureStorage(this).readToken() != null) {
        ReminderWorker.runNow(this);
        new Thread(new MainActivityTask(this, 4)).start();
      }
    } catch (Exception ignored) {}
  }

  @Override
  public final void onPause() {
    // Flushes cookies before the WebView pauses, so they survive if the process is killed.
    CookieManager.getInstance().flush();
    webView.onPause();
    super.onPause();
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this intent, not the launch intent.
    setIntent(intent);
    // A reminder tap while running → navigate to its /... path (no full reload).
    routeIntentPath(intent, false);
  }

  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only the first result is checked. An empty array, as on a cancelled dialog, counts as
    // denied.
    boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    if (requestCode == 15) {
      // Microphone, for voice input.
      boolean requested = voiceRequested;
      if (requested && granted) {
        startListening();
      } else if (requested) {
        sendSpeechEvent("error", "message", "Allow the microphone for Nura to use voice input.");
      }
      // Cleared whether or not permission was granted, so a late duplicate result does nothing.
      voiceRequested = false;
      return;
    }
    if (requestCode == 16) {
      // Activity recognition, for step counting.
      if (stepPermissionRequested && granted) {
        getStepCounter().startCounting();
      }
      stepPermissionRequested = false;
      return;
    }
    if (requestCode == 12) {
      // Camera/microphone asked for by the page.
      PermissionRequest request = pendingPermissionRequest;
      if (request != null) {
        grantPermissions(request);
        // Cleared after answering, so the request is granted or denied only once.
        pendingPermissionRequest = null;
      }
    }
  }

  @Override
  public final void onDestroy() {
    // The popup is closed first, so its WebView is destroyed before the main one.
    dismissPopup();
    if (speechRecognizer != null) { speechRecognizer.destroy(); }
    // The WebView is removed from its parent before destroy, because a WebView that is still
    // attached should not be destroyed.
    if (webView != null) {
      ((FrameLayout) webView.getParent()).removeView(webView);
      webView.destroy();
    }
    super.onDestroy();
  }
}
