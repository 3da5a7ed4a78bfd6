package storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

/** The device tokens and the health sync state, kept in encrypted preferences. */
public final class SecureStorage {
    public final SharedPreferences prefs;

    public SecureStorage(Context context) throws GeneralSecurityException, IOException {
        MasterKey key = new MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
        prefs = EncryptedSharedPreferences.create(context, "nura_secure", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    /** The app's own device token ("rtoken"), or null when this phone is not linked. */
    public String readToken() {
        return prefs.getString("rtoken", null);
    }

    /** Records the outcome of a sync; a successful one also becomes the last sync time. */
    public void saveStatus(String message, boolean ok) {
        SharedPreferences.Editor editor = prefs.edit().putString("last_status", message);
        if (ok) editor.putLong("last_sync", System.currentTimeMillis());
        editor.apply();
    }

    /** Forgets the health pairing and its sync state. */
    public void clearPairing() {
        prefs.edit().remove("token").remove("profile").remove("last_sync").remove("last_status").apply();
    }
}
