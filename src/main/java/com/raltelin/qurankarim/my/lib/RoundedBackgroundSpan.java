/*
 * Draws a span's text centred over a bitmap background. The bitmap's rectangle is scaled from a
 * text size given in sp, and its opacity depends on the theme and the script setting. getSize
 * reports zero width, so the span takes no space of its own, and the bitmap is laid out around the
 * x position that the layout passes to draw.
 */
package com.raltelin.qurankarim.my.lib;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;

public class RoundedBackgroundSpan extends ReplacementSpan {
    Float widhtF;
    int theme,lenaya,arabicuthmani;
    Bitmap bitmap;
    Resources res;
    /**
     * widhtF must not be null, because it is unboxed on every draw.
     */
    public RoundedBackgroundSpan(int arabicuthmani, int lenaya, Float widhtF, int theme, Bitmap bitmap, Activity act){
        this.widhtF = widhtF;
        this.theme = theme;
        this.lenaya=lenaya;
        this.bitmap = bitmap;
        this.arabicuthmani = arabicuthmani;
        res = act.getResources();
    }

    @Override
    public int getSize(Paint paint, CharSequence text,  int start, int end,
                       Paint.FontMetricsInt fm) {
        return 0;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        float lenayaSF;
        if (lenaya==1){ // small
            lenayaSF = 1.35f;
        } else if (lenaya==2){ // medium
            lenayaSF = 1.27f;
        } else {
            lenayaSF = 1.22f;
        }
        // Example at a scale factor of 2 with widhtF 20: spToPx gives 40. For size setting 1 the
        // rectangle spans x plus or minus 29.6, starts 18.6 px below top and ends 6.2 px above
        // bottom.
        RectF rect = new RectF(x - spToPx(widhtF)/lenayaSF, // pixels on sides of text
                top + (spToPx(widhtF)/2.15f), // gap from top
                x + spToPx(widhtF)/lenayaSF,
                bottom - (spToPx(widhtF)/6.45f)); // gap from bottom
        // background
        if (theme==15 || theme==16){
            if (arabicuthmani==1) {
                paint.setAlpha(170);
            } else {
                paint.setAlpha(140);
            }
        } else {
            if (arabicuthmani==1) {
                paint.setAlpha(230);
            } else {
                paint.setAlpha(190);
            }
        }
        // The paint passed in still has the alpha, alignment, size and colour set here after draw
        // returns.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(spToPx(widhtF*0.57f)); // 57% of the given text size
        canvas.drawBitmap(bitmap,null,rect,paint); // background according to rect size value
        // put the text over our bitmap
        if (theme==15){
            paint.setColor(0xffd7d7d7); // grey color
        } else if (theme==16){
            paint.setColor(0xffd7d7d7); // grey color
        } else {
            paint.setColor(0xff212121);
        }
        canvas.drawText(text, start, end, x, y, paint);
    }

    public int spToPx(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                res.getDisplayMetrics());
    }
}
