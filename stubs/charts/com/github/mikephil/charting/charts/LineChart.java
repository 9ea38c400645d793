/*
 * Stand-in for MPAndroidChart 2.x's LineChart (not served by any registry here): a plain View that
 * draws its LineData in onDraw. Each data set is a polyline in its colours, scaled to the range of
 * its axis (left or right, by the set's AxisDependency), with circles and value labels when the set
 * enables them; x labels from the data's x values along the bottom; y labels through each enabled
 * axis' formatter; the description; and the no-data text when there is nothing to draw. No touch,
 * no animation, no legend.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.List;

public class LineChart extends View {

    private static final int Y_LABEL_COUNT = 6;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Used for labels whose set or axis has no formatter.
    private final DecimalFormat mDefaultFormat = new DecimalFormat("###,###,##0.##");
    private final float mDensity;
    private LineData mData;
    private String mNoDataText = "No chart data available.";
    private String mDescription = "";

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mPaint.setTextSize(10 * mDensity);
        mPaint.setStrokeWidth(mDensity);
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setDescription(String description) {
        mDescription = description;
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

    public void setData(LineData data) {
        mData = data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(Color.BLACK);
        if (mData == null || mData.getEntryCount() == 0) {
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        float pad = 6 * mDensity;
        float textSize = mPaint.getTextSize();
        String[] xVals = mData.getXVals();
        float[] leftRange = axisRange(mAxisLeft, YAxis.AxisDependency.LEFT);
        float[] rightRange = axisRange(mAxisRight, YAxis.AxisDependency.RIGHT);

        // Room at the sides for the y labels (and half of the outer x labels), above for the
        // value labels, below for the x labels.
        float xLabelWidth = 0;
        for (String xVal : xVals) {
            xLabelWidth = Math.max(xLabelWidth, mPaint.measureText(xVal));
        }
        float leftMargin = Math.max(xLabelWidth / 2, yLabelsWidth(mAxisLeft, leftRange) + pad) + pad;
        float rightMargin = Math.max(xLabelWidth / 2, yLabelsWidth(mAxisRight, rightRange) + pad) + pad;
        RectF content = mViewPortHandler.getContentRect();
        content.set(leftMargin, pad + textSize, getWidth() - rightMargin, getHeight() - 2 * pad - textSize);

        // Axis lines and y labels.
        canvas.drawLine(content.left, content.bottom, content.right, content.bottom, mPaint);
        drawYAxis(canvas, mAxisLeft, leftRange, content.left, Paint.Align.RIGHT, -pad / 2);
        drawYAxis(canvas, mAxisRight, rightRange, content.right, Paint.Align.LEFT, pad / 2);

        // X labels, skipping enough of them that they don't overlap.
        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(Paint.Align.CENTER);
        int every = 1;
        if (xVals.length > 1) {
            float step = content.width() / (xVals.length - 1);
            every = Math.max(1, (int) Math.ceil((xLabelWidth + pad) / step));
        }
        for (int i = 0; i < xVals.length; i += every) {
            canvas.drawText(xVals[i], xPos(i, xVals.length), content.bottom + pad + textSize, mPaint);
        }

        // Data sets: line, then circles and value labels.
        List<LineDataSet> sets = mData.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            LineDataSet set = sets.get(s);
            float[] range = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? leftRange : rightRange;
            List<Entry> entries = set.getEntries();
            for (int j = 1; j < entries.size(); j++) {
                Entry from = entries.get(j - 1);
                Entry to = entries.get(j);
                mPaint.setColor(set.getColor(j - 1));
                canvas.drawLine(xPos(from.getXIndex(), xVals.length), yPos(from.getVal(), range),
                        xPos(to.getXIndex(), xVals.length), yPos(to.getVal(), range), mPaint);
            }
            float radius = set.getCircleSize() * mDensity;
            for (int j = 0; j < entries.size(); j++) {
                Entry entry = entries.get(j);
                float x = xPos(entry.getXIndex(), xVals.length);
                float y = yPos(entry.getVal(), range);
                if (set.isDrawCirclesEnabled()) {
                    mPaint.setColor(set.getCircleColor(j));
                    canvas.drawCircle(x, y, radius, mPaint);
                    if (set.isDrawCircleHoleEnabled()) {
                        mPaint.setColor(set.getCircleColorHole());
                        canvas.drawCircle(x, y, radius / 2, mPaint);
                    }
                }
                if (set.isDrawValuesEnabled()) {
                    ValueFormatter formatter = set.getValueFormatter();
                    String text = formatter == null ? mDefaultFormat.format(entry.getVal())
                            : formatter.getFormattedValue(entry.getVal(), entry, s, mViewPortHandler);
                    mPaint.setColor(Color.BLACK);
                    mPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(text, x, y - radius - pad / 2, mPaint);
                }
            }
        }

        // Description in the bottom right corner of the content area.
        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(mDescription, content.right - pad / 2, content.bottom - pad / 2, mPaint);
    }

    /**
     * The axis' {min, max}: its set min and max where given, otherwise the range of the sets that
     * depend on it (of all sets when none does), from zero when startAtZero is on and the values
     * don't cross it.
     */
    private float[] axisRange(YAxis axis, YAxis.AxisDependency dependency) {
        float[] range = dataRange(dependency);
        if (range[0] > range[1]) {
            range = dataRange(null);
        }
        if (axis.isStartAtZeroEnabled()) {
            if (range[0] >= 0) {
                range[0] = 0;
            } else if (range[1] < 0) {
                range[1] = 0;
            }
        }
        if (!Float.isNaN(axis.getAxisMinValue())) {
            range[0] = axis.getAxisMinValue();
        }
        if (!Float.isNaN(axis.getAxisMaxValue())) {
            range[1] = axis.getAxisMaxValue();
        }
        if (range[1] <= range[0]) {
            range[1] = range[0] + 1;
        }
        return range;
    }

    /** {min, max} of the values in the sets on the given axis (all sets for null). */
    private float[] dataRange(YAxis.AxisDependency dependency) {
        float[] range = {Float.MAX_VALUE, -Float.MAX_VALUE};
        for (LineDataSet set : mData.getDataSets()) {
            if (dependency == null || set.getAxisDependency() == dependency) {
                for (Entry entry : set.getEntries()) {
                    range[0] = Math.min(range[0], entry.getVal());
                    range[1] = Math.max(range[1], entry.getVal());
                }
            }
        }
        return range;
    }

    private String yLabel(YAxis axis, float value) {
        return axis.getValueFormatter() == null ? mDefaultFormat.format(value)
                : axis.getValueFormatter().getFormattedValue(value, axis);
    }

    private float yLabelValue(float[] range, int i) {
        return range[0] + (range[1] - range[0]) * i / (Y_LABEL_COUNT - 1);
    }

    /** Width of the widest label of an enabled axis; 0 for a disabled one. */
    private float yLabelsWidth(YAxis axis, float[] range) {
        float width = 0;
        if (axis.isEnabled()) {
            for (int i = 0; i < Y_LABEL_COUNT; i++) {
                width = Math.max(width, mPaint.measureText(yLabel(axis, yLabelValue(range, i))));
            }
        }
        return width;
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] range, float x, Paint.Align align, float labelOffset) {
        if (!axis.isEnabled()) {
            return;
        }
        RectF content = mViewPortHandler.getContentRect();
        mPaint.setTextAlign(align);
        mPaint.setColor(Color.BLACK);
        canvas.drawLine(x, content.top, x, content.bottom, mPaint);
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            float value = yLabelValue(range, i);
            float y = yPos(value, range);
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(Color.LTGRAY);
                canvas.drawLine(content.left, y, content.right, y, mPaint);
            }
            mPaint.setColor(Color.BLACK);
            canvas.drawText(yLabel(axis, value), x + labelOffset, y + mPaint.getTextSize() / 3, mPaint);
        }
    }

    private float xPos(int xIndex, int xCount) {
        RectF content = mViewPortHandler.getContentRect();
        return xCount > 1 ? content.left + content.width() * xIndex / (xCount - 1) : content.centerX();
    }

    private float yPos(float value, float[] range) {
        RectF content = mViewPortHandler.getContentRect();
        return content.bottom - (value - range[0]) / (range[1] - range[0]) * content.height();
    }
}
