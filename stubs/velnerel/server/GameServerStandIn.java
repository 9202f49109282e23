package velnerel.server;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the game's own server (velnerel.lib.SocketBase: 203.0.113.24:17430), which is not
 * to be had. Plain Java, listening on loopback only. It speaks SocketBase's frames and does the
 * work from the data it holds:
 * - RankClient: TD_Rank.asp (keeps the better of the sent and the held record, answers the world ranking),
 *   TD_Rank_Friends.asp, TD_AddFriend.asp, TD_DeleteFriend.asp;
 * - CreateIdClient: TD_CreateID.asp (taken, reserved and illegal names are refused);
 * - GiftCodeClient: ValidateGiftCode.asp (codes per gKey table, each used once);
 * - FileDownloader / NoticeDownloader: bfp:// paths (list.txt is the listing of the folder);
 * - PurchaseLogger: the 0x01 log frame and its 0x82 RECORD frame.
 * Data: a folder (default stubs/velnerel/server/data) with players.txt, reserved.txt,
 * giftcodes.txt and files/; it is read at start and never written: changes live in memory.
 * Start: in-process GameServerStandIn.start(0, dataDir) (ephemeral port: port()), or
 * java velnerel.server.GameServerStandIn [port [dataDir]]. Point the game at it with the system
 * properties td.server.host=127.0.0.1 and td.server.port=PORT.
 */
public final class GameServerStandIn implements Runnable {
	static final String KEY = "CIPHER_KEY_PLACEHOLDER"; // GameUtil.cipherKey
	static final Charset EUC_KR = Charset.forName("EUC-KR");
	static final int[] CRC = new int[256];
	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			CRC[n] = c;
		}
	}

	static final class Player {
		String name, phone;
		int[] scores = new int[4]; // s1..s4; the ranking orders by s1, then s2, s3, s4
		Set<String> friends = new LinkedHashSet<>();
	}

	final ServerSocket server;
	final File dataDir;
	final Map<String, Player> players = new HashMap<>();
	final Set<String> reserved = new LinkedHashSet<>();
	final Map<String, Integer> giftCodes = new HashMap<>(); // "gKey code" -> reward
	final Set<String> usedCodes = new LinkedHashSet<>();
	public final List<String> purchaseLog = new ArrayList<>();

	GameServerStandIn(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		for (String line : lines("players.txt")) { // name,phone,s1,s2,s3,s4,friend;friend
			String[] f = line.split(",", -1);
			Player p = new Player();
			p.name = f[0];
			p.phone = f[1];
			for (int i = 0; i < 4; i++) p.scores[i] = Integer.parseInt(f[2 + i].trim());
			if (f.length > 6 && !f[6].isEmpty()) p.friends.addAll(Arrays.asList(f[6].split(";")));
			players.put(p.name, p);
		}
		reserved.addAll(lines("reserved.txt"));
		for (String line : lines("giftcodes.txt")) { // gKey code reward
			String[] f = line.trim().split("\\s+");
			giftCodes.put(f[0] + " " + f[1], Integer.valueOf(f[2]));
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/** Starts the stand-in on a daemon thread; port 0 takes a free one (see port()). */
	public static GameServerStandIn start(int port, File dataDir) throws IOException {
		GameServerStandIn s = new GameServerStandIn(port, dataDir);
		Thread t = new Thread(s, "game-server-stand-in");
		t.setDaemon(true);
		t.start();
		return s;
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException ignored) {
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 17430;
		File dir = new File(args.length > 1 ? args[1] : "stubs/velnerel/server/data");
		GameServerStandIn s = new GameServerStandIn(port, dir);
		System.out.println("game server stand-in on 127.0.0.1:" + s.port() + ", data " + dir);
		s.run();
	}

	List<String> lines(String name) throws IOException {
		List<String> out = new ArrayList<>();
		File f = new File(dataDir, name);
		if (!f.exists()) return out;
		for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
			if (!l.trim().isEmpty() && !l.startsWith("#")) out.add(l);
		return out;
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "stand-in connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	static void cipher(byte[] b, int ofs, int len, int sign) { // GameUtil.encrypt / decrypt
		byte[] key = KEY.getBytes();
		int k = 0;
		for (int i = 0; i < len; i++) {
			k += key[i % key.length];
			b[ofs + i] = (byte) (b[ofs + i] - sign * CRC[k & 0xff]);
		}
	}

	/** One client connection: frames [cmd][seq][12 id bytes][length LE][body] until it closes. */
	void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String purchase = null;
			while (true) {
				byte[] head = new byte[16];
				in.readFully(head);
				int cmd = head[0] & 0xff, seq = head[1];
				byte[] body = new byte[(head[14] & 0xff) | (head[15] & 0xff) << 8];
				in.readFully(body);
				if (cmd == 0x85) {
					cipher(body, 0, body.length, 1);
					String request = new String(body, EUC_KR);
					if (request.startsWith("bfp://")) sendFile(out, seq, request);
					else if (request.startsWith("http://")) reply(out, seq, answer(request).getBytes(StandardCharsets.UTF_8));
					else return; // not our key: a real server would drop the line too
				} else if (cmd == 0x01) { // purchase log, plain
					purchase = new String(body, EUC_KR);
					reply(out, seq, "OK".getBytes());
				} else if (cmd == 0x82 && purchase != null) { // RECORD<price>@<game>@<label>, body plain
					synchronized (this) {
						purchaseLog.add(purchase + " " + new String(body, EUC_KR));
					}
					System.out.println("stand-in purchase log: " + purchase + " " + new String(body, EUC_KR));
					out.write(new byte[] {'F', 0, 0, 0});
					out.flush();
				} else {
					return;
				}
			}
		} catch (IOException e) {
			// client closed
		}
	}

	static void reply(OutputStream out, int seq, byte[] body) throws IOException {
		byte[] frame = new byte[4 + body.length];
		frame[0] = 1;
		frame[1] = (byte) seq;
		frame[2] = (byte) body.length;
		frame[3] = (byte) (body.length >> 8);
		System.arraycopy(body, 0, frame, 4, body.length);
		out.write(frame); // header and body in one write: CreateId and GiftCode read them at once
		out.flush();
	}

	/** bfp://d:\_bft\<path>: the file in frames of at most 32767 bytes, then an empty frame. */
	void sendFile(OutputStream out, int seq, String request) throws IOException {
		String path = request.substring(request.indexOf("_bft\\") + 5).replace('\\', '/');
		File f = new File(new File(dataDir, "files"), path);
		byte[] data = new byte[0];
		if (f.isFile()) {
			data = Files.readAllBytes(f.toPath());
		} else if (f.getName().equals("list.txt") && f.getParentFile().isDirectory()) {
			StringBuilder list = new StringBuilder();
			File[] files = f.getParentFile().listFiles();
			Arrays.sort(files);
			for (File x : files) list.append(x.getName()).append('/').append(x.length()).append('\n');
			data = list.toString().getBytes(StandardCharsets.UTF_8);
		}
		for (int i = 0; i < data.length; i += 32767)
			reply(out, seq, Arrays.copyOfRange(data, i, Math.min(data.length, i + 32767)));
		reply(out, seq, new byte[0]);
	}

	static Map<String, String> query(String url) {
		Map<String, String> q = new HashMap<>();
		for (String kv : url.substring(url.indexOf('?') + 1).split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0) q.put(kv.substring(0, eq), kv.substring(eq + 1));
		}
		return q;
	}

	static String unhex(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return new String(b, StandardCharsets.UTF_8);
	}

	synchronized String answer(String url) {
		Map<String, String> q = query(url);
		String page = url.substring(url.lastIndexOf('/', url.indexOf('?') < 0 ? url.length() : url.indexOf('?')) + 1, url.indexOf('?') < 0 ? url.length() : url.indexOf('?'));
		switch (page) {
			case "TD_Rank.asp": {
				Player me = players.get(unhex(q.getOrDefault("id", "")));
				if (me == null) return "-100|";
				Player sent = new Player();
				for (int i = 0; i < 4; i++) sent.scores[i] = Integer.parseInt(q.getOrDefault("s" + (i + 1), "0"));
				if (BY_SCORE.compare(sent, me) < 0) me.scores = sent.scores; // the best record stays
				return ranking(me, new ArrayList<>(players.values()));
			}
			case "TD_Rank_Friends.asp": {
				Player me = players.get(unhex(q.getOrDefault("id", "")));
				if (me == null) return "-100|";
				List<Player> list = new ArrayList<>();
				list.add(me);
				for (String f : me.friends) if (players.containsKey(f)) list.add(players.get(f));
				return ranking(me, list);
			}
			case "TD_AddFriend.asp":
			case "TD_DeleteFriend.asp": {
				Player me = players.get(unhex(q.getOrDefault("id", "")));
				String friend = unhex(q.getOrDefault("f_id", ""));
				if (me == null) return "UID_ERROR";
				if (page.equals("TD_DeleteFriend.asp")) return me.friends.remove(friend) ? "OK" : "UnregisteredFriend";
				if (!players.containsKey(friend)) return "UnregisteredFriend";
				if (friend.equals(me.name) || !me.friends.add(friend)) return "AlreadyFriend";
				return "OK";
			}
			case "TD_CreateID.asp": {
				String name = unhex(q.getOrDefault("uid", ""));
				String legal = name.replaceAll("[^A-Za-z0-9_]", "");
				if (legal.isEmpty()) legal = "Player";
				if (!legal.equals(name) || name.length() > 8) {
					String suggestion = legal.length() > 8 ? legal.substring(0, 8) : legal;
					for (int n = 1; players.containsKey(suggestion) || reserved.contains(suggestion.toLowerCase()); n++)
						suggestion = (legal.length() > 6 ? legal.substring(0, 6) : legal) + n;
					return "IllegalID?" + suggestion;
				}
				if (reserved.contains(name.toLowerCase())) return "DoNotUseID";
				if (players.containsKey(name)) return "AlreadyID";
				Player p = new Player();
				p.name = name;
				p.phone = q.getOrDefault("pNum", "");
				players.put(name, p);
				return "OK";
			}
			case "ValidateGiftCode.asp": {
				String code = q.getOrDefault("gKey", "") + " " + q.getOrDefault("gCode", "").trim().toUpperCase();
				if (!giftCodes.containsKey(code)) return "nothing";
				if (!usedCodes.add(code)) return "already";
				return String.valueOf(giftCodes.get(code));
			}
			default:
				return "";
		}
	}

	static final Comparator<Player> BY_SCORE = (a, b) -> {
		for (int i = 0; i < 4; i++) if (a.scores[i] != b.scores[i]) return Integer.compare(b.scores[i], a.scores[i]);
		return 0;
	};

	/** Row 0 is the asker (rank 0 while s1 is 0), then everyone with a score, best first. */
	static String ranking(Player me, List<Player> list) {
		list.removeIf(p -> p.scores[0] <= 0 && p != me);
		list.sort(BY_SCORE.thenComparing(p -> p.name));
		int myRank = 0;
		StringBuilder rows = new StringBuilder();
		int n = 0;
		for (Player p : list) {
			if (p.scores[0] <= 0) continue;
			n++;
			if (p == me) myRank = n;
			rows.append(row(n, p));
		}
		return (n + 1) + "|" + row(myRank, me) + rows;
	}

	static String row(int rank, Player p) {
		return rank + "," + p.name + "," + p.scores[0] + "," + p.scores[1] + "," + p.scores[2] + "," + p.scores[3] + "|";
	}
}
