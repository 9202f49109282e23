/*
 * Holds a named set of sequences; clear() drops the frames but leaves the name set.
 */
package velnerel.lib.anim;

/**
 * One loaded animation: name is the pack path "mmr/<anim>" that its sprite images come from, and
 * frames holds one Frame per sequence id.
 */
public final class Animation {
	public String name;
	public Frame[] frames;

	public final void clear() {
		frames = null;
	}
}
