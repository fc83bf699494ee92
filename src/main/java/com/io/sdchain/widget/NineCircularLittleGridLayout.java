/*
 * Paints nine circles on a 3x3 grid centred in the view. It fills those whose id is in selected
 * and outlines the rest. setSelectedPathItemIdList and reset replace that list and redraw.
 */
package com.io.sdchain.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Small 3x3 preview of a gesture: the circles numbered as in {@link NineCircularGridLayout} (1 to 9,
 * row by row) that are in the given list are filled.
 */
public class NineCircularLittleGridLayout extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> selected = new ArrayList<>();

    public NineCircularLittleGridLayout(Context context) {
        this(context, null);
    }

    public NineCircularLittleGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectedPathItemIdList(List<Integer> ids) {
        selected.clear();
        // Copies the ids, so later changes to the caller's list are not seen; null just clears.
        // Order and repeats don't matter, since onDraw only tests membership.
        if (ids != null) selected.addAll(ids);
        invalidate();
    }

    public void reset() {
        selected.clear();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 36dp is preferred in both directions; resolveSize lets the parent's spec cut it down.
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = Math.min(getWidth(), getHeight()) / 3f;
        float left = (getWidth() - 3 * cell) / 2;
        float top = (getHeight() - 3 * cell) / 2;
        float radius = cell * 0.3f;
        paint.setStrokeWidth(radius / 4);
        for (int id = 1; id <= 9; id++) {
            boolean on = selected.contains(id);
            paint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(on ? Color.parseColor("#3F8FFF") : Color.parseColor("#C8CCD5"));
            // Example: a 120x90 view has cell 30, left 15 and top 0, so id 5 is centred at (60,
            // 45) with radius 9.
            canvas.drawCircle(left + ((id - 1) % 3 + 0.5f) * cell, top + ((id - 1) / 3 + 0.5f) * cell, radius, paint);
        }
    }
}
