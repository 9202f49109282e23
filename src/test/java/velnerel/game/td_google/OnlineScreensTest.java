/*
 * Plays the real game through GameDriver from the title while GameServerStandIn answers on a
 * loopback port, tapping in game coordinates and waiting on game state with runUntil. answer waits
 * until GameScreen shows a ChoicePanel dialog, checks its number, optionally saves a screenshot
 * and taps one of its buttons; type fills the name input through GameView.editText and presses OK.
 * The server and the game's render thread are started for each test and stopped after it, and
 * screenshots land under SHOTS.
 */
package velnerel.game.td_google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import velnerel.lib.GameView;
import velnerel.server.GameServerStandIn;

/** The online screens from the title, against the game-server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class, qualifiers = GameDriver.SCREEN)
public class OnlineScreensTest {
	static final File SHOTS = new File("target/shots/online");
	GameServerStandIn server;
	GameDriver game;

	@Before
	public void setUp() throws Exception {
		server = GameServerStandIn.start(0, OnlineClientsTest.DATA);
		// Pointed at the server before the game starts, because the banner and notice are fetched
		// while the game starts up.
		OnlineClientsTest.pointAt(server.port());
		Component.gameScreen = null; // a new game in this sandbox: TD wires everything again
		game = GameDriver.start();
		assertTrue(game.runToTitle());
	}

	@After
	public void tearDown() {
		game.controller.pause(); // ends the render thread before the next test's game
		server.stop();
	}

	/** Waits for GameScreen's dialog, checks which one it is, shoots it and taps a choice. */
	void answer(int dialog, int choice, String shot) throws Exception {
		GameScreen s = Component.gameScreen;
		// The dialog counts as shown when GameScreen is in state 1 with one step done and has run
		// more than two steps in that state; its number is in stageIndex, e.g. 130 for a ranking
		// without an ID.
		assertTrue("dialog " + dialog, game.runUntil(() -> s.stateId == 1 && s.lastStepCount == 1 && s.stepsInState > 2, 10000));
		assertEquals(dialog, s.stageIndex);
		if (shot != null)
			game.shot(new File(SHOTS, shot + ".png"));
		// The tap goes to the centre of the chosen child, so choice is the button's index in the
		// panel.
		ChoicePanel panel = (ChoicePanel) s.currentScreen;
		Component b = panel.getChild(choice);
		game.tap(b.left + b.width / 2, b.top + b.height / 2);
		// gone: the next dialog may already stand in its place
		assertTrue(game.runUntil(() -> s.currentScreen != panel, 5000));
	}

	/** Taps the name field (the keyboard comes via message 300), types and presses Done, then OK. */
	void type(int fieldY, String text, int okY) {
		// Either input class may be up, depending on which screen asked for a name.
		assertTrue(game.runUntil(() -> (Component.game.currentScreen instanceof NameInputScene
				|| Component.game.currentScreen instanceof NameInputScreen) && Component.game.stepsInState > 2, 10000));
		game.tap(450, fieldY);
		GameView.editText.setText(text);
		GameView.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		game.tap(625, okY);
		// Gives the OK tap time to start the request before the next dialog is awaited.
		game.run(400);
	}

	RankScreen rankShown(int mode) {
		// State 100 is taken as the list having arrived; mode 0 is the world ranking and 1 the
		// friends list.
		assertTrue(game.runUntil(() -> Component.game.currentScreen instanceof RankScreen
				&& ((RankScreen) Component.game.currentScreen).state == 100 && Component.game.mode == mode, 10000));
		return (RankScreen) Component.game.currentScreen;
	}

	static String titles(RankScreen r) {
		StringBuilder s = new StringBuilder();
		// Starts at row 1, leaving out the player's own row.
		for (int i = 1; i < r.rankData.length; i++)
			s.append(r.rankData[i].title).append(' ');
		return s.toString().trim();
	}

	@Test
	public void rankingWithIdCreationAndFriendAddedAndDeleted() throws Exception {
		// the banner was fetched at the start
		File banner = new File(OnlineClientsTest.DATA, "files/ToyDefender/Banner/1/banner2.png");
		assertTrue(game.runUntil(() -> new File(game.activity.getFilesDir(), "banner2.png").exists(), 5000));
		assertArrayEquals(Files.readAllBytes(banner.toPath()), Files.readAllBytes(new File(game.activity.getFilesDir(), "banner2.png").toPath()));
		// then the notice
		assertTrue(game.runUntil(() -> Component.gameScreen.noticeView != null && Component.gameScreen.noticeView.status == 3, 5000));
		assertEquals(3, Component.gameScreen.noticeView.status2);

		// The sequence traced: dialog 130 leads to the name input, Ace is taken (133), Zed is
		// created (136), and only then is the world ranking shown.
		game.tap(85, 40); // RANKING: no ID yet, so the server knows no user
		answer(130, 0, "rank_no_id");
		type(445, "Ace", 520); // taken
		answer(133, 0, "id_taken");
		type(445, "Zed", 520);
		answer(136, 0, null);
		RankScreen rank = rankShown(0);
		assertEquals("Zed", Component.game.playerName);
		assertTrue(titles(rank).startsWith("Ace Bolt Comet Dusk Ember Frost Gale Haze Iris Jade Kite"));
		assertEquals(0, rank.rankData[0].buildTimeLimitMs); // Zed has no score yet: "Rank does not exist."
		game.shot(new File(SHOTS, "rank_world.png"));
		game.tap(861, 330); // next page
		game.run(200);
		assertEquals(1, rank.page);
		game.shot(new File(SHOTS, "rank_world_page2.png"));

		game.tap(265, 45); // FRIENDS
		assertEquals("", titles(rankShown(1)));
		game.tap(665, 45); // ADD FRIEND
		game.run(300);
		type(445, "Dusk", 520);
		answer(112, 0, "friend_added");
		rank = rankShown(1);
		assertEquals("Dusk", titles(rank));
		game.shot(new File(SHOTS, "rank_friends.png"));

		// Choice 1 on dialog 131 confirms the deletion and 132 reports it.
		game.tap(400, 183); // Dusk's row: delete?
		answer(131, 1, "friend_delete");
		answer(132, 0, null);
		assertEquals("", titles(rankShown(1)));
	}

	@Test
	public void worldRankingOpensOnItsFirstPageAfterFriendsWerePaged() throws Exception {
		// Ace already has Bolt and Comet, so these eight make ten friends.
		for (String friend : "Dusk Ember Frost Gale Haze Iris Jade Kite".split(" "))
			assertEquals("OK", OnlineClientsTest.rank("Ace", null, 2, friend).error);
		// Writing Ace to TD.chg makes the ranking open for Ace without the ID dialogs of the first
		// test.
		Component.game.config.open("TD.chg", true);
		Component.game.config.writeString("Ace");
		Component.game.config.close();
		game.tap(85, 40); // RANKING
		rankShown(0);
		game.tap(265, 45); // FRIENDS: Ace and ten friends, two pages
		RankScreen rank = rankShown(1);
		// 12 rows: the own row, Ace's row and ten friends.
		assertEquals(12, rank.rankData.length);
		game.tap(861, 330); // next page
		game.run(200);
		assertEquals(1, rank.page);
		game.tap(95, 45); // WORLD
		assertEquals(0, rankShown(0).page);
	}

	@Test
	public void giftCodeCheckedOnceAndRewarded() throws Exception {
		game.tap(85, 110); // GIFT CODE
		game.run(300);
		// With the field empty the OK tap sends nothing: the game stays on the gift screen and
		// GameScreen shows no dialog (state 0).
		game.tap(625, 505); // empty code: refused, nothing asked
		game.run(500);
		assertEquals(StageScreen2.STATE_GIFT, Component.game.stateId);
		assertEquals(0, Component.gameScreen.stateId);
		int coins = GameUtil.fromScaled(Component.game.coins);
		type(385, "TOYDEF2026", 505);
		answer(140, 0, "gift_accepted");
		// Accepted code 140 adds the server's reward of 500 coins; the used (141) and wrong (142)
		// codes add nothing.
		assertEquals(coins + 500, GameUtil.fromScaled(Component.game.coins));
		type(385, "TOYDEF2026", 505);
		answer(141, 0, "gift_used");
		type(385, "WRONG", 505);
		answer(142, 0, null);
		assertEquals(coins + 500, GameUtil.fromScaled(Component.game.coins));
	}

	@Test
	public void rankingThatTimesOutIsShownAsFailure() throws Exception {
		// The socket is never accepted from, so the connection can succeed but no answer ever
		// comes.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			OnlineClientsTest.pointAt(silent.getLocalPort());
			game.tap(85, 40);
			assertTrue(game.runUntil(() -> Component.game.currentScreen instanceof RankScreen, 3000));
			RankScreen rank = (RankScreen) Component.game.currentScreen;
			game.run(500);
			assertEquals(1, rank.state); // still waiting for the answer
			rank.startTime = 0; // the 30 s deadline passes
			answer(999, 0, "rank_failed");
			assertEquals(StageScreen2.STATE_TITLE, Component.game.stateId);
		}
	}
}
