/*
 * ArcherUnit with width 20, height 26, typeId 30 and kind 2.
 */
package velnerel.game.td_google;

public final class MageTower extends ArcherUnit {
	public MageTower() {
		width = 20;
		height = 26;
		typeId = 30;
		kind = 2;
	}
}
