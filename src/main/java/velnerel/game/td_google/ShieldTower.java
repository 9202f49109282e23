/*
 * Shooter with width 20, height 30, typeId 35 and kind 2.
 */
package velnerel.game.td_google;

public final class ShieldTower extends Shooter {
    public ShieldTower() {
        width = 20;
        height = 30;
        typeId = 35;
        kind = 2;
    }
}
