package it.melleren.loquis.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Lies over a photo and darkens everything outside a circle, to show which part of the picture a
 * round avatar or logo will keep.
 */
public class OverlayImageView extends AppCompatImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private RectF circleArea;
    private int radius;

    public OverlayImageView(Context context) {
        this(context, null);
    }

    public OverlayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(160, 0, 0, 0));
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The circle is centred in area with the given radius; everything else is shaded.
     */
    public void setCircle(RectF area, int radius) {
        this.circleArea = area;
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (circleArea == null)
            return;
        path.reset();
        // Even-odd filling of the whole view plus the circle leaves the circle itself clear.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.addCircle(circleArea.centerX(), circleArea.centerY(), radius, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }
}
