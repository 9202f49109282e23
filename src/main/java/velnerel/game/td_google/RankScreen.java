/*
 * Shows a paged ranking list fetched through RankClient, switches between two ranking modes, and
 * adds or removes friends. A state machine advances once per draw call. Each request state starts
 * a RankClient and moves to its WAIT state with a 30-second deadline. The WAIT state polls
 * request.status until it reads 3 or -1. States below STATE_IDLE block touches and show a loading
 * overlay. Idle frames draw the list and then run dispatchPendingCommand for the command ids given
 * to the buttons.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.GameView;
import velnerel.lib.RecordStore;

public final class RankScreen extends BaseScene
{
	/**
	 * Each request state is followed by its WAIT state at value + 1, reached with state++. Values
	 * below STATE_IDLE count as busy, while the challenge states sit above it so the list stays
	 * drawn.
	 */
	private static final int STATE_INITIAL_CHECK = 0;
	private static final int STATE_INITIAL_CHECK_WAIT = 1;
	private static final int STATE_LOAD_RANKDATA = 10;
	private static final int STATE_LOAD_RANKDATA_WAIT = 11;
	private static final int STATE_ADD_FRIEND = 20;
	private static final int STATE_ADD_FRIEND_WAIT = 21;
	private static final int STATE_DELETE_FRIEND = 30;
	private static final int STATE_DELETE_FRIEND_WAIT = 31;
	private static final int STATE_SEND_CHALLENGE = 1000;
	private static final int STATE_SEND_CHALLENGE_WAIT = 1001;
	private static final int STATE_IDLE = 100;

	RankClient request = null;
	int state = STATE_INITIAL_CHECK;
	String friendName = "";

	/**
	 * Entry 0 is drawn alone below the list, and entries from 1 on fill the pages, ten per page.
	 */
	StageRecord[] rankData;
	int page = 0;
	/**
	 * Index into rankData of the row last tapped, read by the challenge and delete states.
	 */
	int selectedIndex = -1;
	/**
	 * Hit boxes for the ten visible rows. They are filled only in STATE_LOAD_RANKDATA, which is
	 * why onTouchUp hit-tests only in mode 1.
	 */
	Cell[] cells = new Cell[10];
	/**
	 * Holds a deadline, not a start time: now plus 30 seconds when a request starts.
	 */
	long startTime;

	private static class Cell
	{
		int left, top, width, height;
	}

	@Override void onEnter()
	{
		clear();

		int left = 25;
		int top = GameView.centerY;
		int cmd = 10;
		// Add order matters: draw and updatePageButtons enable the previous and next page buttons
		// as children 0 and 1.
		Button button = new Button(left, top, spriteSheet.getImage(26, 4));
		button.action = new ClickAction(this, cmd);
		addChild(button);

		left = GameView.designWidth - 25 - 27;
		top = GameView.centerY;
		cmd = 20;
		button = new Button(left, top, spriteSheet.getImage(26, 5));
		button.action = new ClickAction(this, cmd);
		addChild(button);

		left = 20;
		top = 20;
		cmd = 30;
		button = new Button(left, top, spriteSheet.getImage(26, 26));
		button.animState = 1;
		button.action = new ClickAction(this, cmd);
		addChild(button);

		left = button.left + button.width + 20;
		top = 20;
		cmd = 40;
		button = new Button(left, top, spriteSheet.getImage(26, 27));
		button.animState = 1;
		button.action = new ClickAction(this, cmd);
		addChild(button);

		left = button.left + button.width + 250;
		top = 20;
		cmd = 50;
		button = new Button(left, top, spriteSheet.getImage(26, 28));
		button.animState = 1;
		button.action = new ClickAction(this, cmd);
		addChild(button);

		left = GameView.designWidth - 88;
		top = 15;
		button = new Button(left, top, spriteSheet.getImage(20, 2));
		button.action = new ClickAction(this, 999);
		button.animState = 1;
		addChild(button);

		needsRefresh = false;
		// Mode 1 fetches at once. Otherwise state keeps its current value, which is
		// STATE_INITIAL_CHECK on a new screen.
		if (game.mode == 1) state = STATE_LOAD_RANKDATA;
	}

	@Override public void draw(BitmapCanvas g)
	{
		// Runs before the state switch, so a pending account interrupts any running state.
		// Clearing pendingAccount makes it fire only once.
		if (game.pendingAccount.length() > 0) // a friend account is waiting to be added
		{
			friendName = game.pendingAccount;
			game.pendingAccount = "";
			state = STATE_ADD_FRIEND;
		}

		spriteSheet.drawImage(g, 26, 14, 0, 0);

		long currentTime = System.currentTimeMillis();
		switch (state)
		{
		case STATE_INITIAL_CHECK:
		{
			request = new RankClient();
			request.configure(game.playerName, game.loadRankings(), 0, game.serverVersion);
			request.start();
			state++;
			// Deadline 30 seconds from now. Past it, the WAIT state forces request.status to -1 and
			// takes the failure path.
			startTime = System.currentTimeMillis() + 30 * 1000;
			page = 0;
		}
			break;
		case STATE_INITIAL_CHECK_WAIT:
			// A timeout becomes status -1 and takes the failure path. Any status other than 3 or
			// -1 keeps waiting.
			if (currentTime > startTime) request.status = -1;
			switch (request.status)
			{
			case -1:
				request.disconnect();
				request = null;
				gameScreen.enterStage(999);
				game.stepCount = 999;
				break;
			case 3:
				state = STATE_IDLE;
				// A NoUser reply deletes the TD.chg record file and opens stage 130 instead of
				// storing data.
				if (request.error.compareTo("NoUser") == 0)
				{
					RecordStore.deleteFile("TD.chg");
					gameScreen.enterStage(130);
					game.stepCount = 998;
				}
				else
				{
					if (rankData != null) rankData = null;
					rankData = request.entries;
					updatePageButtons();
				}

				request.disconnect();
				request = null;
				break;
			}
			break;

		case STATE_LOAD_RANKDATA:
		{
			request = new RankClient();
			request.configure(game.playerName, null, 1, game.serverVersion);
			request.start();
			state++;
			startTime = System.currentTimeMillis() + 30 * 1000;
			page = 0;

			// Boxes start 45 px left of and 5 px above the drawn rows (centerX - 340, centerY -
			// 129) and share the 36 px pitch, so each box surrounds its row.
			int left = GameView.centerX - 340 - 45;
			int top = GameView.centerY - 129 - 5;
			for (int i = 0; i < 10; i++)
			{
				if (cells[i] == null) cells[i] = new Cell();
				cells[i].left = left;
				cells[i].top = top + i * 36;
				cells[i].width = 770;
				cells[i].height = 35;
			}
		}
			break;
		case STATE_LOAD_RANKDATA_WAIT:
			if (currentTime > startTime) request.status = -1;
			switch (request.status)
			{
			case -1:
				request.disconnect();
				request = null;
				gameScreen.enterStage(999);
				game.stepCount = 999;
				break;
			case 3:
				if (rankData != null) rankData = null;
				rankData = request.entries;
				state = STATE_IDLE;
				request.disconnect();
				request = null;
				updatePageButtons();
				break;
			}
			break;

		case STATE_ADD_FRIEND:
		{
			request = new RankClient();
			request.configure(game.playerName, null, 2, game.serverVersion);
			request.friendId = friendName;
			request.start();
			state++;
			startTime = System.currentTimeMillis() + 30 * 1000;
		}
			break;
		case STATE_ADD_FRIEND_WAIT:
			if (currentTime > startTime) request.status = -1;
			switch (request.status)
			{
			case -1:
				request.disconnect();
				request = null;
				gameScreen.enterStage(999);
				// Unlike the other failure paths, this one sets stepCount to 0.
				game.stepCount = 0;
				break;
			case 3:
				// Each reply maps to its own stage. The three replies that name a friend put
				// request.friendId into slotNames[0] first.
				if (request.error.compareTo("UID_ERROR") == 0)
				{
					gameScreen.enterStage(110);
				}
				else if (request.error.compareTo("AlreadyFriend") == 0)
				{
					gameScreen.slotNames[0] = request.friendId;
					gameScreen.enterStage(111);
				}
				else if (request.error.compareTo("OK") == 0)
				{
					gameScreen.slotNames[0] = request.friendId;
					gameScreen.enterStage(112);
				}
				else if (request.error.compareTo("UnregisteredFriend") == 0)
				{
					gameScreen.slotNames[0] = request.friendId;
					gameScreen.enterStage(113);
				}
				else
				{
					gameScreen.enterStage(999);
				}
				
				// After any reply the list is dropped and refetched in the current mode.
				if (rankData != null) rankData = null;
				state = game.mode == 0 ? STATE_INITIAL_CHECK : STATE_LOAD_RANKDATA;
				
				request.disconnect();
				request = null;
				break;
			}
			break;

		case STATE_DELETE_FRIEND:
		{
			request = new RankClient();
			request.configure(game.playerName, null, 3, game.serverVersion);
			// selectedIndex comes from onTouchUp and is at least 1, so entry 0 is never deleted
			// here.
			request.friendId = rankData[selectedIndex].title;
			request.start();
			state++;
			startTime = System.currentTimeMillis() + 30 * 1000;
			page = 0;
		}
			break;
		case STATE_DELETE_FRIEND_WAIT:
			if (currentTime > startTime) request.status = -1;
			switch (request.status)
			{
			case -1:
				request.disconnect();
				request = null;
				gameScreen.enterStage(999);
				game.stepCount = 999;
				break;
			case 3:
				if (request.error.compareTo("OK") == 0)
				{
					gameScreen.slotNames[0] = request.friendId;
					gameScreen.enterStage(132);
				}
				else
				{
					gameScreen.enterStage(999);
				}
				state = STATE_LOAD_RANKDATA;
				request.disconnect();
				request = null;
				break;
			}
			break;

		case STATE_SEND_CHALLENGE:
		{
			if (rankData[selectedIndex].title.compareTo(game.playerName) != 0)
			{
				gameScreen.slotNames[0] = rankData[selectedIndex].title;
				gameScreen.enterStage(131);
				state++;
			}
			else
			{
				state = STATE_IDLE;// 자신한테 요청할 수 없다.
			}
		}
			break;
		case STATE_SEND_CHALLENGE_WAIT:
			// Read on the next frame. Slot 1 moves on to deleting the selected entry and returns,
			// skipping the rest of this frame's drawing; any other value goes back to idle.
			if (gameScreen.selectedSlot == 1)
			{
				state = STATE_DELETE_FRIEND;
				return;
			}
			else
			{
				state = STATE_IDLE;
			}
			break;
		}

		// While busy, the page buttons are disabled and the screen is dimmed. Children are not
		// drawn and pending commands wait.
		if (state < STATE_IDLE)
		{
			getChild(0).enabled = false;
			getChild(1).enabled = false;
			GameScreen.dimScreen(g, 100);
			g.setTextColor(0xffffff);
			if (state == STATE_ADD_FRIEND_WAIT)
			{
				g.drawText2(("add friend..."), GameView.centerX, GameView.centerY - 20, 3);
			}
			else if (state == STATE_DELETE_FRIEND_WAIT)
			{
				g.drawText2(("delete friend..."), GameView.centerX, GameView.centerY - 20, 3);
			}
			else
			{
				g.drawText2(("Receive rank data..."), GameView.centerX, GameView.centerY - 20, 3);
			}
			g.setColor(0x000000);
			g.fillRoundRect(GameView.centerX - 120, GameView.centerY + 30, 240, 30);
			g.setColor(0xff0000);

			// The bar is a timer, not real progress, and fills once per second: 500 ms past the
			// second gives 500 * 240 / 1000 = 120 px.
			int loadedWidth = (int)(currentTime % 1000);
			g.fillRoundRect(GameView.centerX - 120, GameView.centerY + 30, loadedWidth * 240 / 1000, 30);
		}
		else
		{
			int left = GameView.centerX - 340;
			int top = GameView.centerY - 129;
			if(rankData != null)
			{
				g.setTextStyle(0xffffff, -2);
				// j starts at page * 10 + 1 because entry 0 is excluded from the pages. Page 2
				// shows entries 21 to 30 and stops early at the array's end.
				for (int i = 0, j = page * 10 + 1; i < 10; j++, i++)
				{
					if (rankData.length <= j) break;
	
					StageRecord rd = rankData[j];
					drawRankRow(g, rd, left, top + i * 36);
				}
				
				top += 360 + 12;
				
				// Entry 0 goes 12 px below the ten-row block. Localized string 15 replaces it when
				// its buildTimeLimitMs is zero or less.
				if (rankData[0].buildTimeLimitMs <= 0)
				{
					g.drawText2(GameUtil.localizedString(15), GameView.centerX, top, 17);
				}
				else
				{
					drawRankRow(g, rankData[0], left, top);
				}
			}
			
			super.draw(g);
			dispatchPendingCommand();
		}
	}

	private void updatePageButtons()
	{
		// With 11 or fewer entries there is one page and the flags stay as they were. pageNum is
		// the last page index: length 21 gives 20 / 10 = 2, minus 1 since 20 % 10 is 0, so pages 0
		// and 1; length 25 gives pages 0 to 2.
		if (rankData.length > 11)
		{
			getChild(0).enabled = page > 0;

			int pageNum = (rankData.length - 1) / 10;
			if ((rankData.length - 1) % 10 == 0) pageNum--;
			getChild(1).enabled = page < pageNum;
		}
	}

	private static void drawRankRow(BitmapCanvas g, StageRecord rd, int left, int top)
	{
		// Columns sit at fixed offsets from left, and every numeric field passes through
		// GameUtil.fromScaled.
		g.drawText2(GameUtil.fromScaled(rd.buildTimeLimitMs) + "", left, top, 17);
		int w = (int)g.measureText(rd.title);

		if (w > 155)
		{
			// scroll names that are too wide for their column
			g.pushClip();
			// The window is 155 px wide from left + 48, and the text slides left over a 3-second
			// cycle. With w = 200, x goes from left + 200 at 0 ms to left at 2500 ms, then jumps
			// back.
			g.setClip(left + 122 - 74, top - 50, 155, 100);
			g.drawText3(rd.title, left + 122 + 78 - ((int)(System.currentTimeMillis() % 3000)) * w / 2500, top);

			g.popClip();
		}
		else
		{
			g.drawText2(rd.title, left + 122, top, 17);
		}

		g.drawText2(GameUtil.fromScaled(rd.waveGapMs) + "", left + 260, top, 17);
		g.drawText2(GameUtil.fromScaled(rd.creepGapMs) + "", left + 360, top, 17);
		g.drawText2(GameUtil.fromScaled(rd.featureTimerMs) + "", left + 465, top, 17);
		g.drawText2(GameUtil.fromScaled(rd.bonusTickets) + "", left + 625, top, 17);
	}

	@Override public boolean onTouchDown(int x, int y)
	{
		if (state < STATE_IDLE) return false;

		return super.onTouchDown(x, y);
	}

	@Override public boolean onTouchUp(int x, int y)
	{
		if (state < STATE_IDLE) return false;

		if (game.mode == 1)
		{
			// A tap on row i selects entry page * 10 + i + 1, e.g. row 3 on page 1 is entry 14.
			// Taps past the data fall through to the buttons.
			for (int i = 0; i < 10; i++)
			{
				int left = cells[i].left;
				int top = cells[i].top;
				int w = cells[i].width;
				int h = cells[i].height;
				if (x >= left && x < left + w && y >= top && y < top + h)
				{
					int index = page * 10 + i + 1;
					if (rankData.length > index)
					{
						selectedIndex = index;
						state = STATE_SEND_CHALLENGE;
						return true;
					}
				}
			}
		}

		return super.onTouchUp(x, y);
	}

	@Override public void dispatchPendingCommand()
	{
		// -1 means no command. Resetting it afterwards makes each press act once.
		if (pendingCommand != -1)
		{
			switch (pendingCommand)
			{
			case 10:
				page--;
				updatePageButtons();
				break;
			case 20:
				page++;
				updatePageButtons();
				break;
			// Commands 30 and 40 refetch only when the mode actually changes.
			case 30:
				if (game.mode != 0)
				{
					game.mode = 0;
					state = STATE_INITIAL_CHECK;
				}
				break;
			case 40:
				if (game.mode != 1)
				{
					game.mode = 1;
					state = STATE_LOAD_RANKDATA;
				}
				break;
			case 50:
				game.stepCount = 100;
			
				break;
			// Any other id, such as the close button's 999, is copied into stepCount unchanged.
			default:
				game.stepCount = pendingCommand;
				break;
			}
			pendingCommand = -1;
		}
	}
}
