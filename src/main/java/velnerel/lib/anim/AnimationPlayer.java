/*
 * Plays one sequence from a shared Animation, drawing the current frame's sprites on each call and
 * then stepping the frame by elapsed time. setAnimation must be called before select or start, and
 * nothing draws until start has set frames. An attached target creep's status flags choose a tint
 * and add shield and haste overlays. Timing reads either the game clock or the system clock.
 */
package velnerel.lib.anim;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import velnerel.game.td_google.Component;
import velnerel.game.td_google.Creep;
import velnerel.game.td_google.GameClock;
import velnerel.game.td_google.ImageBank;
import velnerel.lib.BitmapCanvas;
import velnerel.lib.SpriteImage;

public final class AnimationPlayer {
	 /**
	  * Creep whose status flags pick tints and overlays in draw; null draws the sprites plain.
	  */
	 public Creep target;
	 public int[] frameDelays;
	 public int frameIndex;
	 public int drawnFrame;
	 public int frameLimit;
	 public int animId;
	 public int frameCount;
	 /**
	  * finished freezes playback on the last frame; ended is set whenever the sequence passes its
	  * end, whether it loops or not.
	  */
	 public boolean finished;
	 public boolean ended;
	 public boolean keepDelay;
	 public boolean visible;
	 public boolean loop;
	 public Animation animation;
	 ImageBank renderer;
	 public Frame frames;
	 public boolean useSystemClock;
	 long lastTickTime;

	 public AnimationPlayer() {
		 target = null;
		 frameIndex = 0;
		 drawnFrame = 0;
		 frameLimit = 0;
		 animId = 0;
		 frameCount = 0;
		 finished = false;
		 ended = false;
		 keepDelay = false;
		 visible = true;
		 loop = true;
		 animation = null;
		 frames = null;
		 useSystemClock = false;
	 }

	 /**
	  * animId -1 matches no sequence id, so the next select always calls start.
	  */
	 public final void setAnimation(Animation animation) {
		 this.renderer = Component.spriteSheet;
		 this.animation = animation;
		 this.animId = -1;
	 }

	 /**
	  * Restarts only on a different id, so calling this on every tick keeps the current progress.
	  */
	 public final void select(int id, int delay) {
		 if (this.animId != id) {
			 this.start(id, delay);
		 }
	 }

	 public final void start(int id, int delay) {
		 this.frames = this.animation.frames[id];
		 this.frameDelays = new int[this.frames.count];
		 this.ended = false;
		 this.frameIndex = 0;
		 this.frameCount = frames.count;
		 this.animId = id;
		 this.frameLimit = frames.count;
		 this.lastTickTime = this.now();
		 this.finished = false;
		 this.loop = true;
		 for (int i = 0; i < this.frames.count; ++i) {
			 this.frameDelays[i] = (short) delay;
		 }
		 // keepDelay true stops advance from zeroing delays after a frame is shown, so a looping
		 // sequence keeps its timing.
		 this.keepDelay = true;
	 }

	 public final void draw(BitmapCanvas canvas, int x, int y) {
		 if (this.frames == null || !this.visible) {
			 return;
		 }
		 if(target != null) {
			 if (target.flagged) {
                 canvas.setColor(0xff0000);
				 canvas.drawEllipse((float) (x - 5 - this.target.width / 2), (float) (this.target.posY - 5 - this.target.width / 4), (float) (this.target.width + 10), (float) (this.target.width / 2));
			 }
			 // Tint precedence is stunned, then slowed on even frames with the colour chosen by
			 // slowAmount, then frozen, then distracted on even frames.
			 if(this.target.stunned) {
                 canvas.bitmapPaint.setColorFilter(new PorterDuffColorFilter(0x800000FF, PorterDuff.Mode.SRC_ATOP));
			 } else {
                 if (this.target.slowed && this.frameIndex % 2 == 0) {
                     canvas.bitmapPaint.setColorFilter(new PorterDuffColorFilter(target.slowAmount != 0 ? 0x80000000 : 0x800000FF, PorterDuff.Mode.SRC_ATOP));
                 } else {
                     if(target.frozen){
                         canvas.bitmapPaint.setColorFilter(new PorterDuffColorFilter(0x80FFFF00, PorterDuff.Mode.SRC_ATOP));
                     }else if(target.distracted && this.frameIndex %2==0){
                         canvas.bitmapPaint.setColorFilter(new PorterDuffColorFilter(0x8000FF00, PorterDuff.Mode.SRC_ATOP));
                     }
                 }
             }
		 }
		 for (int i = 0; i < this.frames.spriteIds[this.frameIndex].length; ++i) {
			 // Stored ids are 1-based; subtracting 1 and masking to 0..255 gives the sheet index,
			 // so id 1 is image 0.
			 final int index = (this.frames.spriteIds[this.frameIndex][i] - 1 & 0xFF);
             this.renderer.drawImageNamed(canvas, animation.name, index, x + this.frames.offsetX[this.frameIndex][i], y + this.frames.offsetY[this.frameIndex][i]);
		 }
		 // Advance runs after drawing, so each call shows the frame chosen during the previous
		 // call.
		 this.advance();
         // Cleared here so the overlays below draw untinted and later draws on the shared paint
         // carry no tint.
         canvas.bitmapPaint.setColorFilter(null);
		 if(target != null) {
			 if (target.shield > 0) {
				 // The image index alternates between 9 and 10 every 300 clock units, animating
				 // the shield.
				 renderer.drawFrameAt(canvas, 1, 9 + (int) (now() / 300 % 2), target.posX - target.width / 2 - 10, target.posY - target.height - 15, target.width + 20, target.height + 15, 20);
			 }
			 if(target.hasted && this.target.phase<9) {
				 renderer.drawImageAlpha(canvas, 1, 11 + (int) (now() / 200 % 2), target.posX, target.posY - target.height - 10, 33);
			 }
		 }
	 }
	 /**
	  * Mirrored variant: sprites are flipped horizontally and x - (width + offsetX) reflects each
	  * offset around x; only the stunned tint applies.
	  */
	 public final void drawFrame(final BitmapCanvas canvas, final int x, final int y) {
		 if (this.frames == null || !this.visible) {
			 return;
		 }
		 if(this.target != null && target.stunned){
             canvas.bitmapPaint.setColorFilter(new PorterDuffColorFilter(0x800000FF, PorterDuff.Mode.SRC_ATOP));
		 }
		 for (int i = 0; i < this.frames.spriteIds[this.frameIndex].length; ++i) {
			 final int index = (this.frames.spriteIds[this.frameIndex][i] - 1 & 0xFF);
             SpriteImage sprite=renderer.getImageByName(animation.name,index);
             canvas.drawSpriteFlipX(sprite,x-((int)sprite.getWidth()+frames.offsetX[frameIndex][i]),frames.offsetY[frameIndex][i]+y,20);
		 }
		 this.advance();
         canvas.bitmapPaint.setColorFilter(null);
	 }

	 private long now() {
		 return this.useSystemClock ? System.currentTimeMillis() : GameClock.getElapsedTime();
	 }

	 /**
	  * Advances at most one frame per call. For example, with delay 100 and 350 ms elapsed, the
	  * overshoot 250 is clamped to 99 and lastTickTime becomes now - 99.
	  */
	 private void advance() {
		 if (this.finished) {
			 return;
		 }
		 final long currentTime = this.now();
		 final long elapsed = currentTime - this.lastTickTime;
		 if (elapsed > this.frameDelays[this.frameIndex]) {
			 long overshoot = elapsed - this.frameDelays[this.frameIndex];
			 if (overshoot > this.frameDelays[this.frameIndex]) {
				 overshoot = this.frameDelays[this.frameIndex] - 1;
			 }
			 // With keepDelay false the zeroed delay lets this frame, when reached again, advance
			 // on any positive elapsed time.
			 if (!this.keepDelay) {
				 this.frameDelays[this.frameIndex] = 0;
			 }
			 this.lastTickTime = currentTime - overshoot;
			 // Past the end, a looping sequence wraps to 0; otherwise the index steps back to the
			 // last frame and playback finishes.
			 if (++this.frameIndex >= this.frameLimit) {
				 this.ended = true;
				 if (this.loop) {
					 this.frameIndex = 0;
				 } else {
					 --this.frameIndex;
					 this.finished = true;
				 }
			 }
			 this.drawnFrame = this.frameIndex;
		 }
	 }
}
