/*
 * ArcherUnit with width 20, height 30, typeId 7 and kind 2.
 */
package velnerel.game.td_google;

public class TowerBase extends ArcherUnit {
    public TowerBase() {
        width = 20;
        height = 30;
        typeId = 7;
        kind = 2;
    }
}
