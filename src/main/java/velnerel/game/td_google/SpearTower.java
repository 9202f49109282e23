/*
 * ArcherUnit with width 30, height 48, typeId 10 and kind 3.
 */
package velnerel.game.td_google;

public final class SpearTower extends ArcherUnit {
    public SpearTower() {
        width = 30;
        height = 48;
        typeId = 10;
        kind = 3;
    }
}
