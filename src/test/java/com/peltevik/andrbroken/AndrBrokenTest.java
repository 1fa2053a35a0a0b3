/*
 * Robolectric tests with native graphics drive the AndrBroken activity through its menu and its
 * three modes, checking real pixels of its offscreen bitmap mbm. Each test builds a fresh activity
 * with start(), chooses a mode with pick(), and then either runs ticker posts on the main looper
 * with tick() or draws the view directly to advance frames. Sound is checked through
 * ShadowSoundPool, which records a play only after glassb is marked loaded. The controller field
 * is set by start() and is reused by the lifecycle test.
 */
package com.peltevik.andrbroken;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Native graphics mode makes Bitmap and Canvas draw real pixels, so the getPixel and getPixels
 * comparisons mean something.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndrBrokenTest {

    /**
     * Menu button indices from top to bottom, used as k in pick and buttonFill.
     */
    static final int CRACKS = 0, ANDROIDS = 1, DESTROY = 2;

    ActivityController<AndrBroken> controller;

    /** Starts the activity and waits until the ticker's first run, on hilo, has posted to the main looper. */
    AndrBroken start() throws InterruptedException {
        controller = Robolectric.buildActivity(AndrBroken.class).setup();
        // A zero next-task time means nothing has been posted yet, so the loop polls once per
        // millisecond; after about ten seconds it returns anyway.
        for (int ms = 0; ms < 10000 && shadowOf(getMainLooper()).getNextScheduledTaskTime().isZero(); ms++) {
            Thread.sleep(1);
        }
        return controller.get();
    }

    static void touch(AndrBroken a, int action, float x, float y) {
        // Down time and event time are both now; the last argument is metaState.
        long t = SystemClock.uptimeMillis();
        a.myview.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Taps the centre of menu button k, as pintab draws them a quarter of the screen apart. */
    static void pick(AndrBroken a, int k) {
        // With ymax 800 and escalay 1, k=2 taps y = 400 - 208 + 2*200 = 592.
        touch(a, MotionEvent.ACTION_DOWN, a.xmax / 2, a.ymax / 2 - 208 * a.escalay + k * a.ymax / 4);
    }

    /** The fill of menu button k, just above its label. */
    static int buttonFill(AndrBroken a, int k) {
        // Samples 27*escalay above the point pick taps, because the label sits at the tap point.
        return a.mbm.getPixel((int) a.xmax / 2, (int) (a.ymax / 2 - 235 * a.escalay + k * a.ymax / 4));
    }

    static ShadowSoundPool loadSound(AndrBroken a) {
        ShadowSoundPool sound = shadowOf(a.soundPool);
        // Until the resource is marked loaded, the shadow records no play, as the cracks test
        // shows.
        sound.notifyResourceLoaded(R.raw.glassb, true);
        return sound;
    }

    static void tick() {
        // Runs every main-looper task due within the next 50 ms and advances the clock.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static int[] pixels(Bitmap b) {
        // Row-major order, so pixel (x, y) is at index y*width + x.
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    @Test
    public void startLoadsArtAndDrawsTheMenu() throws Exception {
        AndrBroken a = start();
        assertNotNull(a.mbandro);
        assertNotNull(a.mbandro01);
        assertNotNull(a.mbquemado);
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The menu overlay leaves alpha 200 at the corner; the first two buttons share one fill
        // and the destroy button has another.
        assertEquals(200, Color.alpha(a.mbm.getPixel(1, 1)));
        for (int k = 0; k < 3; k++) {
            assertEquals(k < 2 ? Color.rgb(100, 50, 150) : Color.rgb(200, 50, 150), buttonFill(a, k));
        }
    }

    @Test
    public void firstDownPicksTheModeByItsBandAndClearsTheMenu() throws Exception {
        // destroy first: start() waits for the first ticker post only while the looper is empty
        for (int k = DESTROY; k >= CRACKS; k--) {
            AndrBroken a = start();
            // A move before any pick leaves inicia at 0, so only a down event chooses a mode.
            touch(a, MotionEvent.ACTION_MOVE, a.xmax / 2, a.ymax / 2);
            assertEquals(0, a.inicia);
            pick(a, k);
            assertEquals(1, a.inicia);
            assertEquals(k == ANDROIDS, a.esandroid);
            assertEquals(k == DESTROY, a.esdest);
            // After the pick, every pixel holds the same colour with alpha 20.
            int[] p = pixels(a.mbm);
            assertEquals(20, Color.alpha(p[0]));
            for (int c : p) {
                assertEquals(p[0], c);
            }
        }
    }

    @Test
    public void tapCracksAroundItselfAndSoundsOnceLoaded() throws Exception {
        AndrBroken a = start();
        pick(a, CRACKS);
        ShadowSoundPool sound = shadowOf(a.soundPool);
        int[] before = pixels(a.mbm);
        // This first tap is made before the sound loads, so nothing is recorded as played.
        touch(a, MotionEvent.ACTION_DOWN, 60, 60);
        assertFalse(sound.wasResourcePlayed(R.raw.glassb));
        sound.notifyResourceLoaded(R.raw.glassb, true);
        touch(a, MotionEvent.ACTION_DOWN, 60, 60);
        assertTrue(sound.wasResourcePlayed(R.raw.glassb));
        int[] after = pixels(a.mbm);
        int w = (int) a.xmax;
        // The pixel under the tap changes.
        assertNotEquals(before[60 * w + 60], after[60 * w + 60]);
        // rays reach at most 2*140*escalax, their tip branches 140*escalax more
        assertEquals(before[before.length - 1], after[after.length - 1]);
    }

    @Test
    public void androidsGrowDriftSpinSpawnAndFree() throws Exception {
        AndrBroken a = start();
        pick(a, ANDROIDS);
        touch(a, MotionEvent.ACTION_DOWN, 200, 300);
        AndrBroken.andro d = a.mandro[0];
        // The tap claims slot 0 with status 1, and its starting size is 2*escalax.
        assertEquals(1, d.status);
        assertEquals(2 * a.escalax, d.lado, 1e-4);
        Canvas screen = new Canvas(Bitmap.createBitmap((int) a.xmax, (int) a.ymax, Bitmap.Config.ARGB_8888));
        // The tick runs the ticker, and the draw renders one frame: size rises by 0.5*escalax and
        // the angle a reaches da.
        tick();
        a.myview.draw(screen);
        // away from the centre, one pixel a frame
        assertEquals(201, d.x, 1e-4);
        assertEquals(301, d.y, 1e-4);
        assertEquals(2.5f * a.escalax, d.lado, 1e-4);
        assertEquals(d.da, d.a, 1e-4);
        // The second slot stays free until lado exceeds 100*escalax/1.8; the loop then ends with a
        // spawn.
        while (d.lado <= 100 * a.escalax / 1.8f) {
            assertEquals(0, a.mandro[1].status);
            a.myview.draw(screen);
        }
        assertEquals(1, a.mandro[1].status);
        // The spawned android records 200 in xa.
        assertEquals(200, a.mandro[1].xa, 1e-4);
        // The 400-frame cap ends the loop even if the android is never freed; freeing happens
        // within half a frame's growth past 150*escalax.
        for (int frames = 0; d.status == 1 && frames < 400; frames++) {
            a.myview.draw(screen);
        }
        assertEquals(0, d.status);
        assertTrue(d.lado > 150 * a.escalax && d.lado <= 150.5f * a.escalax);

        // With every slot busy, a tap at (7, 7) must not move any android to x 7.
        for (AndrBroken.andro m : a.mandro) {
            m.status = 1;
        }
        touch(a, MotionEvent.ACTION_DOWN, 7, 7);
        for (AndrBroken.andro m : a.mandro) {
            assertNotEquals(7, m.x, 1e-4);
        }
    }

    @Test
    public void destroyIgnoresTapsAndScratchesEverySixthTick() throws Exception {
        AndrBroken a = start();
        pick(a, DESTROY);
        ShadowSoundPool sound = loadSound(a);
        int[] before = pixels(a.mbm);
        // In destroy mode, a tap neither plays sound nor changes any pixel.
        touch(a, MotionEvent.ACTION_DOWN, 60, 60);
        assertFalse(sound.wasResourcePlayed(R.raw.glassb));
        assertArrayEquals(before, pixels(a.mbm));

        AndrBroken.Cdestru s = a.mdestru[0];
        double x = s.x;
        // The first tick moves the scratcher and draws. The next five ticks leave x unchanged, and
        // the sixth moves it again.
        tick();
        assertNotEquals(x, s.x, 0);
        assertFalse(Arrays.equals(before, pixels(a.mbm)));
        x = s.x;
        for (int i = 0; i < 5; i++) {
            tick();
        }
        assertEquals(x, s.x, 0);
        tick();
        assertNotEquals(x, s.x, 0);
    }

    @Test
    public void burnAlphaRisesWithEachRestartedWalkAndWraps() throws Exception {
        AndrBroken a = start();
        pick(a, DESTROY);
        AndrBroken.Cdestru s = a.mdestru[0];
        // With mcount at 9, the first calcu leaves alfaquem at 254 and the second raises it. With
        // mcount at 10, a rise from 255 wraps to 0.
        a.alfaquem = 254;
        s.mcount = 9;
        s.calcu(a.mCanvas);
        assertEquals(254, a.alfaquem);
        s.calcu(a.mCanvas);
        assertEquals(255, a.alfaquem);
        s.mcount = 10;
        s.calcu(a.mCanvas);
        assertEquals(0, a.alfaquem);
    }

    @Test
    public void oscureceRaisesAlphaBy48UpTo255() throws Exception {
        AndrBroken a = start();
        // From 20 the alpha should reach 68, and from 230 it is capped at 255. oscurece may change
        // only part of the bitmap per call, so the loop runs until some pixel moves.
        for (int alpha : new int[] {20, 230}) {
            a.mbm.eraseColor(Color.argb(alpha, 50, 50, 20));
            int[] p;
            do {
                a.oscurece();
                p = pixels(a.mbm);
            } while (Arrays.stream(p).allMatch(c -> Color.alpha(c) == alpha));
            for (int c : p) {
                assertTrue(Color.alpha(c) == alpha || Color.alpha(c) == Math.min(alpha + 48, 255));
            }
        }
    }

    @Test
    public void pauseResumeAndDestroy() throws Exception {
        AndrBroken a = start();
        pick(a, CRACKS);
        ShadowSoundPool sound = loadSound(a);
        // The wake lock is held while the activity is resumed, released on pause and taken again
        // on resume.
        assertTrue(a.mWakeLock.isHeld());
        controller.pause();
        assertFalse(a.mWakeLock.isHeld());
        controller.resume();
        assertTrue(a.mWakeLock.isHeld());
        // After a resume the menu is drawn again, so a mode must be picked anew.
        assertEquals(Color.rgb(100, 50, 150), buttonFill(a, CRACKS));
        pick(a, ANDROIDS);
        assertTrue(a.esandroid);
        touch(a, MotionEvent.ACTION_DOWN, 60, 60);
        assertTrue(sound.wasResourcePlayed(R.raw.glassb));
        // destroy stops the ticker
        controller.pause().stop().destroy();
        // Once the activity is destroyed, a tick must leave destcount unchanged.
        int count = a.destcount;
        tick();
        assertEquals(count, a.destcount);
    }
}
