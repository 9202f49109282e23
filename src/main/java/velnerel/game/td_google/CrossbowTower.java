/*
 * ArcherUnit with width 20, height 30, typeId 34 and kind 2.
 */
package velnerel.game.td_google;

public final class CrossbowTower extends ArcherUnit {
    public CrossbowTower() {
        width = 20;
        height = 30;
        typeId = 34;
        kind = 2;
    }
}
