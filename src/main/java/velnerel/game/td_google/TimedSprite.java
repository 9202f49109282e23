package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;

final class TimedSprite extends PathUnit {

  int frameIndex;
  // 각 프레임별 스프라이트 참조 오프셋
  int[] frameOffsets;


  /**
   * frame becomes frameIndex and must be 0 to 11, the range of frameOffsets.
   */
  public TimedSprite(BattleScreen map, int startX, int startY, Creep target, int frame) {
    super(map, startX, startY, 150, target);

    // 배열 초기화
    int[] frameOffsets = {
    		0,
    		42,
    		70,
    		90,
    		110,
    		160,
    		180,
    		222,
    		250,
    		270,
    		290,
    		330
    };
    
    this.frameOffsets = frameOffsets;

    // Start point moved up by half the target's height, so the return path begins at its vertical
    // centre.
    pathStartY -= target.height / 2;
    frameIndex = frame;

    Component.sound.play(18, false);
  }

  @Override
  final void draw(BitmapCanvas g) {
    if (phase == 1) {
      // Once endTime has passed, progress is clamped to duration. The last position then lands exactly
      // on the end of the path, and moving phase to 2 makes the hit below run only once.
      long progress = GameClock.getElapsedTime() - startTime;
      if (GameClock.getElapsedTime() >= endTime) {
        phase = 2;
        expireTime = 0L;
        progress = duration;
      }
      posX = (int) (tileCol + Geometry.cosAngle(angle) * progress * speed);
      posY = (int) (tileRow + Geometry.sinAngle(angle) * progress * speed);
      
      Component.spriteSheet.drawScaled(g, 7, 5, posX, posY,
    	frameOffsets[frameIndex]);
      if (progress >= duration) {
        fire(12, 1, true);
        forward(pathStartX, pathStartY, 3, 150);
      }
    }
  }
}
