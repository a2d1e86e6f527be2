/* Stand-in for the TextDrawable library's TextDrawable (short name a_2): a circle filled in one
 * colour with a text drawn centred on it in the given size, colour and font. */
package com.a.a;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class a_2 extends ShapeDrawable {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;

    private a_2(Builder builder, String text, int color) {
        super(new OvalShape());
        getPaint().setColor(color);
        this.text = text;
        textPaint.setColor(builder.textColor);
        textPaint.setTextSize(builder.fontSize);
        textPaint.setTypeface(builder.font);
        textPaint.setFakeBoldText(builder.bold);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** builder: starts a new drawable. */
    public static Builder a() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        float baseline = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.exactCenterX(), baseline, textPaint);
    }

    /** The shape builder and its configuration in one. */
    public static final class Builder {
        private Typeface font = Typeface.DEFAULT;
        private int fontSize = 24;
        private int textColor = 0xffffffff;
        private boolean bold;

        private Builder() {
        }

        /** beginConfig. */
        public Builder b() {
            return this;
        }

        /** useFont. */
        public Builder a(Typeface font) {
            this.font = font;
            return this;
        }

        /** fontSize (px). */
        public Builder b(int size) {
            fontSize = size;
            return this;
        }

        /** textColor. */
        public Builder a(int color) {
            textColor = color;
            return this;
        }

        /** bold. */
        public Builder a() {
            bold = true;
            return this;
        }

        /** endConfig. */
        public Builder c() {
            return this;
        }

        /** buildRound: the text on a circle of the colour. */
        public a_2 a(String text, int color) {
            return new a_2(this, text, color);
        }
    }
}
