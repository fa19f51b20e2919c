/*
 * Holds one path vertex: a type code (move, line, quad, cubic or close), an end point and two
 * control points. The two recalculate methods also let a Point act as a corner of a bounding box
 * that grows to take in other points, with a margin of 10 units. Type -1 marks a corner not yet
 * seeded. The no-argument constructor leaves type at 0, so a corner needs setType(-1) to be seeded
 * by its first call.
 */
package com.alvovan.lib.repository.model;

import android.util.Log;

public class Point {

    /**
     * Values stored in type that choose how the vertex is drawn.
     */
    public static int POINT_MOVE_TO = 0;
    public static int POINT_LINE_TO = 1;
    public static int POINT_QUAD_TO = 2;
    public static int POINT_CUBE_TO = 3;
    public static int POINT_CLOSE = 4;

    /**
     * Margin added around each point taken into a bounding box, in the same units as x and y.
     */
    private static final int ADDITIONAL_OFFSET = 10;

    private int type;

    private float x;
    private float y;

    private float cp1x;
    private float cp1y;

    private float cp2x;
    private float cp2y;

    public Point(int type, float x, float y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }

    public Point(int type, float x, float y, float cp1x, float cp1y, float cp2x, float cp2y) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.cp1x = cp1x;
        this.cp1y = cp1y;
        this.cp2x = cp2x;
        this.cp2y = cp2y;
    }

    public Point() {

    }

    public int getType() {
        return type;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @SuppressWarnings("unused")
    public int getIntX() {
        return Math.round(x);
    }

    @SuppressWarnings("unused")
    public int getIntY() {
        return Math.round(y);
    }

    public void printToLog() {
        Log.d("Point", "(" + x + ", " + y + ")");
    }

    /**
     * Recalculate this point top left point parameters
     */
    public void recalculateAsTopLeftPoint(int anotherX, int anotherY) {
        // Moves the corner to at most (anotherX - 10, anotherY - 10) on each axis. With x = 50,
        // anotherX = 30 gives x = 20, while anotherX = 70 leaves x at 50.
        if (type == -1) {
            type = 0;
            x = anotherX - ADDITIONAL_OFFSET;
            y = anotherY - ADDITIONAL_OFFSET;
        }

        if ((anotherX - ADDITIONAL_OFFSET) <= x) {
            x = anotherX - ADDITIONAL_OFFSET;
        }

        if ((anotherY - ADDITIONAL_OFFSET) <= y) {
            y = anotherY - ADDITIONAL_OFFSET;
        }
    }

    /**
     * Recalculate this point bottom right point parameters
     */
    public void recalculateAsBottomRightPoint(int anotherX, int anotherY) {
        // The mirror of recalculateAsTopLeftPoint: with x = 50, anotherX = 45 raises x to 55,
        // while anotherX = 30 leaves it.
        if (type == -1) {
            type = 0;
            x = anotherX + ADDITIONAL_OFFSET;
            y = anotherY + ADDITIONAL_OFFSET;
        }

        if ((anotherX + ADDITIONAL_OFFSET) > x) {
            x = anotherX + ADDITIONAL_OFFSET;
        }

        if ((anotherY + ADDITIONAL_OFFSET) > y) {
            y = anotherY + ADDITIONAL_OFFSET;
        }
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setCP1X(float cp1x) {
        this.cp1x = cp1x;
    }

    public void setCP1Y(float cp1y) {
        this.cp1y = cp1y;
    }

    public void setCP2X(float cp2x) {
        this.cp2x = cp2x;
    }

    public void setCP2Y(float cp2y) {
        this.cp2y = cp2y;
    }

    public float getCP1X() {
        return cp1x;
    }

    public float getCP1Y() {
        return cp1y;
    }

    public float getCP2X() {
        return cp2x;
    }

    public float getCP2Y() {
        return cp2y;
    }

    public void setType(int type) {
        this.type = type;
    }
}
