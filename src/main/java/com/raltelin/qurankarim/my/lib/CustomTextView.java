/*
 * Text view that renders in the bundled uthmani font and draws its glyphs at 95% of the configured
 * text size. Every constructor runs init to set the typeface. onDraw shrinks the paint briefly,
 * delegates to the normal drawing, then restores the paint.
 */
package com.raltelin.qurankarim.my.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.raltelin.qurankarim.my.R;

public class CustomTextView extends androidx.appcompat.widget.AppCompatTextView {

    public CustomTextView(Context context) {
        super(context);
        init(context);
    }

    public CustomTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Loads the font from resources on each construction, whichever constructor is used.
     */
    void init(Context context) {
        setTypeface(ResourcesCompat.getFont(context, R.font.uthmani));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        int text = paint.getColor();
        float size = getTextSize();
        // Only the Paint changes, not the view's text size, so layout and measurement keep the
        // full size; 20px text is drawn at 19px, then the size and colour are restored.
        paint.setTextSize(size*.95f);
        super.onDraw(canvas);
        paint.setColor(text);
        paint.setTextSize(size);
    }

}
