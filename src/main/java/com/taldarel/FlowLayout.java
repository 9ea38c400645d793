/*
 * A ViewGroup that places its children left to right and starts a new line when the next child
 * would pass the right edge. Each line is as tall as its tallest child; spacing comes from the
 * children's own padding.
 */
package com.taldarel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lines break only between children and never inside one, so a child wider than the row still gets
 * a row of its own.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an UNSPECIFIED width there is no limit, so every child stays on one row. Otherwise
        // the limit is the given width minus the horizontal padding.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int x = 0;
        int lineHeight = 0;
        int usedHeight = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Children get the parent's width spec and no height limit, so each child reports its
            // natural height. The tallest child in a row then sets that row's height.
            measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int childWidth = child.getMeasuredWidth();
            // The x > 0 test stops an empty row being counted before a child that is wider than
            // the limit. For example, with a limit of 300 and children of widths 200 and 150, the
            // second child starts row two, and row one's height is added to usedHeight.
            if (x > 0 && x + childWidth > maxWidth) {
                usedHeight += lineHeight;
                x = 0;
                lineHeight = 0;
            }
            x += childWidth;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            usedWidth = Math.max(usedWidth, x);
        }
        // This adds the last row's height, which no wrap has added yet. With no visible children
        // the content height stays 0.
        usedHeight += lineHeight;

        // With an EXACTLY spec, resolveSize returns the given size. With AT_MOST it returns the
        // content size, capped at the given size.
        int width = resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(usedHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The bounds are in the parent's coordinates, so r - l is this view's own width. maxX is
        // therefore the right edge inside the padding.
        int maxX = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // This must use the same wrapping rule as onMeasure, so that the rows placed here
            // match the height that was measured. It uses the sizes stored by the last measure
            // pass.
            if (x > getPaddingLeft() && x + childWidth > maxX) {
                y += lineHeight;
                x = getPaddingLeft();
                lineHeight = 0;
            }
            // Each child is placed at the top of its row. A child shorter than the row leaves a
            // gap below it.
            child.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only width and height are copied, so any other fields of the params passed in are
        // dropped.
        return new LayoutParams(p.width, p.height);
    }

    /**
     * These params carry nothing beyond width and height. The subclass exists so that
     * checkLayoutParams can recognise this layout's own params.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
