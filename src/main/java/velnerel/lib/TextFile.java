/*
 * Holds text in a StringBuffer and reads it through the shared cursor pos. Text comes from an
 * asset (a decrypted .mtx, else a .txt) or is set directly. Entries start with '<', an id and
 * optional '+' numbers. seekEntry finds an entry and stores its numbers; readLine, readTagContent
 * and wrapText then work from pos up to the next '<'.
 */
package velnerel.lib;

import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Random;

import velnerel.game.td_google.GameUtil;

public final class TextFile
{
	/**
	 * Chosen by loadStage's type: loadStage(1, 12) tries txtStage/12.mtx, and only if that fails,
	 * txtStage/12.txt.
	 */
	public static String[] folders = new String[]{"txtDlg/", "txtStage/"};
	
	public int length;
	public int pos; // Current position pointer for the buffer
	public StringBuffer buffer;
	/**
	 * While choosing at random, seekEntry keeps matching tag positions here, then replaces them
	 * with the tag's numbers; getValue narrows them to int.
	 */
	private long values[];
	
	/**
	 * True by default, so seekEntry takes the first matching tag; false makes it pick one at
	 * random.
	 */
	boolean firstOnly;

	public TextFile()
	{
		firstOnly = true;
		buffer = null;
		values = new long[30];
	}
	
	public final void reset()
	{
		buffer = new StringBuffer();
		length = 0;
		pos = 0;
	}
	
	private boolean readTextFile(String file)
	{
	    byte[] bytes;
	    try
	    {
	    	InputStream is = PackedImageReader.openAssetStream(file);
	    	// On any exception it logs and returns false, leaving pos unchanged.
	    	int len = is.available();
	    	bytes = new byte[len];
	    	is.read(bytes);
	    	is.close();
	    	buffer = new StringBuffer(new String(bytes, 0, len, "UTF-8"));
	    	stripCarriageReturns();
	    	ensureTrailingNewline();
	    }
	    catch (Exception e)
	    {
	    	Log.d("TextFile","Ooops .. Error openning file " + file);
	        return false;
	    }
	    pos = 0;
	    return true;
	}
	
	// Remove the \r of every \r\n pair
	public final void stripCarriageReturns()
	{
		int i = 0;
		while (true)
		{
			i = buffer.indexOf("\r\n", i);
			if (i < 0)
				break;
			// After the \r is deleted, i++ steps past the \n that slid into place at i.
			buffer.deleteCharAt(i++);
		}
	}
	
	// Loads an encrypted .mtx file, falling back to a plain .txt file
	public final boolean loadStage(int type, int num)
	{
		String filename = folders[type] + Integer.toString(num);
		return (readMtxFile(filename + ".mtx") ||
				readTextFile(filename + ".txt"));
	}
	
	// Loads and decrypts a .mtx file
	private boolean readMtxFile(String file)
	{
	    byte[] bytes;
	    try
	    {
	    	InputStream is = PackedImageReader.openAssetStream(file);
	    	int len = is.available();
	    	bytes = new byte[len];
	    	is.read(bytes);
	    	is.close();
	    	
			// GameUtil.decrypt works on the array before it is decoded as UTF-8.
			GameUtil.decrypt(bytes, bytes.length);
	    	
	    	buffer = new StringBuffer(new String(bytes, 0, len, "UTF-8"));
	        stripCarriageReturns();
	    	ensureTrailingNewline();
	    }
	    catch (Exception e)
	    {
	    	Log.d("TextFile","Ooops .. Error openning file " + file);
	        return false;
	    }	    
	    
	    pos = 0;
	    return true;
	}
	
	// Replaces the buffer with the given UTF-8 bytes
	public final void setBytes(byte data[])
	{
		// An empty array keeps the old text; otherwise the text is trimmed and, unlike setText,
		// gets no trailing newline.
		if (data.length > 0)
		{
			if (buffer == null)
				reset();
			else
			{
				length = 0;
				pos = 0;
			}
			buffer.setLength(0);
			String content;
			try
			{
				content = new String(data, 0, data.length, "UTF-8").trim();
				buffer.insert(pos, content);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			length = buffer.length();
		}
	}
	
	public final void setText(String data)
	{
		this.reset();
		buffer.insert(pos, data);
		length = buffer.length();
		ensureTrailingNewline();
	}
	
	private void ensureTrailingNewline()
	{
		// length is resynced first; an empty buffer stays empty.
		length = buffer.length();
		if (length > 0)
		{
			if (buffer.lastIndexOf("\n") != (length - 1))
			{
				buffer.append('\n');
				length++;
			}
		}
	}
	
	public final int getValue(final int n)
	{
		return (int)values[n];
	}
	
	public final void setValue(final int n, final int value)
	{
		values[n] = value;
	}
	
	/**
	 * Reads up to a '+', '\n', '>' or '&' and leaves pos there, or unchanged if the end comes
	 * first. Other non-digits are skipped and any '-' negates. At i=1 of "<12+3" it returns 12
	 * with pos 3.
	 */
	private long parseNumber(final int i)
	{
		boolean negative = false;
		long retVal = 0;
		int c;
		
		for (int j = i; j < length; j++)
		{
			c = buffer.charAt(j);
			
			if ((c == '+') || (c == '\n') || (c == '>') || (c == '&'))
			{
				pos = j;
				break;
			}
			if (c == '-')
				negative=true;
			if ((c >= '0') && (c <= '9'))
			{
				c -= '0';
				retVal = retVal * 10 + c;
			}
		}
		if (negative)
			return -retVal;
		return retVal;
	}
	
	/**
	 * Reads only consecutive digits, returns 0 if there are none and leaves pos untouched: "42x"
	 * gives 42.
	 */
	private int parseDigits(final int i)
	{
		int retVal = 0;
		int c;
		
		for (int j = i; j < length; j++)
		{
			c = buffer.charAt(j);
			if ((c < '0') || (c > '9'))
				break;
			c -= '0';
			retVal = retVal * 10 + c;
		}
		return retVal;
	}
	
	/**
	 * At a newline, pos stops one before it, so skipToNextLine still finds that newline.
	 */
	private boolean seekPlus()
	{
		char c;
		int i = pos;
		
		while (i < length)
		{
			c = buffer.charAt(i);			
			if (c == '\n')
			{
				pos = i - 1;
				return false;
			}
			if (c == '+')
			{
				pos = i + 1;
				return true;
			}
			i++;
		}
		pos = i;
		return false;
	}
	
	private void skipToNextLine()
	{
		int n = pos;

		// Seek to the next line
		n = buffer.indexOf("\n", n);
		if (n >= 0)
			pos = n + 1;
	}
	
	// Scan for # of \n until next '<'-tag
	public final int countLinesUntilTag(int start)
	{
		// For example, "a\nb\n<" counted from 0 gives 2.
		int n = start;
		int lineCount = 0;
		char c;
		while (n < length)
		{
			c = buffer.charAt(n);			
			if (c == '\n')
				lineCount++;
			if (c == '<')
				break;
			n++;
		}		
		return lineCount;
	}
	
	// Finds the entry tagged <id_, reads its +values and moves past the tag line
	public final boolean seekEntry(final int id_)
	{
		boolean retVal = false;
		int i = 0, matchCount = 0;
		// A negative id just rewinds pos and keeps values.
		if (id_ < 0)
		{
			pos = 0;
			retVal = true;
		}
		else
		{
			if ((id_ >= 0) && (buffer.length() != 0))
			{
				while (true)
				{
					i = buffer.indexOf("<", i);
					if (i < 0)
					{
						// Math.abs(nextInt() % matchCount) lies in 0..matchCount-1 and indexes a
						// stored '<' position.
						if (firstOnly)
							i = -1;
						else if (matchCount > 0)
							i = (int)(values[Math.abs(new Random(Calendar.getInstance().getTime().getTime()).nextInt() % matchCount)]);
						else
							i = -1;
						
						break;
					}
					i++;
					if (parseNumber(i) == id_)
					{
						if (firstOnly)
						{
							i -= 1;
							break;
						}
						// values has 30 slots, so at most 30 matches fit.
						values[matchCount++] = i - 1;
					}
				}
			}
			// On an empty buffer i stays 0, so this path returns true with pos 0.
			pos = i;
			if (pos != -1)
			{
				for (int idx = 0; idx < values.length; ++idx)
					values[idx] = 0;
				
				int j = 0;
				// For "<5+10+-2\n" this reads 10 then -2, and skipToNextLine leaves pos after the
				// line.
				while (seekPlus())
				{
					values[j++] = parseNumber(pos);
				}
				skipToNextLine();
				retVal = true;
			}
			else
			{
				retVal = false;
				pos = 0;
			}
		}
		return retVal;
	}
	
	private boolean insertNewline(final int index)
	{
		buffer.insert(index, '\n');
		length++;
		return true;
	}
	
	// Counts the lines the text up to the next tag needs at the given width, optionally inserting the breaks
	public final int wrapText(int maxWidth_, int charWrap, int maxLines, boolean insertBreaks)
	{
		BitmapCanvas screen = GameView.screen;
		
		// pos is not moved. Scanning stops at '<', at the end, or when lineNo passes maxLines (0
		// means no limit), and the method returns the number of line ends it counted.
		int indentSpaces = 0, lines = 0, i = pos;
		int lineNo=0;
		char ch;
		float currentWidth = 0.0f;
		boolean bAmpSymbol = false;
					
		while (i < length)
		{
			if (!((maxLines == 0) || (lineNo <= maxLines)))
				break;
			
			ch = buffer.charAt(i);
			
			if (ch == '<')
				break;
			// lines drops by charWrap at each line end; at 0 or below, the &h/&V indent is
			// cleared.
			if (ch == '\n')
			{
				lineNo++;
				lines -= charWrap;
				if (lines <= 0)
				{
					indentSpaces = 0;
					currentWidth = 0.0f;
				}
				else
					currentWidth = 0.0f;
			}
			else 
			if (ch == '&')
			{
				// The first '&' reads a code from the next character, and text goes unmeasured
				// until the closing '&' flips the flag back.
				if (bAmpSymbol)
					bAmpSymbol = false;
				else
					bAmpSymbol = true;
				if (bAmpSymbol)
				{
					switch (buffer.charAt(i + 1))
					{
						default: break;
						case 'h':
							indentSpaces = parseDigits(i + 2);
							currentWidth = 0;
							break;
						case 'v':
							lines = parseDigits(i + 2);
							break;
						case 'V':
							indentSpaces += 4;
							lines = parseDigits(i + 2);
							break;
						// When lines > 0, emits breaks until lines runs out, then skips past the
						// code.
						case 'n':
						{
							if (lines > 0)
							{
								while (lines > 0)
								{
									if (insertBreaks)
									{
										i++;
										insertNewline(i - 1);
									}									
									lines -= charWrap;
									lineNo++;
								}
								indentSpaces = 0;
								lines = 0;
								i += 2;
								currentWidth = 0.0f;
								bAmpSymbol = false;
							}
							break;
						}
						case 's':
						{
							currentWidth += parseDigits(i + 2) * 1;
							break;
						}
						case 't':
						{
							currentWidth = parseDigits(i + 2) * screen.charWidth;
							break;
						}
						case ',':
						case '&':
						case '.':
						{
							currentWidth += screen.measureChar(buffer.charAt(i + 1));
							break;
						}
					}
				}
			}
			else
			{
				if ((ch == '%') || (bAmpSymbol))
					;
				else
				{
					currentWidth += screen.measureChar(ch);
					// If each character measures 10, with maxWidth_ 100 and no indent, the 11th
					// character reaches 110 and wraps.
					if ((currentWidth + indentSpaces) > maxWidth_)
					{
						if (insertBreaks)
						{
							insertNewline(i);
							// Stepping back lets the next pass meet the inserted \n and count the
							// line.
							i--;
						}
						else
						{
							lineNo++;
							lines -= charWrap;
							if (lines <= 0)
							{
								indentSpaces = 0;
							}
							i--;
							currentWidth = 0.0f;
						}
					}
				}
			}
			i++;
		}
		return lineNo;
	}
	
	public final String readTagContent()
	{
		String buf = null;
		// Returns null when no text lies before the next '<', and leaves pos on the '<'.
		int i = buffer.indexOf("<", this.pos);
		if (i<0)
			i = buffer.length(); // no tag left: read to the end
		if (this.pos < i)
			buf = buffer.substring(this.pos, i);
		this.pos = i;
		return buf;
	}
	
	public final void replaceRange(String buf, int a, int b)
	{
		// pos is not adjusted for the change.
		buffer.replace(a, b, buf);
		ensureTrailingNewline();
	}
	
	public final String readLine()
	{
		int a, b;
		String buf = null;
		final int start = pos;
		a = pos;
		// Returns null at the end, on a '<', or when a '<' comes before the newline ("ab<c\n", pos
		// unchanged); with no newline left, the rest of the buffer is returned.
		if ((pos < length) && (buffer.charAt(a) != '<'))
		{
			b = buffer.indexOf("<", pos);			
			a = buffer.indexOf("\n", pos);
			if (a >= 0)
			{
				if ((b < 0) || (b >= a))
				{
					b = a;
					buf = buffer.substring(pos, b);
					pos = b + 1; // linefeed
				}
			}
			else
			{
				pos = length; // end of file
				buf = buffer.substring(start);
			}
		}
		return buf;
	}
	
	@Override
	public final String toString()
	{
		return buffer.toString();
	}
}
