package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;

/**
 * Base class for scripted scene animations.
 */
public class Scene {
	velnerel.lib.anim.AnimationPlayer animation;
	long startTime;
	long endTime;
	
	// 位置
	int x, y;
	int originY;
	
	// 关卡
	BattleScreen game = null;
	// 动画状态
	int state = 0;
	// 伤害
	int amount = 0;

	
	public Scene(BattleScreen game)
	{
		this.game = game;
		state = 0;
	}
	
	/**
	 * These hooks are empty here. Each subclass's draw returns at once while state is 0.
	 */
	void start(){}
	
	void draw(BitmapCanvas canvas){}
}
