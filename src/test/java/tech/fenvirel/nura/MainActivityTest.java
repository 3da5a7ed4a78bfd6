/*
 * Runs the main web-view screen and drives it the way the page and the user would: launch and new
 * intents, WebViewClient and WebChromeClient callbacks, the NuraNative JavaScript bridge,
 * permission and activity results, and lifecycle steps. Each test builds its own activity and
 * reads the outcome from shadows of the web view, the activity and system services such as alarms,
 * notifications, sensors and downloads. Linking state is held both in shared preferences and on
 * the server, so the tests check a token in both places. Media and Chooser are small page requests
 * that record what the activity grants, denies or starts.
 */
package tech.fenvirel.nura;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.fenvirel.nura.Support.app;
import static tech.fenvirel.nura.Support.await;
import static tech.fenvirel.nura.Support.request;
import static tech.fenvirel.nura.Support.store;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Insets;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.sync.BackKeyListener;
import app.sync.WorkoutBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.server.AppServer;

/** MainActivity's jobs, started as a user starts them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Raw permission names, granted through the application shadow when a test needs the camera or
   * microphone already held.
   */
  private static final String CAMERA = "android.permission.CAMERA";
  private static final String MIC = "android.permission.RECORD_AUDIO";
  private final AppServer server = AppServer.get();

  /**
   * The launcher intent carries no path extra, so the activity opens its default dashboard page.
   */
  static Intent launcher() {
    return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
  }

  static MainActivity launch(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  static ShadowWebView web(MainActivity a) {
    return shadowOf(a.webView);
  }

  static String ua(MainActivity a) {
    return a.webView.getSettings().getUserAgentString();
  }

  /**
   * Runs everything queued on the main looper, so work the activity queued there has finished
   * before the next assertion.
   */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A page on app.example, where the bridge answers. */
  static WorkoutBridge bridgeOnSite(MainActivity a) {
    // Reporting a page start on app.example is what makes the bridge answer; without it the bridge
    // returns empty JSON, as the workout test shows.
    web(a).getWebViewClient().onPageStarted(a.webView, "https://app.example/workout", null);
    return (WorkoutBridge) web(a).getJavascriptInterface("NuraNative");
  }

  @Test
  public void launchLoadsDashboardWithCookieUserAgentAndTopStrip() {
    MainActivity a = launch(launcher());
    assertEquals("https://app.example/dashboard", web(a).getLastLoadedUrl());
    // The user agent gets the app version appended, and a cookie with the same version is set for
    // the site.
    assertTrue(ua(a).endsWith(" NuraApp/1.0.0"));
    assertTrue(CookieManager.getInstance().getCookie("https://app.example").contains("nura_app=1.0.0"));
    ViewGroup root = (ViewGroup) a.webView.getParent();
    // With a top inset of 48 and a bottom inset of 24, the root's second child, the top strip,
    // takes 48 as its height and the web view gets a 24 bottom margin.
    root.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 48, 0, 24)).build());
    assertEquals(48, root.getChildAt(1).getLayoutParams().height);
    assertEquals(24, ((ViewGroup.MarginLayoutParams) a.webView.getLayoutParams()).bottomMargin);
  }

  @Test
  public void launchOpensSameOriginPathOnlyAndMarksALinkedDevice() {
    // A stored rtoken marks the phone as linked, which appends " linked" to the user agent and
    // enqueues the nura_reminders work.
    store().prefs.edit().putString("rtoken", server.token("Asha", "app")).commit();
    MainActivity a = launch(new Intent(app(), MainActivity.class).putExtra("path", "/meals"));
    assertEquals("https://app.example/meals", web(a).getLastLoadedUrl());
    assertTrue(ua(a).endsWith(" NuraApp/1.0.0 linked"));
    await(() -> Support.work("nura_reminders") != null);
    // A path starting with // would name another host, so it is ignored and the dashboard loads
    // instead.
    MainActivity b = launch(new Intent(app(), MainActivity.class).putExtra("path", "//other.example/x"));
    assertEquals("https://app.example/dashboard", web(b).getLastLoadedUrl());
  }

  @Test
  public void newIntentWithPathLoadsThatPage() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
    c.newIntent(new Intent(app(), MainActivity.class).putExtra("path", "/reminders/7"));
    assertEquals("https://app.example/reminders/7", web(c.get()).getLastLoadedUrl());
  }

  @Test
  public void pageLinksLinkAndUnlinkThisPhone() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
    MainActivity a = c.get();
    WebViewClient client = web(a).getWebViewClient();
    // A link request with no code is still consumed by the client, so the page does not navigate
    // to it.
    assertTrue(client.shouldOverrideUrlLoading(a.webView, request("nura://link", true)));
    assertTrue(client.shouldOverrideUrlLoading(a.webView,
        request("nura://link?code=" + server.pairingCode("Asha"), true)));
    // Linking finishes later; the user agent gains " linked" once it is done.
    await(() -> ua(a).endsWith(" linked"));
    String token = store().readToken();
    assertTrue(server.knows(token));
    List<JSONObject> pairings = server.pairings();
    assertEquals("app", pairings.get(pairings.size() - 1).optString("purpose"));
    // After linking, the page is told through evaluated JavaScript and the notification permission
    // is requested.
    assertTrue(web(a).getLastEvaluatedJavascript().contains("nura:linked"));
    assertArrayEquals(new String[] {"android.permission.POST_NOTIFICATIONS"},
        shadowOf(a).getLastRequestedPermission().requestedPermissions);
    // Pausing and resuming a linked activity schedules an alarm.
    c.pause().resume();
    AlarmManager alarms = app().getSystemService(AlarmManager.class);
    await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);

    // Unlinking clears the token and the alarm at once, while removing the token on the server,
    // dropping " linked" from the user agent and cancelling the reminder work happen later, hence
    // the awaits.
    assertTrue(client.shouldOverrideUrlLoading(a.webView, request("nura://unlink", true)));
    assertNull(store().readToken());
    assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    await(() -> !server.knows(token) && !ua(a).contains(" linked"));
    await(() -> Support.work("nura_reminders") == androidx.work.WorkInfo.State.CANCELLED);
    assertEquals("window.__nuraLinked=false", web(a).getLastEvaluatedJavascript());
  }

  @Test
  public void pageSpeechAsksForTheMicAndSendsEvents() {
    MainActivity a = launch(launcher());
    WorkoutBridge bridge = bridgeOnSite(a);
    bridge.startSpeech();
    idle();
    // startSpeech asks for the microphone with request code 15.
    assertEquals(15, shadowOf(a).getLastRequestedPermission().requestCode);
    shadowOf(app()).grantPermissions(MIC);
    a.onRequestPermissionsResult(15, new String[] {MIC}, new int[] {0});
    // With the permission held but no recognition service installed, the page receives an error
    // message instead of results.
    assertTrue(web(a).getLastEvaluatedJavascript().contains("Voice input isn't available"));

    // Registering a service for RecognitionService.SERVICE_INTERFACE makes a recognizer available,
    // so the second start creates one.
    ResolveInfo service = new ResolveInfo();
    service.serviceInfo = new ServiceInfo();
    service.serviceInfo.packageName = "speech.example";
    service.serviceInfo.name = "speech.example.Recognizer";
    shadowOf(app().getPackageManager())
        .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
    bridge.startSpeech();
    idle();
    Bundle heard = new Bundle();
    heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("two eggs")));
    // Partial results reach the page as a result event with the first phrase, and the call is
    // guarded so a page without window.__nuraSpeech does not fail.
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(heard);
    assertEquals("window.__nuraSpeech&&window.__nuraSpeech({\"type\":\"result\",\"text\":\"two eggs\"})",
        web(a).getLastEvaluatedJavascript());
    // A no-match error ends the session with an end event that carries a message.
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    assertTrue(web(a).getLastEvaluatedJavascript().contains("{\"type\":\"end\",\"message\""));
  }

  @Test
  public void pageWorkoutCountsStepsAfterThePermission() throws Exception {
    Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    SensorManager sensors = app().getSystemService(SensorManager.class);
    shadowOf(sensors).addSensor(sensor);
    MainActivity a = launch(launcher());
    WorkoutBridge bridge = (WorkoutBridge) web(a).getJavascriptInterface("NuraNative");
    // Before any page start on app.example, workoutStart returns "{}".
    assertEquals("{}", bridge.workoutStart());
    bridge = bridgeOnSite(a);
    // Without ACTIVITY_RECOGNITION the start reports that it is asking and lacks the permission,
    // and the request with code 16 goes out once the looper runs.
    JSONObject asking = new JSONObject(bridge.workoutStart());
    assertTrue(asking.getBoolean("asking"));
    assertFalse(asking.getBoolean("permission"));
    idle();
    assertEquals(16, shadowOf(a).getLastRequestedPermission().requestCode);
    shadowOf(app()).grantPermissions("android.permission.ACTIVITY_RECOGNITION");
    a.onRequestPermissionsResult(16, new String[] {"android.permission.ACTIVITY_RECOGNITION"}, new int[] {0});
    // Readings 1000 then 1250: the first reading is the baseline, so the count is 1250 - 1000 =
    // 250.
    for (float value : new float[] {1000f, 1250f}) {
      shadowOf(sensors).sendSensorEventToListeners(
          SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {value}).build());
    }
    JSONObject state = new JSONObject(bridge.workoutState());
    assertTrue(state.getBoolean("running"));
    assertEquals(250, state.getInt("steps"));
    // Stopping returns the final count, unregisters the step listener and leaves the state not
    // running.
    assertEquals(250, new JSONObject(bridge.workoutStop()).getInt("steps"));
    assertFalse(shadowOf(sensors).hasListener(a.stepCounter));
    assertFalse(new JSONObject(bridge.workoutState()).getBoolean("running"));
  }

  @Test
  public void pageMediaRequestIsAnsweredAfterTheMissingPermission() {
    MainActivity a = launch(launcher());
    shadowOf(app()).grantPermissions(CAMERA);
    // The camera is already held but the microphone is not, so only the microphone is requested,
    // with code 12, and the page's request waits unanswered.
    Media request = new Media(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    web(a).getWebChromeClient().onPermissionRequest(request);
    idle();
    assertNull(request.granted);
    assertEquals(12, shadowOf(a).getLastRequestedPermission().requestCode);
    assertArrayEquals(new String[] {MIC}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    shadowOf(app()).grantPermissions(MIC);
    // Once the microphone is granted, both requested resources go to the page and the pending
    // request is cleared.
    a.onRequestPermissionsResult(12, new String[] {MIC}, new int[] {0});
    assertArrayEquals(request.getResources(), request.granted);
    assertNull(a.pendingPermissionRequest);
  }

  @Test
  public void alertAndConfirmDialogsAnswerThePage() {
    MainActivity a = launch(launcher());
    WebChromeClient chrome = web(a).getWebChromeClient();
    // The positive button confirms the alert, while the negative button and a plain cancel both
    // leave their confirm cancelled.
    JsResult alert = new JsResult(r -> {});
    assertTrue(chrome.onJsAlert(a.webView, "https://app.example/", "Saved", alert));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    JsResult confirm = new JsResult(r -> {});
    assertTrue(chrome.onJsConfirm(a.webView, "https://app.example/", "Delete?", confirm));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    JsResult dismissed = new JsResult(r -> {});
    chrome.onJsConfirm(a.webView, "https://app.example/", "Again?", dismissed);
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    // Idling lets the dialog handlers run before the results are read.
    idle();
    assertTrue(alert.getResult());
    assertTrue(shadowOf(confirm).wasCancelled());
    assertTrue(shadowOf(dismissed).wasCancelled());
  }

  @Test
  public void popupOpensInADialogAndClosesByBackOrWindowClose() {
    MainActivity a = launch(launcher());
    WebChromeClient chrome = web(a).getWebChromeClient();
    Handler main = new Handler(Looper.getMainLooper());
    WebView.WebViewTransport transport = a.webView.new WebViewTransport();
    // A window request with a user gesture opens a popup dialog and returns its web view through
    // the transport in the message.
    assertTrue(chrome.onCreateWindow(a.webView, false, true, Message.obtain(main, 1, transport)));
    assertTrue(a.popupDialog.isShowing());
    assertSame(a.popupWebView, transport.getWebView());
    // A window close from the popup dismisses the dialog and clears the field.
    shadowOf(a.popupWebView).getWebChromeClient().onCloseWindow(a.popupWebView);
    assertNull(a.popupDialog);

    chrome.onCreateWindow(a.webView, false, true, Message.obtain(main, 1, a.webView.new WebViewTransport()));
    android.app.Dialog popup = a.popupDialog;
    // The back key on the popup closes it and clears the popup web view, and the listener returns
    // true to consume the key.
    assertTrue(new BackKeyListener(a).onKey(popup, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
    assertFalse(popup.isShowing());
    assertNull(a.popupWebView);

    // With the main page on another host and no user gesture, the request is refused and no popup
    // is created.
    a.webView.loadUrl("https://other.example/");
    assertFalse(chrome.onCreateWindow(a.webView, false, false, Message.obtain(main, 1, a.webView.new WebViewTransport())));
  }

  @Test
  public void fileUploadUsesTheCameraOrThePicker() {
    MainActivity a = launch(launcher());
    WebChromeClient chrome = web(a).getWebChromeClient();
    // The one-element array lets the lambda record what the callback receives, including null.
    Uri[][] chosen = new Uri[1][];
    ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
    shadowOf(app()).grantPermissions(CAMERA);
    // With capture on and the camera held, a photo capture is started for request 14 with an
    // output URI from the app's file provider under captures.
    assertTrue(chrome.onShowFileChooser(a.webView, callback, new Chooser(true)));
    IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    assertEquals(14, camera.requestCode);
    Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertTrue(photo.toString().startsWith("content://tech.fenvirel.nura.fileprovider/captures/photo_"));
    // The camera result carries no data, so the page gets the output URI created before the
    // capture.
    a.onActivityResult(14, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] {photo}, chosen[0]);

    assertTrue(chrome.onShowFileChooser(a.webView, callback, new Chooser(false)));
    IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
    assertEquals(11, picker.requestCode);
    // A cancelled picker answers the callback with null and drops the stored callback.
    a.onActivityResult(11, Activity.RESULT_CANCELED, null);
    assertNull(chosen[0]);
    assertNull(a.filePathCallback);

    assertTrue(chrome.onShowFileChooser(a.webView, callback, new Chooser(false)));
    Uri plan = Uri.parse("content://docs.example/plan.pdf");
    // A picked file comes back as the intent's data and is passed on as a one-element array.
    a.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(plan));
    assertArrayEquals(new Uri[] {plan}, chosen[0]);
  }

  @Test
  public void downloadsFromTheSiteCarryCookieAndUserAgent() {
    MainActivity a = launch(launcher());
    DownloadManager downloads = a.getSystemService(DownloadManager.class);
    int before = shadowOf(downloads).getRequestCount();
    // A download from another host is ignored; a same-site download is enqueued with the site
    // cookie and the page's user agent, and a toast shows the name taken from Content-Disposition.
    web(a).getDownloadListener().onDownloadStart("https://other.example/x.csv", "UA", null, "text/csv", 1);
    assertEquals(before, shadowOf(downloads).getRequestCount());
    web(a).getDownloadListener().onDownloadStart("https://app.example/export/meals.csv", "UA/1",
        "attachment; filename=meals.csv", "text/csv", 42);
    assertEquals(before + 1, shadowOf(downloads).getRequestCount());
    List<Pair<String, String>> headers = shadowOf(shadowOf(downloads).getRequest(before)).getRequestHeaders();
    assertTrue(headers.toString().contains("nura_app=1.0.0"));
    assertTrue(headers.contains(Pair.create("User-Agent", "UA/1")));
    assertEquals("Downloading meals.csv", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void mainFrameErrorShowsOfflinePageAndSslErrorsCancel() {
    MainActivity a = launch(launcher());
    WebViewClient client = web(a).getWebViewClient();
    client.onReceivedError(a.webView, request("https://app.example/logo.png", false), null);
    assertNull(web(a).getLastLoadDataWithBaseURL());
    client.onReceivedError(a.webView, request("https://app.example/dashboard", true), null);
    assertTrue(web(a).getLastLoadDataWithBaseURL().data.contains("href='nura://retry'"));
    boolean[] cancelled = {false};
    // The handler overrides only cancel, so the flag shows whether the client cancelled the TLS
    // error.
    client.onReceivedSslError(a.webView, new SslErrorHandler() {
      @Override public void cancel() { cancelled[0] = true; }
    }, null);
    assertTrue(cancelled[0]);
  }

  @Test
  public void backGoesBackAndResumeOfALinkedPhonePollsReminders() {
    String token = server.token("Asha", "app");
    store().prefs.edit().putString("rtoken", token).commit();
    // The server holds a reminder tagged lunch for this token, and the linked phone turns it into
    // a notification with that tag after launch.
    server.remind(token, "Lunch", "Log your lunch", "/meals", "lunch");
    // A workout marked running in the nura_workout preferences makes the launch register the step
    // listener again.
    app().getSharedPreferences("nura_workout", 0).edit().putBoolean("running", true).commit();
    Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    shadowOf(app().getSystemService(SensorManager.class)).addSensor(sensor);
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
    MainActivity a = c.get();
    assertTrue(shadowOf(app().getSystemService(SensorManager.class)).hasListener(a.stepCounter));
    NotificationManager notifications = app().getSystemService(NotificationManager.class);
    await(() -> shadowOf(notifications).getNotification("lunch", 0) != null);
    await(() -> shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm() != null);
    // When the web view can go back, back makes it go back once instead of leaving the activity.
    shadowOf(a.webView).setCanGoBack(true);
    a.onBackPressed();
    assertEquals(1, web(a).getGoBackInvocations());
    // Pausing the activity also pauses the web view.
    c.pause();
    assertTrue(web(a).wasOnPauseCalled());
  }

  /** A page's camera/microphone request. */
  static final class Media extends PermissionRequest {
    /**
     * grant and deny only record what they receive, so granted stays null and denied stays false
     * until the activity answers.
     */
    final String[] resources;
    String[] granted;
    boolean denied;

    Media(String... resources) { this.resources = resources; }
    @Override public Uri getOrigin() { return Uri.parse("https://app.example"); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] r) { granted = r; }
    @Override public void deny() { denied = true; }
  }

  /** A page's file input, with or without capture. */
  static final class Chooser extends WebChromeClient.FileChooserParams {
    /**
     * The capture flag is what isCaptureEnabled returns, which the tests use to choose between the
     * camera path and the picker path.
     */
    final boolean capture;

    Chooser(boolean capture) { this.capture = capture; }
    @Override public int getMode() { return MODE_OPEN; }
    @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
    @Override public boolean isCaptureEnabled() { return capture; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
  }
}
