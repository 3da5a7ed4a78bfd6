/*
 * Test helpers that idle the main looper until a condition holds, open the app's SecureStorage,
 * read WorkManager's records for a unique work name, and build a fixed WebResourceRequest. Checked
 * failures become AssertionError, so a test fails without declaring them.
 */
package tech.fenvirel.nura;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import storage.SecureStorage;

/** What the tests share: waiting on the app's threads, its storage and its work. */
final class Support {
  private Support() {}

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Idles the main looper until the app's background threads have made {@code done} true. */
  static void await(BooleanSupplier done) {
    // There are at most 600 rounds with a 25 ms sleep each, about 15 seconds, before failing.
    // Idling first runs posted main-thread callbacks before each check.
    for (int i = 0; i < 600; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      try {
        Thread.sleep(25);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    fail("timed out");
  }

  static SecureStorage store() {
    try {
      return new SecureStorage(app());
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static WorkInfo info(String name) {
    try {
      List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(name).get();
      // The last record in the returned list is the one inspected. Null means nothing was ever
      // enqueued under the name.
      return infos.isEmpty() ? null : infos.get(infos.size() - 1);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static WorkInfo.State work(String name) {
    WorkInfo info = info(name);
    // Null when no work exists, so tests can assert it was never scheduled.
    return info == null ? null : info.getState();
  }

  static WebResourceRequest request(String url, boolean mainFrame) {
    // Always a GET with a gesture, no redirect and no headers; only the URL and the main-frame
    // flag vary.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
