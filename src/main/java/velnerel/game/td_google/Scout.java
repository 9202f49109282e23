/*
 * A Shooter with a 36×50 size and animation id 9; all its behavior is inherited.
 */
package velnerel.game.td_google;

public final class Scout extends Shooter {
    public Scout() {
        this.width = 36;
        this.height = 50;
        this.typeId = 9;
    }
}
