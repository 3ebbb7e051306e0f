/*
 * Draws a DialModel as a ring and turns finger drags into selections for it. configure links the
 * view and the model both ways, so the model's reDraw can invalidate this view. onDraw paints the
 * grey track, then the model's labels, then the selected arc. An arc being dragged
 * (touchFrom/touchTo) is drawn in place of the model's stored one. onTouchEvent maps each touch
 * point to a position with positionAt and tracks the drag in those two fields. On release it
 * clears them and passes the arc to model.onUserSelection, which stores it and tells its listener.
 */
package com.alvafen.app.common.dialview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round dial (12 o'clock = position 0, clockwise) that draws its model's scale and selected arc.
 * Dragging a finger along the dial draws a new arc, from where the touch started to where it
 * ended, and hands it to the model.
 */
public class DialView extends View {

    /**
     * The track and arc paints get the same stroke width in the constructor, so the selected arc
     * covers the track exactly.
     */
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private DialModel<?> model;
    /**
     * touchFrom and touchTo hold the arc being dragged, or NO_POSITION when no drag is in
     * progress; while set they take precedence over the model's selection in onDraw.
     */
    private int touchFrom = DialModel.NO_POSITION;
    private int touchTo = DialModel.NO_POSITION;

    public DialView(Context context) {
        this(context, null);
    }

    public DialView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(18 * density);
        trackPaint.setColor(0xFFE0E0E0);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(18 * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(0xFF757575);
        textPaint.setTextSize(11 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void configure(DialModel<?> model) {
        this.model = model;
        // attach hands the model this view so its setSelection and clearSelection can redraw it; a
        // model configured on a second view only keeps the last one.
        model.attach(this);
        invalidate();
    }

    public DialModel<?> getModel() {
        return model;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the view square using the smaller measured side; if one side measured zero, the
        // larger is used instead, so 300 by 0 becomes 300 by 300 rather than vanishing.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        if (size == 0) {
            size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        }
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke straddles the oval's edge, half of it outside, so insetting by 1.5 stroke
        // widths keeps the whole ring inside the view.
        float inset = trackPaint.getStrokeWidth() * 1.5f;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(oval, trackPaint);
        // The track is drawn before this check, so a model with no steps still shows a bare ring.
        if (model == null || model.getSteps() <= 0) {
            return;
        }
        int steps = model.getSteps();
        float stepAngle = 360f / steps;
        for (int i = 0; i < steps; i++) {
            String label = model.getLabel(i);
            if (label != null) {
                // Android's angles start at 3 o'clock and grow clockwise on screen, so subtracting
                // 90 puts position 0 at 12 o'clock; with 24 steps position 6 lands at 0 degrees,
                // the 3 o'clock point.
                double angle = Math.toRadians(i * stepAngle - 90);
                // Labels sit on a circle 1.5 stroke widths inside the oval's radius, clear of the
                // track.
                float r = oval.width() / 2 - trackPaint.getStrokeWidth() * 1.5f;
                // Adding a third of the text size lowers the baseline so each label appears
                // roughly centred on its point rather than sitting above it.
                canvas.drawText(label, oval.centerX() + (float) (r * Math.cos(angle)),
                        oval.centerY() + (float) (r * Math.sin(angle)) + textPaint.getTextSize() / 3, textPaint);
            }
        }
        int from = touchFrom != DialModel.NO_POSITION ? touchFrom : model.getFrom();
        int to = touchTo != DialModel.NO_POSITION ? touchTo : model.getTo();
        if (from == DialModel.NO_POSITION || to == DialModel.NO_POSITION) {
            return;
        }
        // Clockwise distance from from to to, wrapped: with 24 steps, from 22 and to 2 give (-20 %
        // 24 + 24) % 24 = 4, so positions 22, 23, 0, 1 and 2 are painted.
        int length = ((to - from) % steps + steps) % steps;
        for (int i = 0; i <= length; i++) {
            int position = (from + i) % steps;
            arcPaint.setColor(model.getSelectionColor(position));
            // Each segment sweeps one step from its position's angle in that position's colour;
            // the last sweeps only 1 degree, so with the round cap it shows as a dot marking the
            // end, and from equal to to gives just that dot.
            canvas.drawArc(oval, position * stepAngle - 90, i == length ? 1f : stepAngle, false, arcPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the events go to other views; the steps check also keeps positionAt
        // from taking a modulo by zero.
        if (model == null || !isEnabled() || model.getSteps() <= 0) {
            return false;
        }
        int position = positionAt(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture once the drag has begun on
                // the dial.
                getParent().requestDisallowInterceptTouchEvent(true);
                touchFrom = position;
                touchTo = position;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                touchTo = position;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                touchTo = position;
                int from = touchFrom;
                int to = touchTo;
                // The drag fields are cleared before the model is told, so the redraw falls back
                // to the model's newly stored selection.
                touchFrom = DialModel.NO_POSITION;
                touchTo = DialModel.NO_POSITION;
                model.onUserSelection(from, to);
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag is dropped without telling the model, so the earlier selection
                // shows again.
                touchFrom = DialModel.NO_POSITION;
                touchTo = DialModel.NO_POSITION;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private int positionAt(float x, float y) {
        // atan2 gives degrees from 3 o'clock, and adding 90 moves zero to 12 o'clock; negatives
        // are wrapped into 0..360, then the nearest position is chosen. With 24 steps, a touch at
        // 9 o'clock gives 180 + 90 = 270 and 270 / 15 = 18; a touch just left of 12 gives about
        // 359, which rounds to 24 and the modulo turns into 0.
        double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f)) + 90;
        if (angle < 0) {
            angle += 360;
        }
        int steps = model.getSteps();
        return (int) Math.round(angle / (360.0 / steps)) % steps;
    }
}
