/*
 * Drives the main screen's menu under Robolectric in one landscape run. It chooses items by title
 * through RunJobTest.choose and catches each started intent with the shadow. Results are fed back
 * with receiveResult as the other screen would, and their effects are read from the activity: the
 * loaded example, the colours after a settings change, and the project folder id kept for the
 * account. The steps depend on order, since each one reuses the activity state the earlier ones
 * left.
 */
package com.taldavan.circuitsafari;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.circuit.view.CircuitView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.taldavan.circuitsafari.UserActions.settle;
import static com.taldavan.circuitsafari.UserActions.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's menu leads to the other screens, and their results come back to it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MainMenuTest {
    @Test
    public void opensAnExampleAndStartsSettingsFromTheMenu() {
        AndroidRuntime.provideServices();
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        settle();
        // A fresh start has no user name and an empty page, so the parts found later can only come
        // from the example result.
        assertEquals("", SynchronizerService.instance.userName);
        assertTrue(activity.editor.getPagePartValues().isEmpty());

        RunJobTest.choose(activity, "Examples");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectExampleActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("examples", started.getStringExtra("Directory"));
        // The example screen hands back the chosen example.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("FileName", "Voltage divider.lcs").putExtra("Directory", "examples"));
        // The example loads after the result is delivered, so the test waits for parts to appear
        // rather than asserting at once.
        waitUntil(() -> !activity.editor.getPagePartValues().isEmpty());
        assertEquals("Voltage divider.lcs", activity.simulatorService.loadFileName);
        assertTrue(activity.editor.findPart("R1") != null);

        // The screen starts in the night colours; the day scheme and a bar colour chosen in the
        // settings screen take effect on it.
        assertEquals(CircuitView.ColorScheme.NIGHT, activity.circuitView.getColorScheme());
        RunJobTest.choose(activity, "Settings");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Robolectric does not start the settings screen itself, so it is built from the captured
        // intent. Setting the list preference's value to day is the change the main screen must
        // pick up.
        SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ((ListPreference) ((PreferenceFragmentCompat) settingsScreen.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("color_scheme")).setValue("day");
        // The bar colour is written straight to the default shared preferences, with commit so it
        // is stored before the checks below.
        PreferenceManager.getDefaultSharedPreferences(settingsScreen).edit()
                .putInt("toolbar_background_color", 0xFF204060).commit();
        // Both changes are read from the main screen that is still open, without recreating it, so
        // it must follow preference changes while running.
        assertEquals(CircuitView.ColorScheme.DAY, activity.circuitView.getColorScheme());
        assertEquals(0xFF204060, ((ColorDrawable) activity.topBar.getBackground()).getColor());
        assertEquals(0xFF204060, ((ColorDrawable) activity.bottomBar.getBackground()).getColor());

        RunJobTest.choose(activity, "Logcat");
        assertEquals(LogcatActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        RunJobTest.choose(activity, "File manager");
        // The started screen is recognised only by its FileManager extra being true.
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("FileManager", false));

        // The project folder picked in the store is the account's from then on.
        RunJobTest.choose(activity, "Project folder");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertTrue(picker.getStringArrayListExtra("MimeTypes").contains("application/vnd.google-apps.folder"));
        // The picker's answer carries just the chosen folder's DriveId, 7.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("DriveId", 7L));
        // Clearing the cached id and reloading it from the account shows that 7 was stored, not
        // only kept in the field.
        activity.simulatorService.projectFolderId = 0;
        activity.simulatorService.loadAccountIds();
        assertEquals(Long.valueOf(7), activity.simulatorService.getProjectDirectoryId());
    }
}
