package com.alvovan.lib.utils;

/**
 * A closed polygon in view pixels, built point by point: the hit area of an answer shape.
 */
public class Polygon {

	private int[] xPoints = new int[16];
	private int[] yPoints = new int[16];
	private int count = 0;

	public void addPoint(int x, int y) {
		if (count == xPoints.length) {
			xPoints = java.util.Arrays.copyOf(xPoints, count * 2);
			yPoints = java.util.Arrays.copyOf(yPoints, count * 2);
		}
		xPoints[count] = x;
		yPoints[count] = y;
		count++;
	}

	/**
	 * Even-odd rule: a ray from the point to the right crosses the edges an odd number of times
	 * when the point is inside.
	 */
	public boolean contains(int x, int y) {
		boolean inside = false;
		for (int i = 0, j = count - 1; i < count; j = i++) {
			if ((yPoints[i] > y) != (yPoints[j] > y)
					&& x < (double) (xPoints[j] - xPoints[i]) * (y - yPoints[i]) / (yPoints[j] - yPoints[i]) + xPoints[i]) {
				inside = !inside;
			}
		}
		return inside;
	}
}
