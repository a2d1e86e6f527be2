/*
 * CoordinatorLayout behavior that animates a HeaderView as an AppBarLayout collapses. Each time
 * the app bar moves, the coordinator calls onDependentViewChanged. It turns the bar's offset into
 * a fraction from 0 (expanded) to 1 (collapsed) and blends the header's text sizes, color, margins
 * and vertical position between start and end values. Those values are loaded lazily from
 * resources. Below Lollipop it also hides the header when the bar is fully collapsed and shows it
 * again once the bar starts to expand.
 */
package com.selneria.dev.sgbusright.view;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.selneria.dev.sgbusright.R;

public class HeaderViewBehavior extends CoordinatorLayout.Behavior {
    private Context context;
    // Start and end layout values
    private int startMarginLeft, endMarginLeft;
    private int startMarginRight, endMarginRight;
    private int startMarginBottom;
    private float startTitleSize, endTitleSize;
    private float startSubtitleSize, endSubtitleSize;
    /**
     * For the colors, 1 marks "not loaded yet", as 0 does for the other fields; initDimensions
     * loads a value while it still equals its marker.
     */
    private int startTextColor = 1;
    private int endTextColor = 1;
    // State
    private boolean headerHidden = false;

    /**
     * The (Context, AttributeSet) constructor lets CoordinatorLayout create this behavior when it
     * is named in a layout_behavior XML attribute.
     */
    public HeaderViewBehavior(Context context, AttributeSet attrs) {
        this.context = context;
    }

    /**
     * Resolves the theme's actionBarSize into pixels, or 0 when the theme does not define it.
     */
    private int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Loads each value on first use; a dimension whose real value is 0, or a color equal to 1, is
     * looked up again on every call.
     */
    private void initDimensions(HeaderView child, View dependency) {
        if (startMarginLeft == 0)
            startMarginLeft = context.getResources().getDimensionPixelOffset(R.dimen.header_view_margin_left_start);

        if (endMarginLeft == 0)
            endMarginLeft = context.getResources().getDimensionPixelOffset(R.dimen.header_view_margin_left_end);

        if (startMarginBottom == 0)
            startMarginBottom = context.getResources().getDimensionPixelOffset(R.dimen.header_view_margin_bottom_start);

        if (startMarginRight == 0)
            startMarginRight = context.getResources().getDimensionPixelOffset(R.dimen.header_view_margin_right_start);

        if (endMarginRight == 0)
            endMarginRight = context.getResources().getDimensionPixelOffset(R.dimen.header_view_margin_right_end);

        if (startTitleSize == 0)
            startTitleSize = context.getResources().getDimension(R.dimen.header_view_title_text_size_start);

        if (endTitleSize == 0)
            endTitleSize = context.getResources().getDimension(R.dimen.header_view_title_text_size_end);

        if (startSubtitleSize == 0)
            startSubtitleSize = context.getResources().getDimension(R.dimen.header_view_subtitle_text_size_start);

        if (endSubtitleSize == 0)
            endSubtitleSize = context.getResources().getDimension(R.dimen.header_view_subtitle_text_size_end);

        if (startTextColor == 1)
            startTextColor = ContextCompat.getColor(context, R.color.header_view_start_text_color);

        if (endTextColor == 1)
            endTextColor = ContextCompat.getColor(context, R.color.header_view_end_text_color);
    }

    public boolean isDependentView(CoordinatorLayout parent, HeaderView child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    public boolean updateHeaderLayout(CoordinatorLayout parent, HeaderView child, View dependency) {
        initDimensions(child, dependency);
        int totalScrollRange = ((AppBarLayout) dependency).getTotalScrollRange();
        // The bar's y goes negative as it scrolls up. For example, a scroll range of 300 and a y
        // of -150 give a fraction of 0.5.
        float fraction = Math.abs(dependency.getY()) / totalScrollRange;

        // Update Text Size
        child.setTextSizeTitle(startTitleSize + (endTitleSize - startTitleSize) * fraction);
        child.setTextSizeSubtitle(startSubtitleSize + (endSubtitleSize - startSubtitleSize) * fraction);

        // Update Text Color
        if (fraction > 0.5f) {
            child.setTextColor((Integer)(new ArgbEvaluator().evaluate((fraction - 0.5f) * 2, startTextColor, endTextColor)));
        } else {
            child.setTextColor(startTextColor);
        }

        // Update Position Y + Layout Params
        float newYPos = dependency.getHeight() + dependency.getY()  - child.getHeight() - ((getActionBarHeight() - child.getHeight()) * fraction) / 2
                - (startMarginBottom * (1 - fraction));
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        // The end margin is added on top of the start margin: start 16, end 56 and fraction 0.5
        // give 16 + 28 = 44, and fraction 1 gives 72.
        layoutParams.leftMargin = startMarginLeft + ((int) (endMarginLeft * fraction));
        layoutParams.rightMargin = startMarginRight + ((int) (endMarginRight * fraction));
        child.setLayoutParams(layoutParams);
        child.setY(newYPos);

        // Handle Pre-Lollipop
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // headerHidden makes visibility change only on transitions; hiding needs an exact
            // fraction of 1, meaning fully collapsed.
            if (headerHidden && fraction < 1) {
                child.setVisibility(View.VISIBLE);
                headerHidden = false;
            } else if (!headerHidden && fraction == 1) {
                child.setVisibility(View.GONE);
                headerHidden = true;
            }
        }

        // Returning true tells the coordinator that the child's size or position changed.
        return true;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // The cast requires this behavior to be attached only to a HeaderView.
        return isDependentView(parent,(HeaderView)child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return updateHeaderLayout(parent,(HeaderView)child, dependency);
    }
}
