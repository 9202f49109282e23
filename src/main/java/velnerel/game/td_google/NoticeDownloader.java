/*
 * Fetches one notice file on a background thread. run() connects, sends a single framed request
 * for a fixed path, then passes incoming packets through readChunk into buffer until a zero-length
 * packet ends the transfer. On completion status is 3, and status2 records whether any text
 * arrived; failure or timeout sets status to -1. The notice bytes remain in buffer for the caller.
 */
package velnerel.game.td_google;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import velnerel.lib.SocketBase;

public final class NoticeDownloader extends SocketBase implements Runnable
{
	public Thread worker;
	byte[]header = new byte[4];
	int cmd,totalReceived;
	String path;
	boolean awaitingHeader = true;
	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	byte[]chunk;
	int chunkReceived;
	/**
	 * 0 until the transfer ends; then 2 for an empty notice and 3 when buffer holds content.
	 */
	public int status2;
	
	public final void start()
	{
		this.checkWifi();
		this.resetTimeout();
		this.worker = new Thread(this);
		this.worker.start();
	}
	
	@Override
	public final void run()
     {
		try
		{
			this.connect();
			
			this.path = "bfp://d:\\_bft\\ToyDefender\\Notice.txt";
			byte[] data = this.path.trim().getBytes("euc-kr");
			int len = data.length;
			byte[] buf = new byte[len + 16];
			
			buf[0] = -123;
			buf[1] = ++this.sequence;
			
			// The phone number is sent as it stands; this class never loads it.
			byte[] pn = this.phoneNumber.getBytes();
			System.arraycopy(pn, 0, buf, 2, this.phoneNumber.length());
			buf[14] = (byte)(len & 0xFF);
			buf[15] = (byte)((len >> 8) & 0xFF);
			System.arraycopy(data, 0, buf, 16, len);
			
			GameUtil.encrypt(buf, 2, 12);
			GameUtil.encrypt(buf, 16, len);
			
			this.output.write(buf);
			this.output.flush();
			this.status = 2;
			this.buffer.reset();
		}
		catch (Exception ex)
		{
			this.status = -1;
		}    		
    		
    		while (this.connected)
    		{
    			if (!this.isTimedOut())
    			{
    				try
    				{
    					synchronized (this.input)
    					{
    						if (this.input.available() > 0)
    						{
    							// A positive result means the closing zero-length packet was read,
    							// so buffer holds the complete notice.
    							if (readChunk() > 0)
    							{
    								this.resetTimeout();
    								// Clearing connected makes this pass the last one through the
    								// loop.
    								this.connected = false;
    								this.status = 3;
    								this.status2 = 2;
    								try
    			    				{
    			    					if (this.buffer.size() > 0) this.status2 = 3;
    			    				}
    			    				catch (Exception e)
    			    				{
    			    					System.out.println(e.getMessage());
    			    					this.status = -1;
    			    				}
    							}
    						}
    						else
    						{
    							Thread.yield();
    						}
    					}
    				}
    				catch (Exception e)
    				{
    					if (this.connected)
    					{
    						this.status = -1;
    						this.disconnect();
    						break;
    					}
    				}
    			}
    			else
    			{
    				// A timeout leaves status2 at whatever it held, so an unfinished transfer
    				// never reports 2 or 3.
    				this.status = -1;
    				break;
    			}
    		} 
    		
    		this.disconnect();
    		this.restoreWifi();
    		this.worker = null;
    }
	
	
	// Returns 0 while payload data is being buffered, the command once an empty packet ends the transfer
	private int readChunk() throws IOException
	{
		// Works like the header step in FileDownloader: a first byte of 126 is consumed alone and
		// skipped.
		if (this.awaitingHeader)
		{
			this.readFully(this.header, 0, 1);
			if (this.header[0] == 126) return 0;
			readFully(this.header, 1, 3);
			this.awaitingHeader = false;
		}
			
		byte cmd = this.header[0];
		byte seq = this.header[1];
		short len = this.readLength(this.header);
		
		this.cmd = cmd;
		
		switch (cmd)
		{  			
		case 1:
			if (len == 0)
			{
				this.awaitingHeader = true;
			}
			else
			{
				// Data packets do not reset the timeout here, so the whole notice must arrive
				// within one timeout period counted from start().
				if (seq == this.sequence)
				{
					try
					{
						int available = this.input.available();
						this.chunkReceived += available;
						if (len <= this.chunkReceived)
						{
							// With len 800, a call that sees 300 bytes followed by one that sees
							// 600 reads 600 - 100 = 500 the second time, leaving the following
							// header in the stream.
							int bytesToRead = available - (this.chunkReceived - len);
							this.awaitingHeader = true;
							this.chunkReceived = 0;
							available = bytesToRead;
						}
						this.chunk = new byte[available];
						this.input.read(this.chunk);
						this.buffer.write(this.chunk);
						this.totalReceived += this.chunk.length;
						this.chunk = null;
						return 0;
					}
					catch (IOException localIOException)
					{
						// A failed read ends the transfer as a failure, not with what has arrived.
						this.status = -1;
						cmd = 0;
						this.disconnect();
					}
				}
			}
			break;
		default: 
			Log.d("Network_read()", "Unknown Cmd=" + cmd);
			this.status = -1;
			cmd = 0;
			this.disconnect();
		}
		return cmd;
	}
	}
