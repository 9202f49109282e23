/*
 * ArcherUnit with width 30, height 36, typeId 6 and kind 3.
 */
package velnerel.game.td_google;

public final class CatapultTower extends ArcherUnit {
    public CatapultTower() {
        width = 30;
        height = 36;
        typeId = 6;
        kind = 3;
    }
}
