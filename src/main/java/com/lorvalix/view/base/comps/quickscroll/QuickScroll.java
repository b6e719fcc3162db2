/*
 * Builds a fast scroller next to a RecyclerView. attach creates a handle and a label bubble and
 * adds a list scroll listener that moves the handle through followList while no drag is going on.
 * A touch in the rightmost 32 dp starts a drag, during which scrollTo maps the touch height to a
 * row, scrolls the list to the ArrowHelper's offset for it, shows the helper's text and places the
 * views through placeAt. Lifting or cancelling the touch ends the drag, restores the handle colour
 * and hides the bubble. attach must run before the setters, which use the views it creates.
 */
package com.lorvalix.view.base.comps.quickscroll;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.arrow.ArrowHelper;
import app.ui.arrow.ArrowView;
import app.ui.arrow.TranslationCompat;

/**
 * Fast scroller along the right edge of a list. Dragging the handle scrolls the list to the same
 * share of its rows; with an indicator type, a label bubble beside the handle shows the row's
 * index text, taken from the ArrowHelper (the list adapter), which also hears when the bubble
 * shows and hides.
 */
public class QuickScroll extends RelativeLayout {

    public static final int TYPE_POPUP = 0;
    public static final int TYPE_INDICATOR = 1;
    public static final int TYPE_POPUP_WITH_HANDLE = 2;
    public static final int TYPE_INDICATOR_WITH_HANDLE = 3;

    public static final int STYLE_NONE = 0;
    public static final int STYLE_HOLO = 1;

    public int type;
    public int style;
    public RecyclerView list;
    public ArrowHelper helper;
    /**
     * True from an accepted ACTION_DOWN until ACTION_UP or ACTION_CANCEL. While it is true, list
     * scrolling does not move the handle.
     */
    public boolean dragging;

    public View handle;
    public LinearLayout indicator;
    public TextView label;
    public ArrowView arrow;
    public int handleColor, handleActiveColor;

    public QuickScroll(Context context) {
        super(context);
    }

    public QuickScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * For example, dp(8) at density 2.5 gives 20 px.
     */
    public int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Sets the scroller up for the list; type picks the popup or indicator form (with or without a
     * handle) and style the look of the handle.
     */
    public void attach(int type, RecyclerView list, ArrowHelper helper, int style) {
        this.type = type;
        this.style = style;
        this.list = list;
        this.helper = helper;
        // Clears the views of an earlier attach, so the fields point to fresh views.
        removeAllViews();

        boolean withHandle = type == TYPE_POPUP_WITH_HANDLE || type == TYPE_INDICATOR_WITH_HANDLE;
        handle = new View(getContext());
        RelativeLayout.LayoutParams handleParams = new RelativeLayout.LayoutParams(
                dp(style == STYLE_HOLO ? 4 : 8), dp(48));
        handleParams.addRule(ALIGN_PARENT_RIGHT);
        handle.setLayoutParams(handleParams);
        // Types without a handle keep it GONE, so its height is 0 in placeAt.
        handle.setVisibility(withHandle ? View.VISIBLE : View.GONE);
        addView(handle);

        indicator = new LinearLayout(getContext());
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        indicator.setGravity(Gravity.CENTER_VERTICAL);
        label = new TextView(getContext());
        label.setGravity(Gravity.CENTER);
        label.setPadding(dp(8), dp(4), dp(8), dp(4));
        indicator.addView(label, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        arrow = new ArrowView(getContext());
        indicator.addView(arrow, new LinearLayout.LayoutParams(dp(12), dp(24)));
        RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(ALIGN_PARENT_RIGHT);
        indicatorParams.rightMargin = dp(16);
        indicator.setLayoutParams(indicatorParams);
        // INVISIBLE rather than GONE, so the bubble keeps a measured height for placeAt.
        indicator.setVisibility(View.INVISIBLE);
        // Popup types stay centred without an arrow and are never moved by placeAt. The rule is
        // added to the same params object that the indicator already holds.
        if (type == TYPE_POPUP || type == TYPE_POPUP_WITH_HANDLE) {
            indicatorParams.addRule(CENTER_IN_PARENT);
            arrow.setVisibility(View.GONE);
        }
        addView(indicator);

        // Keeps the handle in step when the list is scrolled by a fling or by code.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!dragging) {
                    followList();
                }
            }
        });
    }

    /**
     * The indicator label gets a fixed width of this many ems.
     */
    public void setFixedSize(int ems) {
        label.setEms(ems);
    }

    public void setItemSize(int unit, float size) {
        label.setTextSize(unit, size);
    }

    public void setThumbColors(int color, int activeColor) {
        // handleColor is shown at rest and activeColor while dragging.
        handleColor = color;
        handleActiveColor = activeColor;
        handle.setBackgroundColor(color);
    }

    public void setColors(int background, int edge, int textColor) {
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(background);
        bubble.setStroke(dp(1), edge);
        bubble.setCornerRadius(dp(4));
        label.setBackgroundDrawable(bubble);
        label.setTextColor(textColor);
        // The arrow takes the bubble's fill colour, so the two look like one shape.
        arrow.setColor(background);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no list or adapter the scroller takes no touches, so they pass to the views below.
        if (list == null || list.getAdapter() == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only touches on the handle's column start a drag.
                if (event.getX() < getWidth() - dp(32)) {
                    return false;
                }
                dragging = true;
                handle.setBackgroundColor(handleActiveColor);
                // All four types show the bubble when pressed. scrollTo then hides it again if the
                // helper gives no text.
                if (type == TYPE_INDICATOR || type == TYPE_INDICATOR_WITH_HANDLE
                        || type == TYPE_POPUP || type == TYPE_POPUP_WITH_HANDLE) {
                    indicator.setVisibility(View.VISIBLE);
                }
                helper.show();
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    scrollTo(event.getY());
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    handle.setBackgroundColor(handleColor);
                    indicator.setVisibility(View.INVISIBLE);
                    helper.hide();
                    return true;
                }
                return false;
        }
        return false;
    }

    /**
     * Scrolls the list to the row at the touched share of the height and moves handle and label
     * there.
     */
    public void scrollTo(float y) {
        // An empty adapter leaves the list, label and handle as they are.
        int total = list.getAdapter().getItemCount();
        if (total <= 0) {
            return;
        }
        // Math.max(1, getHeight()) avoids dividing by zero before layout. Touches above or below
        // the view clamp to 0 or 1.
        float share = Math.max(0f, Math.min(1f, y / Math.max(1, getHeight())));
        // For example, with 200 rows and y 150 of a 600 px height, the share is 0.25, which gives
        // row 50. A touch at the very bottom gives 200, which is capped to 199.
        int position = Math.min(total - 1, (int) (share * total));
        // The helper picks the position actually scrolled to. The label text still uses the row
        // under the touch.
        list.scrollToPosition(helper.computeOffset(position, total));
        String text = helper.formatValue(position, total);
        label.setText(text);
        indicator.setVisibility(text == null ? View.INVISIBLE : View.VISIBLE);
        placeAt(share);
    }

    /**
     * Puts the handle where the list's first visible row is.
     */
    public void followList() {
        // Range is the part of the content that can scroll. It is zero or less when every row
        // fits, and then the handle stays where it is.
        int range = list.computeVerticalScrollRange() - list.computeVerticalScrollExtent();
        if (range <= 0) {
            return;
        }
        // For example, an offset of 500 in a range of 2000 puts the handle a quarter of the way
        // down.
        placeAt((float) list.computeVerticalScrollOffset() / range);
    }

    public void placeAt(float share) {
        // Handle travel is the height not taken by the handle. The handle is never placed above
        // the top.
        float handleTravel = getHeight() - handle.getHeight();
        TranslationCompat.setTranslationYCompat(handle, Math.max(0f, share * handleTravel));
        float indicatorTravel = getHeight() - indicator.getHeight();
        if (type == TYPE_INDICATOR || type == TYPE_INDICATOR_WITH_HANDLE) {
            // Centres the bubble on the handle's middle and keeps it inside the view. For example,
            // with a height of 1000, a 96 px handle and share 0.5, the handle top is 452, the
            // middle is 500 and a 60 px bubble goes to 470.
            float y = share * handleTravel + handle.getHeight() / 2f - indicator.getHeight() / 2f;
            TranslationCompat.setTranslationYCompat(indicator, Math.max(0f, Math.min(indicatorTravel, y)));
        }
    }
}
