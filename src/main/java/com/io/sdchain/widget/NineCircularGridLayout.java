package com.io.sdchain.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 gesture pad. The circles are numbered 1 to 9, row by row; a drag joins the circles it passes
 * (a circle skipped between two joined ones is joined too). On release the path goes to the
 * listener as a pattern string ("1478") plus the list of numbers: fewer than {@link #MIN_POINTS}
 * circles is an error, shown in red until the next touch or {@link #reset()}.
 */
public class NineCircularGridLayout extends View {
    public static final int MIN_POINTS = 4;
    private static final int COLOR_NORMAL = Color.parseColor("#C8CCD5");
    private static final int COLOR_SELECTED = Color.parseColor("#3F8FFF");
    private static final int COLOR_ERROR = Color.parseColor("#FF4500");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> path = new ArrayList<>();
    private final Runnable resetTask = this::reset;
    private OnSelectListener listener;
    private boolean error;
    private float fingerX = -1;
    private float fingerY = -1;

    /**
     * Pattern callbacks; on release the pad calls {@link #onSelect} or {@link #onSelectError}.
     */
    public interface OnSelectListener {
        /**
         * A pattern of at least MIN_POINTS circles was drawn. Returning false lets the pad clear
         * itself shortly after; true means the listener has already dealt with the pad.
         */
        boolean onSelect(String pattern, List<Integer> pathItemList);

        /** A pattern that is too short was drawn; {@code size} is its number of circles. */
        void onSelectError(String pattern, int size);
    }

    public NineCircularGridLayout(Context context) {
        this(context, null);
    }

    public NineCircularGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    /** Clears the drawn path and the error state. */
    public void reset() {
        removeCallbacks(resetTask);
        path.clear();
        error = false;
        fingerX = fingerY = -1;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            size = MeasureSpec.getSize(widthMeasureSpec);
        }
        setMeasuredDimension(size, size);
    }

    private float cell() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int id) {
        return (getWidth() - 3 * cell()) / 2 + ((id - 1) % 3 + 0.5f) * cell();
    }

    private float centerY(int id) {
        return (getHeight() - 3 * cell()) / 2 + ((id - 1) / 3 + 0.5f) * cell();
    }

    /** The circle under (x, y), or 0. */
    private int hit(float x, float y) {
        float radius = cell() * 0.3f;
        for (int id = 1; id <= 9; id++) {
            float dx = x - centerX(id);
            float dy = y - centerY(id);
            if (dx * dx + dy * dy <= radius * radius) return id;
        }
        return 0;
    }

    private void join(int id) {
        if (id == 0 || path.contains(id)) return;
        if (!path.isEmpty()) {
            int last = path.get(path.size() - 1);
            // The circle halfway between two circles of the same row, column or diagonal.
            if ((last + id) % 2 == 0) {
                int middle = (last + id) / 2;
                boolean aligned = (last - 1) % 3 + (id - 1) % 3 == 2 * ((middle - 1) % 3)
                        && (last - 1) / 3 + (id - 1) / 3 == 2 * ((middle - 1) / 3);
                if (aligned && !path.contains(middle)) path.add(middle);
            }
        }
        path.add(id);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                reset();
                getParent().requestDisallowInterceptTouchEvent(true);
                join(hit(event.getX(), event.getY()));
                fingerX = event.getX();
                fingerY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                join(hit(event.getX(), event.getY()));
                fingerX = event.getX();
                fingerY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                fingerX = fingerY = -1;
                finishPath();
                break;
            case MotionEvent.ACTION_CANCEL:
                reset();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void finishPath() {
        if (path.isEmpty()) return;
        StringBuilder pattern = new StringBuilder();
        for (int id : path) pattern.append(id);
        List<Integer> selected = new ArrayList<>(path);
        if (path.size() < MIN_POINTS) {
            error = true;
            if (listener != null) listener.onSelectError(pattern.toString(), path.size());
        } else if (listener == null || !listener.onSelect(pattern.toString(), selected)) {
            postDelayed(resetTask, 300);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = cell() * 0.3f;
        int active = error ? COLOR_ERROR : COLOR_SELECTED;
        paint.setStrokeWidth(radius / 12);
        for (int id = 1; id <= 9; id++) {
            boolean selected = path.contains(id);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(selected ? active : COLOR_NORMAL);
            canvas.drawCircle(centerX(id), centerY(id), radius, paint);
            if (selected) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX(id), centerY(id), radius / 3, paint);
            }
        }
        paint.setColor(active);
        paint.setStrokeWidth(radius / 8);
        for (int i = 1; i < path.size(); i++) {
            canvas.drawLine(centerX(path.get(i - 1)), centerY(path.get(i - 1)),
                    centerX(path.get(i)), centerY(path.get(i)), paint);
        }
        if (!path.isEmpty() && fingerX >= 0) {
            int last = path.get(path.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(resetTask);
        super.onDetachedFromWindow();
    }
}
