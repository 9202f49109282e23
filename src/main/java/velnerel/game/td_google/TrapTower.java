/*
 * ArcherUnit that sets only typeId 32; size and kind are not changed here.
 */
package velnerel.game.td_google;

public final class TrapTower extends ArcherUnit {
	public TrapTower() {
		typeId = 32;
	}
}
