package tech.fenvirel.nura;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, with Robolectric standing in for the phone: taps the launcher icon (the manifest's
 * launcher intent) and prints what the screen shows. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() {
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    System.out.println("Started " + launch.getComponent().flattenToShortString());
    System.out.println("URL loaded: " + shadowOf(main.webView).getLastLoadedUrl());
    System.out.println("User agent: " + main.webView.getSettings().getUserAgentString());
    System.out.println("Cookie: " + CookieManager.getInstance().getCookie("https://app.example"));
  }
}
