/*
 * Handles the device side of a TCP client. It resolves a caller id from the line number or a
 * device id, chooses between Wi-Fi and mobile data, opens and closes the socket, and provides
 * header helpers. checkWifi sets the static wifiAvailable flag, which connect later reads to
 * decide which network must be up; connect throws if that network is not available. resetTimeout
 * and isTimedOut give callers a 30-second wall-clock deadline. readLength and writeName read and
 * fill fields of the 16-byte packet header that subclasses build.
 */
package velnerel.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

/**
 * Base for one TCP connection to the game server (serverHost, serverPort). Subclasses call
 * connect(), read with readFully and end with disconnect(). wifiManager and wifiAvailable are
 * static and shared by every instance.
 */
public class SocketBase {
	public DataInputStream input;
	public DataOutputStream output;
	public String[] fields = new String[2];
	public String phoneNumber = "";
	public String normalizedNumber = "";
	public int status;
	static WifiManager wifiManager;
	/**
	 * Wi-Fi state at construction, which restoreWifi puts back.
	 */
	protected boolean wifiWasEnabled;
	protected boolean connected = false;
	static boolean wifiAvailable = true;
	boolean reconnecting = false;
	Socket socket;
	private long deadline = 0;
	/**
	 * A subclass increments it before each request; as a byte it wraps from 127 to -128.
	 */
	protected byte sequence = 0;
	private boolean enabled = true;
	String statusMessage;
	// The game server's address; the system properties td.server.host and td.server.port, where
	// set, take the place of its host and port.
	String serverHost = System.getProperty("td.server.host", "203.0.113.24");
	int serverPort = Integer.getInteger("td.server.port", 17430);

	/**
	 * GameView.context must be set before construction; the constructor resolves the caller id and
	 * caches the WifiManager once for all instances.
	 */
	public SocketBase() {
		loadPhoneNumber();
		if (wifiManager == null) {
			wifiManager = (WifiManager) GameView.context.getSystemService(Context.WIFI_SERVICE);
		}
		wifiWasEnabled = wifiManager.isWifiEnabled();
	}

	/**
	 * Returns the trimmed line number with a leading +82 turned into 0, or else a device id, or
	 * "NoMin" when neither can be had; normalizedNumber receives a shortened form.
	 */
	public final String loadPhoneNumber() {
		try {
			phoneNumber = ((TelephonyManager) GameView.context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		} catch (SecurityException e) {
			// Without the phone permission (granted at run time since Android 6) the device id serves.
			phoneNumber = null;
		}
		// A missing or empty number falls back to the device id for both fields.
		if (phoneNumber == null || phoneNumber.length() <= 0) {
			try {
				normalizedNumber = phoneNumber = RecordStore.createDeviceId();
				return phoneNumber;
			} catch (Exception e00) {
				phoneNumber = "NoMin";
				normalizedNumber = "NoMin";
				return "NoMin";
			}
		}
		phoneNumber = phoneNumber.trim();
		// Only a number starting with +82 is rewritten; for example, +821012345678 becomes
		// 01012345678.
		if (phoneNumber.indexOf("+82") == 0) {
			phoneNumber = phoneNumber.replace("+82", "0");
		}
		// For numbers longer than 10 characters, the fourth character is dropped if it is 0,
		// otherwise the first one is. For example, 01012345678 gives 1012345678, and 01001234567
		// gives 0101234567.
		if (phoneNumber != null && phoneNumber.length() > 10) {
			if (phoneNumber.charAt(3) == '0') {
				normalizedNumber = phoneNumber.substring(0, 3) + phoneNumber.substring(4);
			} else {
				normalizedNumber = phoneNumber.substring(1);
			}
		} else {
			normalizedNumber = phoneNumber;
		}
		return phoneNumber;
	}

	/**
	 * Returns whether Wi-Fi is available and switched on, and stores the same answer in
	 * wifiAvailable; a missing or unavailable Wi-Fi network gives false.
	 */
	public static boolean checkWifi() {
		boolean wifiEnabled;
		ConnectivityManager connectivity = (ConnectivityManager) GameView.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
			NetworkInfo networkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkInfo == null || !networkInfo.isAvailable()) {
				wifiAvailable = false;
				return false;
			}
			if (wifiManager == null) {
				wifiManager = (WifiManager) GameView.context.getSystemService(Context.WIFI_SERVICE);
			}
			wifiEnabled = wifiManager.isWifiEnabled();
			wifiAvailable = wifiEnabled;
		} else {
			wifiEnabled = false;
			wifiAvailable = false;
		}
		return wifiEnabled;
	}

	/**
	 * The network is chosen by wifiAvailable: when it is set, Wi-Fi must be available and is made
	 * the preferred network; otherwise mobile data must be available. Any failure, the socket's
	 * included, is rethrown unchecked with connected left false, so callers catch it as a plain
	 * Exception.
	 */
	protected final void connect() {
		try {
			connected = false;
			if (wifiAvailable) {
				ConnectivityManager manager = (ConnectivityManager) GameView.context.getSystemService(Context.CONNECTIVITY_SERVICE);
				statusMessage = "WiFi\ufffd\ufffd\ufffd\ufffd  \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.";
				if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
					NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (networkInfo == null || !networkInfo.isAvailable()) {
						throw new Exception();
					}
					manager.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
				} else {
					throw new Exception();
				}
			} else {
				ConnectivityManager manager = (ConnectivityManager) GameView.context.getSystemService(Context.CONNECTIVITY_SERVICE);
				statusMessage = "3G\ufffd\ufffd\ufffd\ufffd  \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.";
				if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_MOBILE)) {
					NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					if (networkInfo == null || !networkInfo.isAvailable()) {
						throw new Exception();
					}
				} else {
					throw new Exception();
				}
			}
			// The socket opens only after the network check passes; connected turns true last,
			// once both streams exist.
			socket = new Socket(serverHost, serverPort);
			input = new DataInputStream(socket.getInputStream());
			output = new DataOutputStream(socket.getOutputStream());
			connected = true;
		} catch (Throwable throwable) {
			// rethrowUnchecked throws and never returns; the throw keyword only ends this path for
			// the language's reachability rules.
			throw rethrowUnchecked(throwable);
		}
	}

	public final void restoreWifi() {
		wifiManager.setWifiEnabled(wifiWasEnabled);
	}

	public final void disconnect() {
		// Closes whatever is open and ignores close errors, then clears the references, so a
		// repeated call only resets the flags.
		connected = false;
		try {
			if (output != null) {
				output.close();
			}
			if (input != null) {
				input.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
		}
		input = null;
		output = null;
		socket = null;
		reconnecting = false;
	}

	public final void resetTimeout() {
		// The deadline uses wall-clock time, 30 000 ms from now.
		deadline = System.currentTimeMillis() + 30000;
	}

	public final boolean isTimedOut() {
		return System.currentTimeMillis() > deadline;
	}

	/**
	 * Loops because a single read may return fewer bytes than asked; end of stream before length
	 * bytes arrive throws EOFException.
	 */
	protected final void readFully(byte[] buffer, int offset, int length) throws IOException {
		int pos = 0;
		while (pos < length) {
			int bytesRead = input.read(buffer, offset + pos, length - pos);
			if (bytesRead == -1) {
				throw new EOFException();
			}
			pos += bytesRead;
		}
	}

	/**
	 * The length is little-endian in header bytes 2 and 3, so 0x2C then 0x01 gives 300; because of
	 * the cast to short, values of 32768 and above come out negative.
	 */
	public static short readLength(byte[] buffer) {
		return (short) (((buffer[3] & 0xff) << 8) | (buffer[2] & 0xff));
	}

	/**
	 * Zeroes bytes 2 to 13, then copies up to 12 bytes of the name there, truncating longer names;
	 * a null or empty name leaves the field zeroed.
	 */
	public static void writeName(byte[] buffer, String name) {
		for (char i = 0; i < 12; i++) {
			buffer[i + 2] = 0;
		}
		if (name != null && name.length() > 0) {
			byte[] nameBytes = name.getBytes();
			System.arraycopy(nameBytes, 0, buffer, 2, Math.min(12, nameBytes.length));
		}
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
