/*
 * ArcherUnit with width 20, height 35, typeId 31 and kind 1.
 */
package velnerel.game.td_google;

public final class BallistaTower extends ArcherUnit {
    public BallistaTower() {
        width = 20;
        height = 35;
        typeId = 31;
        kind = 1;
    }
}
