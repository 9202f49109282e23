/*
 * A mutable coordinate pair whose public fields may change after construction.
 */
package velnerel.lib.anim;

/**
 * A point of an enemy route, in design units.
 */
public final class PathPoint {
	public int x;
	public int y;

	public PathPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
