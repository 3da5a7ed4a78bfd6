/*
 * Checks the single rules that the screen's larger jobs depend on, calling them directly rather
 * than through a full user flow. Covered are deep-link routing by scheme, navigation inside a
 * popup, routing of same-origin paths, media grants, step counting, exercise kinds and how a
 * waited result reports an error. Tests that need a screen launch MainActivity from the launcher
 * intent, then read started intents, shadows and toasts.
 */
package tech.fenvirel.nura;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.fenvirel.nura.MainActivityTest.launch;
import static tech.fenvirel.nura.MainActivityTest.launcher;
import static tech.fenvirel.nura.Support.app;
import static tech.fenvirel.nura.Support.request;

import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.webkit.PermissionRequest;

import app.sync.HealthConnectUtil;
import app.sync.PageWebViewClient;
import app.sync.StepCounter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

  /**
   * Returns handleDeepLink's answer, which is true when the app handled the link itself.
   */
  static boolean open(MainActivity a, String url) {
    return MainActivity.handleDeepLink(a, Uri.parse(url));
  }

  /**
   * Each call takes the next started intent, so null means nothing was started since the previous
   * call.
   */
  static Intent started(MainActivity a) {
    return shadowOf(a).getNextStartedActivity();
  }

  @Test
  public void deepLinksRouteEachScheme() {
    MainActivity a = launch(launcher());
    // Links to the site and to the second https host are not handled by the app, while any other
    // https link opens outside it with that URI as data.
    assertFalse(open(a, "https://app.example/meals"));
    assertFalse(open(a, "https://checkout.razorpay.com/pay"));
    assertTrue(open(a, "https://maps.example/place"));
    assertEquals(Uri.parse("https://maps.example/place"), started(a).getData());
    // Plain http and other schemes such as ftp are consumed without starting anything, which the
    // null check that follows confirms.
    assertTrue(open(a, "http://app.example/meals"));
    assertTrue(open(a, "ftp://app.example/file"));
    assertNull(started(a));
    assertTrue(open(a, "tel:+911234567890"));
    assertEquals(Intent.ACTION_VIEW, started(a).getAction());
    // The component named inside the intent URI is dropped and the browsable category is added
    // before the intent starts.
    assertTrue(open(a, "intent://scan#Intent;scheme=zxing;component=com.example/.Secret;end"));
    Intent intent = started(a);
    assertNull(intent.getComponent());
    assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));

    // A pairing link opens the Health Connect screen and keeps the code in the data URI.
    assertTrue(open(a, "nura://pair?code=123"));
    Intent pair = started(a);
    assertEquals(HealthSyncActivity.class.getName(), pair.getComponent().getClassName());
    assertEquals("123", pair.getData().getQueryParameter("code"));
    assertTrue(open(a, "nura://test"));
    assertEquals("/dashboard", shadowOf(shadowOf(app().getSystemService(NotificationManager.class))
        .getNotification("test", 0).contentIntent).getSavedIntent().getStringExtra("path"));
    // The page is moved away from the dashboard first, so a dashboard URL afterwards shows that
    // retry reloaded it.
    a.webView.loadUrl("https://app.example/x");
    assertTrue(open(a, "nura://retry"));
    assertEquals("https://app.example/dashboard", shadowOf(a.webView).getLastLoadedUrl());
    assertTrue(open(a, "nura://notifications"));
    assertEquals(13, shadowOf(a).getLastRequestedPermission().requestCode);
    assertTrue(open(a, "nura://notifications"));
    assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", started(a).getAction());

    // With activity checking on, a mailto link that nothing can open shows a toast.
    shadowOf(app()).checkActivities(true);
    assertTrue(open(a, "mailto:help@app.example"));
    assertEquals("No app found to open that", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void popupKeepsHttpsAndBlocksLocalSchemes() {
    MainActivity a = launch(launcher());
    PageWebViewClient popup = new PageWebViewClient(a, 1);
    assertFalse(popup.shouldOverrideUrlLoading(a.webView, request("https://accounts.example/login", true)));
    assertTrue(popup.shouldOverrideUrlLoading(a.webView, request("javascript:alert(1)", true)));
    assertTrue(popup.shouldOverrideUrlLoading(a.webView, request("nura://unlink", true)));
    assertTrue(popup.shouldOverrideUrlLoading(a.webView, request("upi://pay?pa=x", true)));
    assertEquals("upi", started(a).getScheme());
  }

  @Test
  public void onlySameOriginPathsAreRouted() {
    MainActivity a = launch(launcher());
    // A path without a leading slash, a full URL and a path starting with // are each ignored, so
    // the dashboard stays loaded.
    for (String path : new String[] {"meals", "https://other.example/", "//other.example"}) {
      a.routeIntentPath(new Intent().putExtra("path", path), false);
      assertEquals("https://app.example/dashboard", shadowOf(a.webView).getLastLoadedUrl());
    }
  }

  @Test
  public void pageGetsOnlyTheMediaWhosePermissionIsHeld() {
    MainActivity a = launch(launcher());
    // Without the camera permission the request is denied; with only the camera held, a
    // video-and-audio request gets video alone.
    MainActivityTest.Media none = new MainActivityTest.Media(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    a.grantPermissions(none);
    assertTrue(none.denied);
    shadowOf(app()).grantPermissions("android.permission.CAMERA");
    MainActivityTest.Media both = new MainActivityTest.Media(
        PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    a.grantPermissions(both);
    assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, both.granted);
  }

  @Test
  public void stepsCountFromTheFirstReadingAndSurviveACounterReset() throws Exception {
    Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    shadowOf(app().getSystemService(SensorManager.class)).addSensor(sensor);
    StepCounter counter = launch(launcher()).getStepCounter();
    counter.startCounting();
    // Before any reading arrives the sensor is not ready.
    assertFalse(counter.buildState().getBoolean("sensorReady"));
    // Readings 5000, 5100 and 40 give 0, 100 and 40: the first sets the baseline, 5100 - 5000 =
    // 100, and 40 is below the previous reading, so it is treated as a restarted counter and the
    // expected count is 40.
    float[] readings = {5000f, 5100f, 40f};
    int[] steps = {0, 100, 40};
    for (int i = 0; i < readings.length; i++) {
      counter.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {readings[i]}).build());
      assertEquals(steps[i], counter.buildState().getInt("steps"));
    }
  }

  @Test
  public void exerciseTypesMapToKinds() {
    // The platform mapping and the Jetpack mapping are each checked with their own type codes, and
    // here 56 and 33 come back as "other".
    assertEquals("running", HealthConnectUtil.exerciseKind(34));
    assertEquals("swimming", HealthConnectUtil.exerciseKind(49));
    assertEquals("sports", HealthConnectUtil.exerciseKind(51));
    assertEquals("other", HealthConnectUtil.exerciseKind(56));
    assertEquals("cycling", HcJetpack.INSTANCE.kindOf(9));
    assertEquals("yoga", HcJetpack.INSTANCE.kindOf(71));
    assertEquals("swimming", HcJetpack.INSTANCE.kindOf(73));
    assertEquals("other", HcJetpack.INSTANCE.kindOf(33));
  }

  @Test
  public void aRecordedErrorWinsOverAResult() throws Exception {
    // A latch at zero never blocks, so awaitResult sees both a result of 5 and an error and is
    // expected to rethrow that same error.
    CountDownLatch done = new CountDownLatch(0);
    Exception boom = new IllegalStateException("boom");
    try {
      HealthConnectUtil.awaitResult(done, new AtomicReference<>(5L), new AtomicReference<>(boom));
      throw new AssertionError("no error");
    } catch (IllegalStateException e) {
      assertEquals(boom, e);
    }
  }
}
