/*
 * Maps animation progress through a cubic Bézier easing curve from (0,0) to (1,1) whose two middle
 * control points come from the constructor; getInterpolation finds the curve parameter whose x
 * reaches the input, then returns y at that parameter.
 */
package anim.search;

import android.graphics.PointF;
import android.view.animation.Interpolator;

/**
 * 贝塞尔插值器
 */
public class BezierInterpolator implements Interpolator {
    private final PointF in = new PointF();
    private final PointF out = new PointF();
    // 上次查找到的位置，下次从此处继续查找
    private int cursor = 0;

    public BezierInterpolator(float in, float il, float ox, float oy) {
        this.in.x = in;
        this.in.y = il;
        this.out.x = ox;
        this.out.y = oy;
    }

    /**
     * 返回三次贝塞尔曲线在t处的值
     *
     * @param t 曲线参数（0~1）
     */
    private double bezierValue(double t, double p1, double p2, double p3,
                               double p4) {
        // Bernstein form of the cubic; at t = 0.5 the four weights are 0.125, 0.375, 0.375 and
        // 0.125.
        double it = (1.f - t);
        double it2 = it * it;
        double ti3 = (3 * it2) * t;
        double it3 = it2 * it;
        double t2 = t * t;
        double t3 = t2 * t;
        double a1 = p1 * it3;
        double a2 = p2 * ti3;
        double a3 = p3 * 3 * it * t2;
        double a4 = p4 * t3;
        return a1 + a2 + a3 + a4;
    }

    /**
     * 获取插值
     *
     * @param x （0~1）
     */
    @Override
    public float getInterpolation(float x) {

        double linep = 0;
        int i = cursor;
        float x1 = x;
        // Scans t = i/4096 upward from cursor, so inputs must not decrease between calls until the
        // output reaches 1; with no match t is left at 4095/4096.
        for (; i < 4096; i++) {
            x1 = (float) (i * 1.0 / 4096);
            double px1 = bezierValue(x1, linep, in.x, out.x, 1);
            if (px1 >= x) {
                cursor = i;
                break;
            }
        }
        double y = bezierValue(x1, linep, in.y, out.y, 1);
        if (y > 0.999) {
            cursor = 0;
            y = 1;
        }
        return (float) y;
    }
}
