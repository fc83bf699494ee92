package com.io.sdchain.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * Eye icon that shows or masks the password of its bound EditText. A tap toggles it; an open eye
 * means the text is visible, a struck-through eye that it is masked.
 */
public class CustomEyesView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private EditText editText;
    private boolean passwordVisible;

    public CustomEyesView(Context context) {
        this(context, null);
    }

    public CustomEyesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#959595"));
        setOnClickListener(v -> setPasswordVisible(!passwordVisible));
    }

    /** Binds the EditText whose text this view shows or masks. */
    public CustomEyesView bindEditText(EditText editText) {
        this.editText = editText;
        setPasswordVisible(passwordVisible);
        return this;
    }

    /** True shows the password as plain text, false masks it; the cursor stays at the end. */
    public void setPasswordVisible(boolean visible) {
        passwordVisible = visible;
        if (editText != null) {
            editText.setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());
            editText.setSelection(editText.getText().length());
        }
        invalidate();
    }

    public boolean isPasswordVisible() {
        return passwordVisible;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2;
        float cy = getPaddingTop() + h / 2;
        float r = Math.min(w, h) / 2 * 0.9f;
        paint.setStrokeWidth(r / 6);
        oval.set(cx - r, cy - r / 2, cx + r, cy + r / 2);
        canvas.drawOval(oval, paint);
        canvas.drawCircle(cx, cy, r / 4, paint);
        if (!passwordVisible) {
            canvas.drawLine(cx - r * 0.8f, cy + r * 0.6f, cx + r * 0.8f, cy - r * 0.6f, paint);
        }
    }
}
