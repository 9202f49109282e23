/*
 * Sends one ranking or friend request on a background thread and parses the reply. configure()
 * chooses requestType, the user id, the key base and the values to send, and start() then launches
 * run(). Type 0 sends self's four values to the rank URL, type 1 queries the friends URL, and
 * types 2 and 3 add or delete friendId. run() frames and sends the request, collects one packet
 * through readResponse and hands the bytes to parseResponse. Types 0 and 1 fill entries, types 2
 * and 3 store the reply text in error, and status ends as 3, or -1 on failure.
 */
package velnerel.game.td_google;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import velnerel.lib.SocketBase;

public final class RankClient extends SocketBase implements Runnable
{
	final String rankUrl = "http://203.0.113.10/ToyDefender/TD_Rank.asp";
	final String friendsUrl = "http://203.0.113.10/ToyDefender/TD_Rank_Friends.asp";
	final String addFriendUrl = "http://203.0.113.10/ToyDefender/TD_AddFriend.asp";
	final String deleteFriendUrl = "http://203.0.113.10/ToyDefender/TD_DeleteFriend.asp";
	
	/**
	 * Added to keyBase to form the key sent in every request.
	 */
	int mode = 1;
	String userId, error;
	int keyBase;
	StageRecord entries[] = null;
	StageRecord self = new StageRecord();
	int requestType = 0;
	/**
	 * Sent as f_id for request types 2 and 3 only.
	 */
	String friendId = "Test";
	
	public Thread worker = null;
	int count;
	byte[] header = new byte[4];
	int cmd;
	ByteArrayOutputStream buffer;
	byte[] chunk;
	int chunkReceived;
	int totalReceived;
	boolean inHeader;
	
	public RankClient()
	{
		this.inHeader = true;
		this.buffer = new ByteArrayOutputStream();
		this.chunkReceived = 0;
		this.totalReceived = 0;
		this.error = "";
		this.count = 0;
	}
	
	/**
	 * Must be called before start(). A null record keeps the values already held in self.
	 */
	final void configure(String uid, StageRecord record, int type, int key)
	{
		this.requestType = type;
		this.userId = uid;
		this.keyBase = key;
		if (record != null)
		{
			this.self.bonusTickets = record.bonusTickets;
			this.self.waveGapMs = record.waveGapMs;
			this.self.creepGapMs = record.creepGapMs;
			this.self.featureTimerMs = record.featureTimerMs;
		}
	}
	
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
			
			if (this.phoneNumber == "") this.phoneNumber = this.loadPhoneNumber();

			String requestUrl = "";
			// With keyBase 40 and mode 1, the request carries key=41.
			int key = keyBase + this.mode;
			if (requestType == 0)
			{
				requestUrl = this.rankUrl + "?key=" + key + "&id=" + GameUtil.hexEncode(this.userId);
				// The four values go through GameUtil.fromScaled before they are placed in the
				// query.
				requestUrl += "&s1=" + GameUtil.fromScaled(this.self.bonusTickets);
				requestUrl += "&s2=" + GameUtil.fromScaled(this.self.waveGapMs);
				requestUrl += "&s3=" + GameUtil.fromScaled(this.self.creepGapMs);
				requestUrl += "&s4=" + GameUtil.fromScaled(this.self.featureTimerMs);
			}
			else if (requestType == 1)
			{
				requestUrl = this.friendsUrl + "?key=" + key + "&id=" + GameUtil.hexEncode(this.userId);
			}
			else if (requestType == 2)
			{
				requestUrl = this.addFriendUrl + "?key=" + key + "&id=" + GameUtil.hexEncode(this.userId) + "&f_id=" + GameUtil.hexEncode(friendId);
			}
			else if (requestType == 3)
			{
				requestUrl = this.deleteFriendUrl + "?key=" + key + "&id=" + GameUtil.hexEncode(this.userId) + "&f_id=" + GameUtil.hexEncode(friendId);
			}
			requestUrl = requestUrl.trim();
			
			int serp = requestUrl.indexOf('?');
			if (serp == -1)
			{
				requestUrl += "?pNum=";
			}
			else
			{
				requestUrl += "&pNum=";
			}
			requestUrl += this.phoneNumber;
			
			byte[] buffer = requestUrl.getBytes("euc-kr");
			int bufSize = buffer.length;
			
			byte[] request = new byte[bufSize + 16];
			request[0] = -123;
			request[1] = ++this.sequence;
			
			byte[] pnumBuf = this.phoneNumber.getBytes();
			System.arraycopy(pnumBuf, 0, request, 2, this.phoneNumber.length());
			// Unlike the other clients, byte 2, the first phone-number byte, is overwritten with a
			// fixed value before encryption.
			request[2] = 105;
			
			request[14] = (byte)(bufSize & 0xFF);
			request[15] = (byte)((bufSize >> 8) & 0xFF);
			
			System.arraycopy(buffer, 0, request, 16, bufSize);

			GameUtil.encrypt(request, 2, 12);
			GameUtil.encrypt(request, 16, bufSize);
			
			this.output.write(request);
			this.output.flush();

			this.status = 2;
		}
		catch (Exception e)
		{
			this.status = -1;
		}
		
		while (this.connected && !this.isTimedOut())
		{
			try
			{
				synchronized (this.input)
				{
					if (this.input.available() > 0)
					{
						// Completion here means one packet's full payload has arrived; no
						// zero-length closing packet is waited for.
						if (this.readResponse() > 0)
						{
							byte[] bytes = this.buffer.toByteArray();
							
							this.parseResponse(bytes);
							this.status = 3;
							// Only one response is handled per run.
							break;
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
		// buffer is released, so an instance can only run once.
		try
		{
			this.buffer.close();
		}
		catch (IOException localIOException) {}
		
		this.buffer = null;
		
		this.disconnect();
		this.restoreWifi();
		this.worker = null;
	}
	
	// Returns 0 while the response is still incomplete
	private int readResponse() throws IOException
	{
		if (this.inHeader)
		{
			this.readFully(this.header, 0, 1);
			if (this.header[0] == 126) return 0;
			readFully(this.header, 1, 3);
			this.inHeader = false;
		}
			
		byte cmd = this.header[0];
		byte seq = this.header[1];
		short len = this.readLength(this.header);
		
		this.cmd = cmd;
		
		int result = 0;
		
		switch (cmd)
		{  			
		case 1:
			if (len == 0)
			{
				this.inHeader = true;
			}
			else
			{
				if (seq == this.sequence)
				{
					this.resetTimeout();
					try
					{
						// Here totalReceived tracks the current packet. With len 500, a call that
						// sees 200 bytes reads 200. A call that then sees 400 brings the total to
						// 600, so it reads 400 - 100 = 300, marks the packet finished and returns
						// 1.
						int available = this.input.available();
						this.totalReceived += available;
						boolean finished = false;
						if (len <= this.totalReceived)
						{
							available -= (this.totalReceived - len);
							this.inHeader = true;
							this.totalReceived = 0;
							finished = true;
						}
						
						this.chunk = new byte[available];
						this.input.read(this.chunk);
						this.buffer.write(this.chunk);
						this.chunkReceived += this.chunk.length;
						this.chunk = null;
						
						if (finished) result = cmd;
						return result;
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
	
	final private void parseResponse(byte[] bytes)
			throws UnsupportedEncodingException
	{
		// A reply to type 0 or 1 is UTF-8 text of '|'-terminated fields: a count, then count
		// records. "2|a|b|" makes two entries loaded from "a|" and "b|". A count of -100 sets
		// error to "NoUser" and leaves entries null.
		if (this.requestType < 2)
		{
			int line = 0;
			int serp;
			String data = new String(bytes, 0, bytes.length, "UTF-8").trim();
			while (data.length() > 0)
			{
				serp = data.indexOf("|") + 1;
				line++;	
				if (line == 1)
				{
					int count = Integer.parseInt(data.substring(0, serp - 1));
					if (count  == -100)
					{
						this.error = "NoUser";
						break;
					}
					this.entries = new StageRecord[count];
					for (int i = 0; i < this.entries.length; i++) {
						this.entries[i] = new StageRecord();
					}
					data = data.substring(serp);
				}
				else if (serp >= 2)
				{
					String line2 = data.substring(0, serp);
					this.entries[line - 2].loadFromRawData(line2);	
					data = data.substring(serp);
				}
				else
				{
					break;
				}
			}
		}
		else
		{
			// For add and delete, the server's whole reply text is kept in error, whatever it
			// says.
			this.error = new String(bytes, 0, bytes.length, "euc-kr").trim();
		}
	}
}
