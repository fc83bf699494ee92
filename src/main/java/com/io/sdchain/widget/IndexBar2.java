/*
 * Draws the 27 entries of LETTERS as equal-height rows down the view and maps touches back to a
 * row. onTouchEvent and setTouchIndex both write selected, the one index onDraw paints in the
 * highlight colour. Only the touch path calls the listener, so a list can move the highlight to
 * match its scroll position without getting a callback.
 */
package com.io.sdchain.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical A-Z (and "#") index. Touching or dragging over a letter highlights it and reports it
 * to the listener; {@link #setTouchIndex(String)} only moves the highlight.
 */
public class IndexBar2 extends View {
    /**
     * Row order on screen; selected, onTouchEvent and onDraw all index into this array.
     */
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means no row is highlighted; onDraw's loop never matches it.
     */
    private int selected = -1;
    private OnLetterTouchListener listener;

    public interface OnLetterTouchListener {
        void onLetterTouch(String letter);
    }

    public IndexBar2(Context context) {
        this(context, null);
    }

    public IndexBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setListener(OnLetterTouchListener listener) {
        this.listener = listener;
    }

    /** Highlights {@code letter} (no callback); an unknown letter clears the highlight. */
    public void setTouchIndex(String letter) {
        int index = -1;
        for (int i = 0; i < LETTERS.length; i++) {
            // There is no break, so the last match would win, but the entries are distinct and at
            // most one matches; null or an unknown string leaves index at -1.
            if (LETTERS[i].equals(letter)) index = i;
        }
        if (index != selected) {
            selected = index;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred width is 20dp, and resolveSize lets an exact or smaller parent size win.
        // The height takes whatever size the parent spec gives.
        int width = (int) (20 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float rowHeight = (float) getHeight() / LETTERS.length;
            // Row from y, clamped so that a drag above or below the bar still picks A or #.
            // Example: a height of 540 gives rowHeight 20, y 105 gives row 5 (F), y 600 clamps to
            // 26 (#), and y -5 truncates to 0.
            int index = Math.max(0, Math.min(LETTERS.length - 1, (int) (event.getY() / rowHeight)));
            // DOWN always reports, even on the row already highlighted; MOVE reports only when the
            // row changes.
            if (index != selected || action == MotionEvent.ACTION_DOWN) {
                selected = index;
                invalidate();
                if (listener != null) listener.onLetterTouch(LETTERS[index]);
            }
            // Keeps a scrolling parent from taking over the drag once it starts on the bar.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float rowHeight = (float) getHeight() / LETTERS.length;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their half-sum puts the middle
        // of the glyphs on the middle of the row.
        float baseline = rowHeight / 2 - (metrics.ascent + metrics.descent) / 2;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == selected ? Color.parseColor("#3F8FFF") : Color.parseColor("#959595"));
            canvas.drawText(LETTERS[i], getWidth() / 2f, i * rowHeight + baseline, paint);
        }
    }
}
