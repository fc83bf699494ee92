/*
 * Stand-in written for this project for LineChart of MPAndroidChart (com.github.mikephil.charting),
 * which no reachable registry serves. A plain view that keeps its settings and data and draws a
 * simple line; only the members the app calls.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/**
 * Line chart: draws each data set as a line (filled when asked) with the x-axis labels below, or the
 * no-data text. Touching it highlights the nearest entry of the first data set and shows the marker.
 */
public class LineChart extends View {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Description mDescription = new Description();
    private LineData mData;
    private MarkerView mMarker;
    private Entry mHighlighted;
    private String mNoDataText = "No chart data available.";
    private int mNoDataTextColor = Color.rgb(247, 189, 51);
    private int mBorderColor = Color.BLACK;
    private boolean mDragYEnabled = true;
    private boolean mScaleYEnabled = true;
    private boolean mPinchZoom;
    private float mScaleX = 1f;
    private float mScaleY = 1f;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextColor(int color) {
        mNoDataTextColor = color;
    }

    /**
     * The border colour, the y drag and scale switches and pinch zoom are only stored here and
     * never read, so unlike the library they change neither the drawing nor the touch gestures.
     */
    public void setBorderColor(int color) {
        mBorderColor = color;
    }

    public void setDragYEnabled(boolean enabled) {
        mDragYEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    public Description getDescription() {
        return mDescription;
    }

    /** Sets the zoom factors (1 = no zoom), centred. */
    public void zoomToCenter(float scaleX, float scaleY) {
        // Nothing reads these factors, so the view never actually zooms, unlike the library, which
        // scales its viewport.
        mScaleX = scaleX;
        mScaleY = scaleY;
    }

    /** Takes the data and sets the axis ranges from it; call {@link #invalidate()} to redraw. */
    public void setData(LineData data) {
        mData = data;
        mHighlighted = null;
        if (data != null) {
            mXAxis.mAxisMinimum = data.getXMin();
            mXAxis.mAxisMaximum = data.getXMax();
            mAxisLeft.mAxisMinimum = mAxisRight.mAxisMinimum = data.getYMin();
            mAxisLeft.mAxisMaximum = mAxisRight.mAxisMaximum = data.getYMax();
        }
    }

    public LineData getData() {
        return mData;
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    private boolean hasValues() {
        return mData != null && !mData.getDataSets().isEmpty() && !mData.getDataSets().get(0).getValues().isEmpty();
    }

    private float textSize() {
        return 10 * getResources().getDisplayMetrics().density;
    }

    private float px(float x) {
        float range = mXAxis.mAxisMaximum - mXAxis.mAxisMinimum;
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (range == 0 ? w / 2 : (x - mXAxis.mAxisMinimum) / range * w);
    }

    private float py(float y) {
        float range = mAxisLeft.mAxisMaximum - mAxisLeft.mAxisMinimum;
        float bottom = getHeight() - getPaddingBottom() - (mXAxis.isDrawLabelsEnabled() ? 2 * textSize() : 0);
        float h = bottom - getPaddingTop();
        return range == 0 ? bottom - h / 2 : bottom - (y - mAxisLeft.mAxisMinimum) / range * h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setTextSize(textSize());
        if (!hasValues()) {
            mPaint.setColor(mNoDataTextColor);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        float bottom = py(mAxisLeft.mAxisMinimum);
        for (LineDataSet set : mData.getDataSets()) {
            List<Entry> values = set.getValues();
            if (values.isEmpty()) continue;
            Path line = new Path();
            for (int i = 0; i < values.size(); i++) {
                Entry e = values.get(i);
                if (i == 0) line.moveTo(px(e.getX()), py(e.getY()));
                else line.lineTo(px(e.getX()), py(e.getY()));
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(px(values.get(values.size() - 1).getX()), bottom);
                fill.lineTo(px(values.get(0).getX()), bottom);
                fill.close();
                if (set.getFillDrawable() != null) {
                    int saveId = canvas.save();
                    canvas.clipPath(fill);
                    set.getFillDrawable().setBounds(0, 0, getWidth(), (int) bottom);
                    set.getFillDrawable().draw(canvas);
                    canvas.restoreToCount(saveId);
                } else {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(set.getFillColor());
                    mPaint.setAlpha(85);
                    canvas.drawPath(fill, mPaint);
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
            mPaint.setColor(set.getColor());
            canvas.drawPath(line, mPaint);
        }
        // No y-axis labels, grid lines, legend or description are drawn here, though the library
        // draws them when they are enabled.
        mPaint.setStyle(Paint.Style.FILL);
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled() && mXAxis.getLabelCount() > 1) {
            mPaint.setColor(Color.GRAY);
            int count = mXAxis.getLabelCount();
            float step = (mXAxis.mAxisMaximum - mXAxis.mAxisMinimum) / (count - 1);
            for (int i = 0; i < count; i++) {
                float value = mXAxis.mAxisMinimum + i * step;
                String label = mXAxis.getValueFormatter().getFormattedValue(value, mXAxis);
                if (label == null) continue;
                mPaint.setTextAlign(i == 0 ? Paint.Align.LEFT : i == count - 1 ? Paint.Align.RIGHT : Paint.Align.CENTER);
                canvas.drawText(label, px(value), getHeight() - getPaddingBottom() - textSize() / 2, mPaint);
            }
        }
        if (mHighlighted != null && mMarker != null) {
            mMarker.draw(canvas, px(mHighlighted.getX()), py(mHighlighted.getY()));
        }
    }

    /** A touch highlights the entry nearest to it (when highlighting is on) and shows the marker there. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasValues() || !mData.isHighlightEnabled()) return super.onTouchEvent(event);
        Entry nearest = null;
        // Only the first data set is searched, by x distance alone; the library picks the closest
        // entry across all data sets.
        for (Entry e : mData.getDataSets().get(0).getValues()) {
            if (nearest == null || Math.abs(px(e.getX()) - event.getX()) < Math.abs(px(nearest.getX()) - event.getX())) {
                nearest = e;
            }
        }
        if (nearest != mHighlighted) {
            mHighlighted = nearest;
            if (mMarker != null) mMarker.refreshContent(nearest, new Highlight(nearest.getX(), nearest.getY(), 0));
            invalidate();
        }
        getParent().requestDisallowInterceptTouchEvent(event.getActionMasked() != MotionEvent.ACTION_UP);
        return true;
    }
}
