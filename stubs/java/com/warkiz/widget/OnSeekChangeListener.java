// Stand-in for the outside IndicatorSeekBar library's change listener: only the members the app calls.
package com.warkiz.widget;

/**
 * Listener for {@link IndicatorSeekBar}.
 */
public interface OnSeekChangeListener {
    /**
     * Called on every change of progress, from touch or from setProgress.
     */
    void onSeeking(SeekParams seekParams);

    /**
     * Called when a finger starts dragging the seek bar.
     */
    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    /**
     * Called when the finger is lifted or the touch is cancelled.
     */
    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
