/*
 * A Tower2 variant whose start swaps in a new effect animation, plays sound 20 and takes its range
 * from a mastery score, and whose fire, while the target's phase is below 9, deals area damage of
 * radius 70 around its own position before switching to phase 2.
 */
package velnerel.game.td_google;

import velnerel.lib.anim.AnimationPlayer;

final class StageScreen extends Tower2 {

  public StageScreen(BattleScreen map, int col, int row, Creep sprite) {
    super(map, col, row, sprite);
  }

  @Override
  final void start(Tower tier, int level) {
    super.start(tier, level);
    // An exception while preparing the animation is dropped, so the sound, range and sway settings
    // below are still applied.
    try {
    	if (effect2 != null)
          effect2 = null;
        effect2 = new AnimationPlayer();
        effect2.setAnimation(Component.assets.getAnimation(16));
        effect2.select(0, 50);
    } catch (Exception e) { }

    Component.sound.play(20, false);

    range = Component.game.findMastery(3062)
    .getScore();
    frame = 1;
    swayScale = 1.3;
  }

  @Override
  final boolean fire(int i, int damageType, boolean expired) {
    boolean fired = false;
    if (target.phase < 9) {
      int fast = Component.game.findMastery(3071).getScore();
      int attack = Component.game.findMastery(3081).getScore();
      int bonus = fast + attack;
      // The summed value is passed negated when positive and as 0 otherwise. Component.game.unlockAchievement(20,
      // true) runs only when the call returns 10 or more.
      if (map.damageInRange(damageType, posX, posY, 70, attackPower, bonus > 0 ? -bonus : 0, false, this.fast) >= 10) {
    	Component.game.unlockAchievement(20, true);
      }
      phase = 2;
      if (expired) {
        expireTime = 0L;
      }
      fired = true;
    }
    return fired;
  }
}
