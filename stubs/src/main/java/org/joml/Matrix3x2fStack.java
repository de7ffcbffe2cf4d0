// Stand-in for JOML's Matrix3x2fStack: the GUI pose as a 2D scale-and-translate transform with push/pop.
package org.joml;

import java.util.ArrayDeque;
import java.util.Deque;

public class Matrix3x2fStack {
    /** x scale, y scale, x offset, y offset (JOML's m00, m11, m20, m21). */
    public float m00 = 1, m11 = 1, m20, m21;
    private final Deque<float[]> saved = new ArrayDeque<>();

    public Matrix3x2fStack pushMatrix() {
        saved.push(new float[] {m00, m11, m20, m21});
        return this;
    }

    public Matrix3x2fStack popMatrix() {
        float[] s = saved.pop();
        m00 = s[0];
        m11 = s[1];
        m20 = s[2];
        m21 = s[3];
        return this;
    }

    public Matrix3x2fStack translate(float x, float y) {
        m20 += m00 * x;
        m21 += m11 * y;
        return this;
    }

    public Matrix3x2fStack scale(float x, float y) {
        m00 *= x;
        m11 *= y;
        return this;
    }
}
