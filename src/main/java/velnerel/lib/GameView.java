/*
 * A surface view that owns a back-buffer bitmap sized to the landscape screen and renders into it
 * on a background thread that blits it to the surface about every 30 ms. Game code works in a
 * fixed 900 by 600 design space: the canvas scales design coordinates up to the screen, and touch
 * coordinates are scaled back down. Much state is static so activities and other classes reach it
 * without an instance. pauseGame and resumeGame stop and recreate the render thread together with
 * sound and the game clock. UI work is posted through the static uiHandler as numbered messages.
 */
package velnerel.lib;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;

import velnerel.game.td_google.FakeEditText;
import velnerel.game.td_google.GameClock;
import velnerel.game.td_google.HudRenderer;
import velnerel.game.td_google.ImageBank;
import velnerel.lib.anim.SpriteCache;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	public static Context context;
	public static KeyguardManager keyguardManager = null;
	public static SurfaceHolder surfaceHolder;
	public Bitmap backBuffer;
	public static BitmapCanvas screen;
	public static int centerX, centerY;
	public static FakeEditText editText = null;

	public static int designWidth = 900;
	public static int designHeight = 600;

	public static int charWidth = 11, letterWidth = 6, lineHeight;
	/**
	 * scaleX and scaleY map screen pixels to design units for touches; the canvas scale fields map
	 * the other way for drawing.
	 */
	public static float scaleX = 1.0f, scaleY = 1.0f;
	public static float canvasScaleX = 1.0f, canvasScaleY = 1.0f;

	public static boolean paused = false;

	public SpriteCache spriteCache = new SpriteCache();
	public SoundPlayer soundPlayer = new SoundPlayer();
	public RecordStore recordStore;

	public float zoomX = 1.0f, zoomY = 1.0f;
	public PackedImageReader imageReader = new PackedImageReader();

	public ImageBank spriteSheet = new ImageBank();
	public TextFile textFile = new TextFile();
	public HudRenderer hudRenderer = new HudRenderer();
	public Rect designRect = null;
	public Rect screenRect = null;

	// 초당 프레임 수 제한
	public long lastFrameTime = 0L;

	/**
	 * 0 means the clock was running at the last pause. The field starts at 0, so the first resume
	 * starts the clock even without a prior pause.
	 */
	int clockState;

	/**
	 * Every send method uses this without a null check, so it must be assigned before any of them
	 * is called.
	 */
	public static Handler uiHandler;


	public static boolean isKorean() {
		String language = Locale.getDefault().getLanguage();
		return language.compareTo("ko") == 0;
	}

	public static boolean isJapanese() {
		String language = Locale.getDefault().getLanguage();
		return language.compareTo("ja") == 0;
	}

	/**
	 * Needs the static context set by the constructor; returns "not Found" if the package lookup
	 * fails.
	 */
	public static String getVersionName() {
		String versionName = "not Found";
		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return versionName;
		}

		versionName = info.versionName;
		return versionName;
	}

	public static String getVersionCode() {
		String versionCode = "not Found";
		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return versionCode;
		}

		versionCode = Integer.toString(info.versionCode);
		return versionCode;
	}

	private void updateScale(int screenWidth, int screenHeight) {
		// Swapping makes the width the longer side, so the buffer is always landscape; a reported
		// 1080x1920 becomes 1920x1080.
		if (screenHeight > screenWidth) {
			int temp = screenHeight;
			screenHeight = screenWidth;
			screenWidth = temp;
		}

		// The back buffer is rebuilt only when the size differs, so repeated calls with the same
		// size keep the current one.
		if (screenRect == null || screenRect.width() != screenWidth || screenRect.height() != screenHeight) {
			screenRect = new Rect(0, 0, screenWidth, screenHeight);
			designRect = new Rect(0, 0, designWidth, designHeight);

			backBuffer = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
			screen = new BitmapCanvas(backBuffer);
			screen.drawRGB(0, 0, 0);

			// For 1920x1080 this gives about 2.133 horizontally and 1.8 vertically, while scaleX
			// and scaleY become about 0.469 and 0.556.
			canvasScaleX = (float) screenWidth / designWidth;
			canvasScaleY = (float) screenHeight / designHeight;
			screen.setScale(canvasScaleX, canvasScaleY);
			// Read after setScale so the text metrics match the scaled canvas.
			charWidth = screen.charWidth;
			letterWidth = screen.letterWidth;
			lineHeight = screen.lineHeight;

			scaleX = (float) designWidth / screenWidth;
			scaleY = (float) designHeight / screenHeight;
			centerX = designWidth / 2;
			centerY = designHeight / 2;
		}
	}

	public GameView(Context c, AttributeSet a) {
		super(c, a);
		context = c;

		surfaceHolder = this.getHolder();
		keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = wm.getDefaultDisplay().getWidth();
		int screenHeight = wm.getDefaultDisplay().getHeight();

		updateScale(screenWidth, screenHeight);

		// Registered last, after the back buffer and scales exist.
		surfaceHolder.addCallback(this);
	}

	public void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		if (newWidth != oldWidth || newHeight != oldHeight) {
			updateScale(newWidth, newHeight);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Copies screenRect into drawRect, the region later passed to lockCanvas.
		if (renderThread != null) {
			renderThread.resetRect();
		}
		setFocusable(true);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		setFocusable(true);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public final void pauseGame() {
		soundPlayer.setPaused(true);

		boolean retry = true;
		// The loop checks this volatile flag once per frame, so the thread can finish a frame
		// before join returns.
		if (renderThread != null) {
			renderThread.running = false;
		}

		// Keeps joining after interrupts until the thread has ended, so no old thread still draws
		// when a new one starts.
		while (retry) {
			try {
				if (renderThread != null) {
					renderThread.join();
				}
				retry = false;
			} catch (InterruptedException e) {
				// we will try it again and again...
			}
		}

		// A finished Thread cannot be started again, so resumeGame creates a new one when this is
		// null.
		renderThread = null;
		// A running clock is stopped here, and resumeGame starts it again. A stopped clock is
		// therefore still stopped after a pause/resume round trip.
		clockState = GameClock.running ? 0 : 1;

		if (clockState == 0) {
			GameClock.stop();
		}
	}

	public final void resumeGame() {
		// Does nothing while the lock screen restricts input, so rendering starts from a later
		// call, such as on focus gain.
		if (!keyguardManager.inKeyguardRestrictedInputMode()) {
			if (renderThread == null) {
				this.renderThread = new RenderThread();
				renderThread.running = true;
				renderThread.start();

				soundPlayer.setPaused(false);

				if (clockState == 0) {
					GameClock.start();
				}
			}
		}
	}

	public static void onRestartGame() {
	}

	public void onStartGame() {
	}

	public static void onStopGame() {
	}

	public RenderThread renderThread;

	public void destroyScene() {
		soundPlayer.release2();
	}

	final class RenderThread extends Thread {
		public volatile boolean running = true;

		public final void resetRect() {
			GameView.this.resetScreenRect();
		}

		public final void run() {
			frameReady = false;

			try {
				while (running) {

					// Sleeps only for the rest of a 30 ms frame: 12 ms after the last frame it
					// sleeps 18 ms, after 40 ms the value is -10 and it does not sleep.
					long interval = Math.min(30L, 30L - (SystemClock.uptimeMillis() - lastFrameTime));
					if (interval > 0) {
						sleep(interval);
					}
					lastFrameTime = SystemClock.uptimeMillis();

					// 그래픽 lock
					synchronized (surfaceHolder) {
						// A new frame is drawn only after an earlier iteration locked the surface;
						// the first pass just blits the cleared buffer, and a failed lock holds
						// back drawing until the surface returns.
						if (frameReady && !paused) {
							screen.reset();
							drawFrame(screen);
							frameReady = false;
						}

						Canvas canvas = null;
						try {
							canvas = surfaceHolder.lockCanvas(drawRect);
							if (canvas != null) {
								frameReady = true;

								// The back buffer matches the screen size, so it is blitted
								// unscaled at the origin.
								canvas.drawBitmap(backBuffer, 0, 0, null);
							} else {
								// lockCanvas gives null when the surface is not available.
								Thread.yield();
							}
						} finally {
							// 그래픽 unlock
							if (canvas != null) {
								surfaceHolder.unlockCanvasAndPost(canvas);
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception, including an interrupt during sleep, ends the thread.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Empty hook; the canvas it gets is already scaled, so drawing uses design coordinates.
	 */
	public void drawFrame(final BitmapCanvas canvas) {
	}

	public static void sendText(CharSequence text) {
		// Message codes used here: 0 text, 9 dialog text, 300 popup, 150 and 151 show and hide
		// loading, 1000 billing, 402 and 403 leaderboard and achievements, 103 back key.
		uiHandler.sendMessage(Message.obtain(uiHandler, 0, text));
	}

	public static void sendDialogText(String text) {
		uiHandler.sendMessage(Message.obtain(uiHandler, 9, text));
	}

	public static void sendPopup(String text) {
		uiHandler.sendMessage(Message.obtain(uiHandler, 300, text));
	}

	public static void setLoadingVisible(boolean visible) {
		if (visible) {
			uiHandler.sendMessage(Message.obtain(uiHandler, 150, null));
		} else {
			uiHandler.sendMessage(Message.obtain(uiHandler, 151, null));
		}
	}

	public static void sendBillingRequest() {
		uiHandler.sendMessage(Message.obtain(uiHandler, 1000, null));
	}

	/**
	 * Returns true when the su process exits with any value but 255; an IOException, for example
	 * when su cannot be run, or an interrupt gives false.
	 */
	public static boolean hasRootAccess() {
		try {
			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream dos = new DataOutputStream(p.getOutputStream());
			dos.writeBytes("echo \"Do I have root?\" >/system/sd/temporary.txt\n");
			dos.writeBytes("exit\n");
			dos.flush();
			try {
				p.waitFor();
				if (p.exitValue() != 255) {
					return true;
				}
			} catch (InterruptedException e) {
			}
		} catch (IOException e) {
		}

		return false;
	}

	public static void sendShowLeaderboard() {
		uiHandler.sendMessage(Message.obtain(uiHandler, 402, null));
	}

	public static void sendShowAchievements() {
		uiHandler.sendMessage(Message.obtain(uiHandler, 403, null));
	}

	/**
	 * Empty until resetScreenRect copies screenRect in.
	 */
	Rect drawRect = new Rect();

	public final void resetScreenRect() {
		drawRect.set(screenRect);
	}

	/**
	 * Shared by keys and touches: the first press goes through and raises this to 1, and later
	 * presses are consumed until a release lowers it. Releases clamp at 0.
	 */
	public int keyDepth = 0;

	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Back is always consumed and posted as message 103, without touching keyDepth.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GameView.uiHandler.sendMessage(Message.obtain(uiHandler, 103, null));
			return true;
		} else {
			if (keyDepth > 0) {
				return true;
			}
			keyDepth++;
			return false;
		}
	}

	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		keyDepth--;

		if (keyDepth < 0) {
			keyDepth = 0;
		}

		return true;
	}

	public boolean onTouchDown(int x, int y) {
		if (keyDepth > 0) {
			return true;
		}

		keyDepth++;
		return false;
	}

	public boolean onTouchMove(int x, int y) {
		return false;
	}

	public boolean onTouchUp(int x, int y) {
		keyDepth--;

		if (keyDepth < 0) {
			keyDepth = 0;
		}

		return false;
	}

	/**
	 * Converts screen to design coordinates: x 960 on a 1920-wide screen gives 450. Returning true
	 * keeps the view receiving the rest of the gesture.
	 */
	@Override public synchronized boolean onTouchEvent(MotionEvent event) {
		final int x = (int) (event.getX() * scaleX);
		final int y = (int) (event.getY() * scaleY);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			onTouchDown(x, y);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			onTouchMove(x, y);
			break;
		}
		case MotionEvent.ACTION_UP: {
			onTouchUp(x, y);
			break;
		}
		default: {
			break;
		}
		}

		return true;
	}

	public static boolean frameReady = false;
}
