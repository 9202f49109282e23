/*
 * Reports a purchase to a logging server over SocketBase's TCP connection on a background thread.
 * sendPurchaseLog fills price, product name and request URL, resets the 30-second deadline,
 * refreshes the Wi-Fi flag and starts run. run sends a request packet with the URL and caller id,
 * then reads replies until the socket closes or the deadline passes. A type 1 reply that matches
 * the sent sequence triggers a RECORD packet, and type 'F' ends the session. state tracks
 * progress: 1 new, 2 sent, 4 finished, -1 when the RECORD send fails.
 */
package velnerel.lib;

import android.os.SystemClock;
import android.util.Log;

import velnerel.game.td_google.GameUtil;
import velnerel.game.td_google.TD;

public final class PurchaseLogger extends SocketBase implements Runnable {
	int lastCommand;
	long lastActivity;
	String priceLabel;
	int price;
	byte[] header;
	public Thread thread;
	public int state;
	public String gameName;
	public String url;
	final String logUrl="http://203.0.113.30/AndroidPurchase/Log.asp";

	public PurchaseLogger() {
		super();
		gameName="TD_R_Google";
		priceLabel="";
		thread=null;
		header=new byte[4];
		reconnecting = false;
		state = 1;
	}

	public final void sendPurchaseLog(int price1) {
		// A negative price1 logs price 0 under the label "illegal" instead of looking up a
		// product.
		if (price1 < 0) {
			price = 0;
			priceLabel = "illegal";
		} else {
			price = TD.getPrice(price1);
			priceLabel = TD.getProductName(price1);
		}
		url = logUrl + "?gamename=" + gameName + "&price=" + price;
		resetTimeout();
		checkWifi();
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public final void run() {
		try {
			connect();
			String out = url.trim();
			String phone = loadPhoneNumber();
			// Appends the caller id as MIN, using ? or & depending on whether the URL already has
			// a query.
			out = out + (out.indexOf('?') == -1 ? "?MIN=" : "&MIN=") + phone;
			byte[] buffer = out.getBytes("euc-kr");
			int size = buffer.length;
			// Packets have a 16-byte header: type in byte 0, sequence in byte 1, id bytes from
			// byte 2, and payload length little-endian in bytes 14 and 15, with the payload after.
			// For example, a 300-byte URL gives 44 and 1, since 300 = 1*256 + 44.
			byte[] packet = new byte[(size + 16)];
			packet[0] = (byte) 1;
			sequence = (byte) (sequence + 1);
			packet[1] = sequence;
			System.arraycopy(phone.getBytes(), 0, packet, 2, phone.length());
			packet[2] = (byte) 105;
			packet[14] = (byte) (size & 255);
			packet[15] = (byte) ((size >> 8) & 255);
			System.arraycopy(buffer, 0, packet, 16, size);
			output.write(packet);
			output.flush();
			state = 2;
		} catch (Exception e1) {
			statusMessage = "\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd" + e1;
		}
		lastActivity = SystemClock.uptimeMillis();
		// The loop is bounded by the deadline set in sendPurchaseLog; replies update lastActivity
		// but do not extend that deadline.
		while (connected && !isTimedOut()) {
			try {
				// Polling available() first keeps readFully from blocking on an idle socket; with
				// nothing to read, the thread yields and loops.
				synchronized (input) {
					if (input.available() > 0) {
						readFully(header, 0, 1);
						byte command = header[0];
						lastActivity = SystemClock.uptimeMillis();
						// A lone byte 126 is a one-byte message and is skipped; any other type is
						// followed by three header bytes: the sequence, then a little-endian
						// length read by readLength.
						if (command != (byte) 126) {
							readFully(header, 1, 3);
							int m = header[1];
							short dataSize = SocketBase.readLength(header);
							lastCommand = command;
							switch (command) {
								case (byte) 1:
									// Type 1 is acted on only when its sequence byte matches the
									// one just sent. Its payload is read and discarded, and the
									// answer is a RECORD packet of price, game name and label that
									// is passed to GameUtil.encrypt before sending.
									if (m == sequence) {
										try {
											byte[] rbb = new byte[dataSize];
											input.read(rbb);
											new String(rbb, 0, dataSize, "euc-kr").trim();
											String strIN = "RECORD" + price + "@" + gameName + "@" + priceLabel;
											int iii = strIN.getBytes().length;
											byte[] byBuf = new byte[(iii + 16)];
											byBuf[0] = (byte) -126;
											byBuf[1] = (byte) 0;
											writeName(byBuf, loadPhoneNumber());
											byBuf[14] = (byte) (iii & 255);
											byBuf[15] = (byte) ((iii >> 8) & 255);
											System.arraycopy(strIN.getBytes(), 0, byBuf, 16, iii);
											GameUtil.encrypt(byBuf, 2, 12);
											output.write(byBuf);
											output.flush();
											state = 2;
										} catch (Exception e22) {
											state = -1;
										}
									}
									break;
								// 'F' marks the session finished: state becomes 4 and the socket
								// closes, which ends the loop.
								case 'F':
									byte[] un = this.header;
									state = 4;
									disconnect();
									break;
								default:
									Log.d("Network_read()", "Unknown Cmd=" + command);
									break;
							}
						}
					} else {
						Thread.yield();
					}
				}
			} catch (Exception e2) {
				// After a disconnect the loop condition exits normally; a failure while still
				// connected closes the socket and returns at once, skipping restoreWifi and the
				// thread reset below.
				if (!connected) {
					continue;
				}
				disconnect();
				return;
			}
		}
		disconnect();
		restoreWifi();
		thread = null;
	}
}
