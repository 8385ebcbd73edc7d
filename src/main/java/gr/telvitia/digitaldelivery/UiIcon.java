package gr.telvitia.digitaldelivery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Placeholder art: one solid shape in the given colour filling the view's bounds, a circle for
 * every kind and a right-pointing triangle for "arrow".
 */
final class UiIcon extends View {
    private final String kind;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    UiIcon(Context context, String kind, int color) {
        super(context);
        this.kind = kind;
        paint.setColor(color);
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (kind.equals("arrow")) {
            Path p = new Path();
            p.moveTo(0, 0); p.lineTo(w, h / 2); p.lineTo(0, h); p.close();
            canvas.drawPath(p, paint);
        } else canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 2, paint);
    }
}
