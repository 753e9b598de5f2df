/*
 * Seek bar that sends its listener every progress change, but throttles user drags into previews
 * sent at most every 33 ms and commits sent at most once per 250 ms. Listeners can only be
 * attached through setOnThrottledSeekBarChangeListener, which installs an inner listener that does
 * the timing and holds the last position.
 */
package com.lanretra.syzygysubcontrol.custom;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class ThrottledSlider extends AppCompatSeekBar {
    ThrottledSliderListener listener;

    public ThrottledSlider(Context context) {
        super(context);
    }

    public ThrottledSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThrottledSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The plain setter is a no-op, so callers cannot replace the throttling listener installed
     * through super.
     */
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Disabled
    }

    public void setOnThrottledSeekBarChangeListener(ThrottledSliderListener listener) {
        this.listener = listener;
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            // The inner listener keeps the latest progress, both timestamps and the pending flag.
            // They belong to this listener and start over each time a new listener is set.
            int progress;
            private long lastFastUpdateTime = 0;
            private long lastThrottleTime = 0;
            boolean pendingUpdate = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(ThrottledSlider.this.listener != null)
                    ThrottledSlider.this.listener.onProgressChanged(seekBar, progress, fromUser);
                this.progress = progress;
                // Changes made in code still reach onProgressChanged but never produce a preview
                // or commit. Without a listener nothing is reported.
                if(!fromUser || ThrottledSlider.this.listener == null)
                    return;

                // Report a preview at most every 33 ms
                if(System.currentTimeMillis() - lastThrottleTime > 33) {
                    lastThrottleTime = System.currentTimeMillis();
                    ThrottledSlider.this.listener.onProgressPreview(this.progress);
                }

                // Commit at most once per 250 ms and mark an update as pending for when tracking ends
                if(System.currentTimeMillis() - lastFastUpdateTime < 250) {
                    // Example: a commit at t=1000 and a drag at t=1100 gives 100 < 250, so the
                    // drag is only marked pending. A drag at t=1300 gives 300 ≥ 250, so it
                    // commits. Because the commit time starts at 0, the first drag always commits.
                    pendingUpdate = true;
                    return;
                }
                pendingUpdate = false;
                ThrottledSlider.this.listener.onProgressCommitted(progress);
                lastFastUpdateTime = System.currentTimeMillis();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(ThrottledSlider.this.listener != null)
                    ThrottledSlider.this.listener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(ThrottledSlider.this.listener == null)
                    return;
                ThrottledSlider.this.listener.onStopTrackingTouch(seekBar);
                // Runs after the listener's onStopTrackingTouch, so the last position held back by
                // the throttle still gets a preview and a commit.
                if(pendingUpdate){
                    // If we're going to skip a pending update, show the newest value
                    ThrottledSlider.this.listener.onProgressPreview(progress);
                    ThrottledSlider.this.listener.onProgressCommitted(progress);
                    pendingUpdate = false;
                }
            }
        });
    }

    /**
     * Subclasses must handle onProgressCommitted and every raw onProgressChanged. Preview and the
     * touch callbacks default to doing nothing.
     */
    public abstract static class ThrottledSliderListener implements OnSeekBarChangeListener {
        public void onProgressPreview(int progress) {}
        public abstract void onProgressCommitted(int progress);

        @Override
        public abstract void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
