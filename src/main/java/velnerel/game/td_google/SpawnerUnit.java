/*
 * MeleeUnit built from a BattleScreen that then sets animationOffset 6 and typeId 38.
 */
package velnerel.game.td_google;

public final class SpawnerUnit extends MeleeUnit {
    public SpawnerUnit(BattleScreen game) {
        super(game);
        animationOffset = 6;
        typeId = 38;
    }
}
