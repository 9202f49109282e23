/*
 * Stores small records in app-private files as a byte buffer framed by a CRC and scrambled with a
 * keystream tied to the device id. Writers call open(name, true), append big-endian ints, raw
 * bytes and 32-byte strings, then call close() or save(), which stores the CRC, scrambles the
 * buffer and writes the file. Readers call open(name, false), which loads, unscrambles and checks
 * the CRC, then read values back in the order they were written. position is the shared cursor in
 * both directions and starts at 4, past the CRC.
 */
package velnerel.lib;

import android.content.Context;
import android.content.ContextWrapper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.UUID;

public final class RecordStore {
	/**
	 * Starting value for crc32: the fixed constant when version is positive, otherwise -1.
	 */
	private int checksum;
	private int[] crcTable;
	private boolean writing;
	/**
	 * Device-id bytes that drive the keystream index, so a file's scrambling depends on the device
	 * it was written on; a fixed string is used if the id cannot be built.
	 */
	private byte[] key;
	private FileInputStream input;
	private FileOutputStream out;
	private int seed;
	private int position;
	public static int version=2;
	public int bufferSize;
	public int remaining;
	String fileName;
	byte[] data;
	/**
	 * 256 bytes drawn from the shared Random after seeding it with seed, so each encrypt and
	 * decrypt uses the same sequence.
	 */
	byte[] keyStream;
	/**
	 * Shared by all instances; reseeding before each use keeps the keystream repeatable.
	 */
	static Random random = new Random();

	public RecordStore() {
		checksum=-1;
		seed=20110420;
		bufferSize=4096;
		position=0;
		writing=false;
		data=null;
		keyStream=new byte[256];
		crcTable=null;
		if (version > 0) {
			checksum = 1801680230;
		} else {
			checksum = -1;
		}
		seed = 20110420;
		try {
			key = createDeviceId().getBytes();
		} catch (Exception e) {
			key = "88Light".getBytes();
		}
	}

	/**
	 * Opens and closes the file only to test whether it exists; any failure counts as absent.
	 */
	public static boolean fileExists(String filename) {
		ContextWrapper cw = new ContextWrapper(GameView.context);
		boolean b = false;
		try {
			cw.openFileInput(filename).close();
			b = true;
		} catch (Exception e) {
			b = false;
		}
		return b;
	}

	/**
	 * Builds a UUID whose high half is the Android id hash and whose low half is the IMEI hash
	 * shifted up 32 bits, OR'd with the SIM serial hash. Concatenating with "" turns a null into
	 * "null", so hashCode is never called on null.
	 */
	public static String createDeviceId() {
		TelephonyManager tm = (TelephonyManager) GameView.context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = "" + tm.getDeviceId();
		String simSerial = "" + tm.getSimSerialNumber();
		String androidId = Settings.Secure.getString(GameView.context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return new UUID(("" + androidId).hashCode(), ((long) imei.hashCode() << 32) | simSerial.hashCode()).toString();
	}

	public static void deleteFile(String filename) {
		ContextWrapper cw = new ContextWrapper(GameView.context);
		try {
			cw.deleteFile(filename);
		} catch (Exception e) {
		}
	}

	public final boolean isAtEnd() {
		// Valid only while data is loaded; close() clears it.
		return position >= data.length;
	}

	/**
	 * Write mode only allocates a fresh bufferSize buffer and reserves 4 bytes for the CRC;
	 * nothing reaches disk until close(). Read mode loads the whole file, descrambles it, and
	 * returns false on a CRC mismatch. On success position is 4.
	 */
	public final boolean open(String name, boolean write) {
		position=0;
		writing=write;
		input=null;
		out=null;
		fileName = name;
		ContextWrapper cw = new ContextWrapper(GameView.context);
		if (write) {
			try {
				// The buffer has a fixed size, so a record must fit in bufferSize minus 4 bytes;
				// remaining is set here but the write methods do not reduce it.
				data = new byte[bufferSize];
				position = 4;
				remaining = bufferSize - position;
				return true;
			} catch (Exception e) {
				Log.d("RMS", "RMS.open():" + e.toString());
				return false;
			}
		}
		try {
			input = cw.openFileInput(name);
			// available() sizes the buffer so the whole local file is taken in one read.
			data = new byte[input.available()];
			input.read(data);
		} catch (Exception e2) {
			return false;
		}
		try {
			// Unscrambling covers the whole buffer, CRC included, before readInt takes the stored
			// CRC from bytes 0 to 3.
			remaining = data.length - 4;
			decrypt();
			int crc = readInt();
			// The CRC covers every byte after the first four; on a mismatch close() drops the
			// buffer and open reports failure.
			if (crc != crc32(data, data.length - 4, checksum)) {
				close();
				return false;
			}
			return true;
		} catch (Exception e3) {
			Log.d("RMS", "RMS.open():" + e3.toString());
			return false;
		}
	}

	public final void close() {
		// In write mode the CRC of the position-4 payload bytes goes into offset 0, then the
		// buffer is scrambled and only its first position bytes are written, replacing any
		// existing file (mode 0 is private). In read mode the stream and buffer are only released.
		// Errors are logged, not thrown.
		try {
			if (writing) {
				ContextWrapper cw = new ContextWrapper(GameView.context);
				out = cw.openFileOutput(fileName, 0);
				// The CRC is taken on the plain bytes before scrambling, matching open, which
				// unscrambles before checking.
				putInt(data, 0, crc32(data, position - 4, checksum));
				encrypt();
				out.write(data, 0, position);
				out.close();
				out = null;
				data = null;
			}
			if (input != null) {
				input.close();
				input = null;
				data = null;
			}
		} catch (Exception e) {
			Log.d("RMS", "RMS.close():" + e.toString());
		}
	}

	/**
	 * Reverses encrypt: byte i has keyStream[k & 255] subtracted, where k is the running sum of
	 * key bytes 0 through i, cycling through the key. For example, key bytes 3 then 5 give indexes
	 * 3 and 8 for the first two bytes. A version below 2 leaves data as is.
	 */
	private void decrypt() {
		if (version >= 2) {
			random.setSeed(seed);
			random.nextBytes(keyStream);
			int len = key.length;
			int key1 = 0;
			int i = 0;
			for (i = 0; i < data.length; i++) {
				byte a = data[i];
				byte b = key[i % len];
				key1 += b;
				byte keyStream1 = keyStream[key1 & 255];
				byte c = (byte) (a - keyStream1);
				data[i] = c;
			}
		}
	}

	/**
	 * Adds the same keystream bytes that decrypt subtracts; byte arithmetic wraps mod 256, so the
	 * pair round-trips given the same key and seed.
	 */
	private void encrypt() {
		if (version >= 2) {
			random.setSeed(seed);
			random.nextBytes(keyStream);
			int len = key.length;
			int key1 = 0;
			int i = 0;
			for (i = 0; i < data.length; i++) {
				byte a = data[i];
				byte b = key[i % len];
				key1 += b;
				byte keyStream1 = keyStream[key1 & 255];
				byte c = (byte) (a + keyStream1);
				data[i] = c;
			}
		}
	}

	/**
	 * Preferences-style use of a one-int record file: true when the file holds a nonzero value,
	 * def when it cannot be read. It remembers the name for setValue.
	 */
	public final boolean getBoolean(String name, boolean def) {
		if (!open(name, false))
			return def;
		boolean b = readInt() != 0;
		close();
		return b;
	}

	/**
	 * Starts a new record under the last name asked for, holding v; save() writes it.
	 */
	public final void setValue(int v) {
		// Reuses fileName from the last open, for example the one getBoolean just read.
		open(fileName, true);
		writeInt(v);
	}

	public final void save() {
		close();
	}

	public final boolean readBoolean() {
		return readInt() == 1;
	}

	public final int readInt() {
		// Big-endian: the bytes 0x00 0x00 0x01 0x02 give 258. Reading past the end of data throws
		// ArrayIndexOutOfBoundsException.
		int y = ((data[position] & 255) << 24) + ((data[position + 1] & 255) << 16) + ((data[position + 2] & 255) << 8) + (data[position + 3] & 255);
		position += 4;
		return y;
	}

	public final void readBytes(byte[] out) {
		System.arraycopy(data, position, out, 0, out.length);
		position += out.length;
	}

	public final String readString() {
		// Strings occupy a fixed 32 bytes; trim strips the zero padding left by writeString.
		byte[] tmp = new byte[32];
		readBytes(tmp);
		return new String(tmp).trim();
	}

	public final void writeFlag() {
		writeInt(1);
	}

	public final void writeInt(int x) {
		putInt(data, position, x);
		position += 4;
	}

	private static void putInt(byte[] out, int offset, int x) {
		out[offset + 3] = (byte) (x & 255);
		out[offset + 2] = (byte) ((x >> 8) & 255);
		out[offset + 1] = (byte) ((x >> 16) & 255);
		out[offset + 0] = (byte) ((x >> 24) & 255);
	}

	public final void writeBytes(byte[] bytes) {
		System.arraycopy(bytes, 0, data, position, bytes.length);
		position += bytes.length;
	}

	public final void writeString(String str) {
		byte[] tmp = new byte[32];
		// Encodes with the platform charset and zero-pads to 32 bytes; an encoding longer than 32
		// bytes makes the copy throw.
		System.arraycopy(str.getBytes(), 0, tmp, 0, str.getBytes().length);
		writeBytes(tmp);
	}

	/**
	 * Table-driven CRC over len bytes starting at buf[4], which skips the stored CRC. The
	 * 256-entry table is built once per instance on the first call, the caller supplies the
	 * starting value, and the result is complemented.
	 */
	private int crc32(byte[] buf, int len, int crc) {
		int i = 0;
		if (crcTable == null) {
			crcTable = new int[256];
			for (int i2 = 0; i2 < 256; i2++) {
				int x = i2;
				for (int j = 0; j < 8; j++) {
					if ((x & 1) == 1) {
						x = (x >>> 1) ^ -306674912;
					} else {
						x >>>= 1;
					}
				}
				crcTable[i2] = x;
			}
		}
		for (i = 0; i < len; i++) {
			crc = (crcTable[(crc ^ buf[i + 4]) & 255]) ^ (crc >>> 8);
		}
		return ~crc;
	}
}
