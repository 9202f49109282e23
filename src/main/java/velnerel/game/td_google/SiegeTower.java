/*
 * ArcherUnit with width 34, height 40, typeId 29 and kind 2.
 */
package velnerel.game.td_google;

public final class SiegeTower extends ArcherUnit {
    public SiegeTower() {
        width = 34;
        height = 40;
        typeId = 29;
        kind = 2;
    }
}
