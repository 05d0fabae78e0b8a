package co.gartania.sdk.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Circular dial on Home that sets the session's data limit. The progress is the limit in MB
 * (HomeFragment stores it unchanged as the max data limit), from 0 to MAX. The ring starts at the
 * top and fills clockwise; the scrubber drawable sits at the end of the filled part.
 */
public class GartaNiaSeekArc extends View {

    /**
     * Called with the new progress after setProgress (fromUser false) and after every change the
     * user makes by touch (fromUser true).
     */
    public interface onSeekArcProgress {
        void onChanged(GartaNiaSeekArc arc, int progress, boolean fromUser);
    }

    // One full turn of the dial is 1000 MB.
    private static final int MAX = 1000;
    // Default colours until the start/stop button sets its own: light grey ring, green progress.
    private static final int ARC_COLOR = 0xFFDDDDDD;
    private static final int PROGRESS_COLOR = 0xFF4CAF50;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private Drawable scrubber;
    private onSeekArcProgress onSeekArcProgress;
    private int progress;
    private boolean touching;
    private float centerX, centerY, radius;

    public GartaNiaSeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both strokes start at 4 dp in pixels. For example, at density 2.0 they are 8 pixels
        // wide.
        int defaultWidth = Math.round(4 * getResources().getDisplayMetrics().density);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(ARC_COLOR);
        arcPaint.setStrokeWidth(defaultWidth);
        progressPaint.setStyle(Paint.Style.STROKE);
        // Only the progress arc has ends, so only it gets round caps; the ring is a closed circle.
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(PROGRESS_COLOR);
        progressPaint.setStrokeWidth(defaultWidth);
    }

    public void setArcWidth(int arcWidth) {
        arcPaint.setStrokeWidth(arcWidth);
        invalidate();
    }

    public void setProgressWidth(int progressWidth) {
        progressPaint.setStrokeWidth(progressWidth);
        invalidate();
    }

    public void setArcProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    /**
     * Sets the drawable drawn at the end of the progress; null draws none.
     */
    public void setArcScrubber(Drawable scrubber) {
        this.scrubber = scrubber;
        invalidate();
    }

    public void setOnSeekArcProgress(onSeekArcProgress onSeekArcProgress) {
        this.onSeekArcProgress = onSeekArcProgress;
    }

    /**
     * Moves the dial to the given progress, kept within 0 to MAX, and reports it with fromUser
     * false.
     */
    public void setProgress(int progress) {
        // For example, setProgress(1500) stores 1000 and setProgress(-5) stores 0. The listener is
        // called even when the stored value does not change.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
        if (onSeekArcProgress != null) {
            onSeekArcProgress.onChanged(this, this.progress, false);
        }
    }

    /**
     * Works out the ring's centre and radius so that the thicker stroke and the scrubber fit
     * inside the padding.
     */
    private void updateGeometry() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Half of a stroke lies outside the radius, so the radius shrinks by half the thicker
        // stroke. For example, a 200-pixel square with 8-pixel strokes gives a radius of 96.
        float inset = Math.max(arcPaint.getStrokeWidth(), progressPaint.getStrokeWidth()) / 2;
        if (scrubber != null) {
            inset = Math.max(inset, Math.max(scrubberWidth(), scrubberHeight()) / 2f);
        }
        centerX = getPaddingLeft() + width / 2f;
        centerY = getPaddingTop() + height / 2f;
        // Kept at 0 or more so a view smaller than its stroke never gets a negative radius.
        radius = Math.max(0, Math.min(width, height) / 2f - inset);
        arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    // A drawable without its own size (a plain colour) is drawn as wide as the progress stroke.
    private int scrubberWidth() {
        int width = scrubber.getIntrinsicWidth();
        return width > 0 ? width : Math.round(progressPaint.getStrokeWidth());
    }

    private int scrubberHeight() {
        int height = scrubber.getIntrinsicHeight();
        return height > 0 ? height : Math.round(progressPaint.getStrokeWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Recomputed on every draw because size, padding, stroke widths or the scrubber may have
        // changed since the last one.
        updateGeometry();
        canvas.drawCircle(centerX, centerY, radius, arcPaint);
        // For example, progress 250 gives a 90-degree sweep, a quarter turn.
        float sweep = 360f * progress / MAX;
        // At 0 the progress arc is skipped, but the scrubber is still drawn at the top.
        if (progress > 0) {
            canvas.drawArc(arcRect, -90, sweep, false, progressPaint);
        }
        if (scrubber != null) {
            // Canvas angles start at three o'clock and turn clockwise because y grows downward, so
            // subtracting 90 puts progress 0 at the top.
            double angle = Math.toRadians(sweep - 90);
            int x = Math.round(centerX + radius * (float) Math.cos(angle));
            int y = Math.round(centerY + radius * (float) Math.sin(angle));
            int halfWidth = scrubberWidth() / 2;
            int halfHeight = scrubberHeight() / 2;
            scrubber.setBounds(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
            scrubber.draw(canvas);
        }
    }

    /**
     * While enabled, a touch on the outer half of the dial moves the progress to the touched
     * angle and dragging follows the finger. Touches in the centre are left to the views below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Refreshed here because a touch can arrive before the first draw or after a
                // resize.
                updateGeometry();
                float dx = event.getX() - centerX;
                float dy = event.getY() - centerY;
                // Touches within half the radius of the centre are not claimed, so the rest of the
                // gesture goes elsewhere.
                if (Math.sqrt(dx * dx + dy * dy) < radius / 2) {
                    return false;
                }
                touching = true;
                // Stops a scrolling parent from taking the gesture once a drag has started on the
                // dial.
                requestParentDisallowIntercept(true);
                // The first touch may jump to any angle; only later moves are checked for crossing
                // the top.
                moveTo(event.getX(), event.getY(), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touching) {
                    moveTo(event.getX(), event.getY(), false);
                }
                return touching;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touching) {
                    touching = false;
                    requestParentDisallowIntercept(false);
                    return true;
                }
                return false;
        }
        // Other actions, such as a second finger, are claimed only while a drag is running.
        return touching;
    }

    private void requestParentDisallowIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /**
     * Sets the progress from a touch point: 0 at the top, growing clockwise. While dragging, a
     * move across the top does not wrap round; the dial stops at 0 or at MAX instead.
     */
    private void moveTo(float x, float y, boolean firstTouch) {
        // With x and -y swapped into atan2, the angle is measured from the top and grows
        // clockwise, from -180 to 180 degrees before the correction below.
        double angle = Math.toDegrees(Math.atan2(x - centerX, centerY - y));
        if (angle < 0) {
            angle += 360;
        }
        // For example, a touch straight to the right of the centre is 90 degrees, giving progress
        // 250.
        int newProgress = (int) Math.round(angle / 360 * MAX);
        // A jump of more than half a turn between two moves means the finger crossed the top, so
        // the dial pins to the end it was nearer. For example, moving from 990 to 10 sets MAX.
        if (!firstTouch && Math.abs(newProgress - progress) > MAX / 2) {
            newProgress = progress > MAX / 2 ? MAX : 0;
        }
        // The listener is told only when the value actually changes.
        if (newProgress != progress) {
            progress = newProgress;
            invalidate();
            if (onSeekArcProgress != null) {
                onSeekArcProgress.onChanged(this, progress, true);
            }
        }
    }
}
