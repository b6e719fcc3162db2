/*
 * Container that places children left to right and wraps to a new row when the next child no
 * longer fits, the way words wrap in a paragraph. onMeasure measures each child and adds up the
 * widest row and the row heights. onLayout relies on those measured sizes: it rebuilds rows,
 * rowHeights and rowOffsets, then positions each row by the container gravity and each child
 * inside its row by its own LayoutParams gravity. Children whose visibility is GONE are skipped in
 * both passes and take up no space.
 */
package com.lorvalix.view.base.comps;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.ui.ResourceIds;

public class FlowLayout extends ViewGroup {

    /**
     * After setGravity, this always holds both a horizontal and a vertical part.
     */
    public int gravity = Gravity.TOP | Gravity.START;

    /**
     * Rebuilt on every layout pass; the three lists line up by row index.
     */
    public final List<List<View>> rows = new ArrayList<>();
    public final List<Integer> rowHeights = new ArrayList<>();
    public final List<Integer> rowOffsets = new ArrayList<>();

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                ResourceIds.FlowLayout, defStyle, 0);
        try {
            // Only a positive attribute value is applied, so the -1 default keeps TOP|START.
            int _gravity = typedArray.getInt(0, -1);
            if (_gravity > 0) {
                setGravity(_gravity);
            }
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Both layout passes cast to this class's LayoutParams, so other params fail the check and are
     * converted through generateLayoutParams.
     */
    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return super.checkLayoutParams(p) && (p instanceof LayoutParams);
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    public int getGravity() {
        return gravity;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Cleared first so rows from the previous pass do not carry over into this one.
        rows.clear();
        rowHeights.clear();
        rowOffsets.clear();

        int width = getWidth();
        int height = getHeight();

        int offset = getPaddingTop();

        List<View> row = new ArrayList<>();

        // The fraction of a row's spare width placed before it: 0 keeps rows at the left, 1 pushes
        // them right, and 0.5 centres them.
        float widthFactor = 0f;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.RIGHT:
                widthFactor = 1f;
                break;
            case Gravity.CENTER_HORIZONTAL:
                widthFactor = 0.5f;
                break;
        }

        int rowWidth = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            final int childWidth = (child.getMeasuredWidth()
                    + lp.leftMargin + lp.rightMargin);
            final int childHeight = (child.getMeasuredHeight()
                    + lp.bottomMargin + lp.topMargin);

            // Wraps when this child would overflow the view width. If the first visible child is
            // already wider than the view, an empty row of height 0 is recorded before it.
            if (rowWidth + childWidth > width) {
                rowHeights.add(rowHeight);
                rows.add(row);
                // For example, a width of 300, a row width of 200 and centred gravity give
                // paddingLeft plus 50.
                rowOffsets.add(getPaddingLeft()
                        + (int) ((width - rowWidth)
                        * widthFactor));

                offset += rowHeight;

                rowWidth = 0;
                rowHeight = 0;

                row = new ArrayList<>();
            }

            rowWidth += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
            row.add(child);
        }

        // The row still open after the loop is closed here, so rows always has at least one entry,
        // even with no children.
        rowHeights.add(rowHeight);
        rows.add(row);
        rowOffsets.add(getPaddingLeft() + (int) ((width - rowWidth) * widthFactor));

        offset += rowHeight;

        int verticalOffset = 0;
        int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

        // offset now holds the top padding plus all row heights. Centring with a height of 400 and
        // content of 300 shifts every row down by 50.
        switch (verticalGravity) {
            case Gravity.CENTER_VERTICAL:
                verticalOffset = (height - offset) / 2;
                break;
            case Gravity.BOTTOM:
                verticalOffset = height - offset;
                break;
        }

        int rowCount = rows.size();

        int verticalRowOffset = getPaddingTop();
        for (int i = 0; i < rowCount; i++) {
            rowHeight = rowHeights.get(i);
            row = rows.get(i);
            int horizontalOffset = rowOffsets.get(i);

            for (int j = 0, count = row.size(); j < count; j++) {
                View child = row.get(j);
                if (child.getVisibility() == GONE) {
                    continue;
                }

                LayoutParams lp = (LayoutParams) child.getLayoutParams();

                // A child that fills the row height is measured again so its height is exactly the
                // row height minus its vertical margins; a row of 50 with margins of 5 and 5 gives
                // 40.
                if (lp.height == MarginLayoutParams.MATCH_PARENT) {
                    // width-unbounded children are measured against the width of the last row
                    int childWidthSize;
                    int childWidthMode;
                    if (lp.width == MarginLayoutParams.MATCH_PARENT) {
                        childWidthSize = rowWidth;
                        childWidthMode = MeasureSpec.EXACTLY;
                    } else if (lp.width < 0) {
                        childWidthSize = rowWidth;
                        childWidthMode = MeasureSpec.AT_MOST;
                    } else {
                        childWidthSize = lp.width;
                        childWidthMode = MeasureSpec.EXACTLY;
                    }

                    child.measure(
                            MeasureSpec.makeMeasureSpec(childWidthSize, childWidthMode),
                            MeasureSpec.makeMeasureSpec(
                                    rowHeight - lp.topMargin
                                            - lp.bottomMargin,
                                    MeasureSpec.EXACTLY));
                }

                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();

                int gravityOffset = 0;
                // Only an exact CENTER, CENTER_VERTICAL or BOTTOM value moves the child. An unset
                // gravity of -1, or a value that mixes in horizontal bits, leaves it at the row
                // top. A centred 40-pixel child in a 60-pixel row gets an offset of 10.
                if (Gravity.isVertical(lp.gravity)) {
                    switch (lp.gravity) {
                        case Gravity.CENTER:
                        case Gravity.CENTER_VERTICAL:
                            gravityOffset = (rowHeight - childHeight
                                    - lp.topMargin - lp.bottomMargin) / 2;
                            break;
                        case Gravity.BOTTOM:
                            gravityOffset = rowHeight - childHeight
                                    - lp.topMargin - lp.bottomMargin;
                            break;
                    }
                }
                final int childLeft = horizontalOffset + lp.leftMargin;
                final int childTop = verticalRowOffset + lp.topMargin
                        + gravityOffset + verticalOffset;
                child.layout(childLeft, childTop, childLeft + childWidth,
                        childTop + childHeight);

                // Moves past this child and its margins to the next left edge in the row.
                horizontalOffset += lp.leftMargin + lp.rightMargin + childWidth;
            }

            verticalRowOffset += rowHeight;
        }
    }

    /**
     * Each child is measured twice: first with measureChildWithMargins, then with an explicit
     * measure. The second measure uses specs built from the child's LayoutParams and replaces the
     * first result.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width available to a row excludes horizontal padding.
        final int sizeWidth = MeasureSpec.getSize(widthMeasureSpec)
                - getPaddingLeft() - getPaddingRight();
        final int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        final int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        int width = 0;
        int height = getPaddingTop() + getPaddingBottom();

        int rowWidth = 0;
        int rowHeight = 0;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            boolean lastChild = i == count - 1;

            // When the last child is gone, the open row is still closed so its width and height
            // are counted.
            if (child.getVisibility() == GONE) {
                if (lastChild) {
                    width = Math.max(width, rowWidth);
                    height += rowHeight;
                }
                continue;
            }

            measureChildWithMargins(child, widthMeasureSpec, rowWidth,
                    heightMeasureSpec, height);

            final LayoutParams lp = (LayoutParams) child.getLayoutParams();

            // The row width before this child, which becomes the finished row's width if this
            // child wraps.
            int usedWidth = rowWidth;

            int childWidthMeasureSpec;
            int childHeightMeasureSpec;
            int childHeight;
            int childWidth;

            // A MATCH_PARENT width takes the whole row minus margins, WRAP_CONTENT is capped at
            // the row width, and a fixed width is used exactly.
            if (lp.width == MarginLayoutParams.MATCH_PARENT) {
                childWidth = sizeWidth - (lp.leftMargin + lp.rightMargin);
                childWidthMeasureSpec = MeasureSpec.EXACTLY;
            } else if (lp.width < 0) {
                childWidth = sizeWidth;
                childWidthMeasureSpec = MeasureSpec.AT_MOST;
            } else {
                childWidth = lp.width;
                childWidthMeasureSpec = MeasureSpec.EXACTLY;
            }

            // A height that is not fixed is capped at the parent's size, or left unlimited when
            // the parent height is unspecified.
            if (lp.height >= 0) {
                childHeight = lp.height;
                childHeightMeasureSpec = MeasureSpec.EXACTLY;
            } else {
                if (modeHeight == MeasureSpec.UNSPECIFIED) {
                    childHeight = 0;
                    childHeightMeasureSpec = MeasureSpec.UNSPECIFIED;
                } else {
                    childHeight = sizeHeight;
                    childHeightMeasureSpec = MeasureSpec.AT_MOST;
                }
            }

            child.measure(
                    MeasureSpec.makeMeasureSpec(childWidth, childWidthMeasureSpec),
                    MeasureSpec.makeMeasureSpec(childHeight,
                            childHeightMeasureSpec));

            rowWidth += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;

            // For example, with 200 available and child widths of 120 then 100, the second child
            // brings the total to 220. The first row then closes at 120, and a new row starts at
            // 100.
            if (rowWidth > sizeWidth) {
                width = Math.max(width, usedWidth);
                height += rowHeight;

                rowWidth = child.getMeasuredWidth() + lp.leftMargin
                        + lp.rightMargin;
                rowHeight = child.getMeasuredHeight() + lp.topMargin
                        + lp.bottomMargin;
            } else {
                rowWidth = usedWidth + child.getMeasuredWidth() + lp.leftMargin
                        + lp.rightMargin;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight()
                        + lp.topMargin + lp.bottomMargin);
            }

            // The last child's row is never closed by a later child, so its width and height are
            // added here.
            if (lastChild) {
                width = Math.max(width, rowWidth);
                height += rowHeight;
            }
        }

        width = getPaddingLeft() + getPaddingRight() + width;

        // An exact spec keeps its own size; otherwise the padded totals are used.
        setMeasuredDimension(
                modeWidth == MeasureSpec.EXACTLY ? sizeWidth : width,
                modeHeight == MeasureSpec.EXACTLY ? sizeHeight : height);
    }

    /**
     * A missing horizontal or vertical part defaults to START or TOP. Layout is requested only
     * when the value passed in differs from the current one, and that comparison happens before
     * the defaults are added.
     */
    @TargetApi(14)
    public void setGravity(int gravity) {
        if (this.gravity != gravity) {
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.START;
            }
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }

            this.gravity = gravity;

            requestLayout();
        }
    }

    /**
     * Margins plus an optional per-child gravity; -1 means none, and the child then sits at the
     * top of its row.
     */
    public static class LayoutParams extends MarginLayoutParams {
        public int gravity = -1;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            TypedArray typedArray = c.obtainStyledAttributes(attrs,
                    ResourceIds.FlowLayout_Layout);
            try {
                gravity = typedArray.getInt(0, -1);
            } finally {
                typedArray.recycle();
            }
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
