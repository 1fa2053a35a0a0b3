package com.peltevik.andrbroken;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndrBrokenTest {

    ActivityController<AndrBroken> controller;

    /** Starts the activity and waits until the ticker's first run, on hilo, has posted to the main looper. */
    AndrBroken start() throws InterruptedException {
        controller = Robolectric.buildActivity(AndrBroken.class).setup();
        while (shadowOf(getMainLooper()).getNextScheduledTaskTime().isZero()) {
            Thread.sleep(1);
        }
        return controller.get();
    }

    @Test
    public void startLoadsArtAndDrawsTheMenu() throws Exception {
        AndrBroken a = start();
        assertNotNull(a.mbandro);
        assertNotNull(a.mbandro01);
        assertNotNull(a.mbquemado);
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // background, then the fill of each button above its label
        assertEquals(200, Color.alpha(a.mbm.getPixel(1, 1)));
        for (int k = 0; k < 3; k++) {
            int top = (int) (a.ymax / 2 - 235 * a.escalay + k * a.ymax / 4);
            assertEquals(k < 2 ? Color.rgb(100, 50, 150) : Color.rgb(200, 50, 150), a.mbm.getPixel((int) a.xmax / 2, top));
        }
    }
}
