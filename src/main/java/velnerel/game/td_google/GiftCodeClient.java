/*
 * Checks a gift code with the server on a background thread. start() launches run(), which
 * connects and sends requestCode with the current attempts value as the key. A reply of "already"
 * sets resultCode to -1. A reply of "nothing" retries with the next key, and the third such reply
 * gives -2. Any other reply is parsed as the numeric resultCode. status is 2 once sent, 3 once
 * answered and -1 on failure.
 */
package velnerel.game.td_google;

import android.util.Log;

import java.io.IOException;

import velnerel.lib.SocketBase;

public final class GiftCodeClient extends SocketBase implements Runnable
{
	final String giftCodeUrl = "http://203.0.113.10/GiftCode/ValidateGiftCode.asp";

	/**
	 * Each call advances sequence, so only the reply to the latest request passes the sequence
	 * check in run(). The phone number is loaded on first use.
	 */
	private void requestCode(int key) throws IOException
	{
		String requestUrl = giftCodeUrl + "?gKey=" + key + "&gCode=" + this.giftCode;
		requestUrl = requestUrl.trim();
		
		if (this.phoneNumber == "") this.phoneNumber = this.loadPhoneNumber();
		
		if (requestUrl.indexOf('?') == -1)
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

		request[14] = (byte)(bufSize & 0xFF);
		request[15] = (byte)((bufSize >> 8) & 0xFF);
		
		System.arraycopy(buffer, 0, request, 16, bufSize);

		GameUtil.encrypt(request, 2, 12);
		GameUtil.encrypt(request, 16, bufSize);
		
		this.output.write(request);
		this.output.flush();

		this.status = 2;
	}

	public final void setGiftCode(String code)
	{
		this.giftCode = code;
	}
	
	/**
	 * Starts at 2 and is sent as the key. getAttemptCount reports the number of retries: 2 gives
	 * 0, and after two retries 4 gives 2.
	 */
	int attempts = 2;
	public String giftCode = "";

	public final int getAttemptCount()
	{
		return this.attempts - 2;
	}
	
	public Thread worker = null;
	int state = 0;
	byte[] header = new byte[4];
	String response;
	int cmd;
	int resultCode = 0;
	/**
	 * Counts "nothing" replies; the third one ends the exchange.
	 */
	int nothingCount = 0;
	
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
			this.requestCode(this.attempts);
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
						this.readFully(this.header, 0, 1);
						byte cmd = this.header[0];
						
						this.readFully(this.header, 1, 3);
						byte seq = this.header[1];
						
						short len = this.readLength(this.header);
	
						this.cmd = cmd;
						
						switch (cmd)
						{
							case 1: // Response
								if (seq == this.sequence)
								{
									this.resetTimeout();
	
									try
									{
										byte[] data = new byte[len];
										this.readFully(data, 0, len);
										
										this.response = new String(data, 0, data.length);
										
										if (this.response.compareTo("already") == 0)
										{
											this.disconnect();
											this.resultCode = -1;
											this.status = 3;
											// This break leaves only the switch statement, not the
											// polling loop.
											break;
										}
	
										if (this.response.compareTo("nothing") == 0)
										{
											// First "nothing": count 1, retry with key 3. Second:
											// count 2, key 4. Third: resultCode -2 while attempts
											// stays 4.
											if (++this.nothingCount == 3)
											{
												this.disconnect();
												this.resultCode = -2;
												this.status = 3;
												break;
											}
											this.requestCode(++this.attempts);
											break;
										}
	
										// A reply that is not a number throws, so status becomes
										// -1 without a disconnect, and the loop keeps polling
										// until it times out.
										this.resultCode = Integer.valueOf(this.response);
										this.status = 3;
										this.disconnect();
									}
									catch (Exception e)
									{
										this.status = -1;
									}
								}
								break;
							default:
								Log.d("Network_read()", "Unknown Cmd=" + cmd);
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
		this.disconnect();
		this.restoreWifi();
		this.worker = null;
	}
}
