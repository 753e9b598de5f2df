// Stand-in for the outside IndicatorSeekBar library's seek bar view: only the members the app calls.
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A plain horizontal seek bar with progress 0..100: a grey track and a round thumb that a finger
 * drags. Every change of the rounded progress is reported to the listener as a {@link SeekParams}.
 */
public class IndicatorSeekBar extends View {
    /**
     * The range is fixed at 0..100 and layout attributes are never read, unlike the library, where
     * the range comes from XML attributes such as isb_min and isb_max or from setMin and setMax.
     */
    private static final float MAX = 100f;
    private static final int TRACK_COLOR = 0xFF9E9E9E;
    private static final int THUMB_COLOR = 0xFF3F51B5;
    private static final int THUMB_PRESSED_COLOR = 0xFF303F9F;
    private static final int THUMB_DISABLED_COLOR = 0xFFBDBDBD;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float progress;
    private OnSeekChangeListener listener;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(TRACK_COLOR);
        trackPaint.setStrokeWidth(2 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        thumbPaint.setStyle(Paint.Style.FILL);
        setClickable(true);
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The current progress rounded to an int, 0..100.
     */
    public int getProgress() {
        return Math.round(progress);
    }

    /**
     * Sets the progress (clamped to 0..100) as a change not made by the user.
     */
    public synchronized void setProgress(float p) {
        update(p, false);
    }

    // Touch changes come through here rather than setProgress, so subclasses that filter
    // setProgress do not drop the user's own drags.
    private void update(float p, boolean fromUser) {
        if (Float.isNaN(p)) {
            return;
        }
        float clamped = Math.max(0f, Math.min(MAX, p));
        int old = getProgress();
        progress = clamped;
        invalidate();
        int now = getProgress();
        if (now != old && listener != null) {
            listener.onSeeking(new SeekParams(now, fromUser));
        }
    }

    private float thumbRadius(boolean pressed) {
        return (pressed ? 10 : 8) * density;
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius(true);
    }

    private float trackRight() {
        return Math.max(trackLeft(), getWidth() - getPaddingRight() - thumbRadius(true));
    }

    private float progressFromX(float x) {
        float left = trackLeft();
        float width = trackRight() - left;
        if (width <= 0) {
            return progress;
        }
        return (x - left) / width * MAX;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setParentIntercept(true);
                setPressed(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                update(progressFromX(event.getX()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                update(progressFromX(event.getX()), true);
                return true;
            case MotionEvent.ACTION_UP:
                update(progressFromX(event.getX()), true);
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                return true;
            default:
                return true;
        }
    }

    private void endTouch() {
        setPressed(false);
        setParentIntercept(false);
        if (listener != null) {
            listener.onStopTrackingTouch(this);
        }
    }

    private void setParentIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultWidth = (int) (200 * density) + getPaddingLeft() + getPaddingRight();
        int defaultHeight = (int) (32 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(defaultWidth, widthMeasureSpec),
                resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = trackLeft();
        float right = trackRight();
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Only a track and a thumb are drawn, with no indicator, tick marks or tick texts, which
        // the library draws when they are configured.
        canvas.drawLine(left, cy, right, cy, trackPaint);

        boolean pressed = isPressed();
        thumbPaint.setColor(isEnabled() ? (pressed ? THUMB_PRESSED_COLOR : THUMB_COLOR) : THUMB_DISABLED_COLOR);
        float cx = left + (right - left) * progress / MAX;
        canvas.drawCircle(cx, cy, thumbRadius(pressed), thumbPaint);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The thumb's size and colour follow the pressed state.
        invalidate();
    }
}
