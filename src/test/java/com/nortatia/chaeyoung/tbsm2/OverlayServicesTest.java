/*
 * Tests the overlay drawn by TopService and TopServiceLight. Each test creates a service directly,
 * moves the clock and feeds GPS fixes. It then inspects the full-screen window, the child views
 * the service spawns over time, their animations and alpha, and the statics the fixes change. A
 * shared helper checks that the GPS status label follows the provider and that destroying a
 * service removes its window and stops both its listener and its spawning.
 */
package com.nortatia.chaeyoung.tbsm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class OverlayServicesTest extends AppTestBase {

    static void assertFullScreenWindowPassingTouches(View window) {
        assertTrue(windows().contains(window));
        int flags = ((WindowManager.LayoutParams) window.getLayoutParams()).flags;
        // FLAG_NOT_TOUCHABLE lets touches pass through the overlay to the apps below.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.getLayoutParams().width);
    }

    static View newest(ViewGroup layer) {
        // The last child is the one spawned most recently.
        return layer.getChildAt(layer.getChildCount() - 1);
    }

    /**
     * The provider's OFF and ON shown in textView5, then the window gone with the service, and its
     * GPS listener and its spawning timer with it.
     */
    static void assertShowsGpsAndLeavesOnDestroy(ServiceController<?> service, View window, ViewGroup layer) {
        setGps(false);
        assertEquals("OFF", AlwaysOnTopActivity.textView5.getText().toString());
        setGps(true);
        assertEquals("ON", AlwaysOnTopActivity.textView5.getText().toString());
        service.destroy();
        assertFalse(windows().contains(window));
        View last = newest(layer);
        // After destroy, turning GPS off must leave the label at ON, and over about 1.3 s no child
        // may be added. Both show that the listener and the timer are gone.
        setGps(false);
        run(1300);
        assertEquals("ON", AlwaysOnTopActivity.textView5.getText().toString());
        assertSame(last, newest(layer));
    }

    /** Where a circle's fall ends, as a fraction of the window's height. */
    static float fallEnd(View circle) {
        // Index 1 of the circle's animation set is taken as the fall.
        Animation fall = ((AnimationSet) circle.getAnimation()).getAnimations().get(1);
        // Initializing with a parent height of 1000 makes a parent-relative Y translation come out
        // in pixels, so dividing by 1000 gives the fraction: 650 px becomes 0.65.
        fall.initialize(0, 0, 0, 1000);
        fall.setStartTime(0);
        Transformation end = new Transformation();
        // The transformation is sampled 3000 ms after the fall's start time.
        fall.getTransformation(3000, end);
        float[] matrix = new float[9];
        end.getMatrix().getValues(matrix);
        return matrix[Matrix.MTRANS_Y] / 1000;
    }

    @Test
    public void topServiceDropsFadingCircleLayersDrivenByGps() {
        launch();
        ServiceController<TopService> service = Robolectric.buildService(TopService.class).create();
        assertFullScreenWindowPassingTouches(TopService.realFl);

        // Two frames spawn two layers. Each layer holds two children, the first an ImageView, and
        // fades over 8200 ms.
        run(160);
        assertEquals(2, TopService.Fl.getChildCount());
        ViewGroup first = (ViewGroup) TopService.Fl.getChildAt(0);
        assertEquals(2, first.getChildCount());
        assertTrue(first.getChildAt(0) instanceof ImageView);
        assertEquals(8200, first.getAnimation().getDuration());

        fix(25, 0);
        // A fix of 25 m/s is expected to set speed to 70. That value feeds the fall depth checked
        // below.
        assertEquals(70, TopService.speed);
        run(3200);
        assertSame(TopService.Fl, first.getParent());
        // After about 3.2 s the first layer is still attached but empty. After another 5.2 s, past
        // its 8200 ms, it is removed.
        assertEquals(0, first.getChildCount());
        // A circle of side w has (w - 10) / 50 <= k < (w - 9) / 50, and falls k + 0.4 - 70 / 200.
        View circle = ((ViewGroup) newest(TopService.Fl)).getChildAt(0);
        // k lies in a band 1/50 = 0.02 wide, so the tolerance is 0.021. For w = 60, k is in [1,
        // 1.02) and the fall is 1.05 ± 0.021.
        assertEquals((circle.getLayoutParams().width - 10) / 50f + 0.05f, fallEnd(circle), 0.021f);
        run(5200);
        assertNull(first.getParent());

        assertShowsGpsAndLeavesOnDestroy(service, TopService.realFl, TopService.Fl);
    }

    @Test
    public void curveSensorTiltsThePivotOnlyForModerateTurnsAtSpeed() {
        launch();
        // Ticking the box turns the curve sensor on, and the service reads it as fixes arrive.
        activity.findViewById(R.id.checkBox).performClick();
        Robolectric.buildService(TopService.class).create();

        // 350° to 10° is a +20° turn across north and must tilt the pivot right. The reverse turn
        // tilts it left, and 1.6 s brings it back to 0.5.
        fix(5, 350);
        fix(5, 10);
        assertTrue(TopService.azi > 0.55f);
        run(1600);
        assertEquals(0.5f, TopService.azi, 0f);
        fix(5, 350);
        assertTrue(TopService.azi < 0.45f);
        run(1600);

        // A turn from 355° to 75° is too sharp, and a following fix at 0.2 m/s is too slow, so the
        // pivot stays centred.
        fix(5, 355);
        fix(5, 75);
        fix(0.2f, 100);
        run(400);
        assertEquals(0.5f, TopService.azi, 0f);

        // With the box unticked, a 25° turn from 100° to 125° at speed no longer tilts the pivot.
        activity.findViewById(R.id.checkBox).performClick();
        fix(5, 125);
        run(400);
        assertEquals(0.5f, TopService.azi, 0f);
    }

    @Test
    public void topServiceLightGrowsRectanglesWhoseOpacityFollowsKmh() {
        launch();
        ServiceController<TopServiceLight> service = Robolectric.buildService(TopServiceLight.class).create();
        assertFullScreenWindowPassingTouches(TopServiceLight.Fl);

        // Eight frames spawn one rectangle. Its alpha is 0 at 0 km/h.
        run(640);
        assertEquals(1, TopServiceLight.Fl.getChildCount());
        assertEquals(0f, newest(TopServiceLight.Fl).getAlpha(), 0f);

        // 13.9 m/s × 3.6 = 50.04 km/h, which the service stores as 50.
        fix(13.9f, 0);
        assertEquals(50, TopServiceLight.speedKMH);
        run(640);
        View rectangle = newest(TopServiceLight.Fl);
        // At 50 km/h the expected alpha is 0.35 and the growth lasts 5300 ms. The rectangle is
        // gone about 5.2 s later.
        assertEquals(0.35f, rectangle.getAlpha(), 1e-6f);
        assertEquals(5300, rectangle.getAnimation().getDuration());
        run(5200);
        assertNull(rectangle.getParent());

        assertShowsGpsAndLeavesOnDestroy(service, TopServiceLight.Fl, TopServiceLight.Fl);
    }

    @Test
    public void topServiceLightTopsOutAt90KmhWithItsShortestGrowth() {
        launch();
        Robolectric.buildService(TopServiceLight.class).create();
        run(640);
        // 30 m/s is 108 km/h, above the top step. The test expects the 90 km/h values, alpha 0.55
        // and 800 ms growth, to apply.
        fix(30, 0);
        run(640);
        View rectangle = newest(TopServiceLight.Fl);
        assertEquals(0.55f, rectangle.getAlpha(), 1e-6f);
        assertEquals(800, rectangle.getAnimation().getDuration());
    }
}
