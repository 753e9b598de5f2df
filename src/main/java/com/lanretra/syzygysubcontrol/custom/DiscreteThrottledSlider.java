package com.lanretra.syzygysubcontrol.custom;

import android.content.Context;
import android.util.AttributeSet;

import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

/**
 * Forwards every change to DiscreteSliderListener, but for the user's changes it sends previews
 * at most every 33 ms and commits at most once per 100 ms.
 */
public class DiscreteThrottledSlider extends IndicatorSeekBar {
    DiscreteSliderListener listener;
    /**
     * Set by onStartTrackingTouch and cleared by onStopTrackingTouch. While it is true,
     * setProgress calls are dropped.
     */
    boolean tracking;

    public DiscreteThrottledSlider(Context context) {
        super(context);
    }

    public DiscreteThrottledSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiscreteThrottledSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnThrottledSeekBarChangeListener(DiscreteSliderListener listener) {
        this.listener = listener;
        // All throttle state lives in this anonymous instance, so each call starts with fresh
        // timers and drops any pending commit.
        super.setOnSeekChangeListener(new OnSeekChangeListener() {
            int progress;
            private long lastFastUpdateTime = 0;
            private long lastThrottleTime = 0;
            boolean pendingUpdate = false;

            @Override
            public void onSeeking(SeekParams seekParams) {
                if(DiscreteThrottledSlider.this.listener != null)
                    DiscreteThrottledSlider.this.listener.onSeeking(seekParams);
                progress = seekParams.progress;
                // Other changes only reach onSeeking and update the stored progress. They never
                // produce a preview or a commit, nor does any change without a listener.
                if(!seekParams.fromUser || DiscreteThrottledSlider.this.listener == null)
                    return;

                // Report a preview at most every 33 ms
                if(System.currentTimeMillis() - lastThrottleTime > 33) {
                    lastThrottleTime = System.currentTimeMillis();
                    DiscreteThrottledSlider.this.listener.onProgressPreview(progress);
                }

                // Commit at most once per 100 ms and mark an update as pending for when tracking ends
                if(System.currentTimeMillis() - lastFastUpdateTime < 100) {
                    pendingUpdate = true;
                    return;
                }
                // Reached once 100 ms or more have passed since the last commit. For example,
                // changes at 0, 40, 80 and 120 ms commit only at 0 and 120 ms.
                pendingUpdate = false;
                DiscreteThrottledSlider.this.listener.onProgressCommitted(progress);
                lastFastUpdateTime = System.currentTimeMillis();
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                tracking = false;
                if(DiscreteThrottledSlider.this.listener == null)
                    return;
                DiscreteThrottledSlider.this.listener.onStopTrackingTouch(seekBar);
                // Commits the value the throttle held back, so the final position reaches
                // onProgressCommitted after onStopTrackingTouch.
                if(pendingUpdate){
                    // If we're going to skip a pending update, show the newest value
                    DiscreteThrottledSlider.this.listener.onProgressPreview(progress);
                    DiscreteThrottledSlider.this.listener.onProgressCommitted(progress);
                    pendingUpdate = false;
                }
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                tracking = true;
                if(DiscreteThrottledSlider.this.listener != null)
                    DiscreteThrottledSlider.this.listener.onStartTrackingTouch(seekBar);
            }
        });
    }

    public abstract static class DiscreteSliderListener implements OnSeekChangeListener {
        public void onSeeking(SeekParams seekParams) {
        }

        public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
        }

        public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
        }

        public void onProgressPreview(int progress) {
        }

        public abstract void onProgressCommitted(int progress);
    }

    @Override
    public synchronized void setProgress(float p) {
        // Values dropped while tracking are not replayed when tracking ends.
        if(!tracking) {
            super.setProgress(p);
        }
    }
}
