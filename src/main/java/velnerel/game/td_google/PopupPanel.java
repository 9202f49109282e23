package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.TextFile;

/**
 * A notice over a screen from a txtDlg entry, laid out by ChoicePanel; its button closes it. While
 * modal it takes every touch.
 */
final class PopupPanel extends BaseScene {
	boolean modal;

	PopupPanel(TextFile file, int entry, int x, int y, int width, int height) {
		setBounds(x, y, width, height);
		ChoicePanel panel = new ChoicePanel(x, y, width, height);
		file.seekEntry(entry);
		panel.load(file, entry, null, new String[0]);
		panel.active = true;
		panel.textStyle.color = 0xffffff;
		panel.action = new ClickAction(this, 0);
		addChild(panel);
	}

	@Override
	public final void setPendingCommand(int command) {
		parent.children.remove(this);
	}

	@Override
	public final void draw(BitmapCanvas canvas) {
		canvas.fillRoundRect(left, top, width, height, 10, 0x303030);
		super.draw(canvas);
	}

	@Override
	public final boolean onTouchDown(int x, int y) {
		return super.onTouchDown(x, y) || modal;
	}

	@Override
	public final boolean onTouchUp(int x, int y) {
		return super.onTouchUp(x, y) || modal;
	}
}
