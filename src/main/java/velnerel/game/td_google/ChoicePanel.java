/*
 * Lays out a modal dialog from text read out of the current TextFile entry. load fills title,
 * lines and choices and adds one Button per choice. draw places these every frame: buttons in a
 * centred row, or a column after expand, with a ring behind the selected one. shrink and expand
 * size the panel from contentHeight, which reads lines and choices, so they need load to have run
 * first.
 */
package velnerel.game.td_google;

import java.util.ArrayList;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.TextFile;

/**
 * GameScreen's modal text dialog, built from a txtDlg entry: its title line, its text, and one
 * button per line that starts with '#' (a single OK when there are none). "%n" in the text is
 * replaced by slot name n. A tap on a choice keeps its index in selectedIndex and fires action.
 */
final class ChoicePanel extends BaseScene {
	static final int LINE_HEIGHT = 32;
	static final int BUTTON_HEIGHT = 50;

	final class TextStyle {
		int color;
	}

	TextStyle textStyle = new TextStyle();
	boolean active;
	boolean expanded;
	String title = "";
	ArrayList lines = new ArrayList();
	ArrayList choices = new ArrayList();

	ChoicePanel(int x, int y, int width, int height) {
		setBounds(x, y, width, height);
	}

	final void load(TextFile file, int entry, long[] slotTimes, String[] slotNames) {
		// Reads from the file's current position: readLine gives the title, then readTagContent
		// gives the body.
		String heading = file.readLine();
		title = heading == null ? "" : fill(heading, slotNames);
		String body = file.readTagContent();
		if (body != null) {
			String[] rows = body.split("\n");
			for (int i = 0; i < rows.length; i++) {
				String row = fill(rows[i], slotNames);
				// A '#' line becomes a choice without the '#'; empty text lines are dropped.
				if (row.startsWith("#"))
					choices.add(row.substring(1));
				else if (row.length() > 0)
					wrap(row);
			}
		}
		if (choices.size() == 0)
			choices.add("OK");
		for (int i = 0; i < choices.size(); i++) {
			Button button = new Button(0, 0, 120, BUTTON_HEIGHT - 10, 0x305080, 0xffffff);
			button.label = (String) choices.get(i);
			button.action = new ClickAction(this, i);
			addChild(button);
		}
	}

	private static String fill(String text, String[] slotNames) {
		for (int i = 0; i < slotNames.length; i++)
			if (slotNames[i] != null)
				text = text.replace("%" + i, slotNames[i]);
		return text;
	}

	/** Breaks a text line into lines that fit the panel. */
	private void wrap(String row) {
		BitmapCanvas screen = velnerel.lib.GameView.screen;
		int limit = width - 60;
		// Finds the longest prefix that fits width-60, then backs up to the last space at or
		// before it. The rest, trimmed, is measured again until it fits.
		while (screen.measureText(row) > limit) {
			int cut = row.length() - 1;
			while (cut > 1 && screen.measureText(row.substring(0, cut)) > limit)
				cut--;
			int space = row.lastIndexOf(' ', cut);
			if (space > 0)
				cut = space;
			lines.add(row.substring(0, cut));
			row = row.substring(cut).trim();
		}
		lines.add(row);
	}

	final int contentHeight() {
		int buttons = expanded ? choices.size() * BUTTON_HEIGHT : BUTTON_HEIGHT;
		// Title line plus 10, the text lines, 10 more, then one button row or one row per choice
		// when expanded. Three lines with two choices, collapsed: 32+10+96+10+50 = 198.
		return LINE_HEIGHT + 10 + lines.size() * LINE_HEIGHT + 10 + buttons;
	}

	final void shrink() {
		height = contentHeight() + 40;
	}

	/** Lists the choices one under another instead of side by side. */
	final void expand() {
		expanded = true;
		// Only grows the panel, never shrinks it.
		height = Math.max(height, contentHeight() + 40);
	}

	@Override
	public final void setPendingCommand(int choice) {
		// Taps on choices are ignored unless active is set.
		if (active) {
			selectedIndex = choice;
			if (action != null)
				action.fire();
		}
	}

	@Override
	public final void draw(BitmapCanvas canvas) {
		int x = left + width / 2;
		int y = top + 20 + LINE_HEIGHT / 2;
		canvas.setTextStyle(textStyle.color, -1);
		canvas.drawText2(title, x, y, 3);
		for (int i = 0; i < lines.size(); i++) {
			y += LINE_HEIGHT;
			canvas.drawText2((String) lines.get(i), x, y, 3);
		}
		y += LINE_HEIGHT / 2 + 15;
		int count = choices.size();
		for (int i = 0; i < count; i++) {
			Button button = (Button) children.get(i);
			if (expanded)
				button.setBounds(x - 100, y + i * BUTTON_HEIGHT, 200, BUTTON_HEIGHT - 10);
			else
				button.setBounds(x - count * 70 + i * 140 + 10, y, 120, BUTTON_HEIGHT - 10);
			if (i == selectedIndex)
				canvas.fillRoundRect(button.left - 3, button.top - 3, button.width + 6, button.height + 6, 8, 0xffd040);
		}
		// The buttons are drawn after the rings so each ring sits behind its button.
		super.draw(canvas);
	}
}
