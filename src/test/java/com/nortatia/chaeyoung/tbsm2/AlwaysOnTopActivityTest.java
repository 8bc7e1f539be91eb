/*
 * Tests AlwaysOnTopActivity, the control screen, through its views, the shared preferences it
 * restores and saves, and the static fields it shares with TopService and TopServiceLight. Each
 * test seeds preferences or grants before launch(), clicks views, and then checks the saved
 * values, the shown views and the statics. Service starts and stops are read from the
 * application's started and stopped queues in call order. Timed restarts are checked by moving the
 * main looper's clock.
 */
package com.nortatia.chaeyoung.tbsm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;

public class AlwaysOnTopActivityTest extends AppTestBase {

    /**
     * The same preference file, in mode 0 (private), that the activity is expected to restore from
     * on launch and save to on every change. Tests seed it before launch().
     */
    static SharedPreferences prefs() {
        return app().getSharedPreferences("PrefName", 0);
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Start and the mode group are visible only when not projecting, and End only while
     * projecting. INVISIBLE rather than GONE is expected for the hidden ones.
     */
    void assertProjectingScreen(boolean projecting) {
        assertEquals(projecting ? View.INVISIBLE : View.VISIBLE, visibility(R.id.start));
        assertEquals(projecting ? View.VISIBLE : View.INVISIBLE, visibility(R.id.end));
        assertEquals(projecting ? View.INVISIBLE : View.VISIBLE, visibility(R.id.rGroup));
    }

    @Test
    public void openRestoresSettingsAndAsksForTheMissingGrants() {
        // selection false stands for rectangle mode. The sensor flag and an odd progress of 7 are
        // seeded so that restoring each one shows up.
        prefs().edit().putBoolean("selection", false).putBoolean("curveSensor", true).putInt("speedAmplifier", 7).commit();
        // Only the manifest grant is set. canDrawOverlays stays false, so the activity is expected
        // to send the user to the overlay settings screen.
        shadowOf(app()).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
        launch();

        assertTrue(((RadioButton) activity.findViewById(R.id.rRectangle)).isChecked());
        CheckBox box = activity.findViewById(R.id.checkBox);
        assertTrue(box.isChecked());
        // The box is hidden because rectangle mode is restored, yet its checked state is still
        // restored.
        assertEquals(View.INVISIBLE, box.getVisibility());
        assertEquals(7, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
        // The static takes half the progress in integer division: 7 / 2 = 3.
        assertEquals(3, AlwaysOnTopActivity.speedAmplifier);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Neither location permission is granted, so both are expected in a single request.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                request.requestedPermissions);
        assertEquals(211, request.requestCode);
        Intent overlayGrant = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlayGrant.getAction());
        assertEquals("package:com.nortatia.chaeyoung.tbsm2", overlayGrant.getDataString());
        assertProjectingScreen(false);
    }

    @Test
    public void openFallsBackToDefaultsAsksNothingGrantedAndShowsEndWhileProjecting() {
        // Granting coarse location alone is enough for no permission request to be made at all.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SYSTEM_ALERT_WINDOW);
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        // With empty preferences the defaults apply: blizzard mode, progress 5, and amplifier 5 /
        // 2 = 2.
        assertTrue(((RadioButton) activity.findViewById(R.id.rBlizzard)).isChecked());
        assertEquals(View.VISIBLE, visibility(R.id.checkBox));
        assertEquals(5, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
        assertEquals(2, AlwaysOnTopActivity.speedAmplifier);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // projecting2 is set before a second launch, so the screen must read it on create and open
        // showing End.
        AlwaysOnTopActivity.projecting2 = true;
        launch();
        assertProjectingScreen(true);
    }

    @Test
    public void choosingTheModeSavesItAndShowsTheCurveSensorOnlyForBlizzard() {
        launch();
        click(R.id.rRectangle);
        // Each default passed to getBoolean is the opposite of the expected value, so a key that
        // was never saved fails the check.
        assertFalse(prefs().getBoolean("selection", true));
        assertEquals(View.INVISIBLE, visibility(R.id.checkBox));
        click(R.id.rBlizzard);
        assertTrue(prefs().getBoolean("selection", false));
        assertEquals(View.VISIBLE, visibility(R.id.checkBox));
    }

    @Test
    public void curveSensorBoxIsSavedAndRestored() {
        launch();
        click(R.id.checkBox);
        assertTrue(prefs().getBoolean("curveSensor", false));
        launch();
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox)).isChecked());
    }

    @Test
    public void speedAmplifierSavesTheRawProgressAndFeedsHalfOfIt() {
        launch();
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(9);
        assertEquals(9, prefs().getInt("speedAmplifier", 0));
        assertEquals(4, AlwaysOnTopActivity.speedAmplifier);
    }

    @Test
    public void startInBlizzardRunsTopServiceAndRestartsItEvery100Seconds() {
        launch();
        // The click only queues a start. createStarted pops it and creates the service.
        click(R.id.start);
        createStarted(TopService.class);
        assertProjectingScreen(true);
        assertTrue(AlwaysOnTopActivity.projecting);

        // One 80 ms frame is enough for the first stop and restart. After that, 99 s pass with no
        // stop, and the next stop comes at the 100th second.
        run(80);
        assertStopped(TopService.class);
        createStarted(TopService.class);
        ShadowLooper.idleMainLooper(99, TimeUnit.SECONDS);
        assertNull(shadowOf(app()).getNextStoppedService());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertStopped(TopService.class);
        createStarted(TopService.class);
    }

    @Test
    public void startInRectangleRunsTopServiceLight() {
        prefs().edit().putBoolean("selection", false).commit();
        launch();
        click(R.id.start);
        createStarted(TopServiceLight.class);
        assertProjectingScreen(true);
        assertTrue(AlwaysOnTopActivity.projecting2);
    }

    @Test
    public void endStopsTheRunningModeAndItsRestarts() {
        launch();
        click(R.id.start);
        createStarted(TopService.class);
        run(80);
        assertStopped(TopService.class);
        createStarted(TopService.class);
        // End stops the restarted instance. Idling a further 100 s must not queue a new start, so
        // the restart timer is cancelled too.
        click(R.id.end);
        assertStopped(TopService.class);
        assertProjectingScreen(false);
        assertFalse(AlwaysOnTopActivity.projecting);
        ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS);
        assertNull(shadowOf(app()).getNextStartedService());

        // After End, switching to rectangle mode makes the next Start launch the light service
        // instead.
        click(R.id.rRectangle);
        click(R.id.start);
        createStarted(TopServiceLight.class);
        click(R.id.end);
        assertStopped(TopServiceLight.class);
        assertProjectingScreen(false);
        assertFalse(AlwaysOnTopActivity.projecting2);
    }

    @Test
    public void fasterAndSlowerNudgeBothServicesSpeeds() {
        launch();
        click(R.id.inc);
        // Inc adds 10 to both speeds (20 to 30, and 0 to 10). Dec takes 10 back off.
        assertEquals(30, TopService.speed);
        assertEquals(10, TopServiceLight.speedKMH);
        click(R.id.dec);
        assertEquals(20, TopService.speed);
        assertEquals(0, TopServiceLight.speedKMH);
    }

    @Test
    public void speedKeepsItsBoundsFromGpsAndButtons() {
        launch();
        Robolectric.buildService(TopService.class).create();
        // 100 m/s pushes the speed to a cap of 200, and Inc cannot pass that cap.
        fix(100, 0);
        assertEquals(200, TopService.speed);
        click(R.id.inc);
        assertEquals(200, TopService.speed);
        // Dec from 25 and 5 would go to 15 and -5. The test expects them clamped at 20 and 0.
        TopService.speed = 25;
        TopServiceLight.speedKMH = 5;
        click(R.id.dec);
        assertEquals(20, TopService.speed);
        assertEquals(0, TopServiceLight.speedKMH);
    }

    @Test
    public void leftAndRightMoveThePivot() {
        launch();
        click(R.id.left);
        // Each step moves the pivot by 0.1 from 0.5. The float tolerance absorbs rounding.
        assertEquals(0.4f, TopService.azi, 1e-6f);
        click(R.id.right);
        click(R.id.right);
        assertEquals(0.6f, TopService.azi, 1e-6f);
    }

    @Test
    public void lightServiceButtonsStartAndStopTopServiceLightDirectly() {
        launch();
        click(R.id.lightservice);
        createStarted(TopServiceLight.class);
        // The light buttons run the service without switching the screen to its projecting layout.
        assertProjectingScreen(false);
        click(R.id.lightserviceend);
        assertStopped(TopServiceLight.class);
    }
}
