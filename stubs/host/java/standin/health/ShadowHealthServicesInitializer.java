package standin.health;

import android.app.SystemServiceRegistry;
import android.content.Context;
import android.health.connect.HealthConnectManager;
import android.health.connect.HealthServicesInitializer;
import android.health.connect.aidl.IHealthConnectService;

import java.lang.reflect.Constructor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's Health Connect system service (Android 14+): publishes
 * HEALTHCONNECT_SERVICE so getSystemService returns a HealthConnectManager, whose calls
 * {@link ShadowHealthConnectManager} answers. Listed in robolectric.properties {@code shadows=}.
 */
@Implements(value = HealthServicesInitializer.class, isInAndroidSdk = false, minSdk = 34)
public class ShadowHealthServicesInitializer {
  @Implementation
  protected static void registerServiceWrappers() {
    SystemServiceRegistry.registerContextAwareService(
        Context.HEALTHCONNECT_SERVICE,
        HealthConnectManager.class,
        (SystemServiceRegistry.ContextAwareServiceProducerWithoutBinder<HealthConnectManager>)
            ShadowHealthServicesInitializer::create);
  }

  private static HealthConnectManager create(Context context) {
    try {
      // The constructor is hidden; the binder is never used, the shadow answers every call.
      Constructor<HealthConnectManager> c =
          HealthConnectManager.class.getDeclaredConstructor(Context.class, IHealthConnectService.class);
      c.setAccessible(true);
      return c.newInstance(context, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("cannot build HealthConnectManager", e);
    }
  }
}
