/*
 * Header of a title and a subtitle TextView, found by id once XML inflation finishes. Its setters
 * let callers change the text, the pixel text sizes and a shared color. HeaderViewBehavior calls
 * those setters on every scroll step. Text that is null or empty collapses its TextView.
 * applyEndStyle applies the end-state sizes and color from resources all at once.
 */
package com.selneria.dev.sgbusright.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selneria.dev.sgbusright.R;

public class HeaderView extends LinearLayout {
    protected TextView titleView;
    protected TextView subtitleView;
    private boolean atStartStyle = true;
    /**
     * Kept so applyEndStyle can read dimension and color resources.
     */
    private Context context;

    public HeaderView(Context context) {
        super(context);
        this.context = context;
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    private void setTextSizePx(TextView textView, float textSizePx) {
        // Sizes arrive as pixels from Resources.getDimension, so PX units stop them being scaled a
        // second time as sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
    }

    /**
     * Null or empty text clears the view and sets it GONE. Non-empty text shows it again.
     */
    private void setTextOrHide(TextView textView, String text) {
        if (text == null || text.equals(""))
        {
            textView.setText("");
            textView.setVisibility(GONE);
        }
        else {
            textView.setText(text);
            textView.setVisibility(VISIBLE);
        }
    }

    /**
     * Runs only from onFinishInflate, so every setter depends on the header having been inflated
     * from XML with both ids; until then the fields are null.
     */
    private void bindViews() {
        titleView = (TextView) this.findViewById(R.id.header_view_title);
        subtitleView = (TextView) this.findViewById(R.id.header_view_subtitle);
    }

    /**
     * Sets the collapsed look without animation, using the same end resources that
     * HeaderViewBehavior interpolates towards.
     */
    public void applyEndStyle() {
        atStartStyle = false;
        setTextSizePx(titleView, context.getResources().getDimension(R.dimen.header_view_title_text_size_end));
        setTextSizePx(subtitleView, context.getResources().getDimension(R.dimen.header_view_subtitle_text_size_end));
        setTextColor(ContextCompat.getColor(context, R.color.header_view_end_text_color));
    }

    public void setTitle(String title) {
        setTextOrHide(titleView, title);
    }

    /**
     * Each text is handled on its own, so an empty subtitle hides only the subtitle and leaves the
     * title showing.
     */
    public void setTitles(String title, String subtitle) {
        setTextOrHide(titleView, title);
        setTextOrHide(subtitleView, subtitle);
    }

    public void setTextColor(int textColor) {
        titleView.setTextColor(textColor);
        subtitleView.setTextColor(textColor);
    }

    public void setTextSizeSubtitle(float textSizePx) {
        setTextSizePx(subtitleView, textSizePx);
    }

    public void setTextSizeTitle(float textSizePx) {
        setTextSizePx(titleView, textSizePx);
    }
}
