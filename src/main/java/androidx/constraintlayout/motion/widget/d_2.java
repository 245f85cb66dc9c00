/*
 * Abstract base holding two int ids that start at the shared sentinel f (-1), a regex string and a
 * map. c copies every field from another instance, f tests a string against the regex, and j, k
 * and l turn an Object into boolean, float or int by unboxing it or by parsing its toString.
 */
package androidx.constraintlayout.motion.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.HashSet;

public abstract class d_2 {
    public static int f = -1;
    protected int d;
    HashMap<String, androidx.constraintlayout.widget.a_2> e;
    int a;
    int b = a = d_2.f;
    String c = null;

    public d_2 c(d_2 source) {
        a = source.a;
        b = source.b;
        c = source.c;
        d = source.d;
        // Copies the map reference, so both instances share one map.
        e = source.e;
        return this;
    }

    boolean f(String s) {
        String c = this.c;
        if (c != null && s != null) {
            // matches requires the whole string to fit the pattern; a null pattern or null input
            // gives false.
            return s.matches(c);
        }
        return false;
    }

    public void g(int a) {
        this.a = a;
    }

    public void h(HashMap<String, Integer> map) {}

    public d_2 i(int b) {
        this.b = b;
        return this;
    }

    boolean j(Object o) {
        return o instanceof Boolean ? ((Boolean) o).booleanValue() : Boolean.parseBoolean(o.toString());
    }

    float k(Object o) {
        return o instanceof Float ? ((Float) o).floatValue() : Float.parseFloat(o.toString());
    }

    int l(Object o) {
        return o instanceof Integer ? ((Integer) o).intValue() : Integer.parseInt(o.toString());
    }

    public abstract void a(HashMap<String, r.d_2> splines);

    @Override
    public abstract d_2 clone();

    abstract void d(HashSet<String> names);

    abstract void e(Context context, AttributeSet attrs);
}
