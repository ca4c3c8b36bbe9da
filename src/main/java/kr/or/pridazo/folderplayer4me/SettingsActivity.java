/*
 * Shows the app settings as a preference fragment that fills the activity's content area, and
 * makes Back show an interstitial ad once per hour stamp kept in the general preferences. The
 * fragment inflates its preferences from XML, then walks the tree so updatePreferences can keep
 * references to the known keys and set the sleep-time summary. The click listeners are attached
 * only after that walk, because they use the references it fills. Toggling the sleep timer sends a
 * start or cancel command to PlayerService, and while the fragment is resumed, changes to the
 * settings preferences refresh the matching item.
 */
package kr.or.pridazo.folderplayer4me;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import kr.or.pridazo.folderplayer4me.utils.UtilStatic;

public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = "SettingsActivity";

    Context mContext;

    SharedPreferences mPref_Generals;
    SharedPreferences.Editor mEditor_Generals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        mPref_Generals = UtilStatic.getPrefGenerals(mContext);
        // The editor is kept to store the stamp of the last interstitial ad in onBackPressed.
        mEditor_Generals = mPref_Generals.edit();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new SettingsFragment(), null)
                .commit();
    }

    @Override
    public void onBackPressed() {
        long nowTime = System.currentTimeMillis();
        // MM is the month, not minutes, so the stamp holds hour, month, day and two-digit year;
        // every press within the same clock hour yields the same string, and the next hour yields
        // a new one.
        SimpleDateFormat sdf = new SimpleDateFormat("HH MM-dd-yy");
        String dateHourString = sdf.format(new Date(nowTime));

        // Show the interstitial ad at most once per hour
        if (!mPref_Generals.getString("Admob_InterstitialAd_DateHour", "")
                .equals(dateHourString)) {

            // When the ad is shown, super.onBackPressed is not called, so this press does not
            // leave the screen; a second press within the same hour exits normally.
            UtilStatic.showAdmobInterstialAd(this);

            mEditor_Generals.putString("Admob_InterstitialAd_DateHour",
                    dateHourString);
            // commit writes synchronously, so the stamp is stored before the next press compares
            // against it.
            mEditor_Generals.commit();
        } else {
            super.onBackPressed();
        }

        Log.w(TAG, "onBackPressed() : " + dateHourString);
    }

    public static class SettingsFragment extends
            PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        private static final String TAG = "SettingsFragment";

        Context mContext_Fragment;
        Resources mResources;

        SharedPreferences mPref_Settings_Fragment;

        /**
         * These fields are set by updatePreferences during the summary walk, not by
         * findPreference; they stay null for any key the XML does not contain.
         */
        SwitchPreferenceCompat Use_Sleep_Timer, Use_File_Manager;
        ListPreference Sleep_Time;
        Preference Set_Permission;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            mContext_Fragment = getContext();
            mResources = mContext_Fragment.getResources();

            mPref_Settings_Fragment = UtilStatic.getPrefSettings(mContext_Fragment);

            // Load the preferences from the XML file
            addPreferencesFromResource(R.xml.preferences);

            // Only top-level items are iterated here; initSummary descends into categories.
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                initSummary(getPreferenceScreen().getPreference(i));
            }

            // Needs the walk above to have found the preference keyed Set_Permission; the same
            // holds for Use_Sleep_Timer below.
            Set_Permission.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showPermissionDialog();
                    // Returning false tells the framework the click was not consumed, so default
                    // handling still runs.
                    return false;
                }
            });

            Use_Sleep_Timer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The switch state read at click time picks the command: checked sends START,
                    // unchecked sends CANCEL.
                    boolean valueBoolean = ((SwitchPreferenceCompat) preference).isChecked();

                    if (valueBoolean) {
                        sleepTimerCommand("START");
                    } else {
                        sleepTimerCommand("CANCEL");
                    }
                    return false;
                }
            });

        }

        private void showPermissionDialog() {
            DialogPermission dialog = new DialogPermission(getContext(), getActivity());
            dialog.show();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // findPreference returns null for keys not on this screen, and null fails every
            // instanceof check in updatePreferences, so such changes are ignored.
            updatePreferences(findPreference(key));
        }

        private void initSummary(Preference p) {
            // Only PreferenceCategory groups are descended; every other item, including other
            // group types, goes to updatePreferences as a single preference.
            if (p instanceof PreferenceCategory) {
                PreferenceCategory cat = (PreferenceCategory) p;
                for (int i = 0; i < cat.getPreferenceCount(); i++) {
                    initSummary(cat.getPreference(i));
                }
            } else {
                updatePreferences(p);
            }

        }

        private void updatePreferences(Preference p) {
            if (p instanceof SwitchPreferenceCompat) {
                // Besides caching the switch, this writes its own checked state back to it.
                if (p.getKey().equals("Use_Sleep_Timer")) {
                    Use_Sleep_Timer = (SwitchPreferenceCompat) p;

                    boolean valueBoolean = Use_Sleep_Timer.isChecked();
                    Use_Sleep_Timer.setChecked(valueBoolean);
                } else if (p.getKey().equals("Use_File_Manager")) {
                    Use_File_Manager = (SwitchPreferenceCompat) p;

                    boolean valueBoolean = Use_File_Manager.isChecked();
                    Use_File_Manager.setChecked(valueBoolean);
                }

            } else if (p instanceof ListPreference) {
                if (p.getKey().equals("Sleep_Time")) {
                    Sleep_Time = (ListPreference) p;

                    String minOrMin = "";
                    // Value "1" takes the singular unit string and any other value the plural; for
                    // example "30" becomes "30" followed by the minutes string.
                    if (Sleep_Time.getValue().equals("1")) {
                        minOrMin = mResources.getString(R.string.minute);
                    } else {
                        minOrMin = mResources.getString(R.string.minutes);
                    }
                    Sleep_Time.setSummary(Sleep_Time.getValue() + minOrMin);
                }

            } else if (p instanceof Preference) {
                // The Preference branch comes last because Preference is the base type and would
                // also match the switch and list items.
                if (p.getKey().equals("Set_Permission")) {
                    Set_Permission = p;
                }
            }
        }

        private void sleepTimerCommand(String command) {
            // The action and extras form the command for the player service; Sleep_Timer_Command
            // carries START or CANCEL from the click listener.
            Intent playerIntent = new Intent(mContext_Fragment, PlayerService.class);
            playerIntent.setAction("kr.or.pridazo.folderplayer4me.PlayerService.Action.Local");
            playerIntent.putExtra("Command", "SLEEP_TIMER");
            playerIntent.putExtra("Sleep_Timer_Command", command);

            mContext_Fragment.startService(playerIntent);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is active only between onResume and onPause, so changes made while
            // paused do not call updatePreferences.
            mPref_Settings_Fragment.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            mPref_Settings_Fragment.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mPref_Settings_Fragment.unregisterOnSharedPreferenceChangeListener(this);
        }

    }
}
