package velnerel.game.td_google;

import velnerel.lib.anim.AnimationPlayer;

/**
 * Variant of SkillUnit2 with another sprite sheet, a height of 55 px and its
 * own configuration from config keys 5062/5063/5071/5081/5091:
 *   5062 - armor
 *   5063 - subtracted from the cooldown (ms)
 *   5071 - bonusPower, also added to the base effectRange of 70
 *   5081 - procChance
 *   5091 - bonusCounter
 */
public final class AdvancedSkillUnit extends SkillUnit2 {

	/**
	 * Construct an AdvancedSkillUnit from a {@link Tower} slot and the current battle screen.
	 * Delegates directly to the {@link SkillUnit2} constructor.
	 *
	 * @param tower the parent {@link Tower} slot object
	 * @param world the current {@link BattleScreen}
	 */
	public AdvancedSkillUnit(Tower tower, BattleScreen world) {
		super(tower, world);
	}
	
	/**
	 * Sprite and behaviour configuration for the advanced skill unit.
	 * Uses sprite sheet 23 and a height of 55 px.
	 */
	@Override
	final void createSprite() {
		// The SkillUnit2 keys 5060, 5061, 5070, 5080 and 5090 are not read here. attackRange, the
		// damage values and damageBonusPercent are left as they are.
		this.slotOffset = 8;
		this.width = 40;
		this.height = 55;
		try {
			if(this.shapeStyle != null){
				this.shapeStyle = null;
			}
			this.shapeStyle = new AnimationPlayer();
			this.shapeStyle.setAnimation(Component.assets.getAnimation(23));
			this.shapeStyle.select(0, weight);
		} catch (Exception e) {
		}
		this.autoSpawn = true;
		
		this.armor = Component.game.findMastery(5062).getScore();
		// With spawnDelay 10 and config 5063 at 2000, the cooldown is 8000 ms. If 5063 is 10000 or
		// more, the time check passes on every frame.
		cooldownMs = this.spawnDelay * 1000 - Component.game.findMastery(5063).getScore(); // skill cooldown
		
		this.bonusPower = Component.game.findMastery(5071).getScore();
		// With bonusPower 30 the radius is 100 px. bonusPower also raises the heal percentage in
		// SkillUnit2.
		this.effectRange = 70 + this.bonusPower; // Effect range
		this.procChance = Component.game.findMastery(5081).getScore();
		this.bonusCounter = Component.game.findMastery(5091).getScore();
	}
}
