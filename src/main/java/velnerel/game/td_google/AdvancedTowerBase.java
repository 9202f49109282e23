/*
 * TowerBase subclass whose only change is setting animationBase to 5.
 */
package velnerel.game.td_google;

final class AdvancedTowerBase extends TowerBase {
    public AdvancedTowerBase() {
        this.animationBase = 5;
    }
}
