/*
 * The view keeps a single checked flag and draws itself from it in onDraw; the click listener set
 * in the constructor flips the flag through setChecked, which redraws, and then notifies the
 * listener. Its default size is 18dp square.
 */
package com.io.sdchain.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round check box (the agreement tick). Starts unchecked; each tap toggles it and reports the new
 * state to the listener.
 */
public class CustomCheckView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tick = new Path();
    private boolean checked;
    private OnCheckListener listener;

    public interface OnCheckListener {
        void onCheck(boolean checked);
    }

    public CustomCheckView(Context context) {
        this(context, null);
    }

    public CustomCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is the view's only click listener, so another setOnClickListener call would replace
        // it and tapping would stop toggling.
        setOnClickListener(v -> {
            setChecked(!checked);
            // The listener hears only taps; calling setChecked directly redraws without notifying
            // it.
            if (listener != null) listener.onCheck(checked);
        });
    }

    public void setOnCheckListener(OnCheckListener listener) {
        this.listener = listener;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (18 * getResources().getDisplayMetrics().density);
        // resolveSize keeps the 18dp default unless the parent fixes or limits the size; at
        // density 3 that is 54px.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2;
        float cy = getPaddingTop() + h / 2;
        // The radius is 90% of half the smaller side, so the stroke stays inside the view: in a
        // 54px box r is 24.3 and the stroke about 4px, reaching 26.3 of the 27 available.
        float r = Math.min(w, h) / 2 * 0.9f;
        paint.setStrokeWidth(r / 6);
        if (checked) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor("#3F8FFF"));
            canvas.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            tick.reset();
            // The tick points are fractions of r from the centre, so the tick scales with the
            // circle.
            tick.moveTo(cx - r * 0.5f, cy);
            tick.lineTo(cx - r * 0.1f, cy + r * 0.4f);
            tick.lineTo(cx + r * 0.5f, cy - r * 0.35f);
            canvas.drawPath(tick, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.parseColor("#959595"));
            canvas.drawCircle(cx, cy, r, paint);
        }
    }
}
