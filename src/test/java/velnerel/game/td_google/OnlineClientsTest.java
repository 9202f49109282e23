/*
 * Checks the game's network clients one request at a time against a GameServerStandIn that each
 * test starts on its own port and stops afterwards. pointAt publishes that port through the
 * td.server.host and td.server.port properties, and each helper then builds a client, starts it
 * and polls until its status is 3 (answered) or -1 (failed), so tests only read the fields the
 * client filled. The last tests use fakeServer instead, a one-shot socket that answers with fixed
 * bytes, to check that cut-off or malformed answers end in -1 and release the client's worker.
 */
package velnerel.game.td_google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import velnerel.lib.GameView;
import velnerel.lib.SocketBase;
import velnerel.server.GameServerStandIn;

/**
 * The game's network clients against the game-server stand-in on loopback: gift codes, rankings
 * and friends, ID creation and the banner download.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineClientsTest {
	/**
	 * Relative path: it resolves against the working directory, so the tests run from the project
	 * root; OnlineScreensTest shares it.
	 */
	static final File DATA = new File("stubs/velnerel/server/data");
	GameServerStandIn server;

	@Before
	public void setUp() throws Exception {
		GameView.context = RuntimeEnvironment.getApplication();
		// The assertions read a row's rank as buildTimeLimitMs divided by this same 7.
		GameUtil.scale = 7;
		// The port is read back through port() rather than assumed, and every test gets a new
		// server, so state such as a used gift code or an added friend never carries into the next
		// test.
		server = GameServerStandIn.start(0, DATA);
		pointAt(server.port());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Must run before a client is started; the fake-server tests call it again to redirect the
	 * next client.
	 */
	static void pointAt(int port) {
		System.setProperty("td.server.host", "127.0.0.1");
		System.setProperty("td.server.port", String.valueOf(port));
	}

	/**
	 * Polls at most 200 times at 50 ms, i.e. about 10 s; the final check is repeated so a
	 * condition met on the last poll still passes.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue("no answer in 10 s", done.getAsBoolean());
	}

	/**
	 * As the tests use it, type 0 is the world ranking with rec sent as the player's score, 1 the
	 * friends list, 2 adds friend and 3 deletes friend; friendId is only overwritten when one is
	 * given.
	 */
	static RankClient rank(String uid, StageRecord rec, int type, String friend) throws InterruptedException {
		RankClient c = new RankClient();
		c.configure(uid, rec, type, 0);
		if (friend != null) c.friendId = friend;
		c.start();
		await(() -> c.status == 3 || c.status == -1);
		return c;
	}

	/**
	 * Joins rank number and title per row, e.g. "1Ace 2Bolt"; row 0 is the asking player's own
	 * row, which is why Ace appears twice when Ace asks for friends.
	 */
	static String names(RankClient c) {
		StringBuilder s = new StringBuilder();
		for (StageRecord r : c.entries) s.append(r.buildTimeLimitMs / GameUtil.scale).append(r.title).append(' ');
		return s.toString().trim();
	}

	@Test
	public void worldRankingArrivesInOrderWithTheSentRecord() throws Exception {
		StageRecord mine = new StageRecord();
		mine.bonusTickets = GameUtil.toScaled(96000);
		RankClient c = rank("Newbie", mine, 0, null);
		assertEquals(3, c.status);
		assertEquals("", c.error);
		// Row 0 carries the sent record: 96000 tickets rank Newbie second, so row 2 is Newbie too.
		assertEquals(25, c.entries.length); // own row + 24 ranked players, Newbie now among them
		assertEquals("2Newbie", c.entries[0].buildTimeLimitMs / 7 + c.entries[0].title);
		assertEquals(96000, GameUtil.fromScaled(c.entries[0].bonusTickets));
		// Rows 1 to 24 must be numbered 1, 2, 3 in turn and hold non-increasing tickets; row 0 is
		// left out as it repeats a ranked row.
		for (int i = 1; i < c.entries.length; i++) {
			assertEquals(i, c.entries[i].buildTimeLimitMs / 7);
			if (i > 1) assertTrue(c.entries[i - 1].bonusTickets >= c.entries[i].bonusTickets);
		}
		assertEquals("Ace", c.entries[1].title);
		assertEquals("Newbie", c.entries[2].title);
	}

	@Test
	public void unknownPlayerGetsNoUser() throws Exception {
		assertEquals("NoUser", rank("Ghost", new StageRecord(), 0, null).error);
	}

	@Test
	public void friendIsAddedAndDeleted() throws Exception {
		// Ace's friends are Bolt and Comet at first; adding Dusk appends 4Dusk, a second add or an
		// unknown name is refused, and deleting Bolt renumbers Comet to 2 and Dusk to 3.
		assertEquals("1Ace 1Ace 2Bolt 3Comet", names(rank("Ace", null, 1, null)));
		assertEquals("OK", rank("Ace", null, 2, "Dusk").error);
		assertEquals("AlreadyFriend", rank("Ace", null, 2, "Dusk").error);
		assertEquals("UnregisteredFriend", rank("Ace", null, 2, "Nobody").error);
		assertEquals("1Ace 1Ace 2Bolt 3Comet 4Dusk", names(rank("Ace", null, 1, null)));
		assertEquals("OK", rank("Ace", null, 3, "Bolt").error);
		assertEquals("1Ace 1Ace 2Comet 3Dusk", names(rank("Ace", null, 1, null)));
	}

	static CreateIdClient createId(String name) throws InterruptedException {
		CreateIdClient c = new CreateIdClient();
		c.userId = name;
		c.start();
		await(() -> c.status == 3 || c.status == -1);
		return c;
	}

	@Test
	public void takenIdIsRefusedAndNewIdCreated() throws Exception {
		// Result codes as checked here: -1 taken, -3 refused name, -2 illegal characters with a
		// suggestion made of the legal ones ("a b!" gives "ab"), 1 created.
		assertEquals(-1, createId("Ace").resultCode);
		assertEquals(-3, createId("admin").resultCode);
		CreateIdClient illegal = createId("a b!");
		assertEquals(-2, illegal.resultCode);
		assertEquals("ab", illegal.suggestedId);
		assertEquals(1, createId("Zed").resultCode);
		assertEquals(-1, createId("Zed").resultCode);
		// The new ID is now known to the ranking, unlike Ghost, which got NoUser.
		assertEquals("", rank("Zed", new StageRecord(), 0, null).error);
	}

	static GiftCodeClient gift(String code) throws InterruptedException {
		GiftCodeClient c = new GiftCodeClient();
		c.setGiftCode(code);
		c.start();
		await(() -> c.status == 3 || c.status == -1);
		return c;
	}

	@Test
	public void giftCodeAcceptedOnceThenRefusedAndWrongCodeRefused() throws Exception {
		// A code is rewarded once per server run: 500 the first time, -1 when reused, -2 when
		// unknown.
		GiftCodeClient first = gift("TOYDEF2026");
		assertEquals(3, first.status);
		assertEquals(500, first.resultCode);
		assertEquals(-1, gift("TOYDEF2026").resultCode);
		assertEquals(-2, gift("NOSUCHCODE").resultCode);
		GiftCodeClient third = gift("VELNEREL"); // found in the third table asked
		assertEquals(1000, third.resultCode);
		assertEquals(2, third.getAttemptCount());
	}

	@Test
	public void bannerFilesAreSavedAndOnlyNewerOnesFetchedAgain() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// The first download saves both banner files into the app's files folder, byte for byte as
		// the server holds them.
		FileDownloader d = banner();
		assertEquals(3, d.status);
		assertEquals(2, d.savedCount);
		File banner = new File(DATA, "files/ToyDefender/Banner/1");
		for (String name : new String[] {"banner1.png", "banner2.png"}) // banner2 spans two frames
			assertArrayEquals(Files.readAllBytes(new File(banner, name).toPath()), Files.readAllBytes(new File(dir, name).toPath()));
		// With the files already present and none newer on the server, the second run saves
		// nothing.
		assertEquals(0, banner().savedCount);
	}

	static FileDownloader banner() throws InterruptedException {
		FileDownloader d = new FileDownloader();
		// Appends to the default path rather than replacing it, keeping the backslash separators.
		d.basePath = d.basePath + "Banner\\1\\"; // as GameScreen starts it
		d.start();
		await(() -> d.status == 3 || d.status == -1);
		return d;
	}

	@Test
	public void noticeArrives() throws Exception {
		NoticeDownloader n = new NoticeDownloader();
		n.start();
		await(() -> n.status == 3 || n.status == -1);
		// status2 is checked as 3 besides status, and the text must equal the server's file read
		// as UTF-8.
		assertEquals(3, n.status2);
		assertEquals(new String(Files.readAllBytes(new File(DATA, "files/ToyDefender/Notice.txt").toPath()), "UTF-8"), n.buffer.toString("UTF-8"));
	}

	@Test
	public void refusedConnectionFails() throws Exception {
		// With the server stopped the connection is refused, and both clients must end in -1
		// rather than wait.
		server.stop();
		assertEquals(-1, rank("Ace", null, 1, null).status);
		assertEquals(-1, gift("WELCOME").status);
	}

	/** A server that accepts and answers with the given bytes (or nothing). */
	static ServerSocket fakeServer(byte[] answer) throws Exception {
		// Backlog 5 on loopback only; it accepts a single connection, so each fake server serves
		// one client call.
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try (Socket s = ss.accept()) {
				// Reads one chunk of the request, up to 4096 bytes, without parsing it, so any
				// client can be pointed here.
				s.getInputStream().read(new byte[4096]);
				OutputStream out = s.getOutputStream();
				if (answer != null) out.write(answer);
				out.flush();
				// Holds the socket open 3 s after answering before it closes, which await's 10 s
				// outlasts.
				Thread.sleep(3000);
			} catch (Exception ignored) {
			}
		});
		// Daemon, so a thread still blocked in accept never keeps the JVM alive.
		t.setDaemon(true);
		t.start();
		return ss;
	}

	@Test
	public void answerCutOffMidwayFailsAndReleasesTheClient() throws Exception {
		// the first byte of a header, then the server hangs up
		try (ServerSocket ss = fakeServer(new byte[] {1})) {
			pointAt(ss.getLocalPort());
			CreateIdClient id = createId("Zed");
			assertEquals(-1, id.status);
			// The worker is cleared after the status turns -1, so it is awaited rather than
			// asserted at once.
			await(() -> id.worker == null);
		}
		try (ServerSocket ss = fakeServer(new byte[] {1})) {
			pointAt(ss.getLocalPort());
			GiftCodeClient code = gift("WELCOME");
			assertEquals(-1, code.status);
			await(() -> code.worker == null);
		}
		try (ServerSocket ss = fakeServer(new byte[] {1})) {
			pointAt(ss.getLocalPort());
			RankClient friends = rank("Ace", null, 1, null);
			assertEquals(-1, friends.status);
			await(() -> friends.worker == null);
		}
	}

	@Test
	public void rankRowWithoutClosingBarIsRead() {
		StageRecord row = new StageRecord();
		// Six comma-separated fields: title is the second, featureTimerMs the last, read here as
		// 1722 after unscaling.
		row.loadFromRawData("3,Comet,90400,29,377,1722");
		assertEquals("Comet", row.title);
		assertEquals(1722, GameUtil.fromScaled(row.featureTimerMs));
	}

	@Test
	public void malformedAnswersFail() throws Exception {
		// Each byte array is the whole answer the client gets before the connection sits idle.
		try (ServerSocket ss = fakeServer(new byte[] {0x33, 1, 0, 0})) { // unknown command
			pointAt(ss.getLocalPort());
			assertEquals(-1, rank("Ace", null, 1, null).status);
		}
		try (ServerSocket ss = fakeServer(new byte[] {1, 1, 3, 0, 'x', 'y', 'z'})) { // not a number
			pointAt(ss.getLocalPort());
			assertEquals(-1, gift("WELCOME").status);
		}
	}
}
