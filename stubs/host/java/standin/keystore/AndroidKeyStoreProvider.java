/*
 * In-memory JCA provider registered as AndroidKeyStore, whose AES generator puts each new key
 * under the spec's alias in a static map that Store reads.
 */
package standin.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's Android keystore (JCA provider "AndroidKeyStore"), which Robolectric
 * lacks: an in-memory KeyStore of secret keys and an AES KeyGenerator that takes a
 * KeyGenParameterSpec and stores the new key under the spec's alias. Enough for
 * androidx.security.crypto's MasterKey and EncryptedSharedPreferences.
 */
public final class AndroidKeyStoreProvider extends Provider {
  public static final String NAME = "AndroidKeyStore";

  /** alias -> key; the device keystore outlives a test, like on a device. */
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super(NAME, "1.0", "In-memory Android keystore stand-in");
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  /** Adds the provider last, so it never becomes the default AES; once. */
  public static synchronized void install() {
    if (Security.getProvider(NAME) == null) Security.addProvider(new AndroidKeyStoreProvider());
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
      // Importing a key fails in this stub, unlike the device keystore, which accepts imported
      // keys.
      throw new KeyStoreException("keys come from the KeyGenerator");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
      throw new KeyStoreException("keys come from the KeyGenerator");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
      throw new KeyStoreException("keys come from the KeyGenerator");
    }

    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

    @Override public void engineStore(OutputStream stream, char[] password) {}
    @Override public void engineLoad(InputStream stream, char[] password) {}
  }

  public static final class AesGenerator extends KeyGeneratorSpi {
    private final SecureRandom random = new SecureRandom();
    private KeyGenParameterSpec spec;

    @Override protected void engineInit(SecureRandom random) {}
    @Override protected void engineInit(int keySize, SecureRandom random) {}

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    protected SecretKey engineGenerateKey() {
      int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 128;
      byte[] bytes = new byte[bits / 8];
      random.nextBytes(bytes);
      // Key bytes sit in memory and are exportable, unlike device keystore keys. Purposes, block
      // modes and other spec settings are ignored.
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }
}
