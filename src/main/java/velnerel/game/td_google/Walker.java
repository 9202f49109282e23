/*
 * An ArcherUnit with a 25×35 size, animation id 33 and kind 2.
 */
package velnerel.game.td_google;

public final class Walker extends ArcherUnit {
    public Walker() {
        this.width = 25;
        this.height = 35;
        this.typeId = 33;
        this.kind = 2;
    }
}
