/*
 * ArcherUnit with width 20, height 33, typeId 27 and kind 4.
 */
package velnerel.game.td_google;

public final class ArcherTower extends ArcherUnit {
	public ArcherTower() {
		width = 20;
		height = 33;
		typeId = 27;
		kind = 4;
	}
}
