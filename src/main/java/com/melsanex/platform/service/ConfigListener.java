package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums;

/**
 * Hears a change of the application settings: AppSettings.fireConfigUpdated passes on which
 * option changed. Registered with AppSettings.addListener, taken off with removeListener.
 */
public interface ConfigListener {
  void updated(Enums.ConfigOption option);
}
