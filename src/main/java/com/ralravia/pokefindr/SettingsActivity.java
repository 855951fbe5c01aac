/*
 * Hosts the app's preference screen: the activity accepts only GeneralPreferenceFragment, and that
 * fragment builds its preference list from R.xml.pref_general.
 */
package com.ralravia.pokefindr;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

/**
 * SETTINGS ACTIVITY
 * Shows GeneralPreferenceFragment, whose "sync_list_key" sets the period of the background checks
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * Android asks this before showing a fragment named in a launching intent; any name except
     * GeneralPreferenceFragment's class name returns false, so no other fragment can be shown
     * here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }

    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // super.onCreate must run first so the fragment has its preference manager before the
            // XML is inflated.
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
        }
    }
}
