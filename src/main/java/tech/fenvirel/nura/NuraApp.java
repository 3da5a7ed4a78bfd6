package tech.fenvirel.nura;

import android.app.Application;

import androidx.work.Configuration;

/** Starts WorkManager on demand with its default configuration. */
public class NuraApp extends Application implements Configuration.Provider {
  @Override
  public Configuration getWorkManagerConfiguration() {
    return new Configuration.Builder().build();
  }
}
