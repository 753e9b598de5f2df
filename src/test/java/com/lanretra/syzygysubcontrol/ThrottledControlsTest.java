/*
 * Checks the timing rules of ThrottledSlider and DiscreteThrottledSlider and the touch handling of
 * ScrollDisabledListView. after steps Robolectric's main-looper clock so each change falls at a
 * known time. Each slider test records callbacks into heard as "p" for preview or "c" for commit,
 * followed by the progress, and compares the whole sequence.
 */
package com.lanretra.syzygysubcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.lanretra.syzygysubcontrol.custom.DiscreteThrottledSlider;
import com.lanretra.syzygysubcontrol.custom.ScrollDisabledListView;
import com.lanretra.syzygysubcontrol.custom.ThrottledSlider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The throttled sliders and the list that cannot scroll. Instrumenting the sliders lets
 * their System.currentTimeMillis follow Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanretra.syzygysubcontrol.custom")
public class ThrottledControlsTest {
    final List<String> heard = new ArrayList<>();

    /**
     * Idles the main looper, moving its clock on by millis and running whatever falls due.
     */
    static void after(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theSliderPreviewsEvery33MsCommitsEvery250MsAndTheLastValueOnRelease() {
        ThrottledSlider slider = new ThrottledSlider(RuntimeEnvironment.getApplication());
        slider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledSliderListener() {
            public void onProgressPreview(int progress) {
                heard.add("p" + progress);
            }

            public void onProgressCommitted(int progress) {
                heard.add("c" + progress);
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        SeekBar.OnSeekBarChangeListener touch = shadowOf(slider).getOnSeekBarChangeListener();
        // One second passes before the drag, so the first change lies well past clock start.
        after(1000);
        touch.onStartTrackingTouch(slider);
        touch.onProgressChanged(slider, 10, true);
        after(20);
        touch.onProgressChanged(slider, 20, true);
        after(80);
        touch.onProgressChanged(slider, 30, true);
        after(160);
        touch.onProgressChanged(slider, 40, true);
        after(40);
        touch.onProgressChanged(slider, 60, true);
        touch.onProgressChanged(slider, 50, false);
        touch.onStopTrackingTouch(slider);
        // Trace, in ms from the first change: 10 at 0 is previewed and committed. 20 at 20 is
        // dropped, being under 33 since the last preview. 30 at 100 is previewed but not
        // committed, being under 250 since the commit. 40 at 260 gets both. 60 at 300 is
        // previewed. 50, at the same instant with fromUser false, is still previewed. Release
        // commits the last value, 50.
        assertEquals(List.of("p10", "c10", "p30", "p40", "c40", "p60", "p50", "c50"), heard);

        // Without a listener, a drag reports nothing.
        slider.setOnThrottledSeekBarChangeListener(null);
        // The touch listener is fetched again after the listener is cleared, and a full drag
        // leaves the eight entries unchanged.
        touch = shadowOf(slider).getOnSeekBarChangeListener();
        touch.onStartTrackingTouch(slider);
        touch.onProgressChanged(slider, 70, true);
        touch.onStopTrackingTouch(slider);
        assertEquals(8, heard.size());
    }

    static void touch(View view, int action, float x) {
        // A single-pointer event at x and y 5, with down and event time 0; the slider reads its
        // progress from x.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5, 0));
    }

    @Test
    public void theDiscreteSliderCommitsEvery100MsAndDropsSetProgressWhileHeld() {
        DiscreteThrottledSlider slider = new DiscreteThrottledSlider(RuntimeEnvironment.getApplication());
        // Laid out 1016 px wide, so that x 108, 208, 308, 408 and 508 read as progress 10, 20, 30,
        // 40 and 50.
        slider.layout(0, 0, 1016, 32);
        slider.setOnThrottledSeekBarChangeListener(new DiscreteThrottledSlider.DiscreteSliderListener() {
            public void onProgressPreview(int progress) {
                heard.add("p" + progress);
            }

            public void onProgressCommitted(int progress) {
                heard.add("c" + progress);
            }
        });
        after(1000);
        touch(slider, MotionEvent.ACTION_DOWN, 108);
        after(40);
        touch(slider, MotionEvent.ACTION_MOVE, 208);
        // A setProgress made while a finger is down is dropped.
        slider.setProgress(90);
        after(40);
        touch(slider, MotionEvent.ACTION_MOVE, 308);
        after(40);
        touch(slider, MotionEvent.ACTION_MOVE, 408);
        after(10);
        touch(slider, MotionEvent.ACTION_UP, 508);
        // Trace, in ms: down at 0 gives 10, previewed and committed. 20 at 40 is previewed only.
        // 30 at 80 is previewed, being under 100 since the commit. 40 at 120 is previewed and
        // committed. Release at 130 previews and commits 50.
        assertEquals(List.of("p10", "c10", "p20", "p30", "p40", "c40", "p50", "c50"), heard);
        // Once released, setProgress takes effect again.
        slider.setProgress(90);
        assertEquals(90, slider.getProgress());

        // Without a listener, a touch reports nothing.
        slider.setOnThrottledSeekBarChangeListener(null);
        touch(slider, MotionEvent.ACTION_DOWN, 108);
        touch(slider, MotionEvent.ACTION_UP, 208);
        assertEquals(8, heard.size());
    }

    @Test
    public void theListPinsVerticalMovesAndSwallowsExtraFingersUntilScrollable() {
        ScrollDisabledListView list = new ScrollDisabledListView(RuntimeEnvironment.getApplication());
        // After a down at (10, 100), a move to (30, 300) has its y set back to the down's 100
        // while x stays 30, so the list cannot move vertically.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 30, 300, 0);
        list.dispatchTouchEvent(move);
        assertEquals(100, move.getY(), 0);
        assertEquals(30, move.getX(), 0);
        // A second finger's down is consumed, so dispatch returns true.
        assertTrue(list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_POINTER_DOWN, 10, 100, 0)));

        list.setScrollable(true);
        move = MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 30, 300, 0);
        list.dispatchTouchEvent(move);
        // Once scrollable, a move keeps its own y of 300.
        assertEquals(300, move.getY(), 0);
    }
}
