package tech.fenvirel.nura;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;

import standin.keystore.AndroidKeyStoreProvider;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.server.AppServer;

/**
 * The Application Robolectric uses for every test ("Test" + the manifest's Application class).
 * It puts the device's stand-ins in place before any app code runs: the Android keystore
 * provider, the app.example backend, and a validated internet connection (WorkManager's
 * connected-network constraint asks for one). WorkManager is a process singleton, so each test's
 * Application forgets the last one and starts its own at once, through NuraApp's configuration.
 */
public class TestNuraApp extends NuraApp {
  @Override
  public void onCreate() {
    AndroidKeyStoreProvider.install();
    AppServer.get();
    ConnectivityManager network = getSystemService(ConnectivityManager.class);
    NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
    shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), online);
    WorkManagerImpl.setDelegate(null);
    try {
      Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
      instance.setAccessible(true);
      instance.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    super.onCreate();
    WorkManagerImpl.getInstance(this);
  }
}
