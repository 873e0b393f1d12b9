package eu.chainfire.dslrcontroller;

import android.content.SharedPreferences;

/**
 * Redraws the menu rows when a preference changes, so each row shows its stored value.
 */
class ConfigurationPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    final ConfigurationAdapter adapter;

    ConfigurationPreferenceListener(ConfigurationAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        adapter.notifyDataSetChanged();
    }
}
