/*
 * Spawner is a 65×65 Shooter with autoSpawn on, so the inherited draw periodically enters phase 3
 * through startHold. loadStats sets the first hold spawnDelay ±2 s ahead. When the phase 3 clip
 * ends, onFinish adds a Summon at the spawner's position, restores the saved phase and resumes
 * walking.
 */
package velnerel.game.td_google;

public final class Spawner extends Shooter {
    BattleScreen stage3;

    public Spawner(final BattleScreen battleScreen) {
        this.stage3 = battleScreen;
        this.width = 65;
        this.height = 65;
        this.typeId = 40;
        this.autoSpawn = true;
    }

    @Override
    final void loadStats(final int n) {
        super.loadStats(n);
        this.holdUntil = GameClock.getElapsedTime() + (this.spawnDelay + Component.gameScreen.randomInRange(-2, 2)) * 1000;
    }

    @Override
    final void onFinish() {
        final Summon summon = new Summon(this.stage3, this);
        summon.startMove(this.posX, this.posY, 11, 0, 0);
        this.stage3.addObject(summon);
        this.phase = this.savedState;
        this.endPause();
    }
}
