/*
 * Reads numbered entries from a .msr pack, either an app asset (language folder first, then en) or
 * a file in app storage. It can recolour a PNG entry's palette before decoding it into a
 * SpriteImage. Opening reads a little-endian entry count and offset table; entry i spans
 * offsets[i] up to offsets[i + 1]. One stream stays open, and position tracks where it is, so
 * reads in ascending order only skip forward while a backward read reopens the source. Recolouring
 * is driven by paletteMode, paletteKeys, paletteValues and tintColor.
 */
package velnerel.lib;

import android.content.ContextWrapper;

import java.io.IOException;
import java.io.InputStream;

import velnerel.game.td_google.Component;
import velnerel.game.td_google.GameUtil;

public final class PackedImageReader {
	InputStream stream = null;
	int[] offsets = null;
	int position = 0;
	int count = 0;
	String fileName = "";
	int currentIndex = -1;
	int paletteSize;
	int[] paletteKeys;
	int[] paletteValues;
	int paletteMode = 0;
	int tintColor;
	boolean fromFile;
	boolean retrying;

	private int[] crcTable = GameUtil.crcTable;
    static boolean loaded = false;
	
	/**
	 * Opening the name that is already open does nothing. On failure fileName is cleared and false
	 * is returned. The first int is the entry count, and one more offset than that is read so that
	 * the last entry has an end.
	 */
	public final boolean openAsset(String fileName) {
		boolean result = true;
		if (!(fileName + ".msr").equals(this.fileName)) {
			if (stream != null)
				close();
			this.fileName = fileName + ".msr";
			fromFile = false;
			
			try {
				stream = PackedImageReader.openAssetStream(this.fileName);
				count = this.readLittleEndianInt() + 1;
				offsets = new int[count];
				
				for (int i = 0; i < count; i++) {
					offsets[i] = this.readLittleEndianInt();
				}
			} catch (Exception e) {
				this.fileName = null;
				result = false;
				return result;
			}
			// position is taken to be offsets[0], so the first entry is expected to start right
			// after the offset table.
			this.position = offsets[0];
		}
		return result;
	}

	/**
	 * Falls back to the en folder when the language-specific asset cannot be opened. If that also
	 * fails, the IOException reaches the caller.
	 */
	public static InputStream openAssetStream(String assetName) throws IOException {
		String lang = LanguageManager.getInstance().getLanguageCode();
		InputStream is = null;
		String asset = lang + "/" + assetName;
		try {
			is = GameView.context.getAssets().open(asset);
		} catch (Exception e) {
		}

		if (is == null) {
			asset = "en/" + assetName;
			is = GameView.context.getAssets().open(asset);
		}
		return is;
	}

	/**
	 * Same layout as openAsset, but reads from the app's private files, so later rewinds in
	 * readChunk reopen the file there.
	 */
	public final boolean openFile(String fileName) {
		boolean result = true;
		if (!(fileName + ".msr").equals(this.fileName)) {
			if (stream != null)
				close();
			this.fileName = fileName + ".msr";
			fromFile = true;
			try {
				ContextWrapper cw = new ContextWrapper(GameView.context);
				stream = cw.openFileInput(this.fileName);
				count = this.readLittleEndianInt() + 1;
				offsets = new int[count];
				for (int i = 0; i < count; i++) {
					offsets[i] = this.readLittleEndianInt();
				}
			} catch (Exception e) {
				this.fileName = null;
				result = false;
				return result;
			}
			this.position = offsets[0];
		}
		return result;
	}

	private void readChunk(int index, byte[] buffer) {
		try {
			// Moves forward by skipping. Going backward reopens the file from app storage or the
			// assets, wherever it was opened from.
			if (position <= offsets[index]) {
				if (position < offsets[index])
					stream.skip(offsets[index] - position);
			} else {
				stream.close();
				stream = null;
				stream = fromFile ? new ContextWrapper(GameView.context).openFileInput(fileName) : PackedImageReader.openAssetStream(fileName);
				stream.skip(offsets[index]);
			}
			// position moves to the end of this entry, which is the start of the next, so a
			// following read of index + 1 needs no skip. Errors are swallowed and leave the buffer
			// as it was.
			stream.read(buffer);
			position = offsets[index + 1];
		} catch (Exception e) {
		}
	}

	public final SpriteImage loadImage(int index) {
		SpriteImage image = null;
		try {
			// Out-of-range indexes return null.
			if (index < count - 1) {
				byte[] chunk = new byte[offsets[index + 1] - offsets[index]];
				readChunk(index, chunk);

				// Recolours the PNG palette and rewrites the PLTE chunk CRC.
				if (paletteMode != 0) {
					byte[] plte = "PLTE".getBytes();
					int offset;

					search:
					for (offset = 0; ; offset++) {
						if (offset >= chunk.length) {
							offset = -1;
							break;
						}
						int i = 0;
						do {
							if (chunk[offset + i] != plte[i])
								continue search;
							i++;
						} while (i != plte.length);

						break;
					}
					
					
					// The four bytes before the chunk type hold its data length, and each RGB
					// entry takes three bytes.
					int total = readBigEndianInt(chunk, offset - 4) / 3;
					int chunkOffset = offset + 4;
					for (int i = 0; i < total; i++) {
						// Reads four bytes and drops the last one, leaving the entry's 24-bit RGB.
						int color = (readBigEndianInt(chunk, chunkOffset)) >>> 8;
						boolean replaced = false;
						for (int j = 0; j < paletteSize; j++) {
							if (color == paletteKeys[j]) {
								chunk[chunkOffset] = (byte) ((paletteValues[j] >>> 16) & 0xff);
								chunk[chunkOffset + 1] = (byte) ((paletteValues[j] >>> 8) & 0xff);
								chunk[chunkOffset + 2] = (byte) (paletteValues[j] & 0xff);
								replaced = true;
								break;
							}
						}
						if (!replaced && paletteMode > 0) {
							if (paletteMode == 2) {
								// Plain average of the three channels: 0x306090 becomes (48 + 96 +
								// 144) / 3 = 96, which is 0x606060.
								int gIntensity = (((color >>> 16) & 0xff) + ((color >>> 8) & 0xff) + (color & 0xff)) / 3;
								chunk[chunkOffset] = (byte) gIntensity;
								chunk[chunkOffset + 1] = (byte) gIntensity;
								chunk[chunkOffset + 2] = (byte) gIntensity;
							} else {
								chunk[chunkOffset] = (byte) ((tintColor >>> 16) & 0xff);
								chunk[chunkOffset + 1] = (byte) ((tintColor >>> 8) & 0xff);
								chunk[chunkOffset + 2] = (byte) (tintColor & 0xff);
							}
						}
						chunkOffset += 3;
					}
					// Computes the standard PNG CRC-32 over the chunk type and data, starting from
					// all ones and inverted at the end. The result is written big-endian right
					// after the data so the decoder accepts the edited chunk.
					int crc = -1;
					chunkOffset = total * 3 + 4;
					for (int i = 0; i < chunkOffset; i++)
						crc = crcTable[(crc ^ chunk[i + offset]) & 0xff] ^ (crc >>> 8);
					crc = ~crc;
					chunkOffset = total * 3 + offset + 4;
					chunk[chunkOffset + 3] = (byte) (crc & 0xff);
					chunk[chunkOffset + 2] = (byte) ((crc >> 8) & 0xff);
					chunk[chunkOffset + 1] = (byte) ((crc >> 16) & 0xff);
					chunk[chunkOffset + 0] = (byte) ((crc >> 24) & 0xff);
				}
				image = SpriteImage.fromBytes(chunk, chunk.length);
			}
		} catch (OutOfMemoryError e) {
			// Releases the sprite sheet and retries the same index once; if memory is still short,
			// the image stays null.
			if (!retrying) {
				retrying = true;
				Component.spriteSheet.clear();
				image = loadImage(index);
				retrying = false;
				System.gc();
			}
		}
		return image;
	}

	/**
	 * Returns the raw entry bytes, or null when index is out of range.
	 */
	public final byte[] readBytes(int index) {
		byte[] chunk = null;
		if (index < count - 1) {
			chunk = new byte[offsets[index + 1] - offsets[index]];
			readChunk(index, chunk);
		}
		return chunk;
	}
	
	private static int readBigEndianInt(byte[] data, int offset) {
		 return ((data[offset] & 0xFF) << 24) + ((data[offset + 1] & 0xFF) << 16) + ((data[offset + 2] & 0xFF) << 8) + (data[offset + 3] & 0xFF);
	}

	/**
	 * Assembles four bytes low byte first: 0x10, 0x00, 0x00, 0x00 gives 16.
	 */
	private int readLittleEndianInt() throws IOException {
		int result = 0;
		for (int i = 0; i < 4; i++)
			result |= stream.read() << (i * 8);
		return result;
	}

	/**
	 * Clearing fileName makes the next open call reload the pack, even under the same name.
	 */
	public final void close() {
		if (stream != null) {
			offsets = null;
			try {
				stream.close();
			} catch (Exception ex) {
			}
			stream = null;
			this.fileName = null;
		}
	}
}
