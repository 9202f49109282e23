/*
 * Downloads a set of files from the server into app-private storage on a background thread.
 * start() queues "list.txt" and launches run(), which requests the file at the head of the queue.
 * readChunk accumulates packets into buffer until a zero-length packet ends the file. The first
 * file is parsed as a manifest, and only entries whose recorded size is missing or smaller are
 * queued. Later files are written to storage and their size is recorded in RecordStore under "_"
 * plus the name. After each file the head of the queue is removed and the next file is requested;
 * done with status 3 marks success and status -1 marks failure.
 */
package velnerel.game.td_google;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import velnerel.lib.GameView;
import velnerel.lib.RecordStore;
import velnerel.lib.SocketBase;
import velnerel.lib.TextFile;

public final class FileDownloader extends SocketBase implements Runnable
{
	/**
	 * One queued download. size comes from the manifest and is recorded after the file is saved;
	 * it is 0 for the list itself.
	 */
	final class PendingFile
	{
		String name;
		int size;
	}
	byte[]header;
	String basePath = "bfp://d:\\_bft\\ToyDefender\\";
	String currentName = "";
	int cmd;
	/**
	 * False while the manifest is awaited; once it is parsed, every later completed response is
	 * treated as file contents.
	 */
	public boolean finished = false;
	public boolean done = false;
	public Thread worker = null;
	ByteArrayOutputStream buffer;
	RecordStore fileStore = new RecordStore();
	
	
	ArrayList queue = new ArrayList();
	boolean hasNewFiles = false;
	/**
	 * Number of files the manifest queued, because the list entry is still at the head when this
	 * is set. A list plus three new files gives 3.
	 */
	int queueIndex = 0;
	int savedCount = 0;
	/**
	 * Persists between readChunk calls because one packet's payload may arrive over several reads;
	 * true means the next byte starts a header.
	 */
	boolean inHeader;
	byte[]chunk;
	boolean listReceived;
	boolean failed;
	/**
	 * chunkReceived counts the bytes of the current packet that have arrived so far; totalReceived
	 * counts the bytes of the current file and is reset on each request.
	 */
	int chunkReceived;
	int totalReceived;
  
    public FileDownloader()
    {
    	this.header = new byte[4];
    	this.inHeader = true;
    	this.listReceived = false;
    	this.buffer = new ByteArrayOutputStream();
    	this.failed = false;
    	this.chunkReceived = 0;
    	this.totalReceived = 0;
    }
    
    /**
     * Builds the same 16-byte-header frame as the other clients and resets buffer so that each
     * file starts empty. This method does not load the phone number; it uses whatever phoneNumber
     * already holds.
     */
    private void sendFileRequest(String name) throws IOException
    {
    	byte[] data = (this.basePath.trim() + name).getBytes("euc-kr");
		int len = data.length;
		byte[] buf = new byte[len + 16];
		
		buf[0] = -123;
		buf[1] = ++this.sequence;
		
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
		this.totalReceived = 0;
		this.buffer.reset();
    }
    
    public final void start()
    {
		this.checkWifi();
    	PendingFile file = new PendingFile();
    	file.name = "list.txt";
    	this.queue.add(file);
    	
    	this.finished = false;
    	this.done = false;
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
    		// The first request is always the manifest that start() queued.
    		sendFileRequest(((PendingFile)this.queue.get(0)).name);
    	}
    	catch (Exception e)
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
    						// Returns a positive value only when a zero-length packet closes the
    						// file, so buffer then holds the whole file.
    						if (readChunk() > 0)
    						{
    							boolean error = false;
    							if (!this.finished)
    							{
    								byte data[] = this.buffer.toByteArray();
        							TextFile file = new TextFile();
        							file.reset();
        							file.setBytes(data);
        							file.stripCarriageReturns();
        							String line;
        							while (true)
        							{
        		    					line = file.readLine();
        		    					
        		    					if (line == null) break;
        		    					
        		    					// Each manifest line is "name/size"; "map1.dat/2048" gives
        		    					// the name map1.dat and 2048 bytes. A line without '/'
        		    					// makes substring throw, and the outer catch turns that
        		    					// into status -1.
        		    					int slash = line.indexOf("/");
        		    					
        		    					String name = line.substring(0, slash);
        		    					int bytes = Integer.valueOf(line.substring(slash + 1, line.length()));
        		    					
        		    					if (bytes > 0)
        		    					{
        		    						if (fileStore.open("_" + name, false))
        		    						{
        		    		    				// A file is skipped when the size recorded earlier
        		    		    				// is at least the listed size: a recorded 2048
        		    		    				// against a listed 2048 is skipped, while a listed
        		    		    				// 3000 is downloaded again.
        		    		    				if (this.fileStore.readInt() >= bytes)
        		    		    				{
        		    		    					fileStore.close();
        		    		    					continue;
        		    		    				}
        		    		    				fileStore.close();
        		    						}
            		    		    	
        		    		    			this.hasNewFiles = true;
        		    						PendingFile newFile = new PendingFile();
        		    						newFile.name = name;
        		    						newFile.size = bytes;
        		    						this.queue.add(newFile);
        		    		    		}
        							}
        							this.queueIndex = this.queue.size() - 1;
        							finished = true; 
    							}
    							else
    							{
    								try
    			    				{
    			    					// The contents go under the plain name and the size record
    			    					// under "_" plus the name, and the next manifest check
    			    					// compares against that record.
    			    					FileOutputStream out = new ContextWrapper(GameView.context).openFileOutput(((PendingFile)this.queue.get(0)).name, Context.MODE_PRIVATE);
    			    					out.write(this.buffer.toByteArray());
    			    					out.close();
    			    					fileStore.open("_" + ((PendingFile)this.queue.get(0)).name, true);
    			    		    		fileStore.writeInt(((PendingFile)this.queue.get(0)).size);
    			    		    		fileStore.close();
    			    		    		this.savedCount++;
    			    				}
    			    				catch (Exception e)
    			    				{
    			    					System.out.println(e.getMessage());
    			    					error = true;
    			    				}
    							}
    							if (error)
    							{
    								this.done = false;
    								this.connected = false;
    								this.status = -1;
    							}
    							else
    							{ 
    		    					// Removing the head also drops the list entry once it has been
    		    					// parsed, so the first downloaded file becomes the next
    		    					// request.
    		    					this.queue.remove(0);
    		    					if (this.queue.size() > 0)
    		    					{
    		    						sendFileRequest(((PendingFile)this.queue.get(0)).name);
    		    					}
    		    					else 
    		    					{   		    	
    		    						this.done = true;
    		    						this.connected = false;
    		    						this.status = 3;
    		    					}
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
    				System.out.println(e.getMessage());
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
    			// On timeout, clearing connected ends the loop and the transfer counts as failed.
    			this.done = false;
    			this.connected = false;
    			this.status = -1;
    		}
    	}
    	
    	// queue and buffer are released here, so each instance can only run once.
    	this.queue.clear();
		this.queue = null;
		
		try
		{
			this.buffer.close();
		}
		catch (IOException localIOException1) {}
		this.buffer = null;
		
		this.disconnect();
		this.restoreWifi();
		this.worker = null;
    }
    
    // Returns 0 while payload data is being buffered, the command once an empty packet ends the file
    private int readChunk() throws IOException
    {
    	// The header is read in two steps. A first byte of 126 is consumed on its own and ignored,
    	// and inHeader stays set.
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
						// Reads only what is already available. With len 1000, a first call that
						// sees 600 bytes reads all 600. A second call that sees 500 brings
						// chunkReceived to 1100, so it reads 500 - 100 = 400 and leaves the next
						// header's 100 bytes in the stream.
						int available = this.input.available();
						this.chunkReceived += available;
						if (len <= this.chunkReceived)
						{
							int bytesToRead = available - (this.chunkReceived - len);
							this.inHeader = true;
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
		// Any command other than 1 fails the whole transfer and returns 0.
		default: 
			Log.d("Network_read()", "Unknown Cmd=" + cmd);
			this.status = -1;
			cmd = 0;
			this.disconnect();
		}
		return cmd;
    }
}
