/*
 * Holds one running game under Robolectric for the tests and for Drive. start() resets the game's
 * statics, stops the previous driver's render thread and builds the activity. The view's shadow
 * supplies the BitmapSurfaceHolder from which frame, pixel and screen read what was drawn. Input
 * goes through touch, which turns design units into view pixels and sends them to an open dialog
 * when there is one. run and runUntil move the main looper's fake clock along with real time so
 * the render thread keeps pace. A driver must be started before tapping and its rendering stopped
 * when done.
 */
package velnerel.game.td_google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import velnerel.lib.GameView;

/**
 * Plays the device's part for ToyDefender under Robolectric: starts the launcher activity, runs the
 * main looper beside the game's render thread, delivers touches and keys in the game's 900x600
 * design units and reads back what the screen shows. Use it from a test configured with
 * {@code @Config(shadows = ShadowBitmapSurfaceView.class, qualifiers = GameDriver.SCREEN)}.
 */
public final class GameDriver {
	/**
	 * Robolectric qualifiers for a landscape screen of 900 by 600 dp at mdpi, the size of the
	 * game's design units.
	 */
	public static final String SCREEN = "w900dp-h600dp-land-mdpi";

	public final ActivityController<ToyDefender> controller;
	public final ToyDefender activity;
	public final TD view;
	private final BitmapSurfaceHolder holder;

	private GameDriver(ActivityController<ToyDefender> controller) {
		this.controller = controller;
		activity = controller.get();
		view = (TD) activity.findViewById(R.id.main_view);
		// The holder comes from the view's shadow, which is what lets frames the game posts be
		// read back.
		holder = ((ShadowBitmapSurfaceView) Shadow.extract(view)).getBitmapHolder();
	}

	/**
	 * The driver started last, whose render thread start() stops before a new game begins.
	 */
	private static GameDriver last;

	/**
	 * Starts the game as in a new process: the game's static state is fresh, and the render thread
	 * of a game started before is stopped, since it would draw on the new surface.
	 */
	public static GameDriver start() {
		if (last != null)
			last.stopRendering();
		// Static fields outlive a game under the same class loader, so they are reset by hand to
		// what a new process would have.
		Component.gameScreen = null;
		GameUtil.scaleWarned = 0;
		GameUtil.offsetX = 0;
		GameUtil.offsetY = 0;
		BaseScene.animatingButton = null;
		BaseScene.pressedButton = null;
		// without media info Robolectric's MediaPlayer.create answers null
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// The media provider above gives every sound a length of 500 ms and no preparation delay.
		last = new GameDriver(Robolectric.buildActivity(ToyDefender.class).setup());
		return last;
	}

	/** Stops the game's render thread, as the system does when the activity goes away. */
	public void stopRendering() {
		Thread thread = view.renderThread;
		if (thread == null)
			return;
		try {
			// getField finds only public fields, so the render thread's class must declare running
			// as public; join then waits with no time limit for its loop to end.
			java.lang.reflect.Field running = thread.getClass().getField("running");
			running.setAccessible(true);
			running.setBoolean(thread, false);
			thread.join();
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets ms of real time pass, idling the main looper (and its fake clock) along. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			// The main looper's fake clock and real time both advance 20 ms a step, at least once,
			// so posted messages run and the render thread gets wall-clock time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Runs until the condition holds; false if it did not within the time. */
	public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		// The condition is tested before any waiting, so one that already holds returns at once;
		// otherwise it is checked again about every 40 ms.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			run(40);
		}
		return true;
	}

	/** Runs until the title screen is up, through the logo and the loading screen. */
	public boolean runToTitle() {
		return runUntil(() -> Component.game.stateId == StageScreen2.STATE_TITLE && Component.game.stepsInState > 3, 15000);
	}

	/** An open dialog takes the touch where the screen shows it, else the game's view does. */
	private void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Design units become view pixels by dividing by GameView's scale.
		float px = x / GameView.scaleX, py = y / GameView.scaleY;
		Dialog dialog = ShadowDialog.getLatestDialog();
		View target = view;
		if (dialog != null && dialog.isShowing()) {
			target = dialog.getWindow().getDecorView();
			// The dialog is centred over the view, so the point is shifted by half the difference
			// in size.
			px -= (view.getWidth() - target.getWidth()) / 2f;
			py -= (view.getHeight() - target.getHeight()) / 2f;
		}
		MotionEvent e = MotionEvent.obtain(t, t, action, px, py, 0);
		target.dispatchTouchEvent(e);
		e.recycle();
	}

	public void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// The 80 ms runs let the looper handle each event before the next one arrives.
		run(80);
		touch(MotionEvent.ACTION_UP, x, y);
		run(80);
	}

	public void drag(int x1, int y1, int x2, int y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		run(40);
		// Eight even moves, each rounded down: going from 0 to 80 passes 10, 20, and so on up to
		// 80.
		for (int i = 1; i <= 8; i++) {
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
			run(40);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		run(80);
	}

	/** Types into the game's edit field and presses the keyboard's Done. */
	public void type(String text) {
		GameView.editText.setText(text);
		GameView.editText.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		run(100);
	}

	public void back() {
		// Both key down and key up are sent, since a handler may act on either.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		run(100);
	}

	/** The last frame the game posted to its surface. */
	public Bitmap frame() {
		return holder.latestFrame();
	}

	/** The frame's colour at a point in design units, as 0xRRGGBB. */
	public int pixel(int x, int y) {
		// getPixel returns ARGB, and the mask drops the alpha.
		return frame().getPixel((int) (x / GameView.scaleX), (int) (y / GameView.scaleY)) & 0xffffff;
	}

	/** What a person sees: the surface, the views over it and an open dialog. */
	public Bitmap screen() {
		View decor = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		if (frame() != null)
			canvas.drawBitmap(frame(), 0, 0, null);
		android.graphics.drawable.Drawable background = decor.getBackground();
		// The decor's background is removed while drawing so it does not paint over the surface
		// frame, then put back.
		decor.setBackground(null);
		decor.draw(canvas);
		decor.setBackground(background);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			// Translucent black covers the screen before the dialog is drawn, centred as in touch.
			canvas.drawARGB(120, 0, 0, 0);
			canvas.save();
			canvas.translate((view.getWidth() - d.getWidth()) / 2f, (view.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
			canvas.restore();
		}
		return shot;
	}

	public File shot(File file) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
