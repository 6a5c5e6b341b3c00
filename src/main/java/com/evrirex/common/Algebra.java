/*
 * Vector helpers over float arrays: converting to and from homogeneous coordinates, element-wise
 * sum, difference, negation and scaling, Euclidean length, normalization, and the 3D cross
 * product. Each method returns a newly allocated array and leaves its inputs untouched. The
 * two-vector methods throw IllegalArgumentException on mismatched lengths, and cross requires
 * exactly three components.
 */
package com.evrirex.common;

public class Algebra {

    /**
     * Appends a trailing 1, e.g. {2, 3} becomes {2, 3, 1}.
     */
    static public float[] toHomog(float[] v) {
        float[] val = new float[v.length+1];
        for(int k = 0; k < v.length; ++k) {
            val[k] = v[k];
        }
        val[v.length] = 1.f;
        return val;
    }

    /**
     * Divides each leading component by the last one and drops it, e.g. {4, 6, 2} gives {2, 3}. A
     * zero last component yields Infinity or NaN entries.
     */
    static public float[] fromHomog(float[] v) {
        if (v.length < 2) {
            throw new IllegalArgumentException("v.length < 2");
        }
        float[] val = new float[v.length-1];
        for(int k = 0; k < val.length; ++k) {
            val[k] = v[k] / v[val.length];
        }
        return val;
    }
    // Returns v1 + v2
    public static float[] plus(float[] v1, float[] v2) {
        if (v1.length != v2.length) {
            throw new IllegalArgumentException("v1.length != v2.length");
        }
        float[] val = new float[v1.length];
        for(int k = 0; k < val.length; ++k) {
            val[k] = v1[k] + v2[k];
        }
        return val;
    }

    // Returns -v
    public static float[] minus(float[] v) {
        float val[] = new float[v.length];
        for (int k = 0; k < v.length; k++) {
            val[k] = -v[k];
        }
        return val;
    }
    // Returns v1 - v2
    public static float[] minus(float[] v1, float[] v2) {
        if (v1.length != v2.length) {
            throw new IllegalArgumentException("v1.length != v2.length");
        }
        float[] val = new float[v1.length];
        for(int k = 0; k < val.length; ++k) {
            val[k] = v1[k] - v2[k];
        }
        return val;
    }
    // Returns v*m
    public static float[] mult(float[] v, float m) {
        float[] val = new float[v.length];
        for(int k = 0; k < val.length; ++k) {
            val[k] = v[k] * m;
        }
        return val;
    }

    /**
     * Sums squares in float before the square root, e.g. {3, 4} gives 5.
     */
    public static float norm2(float[] v) {
        float val = 0.f;
        for(int k = 0; k < v.length; ++k) {
            val += v[k] * v[k];
        }
        return (float) Math.sqrt(val);
    }

    /**
     * Scales by the reciprocal of the length. A zero vector gives 1/0 = Infinity, and 0 * Infinity
     * makes every entry NaN.
     */
    public static float[] normalize(float[] v) {
        return mult(v, 1.f / norm2(v));
    }

    /**
     * For example, {1,0,0} x {0,1,0} = {0*0-0*1, 0*0-1*0, 1*1-0*0} = {0,0,1}.
     */
    public static float[] cross(float[] v1, float[] v2) {
        if (v1.length != 3 || v2.length != 3) {
            throw new IllegalArgumentException("v1.length != 3 || v2.length != 3");
        }
        float[] val = new float[] {
            v1[1]*v2[2] - v1[2]*v2[1],
            v1[2]*v2[0] - v1[0]*v2[2],
            v1[0]*v2[1] - v1[1]*v2[0]
        };
        return val;
    }
}
