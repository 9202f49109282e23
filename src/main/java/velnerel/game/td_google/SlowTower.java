/*
 * ArcherUnit with width 33, height 27, typeId 28 and kind 1.
 */
package velnerel.game.td_google;

public final class SlowTower extends ArcherUnit {
    public SlowTower() {
        width = 33;
        height = 27;
        typeId = 28;
        kind = 1;
    }
}
