/*
 * Stores ToneSettings in SharedPreferences as encoded strings, keyed by a selected address and a
 * source id joined with '|'. One current cache entry is kept per address, along with up to six
 * preset slots per address for a single source. Both paths refuse null preferences and null or
 * empty ids, returning null on load and false on save.
 */
package com.welmeto.control;

import android.content.SharedPreferences;

final class ToneCache {

  private static final String PREFIX = "tone.cache.";
  private static final String PRESET_PREFIX = "tone.preset.";

  private ToneCache() {
  }

  static String key(String selectedAddress, String sourceId) {
    return PREFIX + selectedAddress + "|" + sourceId;
  }

  private static boolean usable(String selectedAddress, String sourceId) {
    return selectedAddress != null && !selectedAddress.isEmpty()
        && sourceId != null && !sourceId.isEmpty();
  }

  static ToneSettings load(SharedPreferences preferences, String selectedAddress, String sourceId) {
    if (preferences == null || !usable(selectedAddress, sourceId)) {
      return null;
    }
    return ToneSettings.decode(preferences.getString(key(selectedAddress, sourceId), null));
  }

  /**
   * Only valid settings that already carry a hash are cached. Every cached entry under this
   * address is removed first, whatever its source, so switching source replaces the previous entry
   * rather than adding one beside it; the edit is applied asynchronously.
   */
  static boolean save(SharedPreferences preferences, String selectedAddress, String sourceId, ToneSettings settings) {
    if (preferences == null || !usable(selectedAddress, sourceId)
        || settings == null || !settings.valid() || !settings.hashed()) {
      return false;
    }
    String prefix = PREFIX + selectedAddress + "|";
    SharedPreferences.Editor editor = preferences.edit();
    for (String key : preferences.getAll().keySet()) {
      if (key.startsWith(prefix)) {
        editor.remove(key);
      }
    }
    editor.putString(key(selectedAddress, sourceId), settings.encode()).apply();
    return true;
  }

  static String presetKey(String selectedAddress, String sourceId, int slot) {
    return PRESET_PREFIX + selectedAddress + "|" + sourceId + "|" + slot;
  }

  static ToneSettings loadPreset(SharedPreferences preferences, String selectedAddress, String sourceId, int slot) {
    // Slots run from 0 through 5; any other slot yields null.
    if (preferences == null || !usable(selectedAddress, sourceId) || slot < 0 || slot >= 6) {
      return null;
    }
    return ToneSettings.decode(preferences.getString(presetKey(selectedAddress, sourceId, slot), null));
  }

  static boolean savePreset(SharedPreferences preferences, String selectedAddress, String sourceId,
                            int slot, ToneSettings settings) {
    if (preferences == null || !usable(selectedAddress, sourceId)
        || slot < 0 || slot >= 6
        || settings == null || !settings.valid()) {
      return false;
    }
    // The stored preset is a copy with revision reset to 0 and its own content hash computed, so
    // unlike save it does not require the given settings to be hashed already.
    ToneSettings copy = settings.copy();
    copy.revision = 0;
    copy.capabilities |= ToneSettings.CAP_CONTENT_HASH;
    copy.contentHash = copy.localHash();
    // Other slots of the same source are kept, because their keys start with this prefix.
    String prefix = PRESET_PREFIX + selectedAddress + "|" + sourceId + "|";
    SharedPreferences.Editor editor = preferences.edit();
    // Presets of other sources on the same address are dropped.
    for (String key : preferences.getAll().keySet()) {
      if (key.startsWith(PRESET_PREFIX + selectedAddress + "|") && !key.startsWith(prefix)) {
        editor.remove(key);
      }
    }
    editor.putString(presetKey(selectedAddress, sourceId, slot), copy.encode()).apply();
    return true;
  }
}
