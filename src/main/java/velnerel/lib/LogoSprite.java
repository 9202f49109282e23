/*
 * Draws an animated logo over its component: a black fill, the bold word VelneRel, four
 * translucent bars that swing open about a pivot left of the text, and a squashed, darkened
 * reflection of both. The clock starts on the first draw after resetTimer, and each 30 ms adds one
 * step to the bar angles. draw leaves the canvas text size at the logo's font size.
 */
package velnerel.lib;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.SystemClock;

import velnerel.game.td_google.Component;

public final class LogoSprite extends Component {
	int step = 0;
	long startTime = -1;
	float unit;
	int[] colors = new int[] { 0xedf0f9, 0x8df4e9, 0x04d2fc, 0x0463bc };
	float[] widthScales = new float[] { .6f, .8f, 1, 1 };
	float[] maxAngles = new float[] { 10, 55, 90, 120 };

	public final void resetTimer() {
		startTime = -1;
	}

	@Override
	public final void draw(BitmapCanvas g) {
		long time = SystemClock.uptimeMillis();
		if (startTime == -1)
			startTime = time;

		// The cast applies before the division. After 600 ms step is 20, giving bar angles 10, 40,
		// 60 and 80 after the caps in maxAngles.
		step = (int) (time - startTime) / 30;
		float x = this.left + this.width * 0.3f;
		float y = this.top + this.height * 0.5f;
		float fontSize = this.width / 9.0f;
		g.fillColor(0);
		unit = fontSize * 1.25f;
		float logoX = x - this.width * 0.1f;
		float logoY = y + unit * 0.35f;

		g.setTextSize(fontSize);
		g.setTextStyle(0xffffff, -1);
		g.textPaint.setFakeBoldText(true);
		g.drawText2("VelneRel", x, logoY + unit * 0.15f, 36);
		{
			for (int i = 0; i < 4; i++)
				drawStrip(g, i, logoX, logoY);
		}
		g.save();
		// Flips and halves the height about y = logoY + 10, so the second pass appears as a
		// reflection below.
		g.scale(1f, -0.5f, 0, logoY + 10);
		// 그림자
		{
			g.drawText2("VelneRel", x, logoY + unit * 0.15f, 36);
			for (int i = 0; i < 4; i++)
				drawStrip(g, i, logoX, logoY);
		}
		g.textPaint.setFakeBoldText(false);
		// Covers the reflected area with black, opaque at one end and half transparent at the
		// mirror line, so the reflection fades out.
		LinearGradient shader = new LinearGradient(0, logoY - unit - 1f, 0, logoY + 10, 0xff000000, 0x80000000, Shader.TileMode.CLAMP);
		g.fillPaint.setShader(shader);
		g.drawRect(0, logoY - unit - 1f, this.width, logoY + 10, g.fillPaint);
		g.fillPaint.setShader(null);
		g.restore();
		g.textPaint.setFakeBoldText(false);
	}

	/**
	 * The negative angle swings each bar counter-clockwise about (x, y). Bar i turns i + 1 degrees
	 * per step up to maxAngles[i]; it is unit * widthScales[i] long and a quarter unit thick.
	 */
	private void drawStrip(BitmapCanvas g, int i, float x, float y) {
		g.save();
		g.setColor(0x80000000 | colors[i]);
		g.translate(x, y);
		g.rotate(-Math.min(step * (i + 1), maxAngles[i]));
		g.drawRect(0, -unit * 0.125f, unit * widthScales[i], unit * 0.125f, g.fillPaint);
		g.restore();
	}
}
