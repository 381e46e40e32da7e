/*
 * Opens the developer settings through their implicit action and edits them as a user would. tap
 * finds a preference row by its key and clicks it; setHost opens the host dialog, types a value
 * and confirms it. The assertions then read the values back through Preferences and the default
 * SharedPreferences. This ties the keys the screen writes to the keys the rest of the app reads.
 */
package com.qualeza.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.qualeza.android.client.R;
import com.qualeza.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QualezaDeveloperSettingsActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Rows are found by key rather than by position, so reordering the screen does not break the
     * test; a missing key fails with AssertionError.
     */
    private static void tap(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
                // Idling lets the click's effects, such as showing a dialog or flipping a switch,
                // finish before the caller reads state.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private void setHost(PreferenceFragment screen, ListView list, String host) {
        tap(list, "PREF_host_ip");
        EditTextPreference pref = (EditTextPreference) screen.findPreference("PREF_host_ip");
        // The text is only persisted when the dialog's positive button is clicked below.
        pref.getEditText().setText(host);
        ((AlertDialog) pref.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 6: the host setting changes the server the app calls; the two switches write the keys the code reads. */
    @Test
    public void editsHostAndSwitches() throws Exception {
        Intent intent = new Intent("com.qualeza.action.SHOW_DEV_SETTINGS");
        String name = ctx.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The preference fragment fills android.R.id.content, and its rows live in the standard
        // android.R.id.list ListView.
        PreferenceFragment screen = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = screen.getView().findViewById(android.R.id.list);

        setHost(screen, list, "http://10.0.2.2:3000");
        // A host given with a scheme keeps that scheme, and a bare host gets https; both forms end
        // with /API/v4/.
        assertEquals("http://10.0.2.2:3000/API/v4/", Preferences.getBaseUrl(ctx));
        setHost(screen, list, "dev.example.org");
        assertEquals("https://dev.example.org/API/v4/", Preferences.getBaseUrl(ctx));

        tap(list, ctx.getString(R.string.use_production_key));
        // Tapping the switch row flips it from its default of false, so true proves the tap wrote
        // this key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ctx.getString(R.string.use_production_key), false));
        tap(list, ctx.getString(R.string.manual_override_activity_notificatoins));
        assertTrue(Preferences.isManualOverrideOnForTracking(ctx));
    }
}
