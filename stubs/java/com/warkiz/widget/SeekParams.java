// Stand-in for the outside IndicatorSeekBar library's change event: only the members the app calls.
package com.warkiz.widget;

/**
 * One change of an {@link IndicatorSeekBar}'s progress.
 */
public class SeekParams {
    /**
     * The new progress, 0..100.
     */
    public int progress;
    /**
     * True when the user made the change by touch.
     */
    public boolean fromUser;

    /**
     * Only progress and fromUser are set here, while the library's SeekParams also carries fields
     * such as seekBar and progressFloat.
     */
    public SeekParams(int progress, boolean fromUser) {
        this.progress = progress;
        this.fromUser = fromUser;
    }
}
