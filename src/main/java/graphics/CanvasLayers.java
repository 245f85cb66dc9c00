/*
 * Static helper that forwards a rectangle and an alpha to Canvas.saveLayerAlpha and returns the
 * save count it gives back.
 */
package graphics;

import android.graphics.Canvas;

public class CanvasLayers
{
    public static int saveLayerAlpha(Canvas canvas, float left, float top, float right, float bottom, int alpha)
    {
        return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
    }
}
