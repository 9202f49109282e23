/*
 * A shared static slot for the tower under the current press.
 */
package velnerel.game.td_google;

/**
 * The tower on which the current press began.
 */
final class TouchFocus {
	static Tower pressedTower;
}
