/*
 * Plain data; the three arrays run in parallel and must share one shape.
 */
package velnerel.lib.anim;

/**
 * One sequence of an animation: count frames, each a list of sprite ids with their offsets,
 * indexed [frame][sprite].
 */
public final class Frame {
	public int count;
	public short[][] spriteIds;
	public short[][] offsetX;
	public short[][] offsetY;
}
