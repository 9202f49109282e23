/*
 * Keeps a fixed type id beside an animation reference that can be replaced.
 */
package velnerel.lib.anim;

/**
 * An animation kept by SpriteCache under its type id.
 */
final class CacheEntry {
	final int id;
	Animation animation;

	CacheEntry(int id, Animation animation) {
		this.id = id;
		this.animation = animation;
	}
}
