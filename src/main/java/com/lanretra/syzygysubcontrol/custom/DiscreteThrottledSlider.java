package com.lanretra.syzygysubcontrol.custom;

import android.content.Context;
import android.util.AttributeSet;

import b.c.a.c_2;
import b.c.a.e;
import b.c.a.g;

/**
 * Forwards every change to DiscreteSliderListener, but for changes with e.c set it sends previews
 * at most every 33 ms and commits at most once per 100 ms.
 */
public class DiscreteThrottledSlider extends g {
    DiscreteSliderListener listener;
    /**
     * Set by b(g) and cleared by a(g). While it is true, setProgress calls are dropped.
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
        super.setOnSeekChangeListener(new c_2() {
            int progress;
            private long lastFastUpdateTime = 0;
            private long lastThrottleTime = 0;
            boolean pendingUpdate = false;

            @Override
            public void a(e e) {
                if(DiscreteThrottledSlider.this.listener != null)
                    DiscreteThrottledSlider.this.listener.a(e);
                progress = e.a;
                // Other changes only reach listener.a and update the stored progress. They never
                // produce a preview or a commit, nor does any change without a listener.
                if(!e.c || DiscreteThrottledSlider.this.listener == null)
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
            public void a(g g) {
                tracking = false;
                if(DiscreteThrottledSlider.this.listener == null)
                    return;
                DiscreteThrottledSlider.this.listener.a(g);
                // Commits the value the throttle held back, so the final position reaches
                // onProgressCommitted after a(g).
                if(pendingUpdate){
                    // If we're going to skip a pending update, show the newest value
                    DiscreteThrottledSlider.this.listener.onProgressPreview(progress);
                    DiscreteThrottledSlider.this.listener.onProgressCommitted(progress);
                    pendingUpdate = false;
                }
            }

            @Override
            public void b(g g) {
                tracking = true;
                if(DiscreteThrottledSlider.this.listener != null)
                    DiscreteThrottledSlider.this.listener.b(g);
            }
        });
    }

    public abstract static class DiscreteSliderListener implements c_2 {
        public void a(e e) {
        }

        public void b(g g) {
        }

        public void a(g g) {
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
