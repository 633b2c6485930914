/*
 * Draws a round marker bitmap filled with a background colour, with the count n in white bold text
 * centred on it when n is above zero.
 */
package it.melleren.loquis.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;

public class ImageHelper {

    public Bitmap makeIcon(Context context, int size, int bgColor, int n) {

        // Create the bitmap
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Draw circle
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(bgColor);
        // The circle's radius is half the size, so it touches all four edges; with size 71,
        // integer division gives centre and radius 35.
        canvas.drawCircle(size / 2, size / 2, size / 2, paint);

        if (n > 0) {

            Typeface typeface = Typeface.create("Arial", Typeface.BOLD);

            paint.setTypeface(typeface);
            paint.setColor(Color.parseColor("#FFffffff")); // text color

            String text = String.valueOf(n);

            // Get the bounds
            Rect textBounds = new Rect();
            // Sizes above 70 px get 14 sp text, others 12 sp, converted to pixels for the screen
            // density.
            int fontSize = size > 70 ? 14 : 12;
            fontSize = spToPx(fontSize, context);
            paint.setTextSize(fontSize);
            // The measured text bounds are used to centre it: the width is shifted left by half
            // and the baseline down by half the height.
            paint.getTextBounds(text, 0, text.length(), textBounds);

            // Draw the text
            canvas.drawText(
                    text,
                    canvas.getWidth() / 2 - textBounds.width() / 2,
                    canvas.getHeight() / 2 + textBounds.height() / 2,
                    paint
            );
        }

        return bitmap;
    }

    public int spToPx(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

}
