/*
 * Runs a TCP server on port 20117 that accepts clients through a non-blocking NIO selector and
 * handles framed messages, each starting with an 8-byte header: four length bytes, then command,
 * client id and two arguments. Command 0x4F hands its payload to SettingsMgmt and then to
 * MainActivity.resetPassword, and command 0x51 writes a named file under external storage; both
 * reply with an 8-byte header built by packCMD and sent by writeSocketHeader. A second thread runs
 * monitorLoop, which, once startMonitoring is called, waits up to five minutes or until
 * stopMonitoring notifies it, then clears the file-sharing state and deletes the sharing data
 * file. All socket reads share one receive buffer, so a handler must take what it needs from it
 * before the next readSocket call.
 */
package com.obnebex.novods;

import android.os.Environment;
import android.util.Log;

import com.obnebex.novoUtils.ByteConversion;
import com.obnebex.novoUtils.NvcBuf;
import com.obnebex.novoUtils.SettingsMgmt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class DataExchangeServer extends  Thread
{
	public static String VOTING_POLLING_FILE = "voting_polling_data_file";
	public static String FILE_SHARING_DATA_FILE = "file_sharing_data_file";
	public static String GROUPING_XML_FILE = "groupingXMLFile_temp"; //temporary xml file containing the groupig definations
	
	private final String LOG_TAG = "DataExchangeServer";
	private final int MSG_HEADER_LENGTH = 8;
	/**
	 * Largest single read; the receive buffer gets 10 extra bytes, and readSocket rejects any
	 * request above this.
	 */
	private final int MAX_MSG_LENGTH = 1024 * 1024;
	/**
	 * Shared by readSocket, writeSocket and the handlers; after a successful readSocket it is
	 * flipped, so position is 0 and limit marks the end of the bytes read.
	 */
	private ByteBuffer m_byteBuffRecv;
	/**
	 * Holds the reply header that packCMD fills and flips and writeSocketHeader drains.
	 */
	private ByteBuffer m_byteBuffHeader;
	private Selector m_selector;
	private ServerSocketChannel m_server;
	private SelectionKey m_serverkey;
	private SocketChannel m_client;

	// File Sharing, Polling, Voting, 
	private SocketChannel m_response_receiver;
	private SocketChannel m_response_student;
	private int m_number_of_users_total;
	private int m_number_of_users_downloaded;
	/**
	 * Set by startMonitoring and cleared by monitorLoop after its timed wait; volatile so other
	 * threads see the change.
	 */
	private volatile boolean m_file_sharing_on_going;
	private final int MAX_SERVER_WAIT_FOR_DOWNLOAD_TIME = 5*60*1000; // 5 min timeout
	private volatile boolean m_is_student_to_host;
	private volatile boolean m_is_corp_user_to_host;
	
	/**
	 * Lock and condition for monitorLoop's waits; startMonitoring and stopMonitoring notify on it.
	 */
	private final Object m_thread_sync_object= new Object();
	
	// Singleton design pattern
	private static DataExchangeServer instance;
	/**
	 * Starts two threads, one running run() for the selector loop and one running monitorLoop; the
	 * buffers and _4bytes_i are set up before either starts because run() uses them.
	 */
	private DataExchangeServer()
	{
		NvcBuf.getInstance();
		m_byteBuffRecv = ByteBuffer.allocate(MAX_MSG_LENGTH + 10);
		m_byteBuffHeader= ByteBuffer.allocate(MSG_HEADER_LENGTH);
		m_selector= null;
		m_server= null;
		m_serverkey= null;
		m_client= null;
		
		m_response_receiver= null;
		m_response_student= null;

		m_number_of_users_total = 0;
		m_number_of_users_downloaded = 0;
		m_file_sharing_on_going = false;
		m_is_student_to_host = false;
		m_is_corp_user_to_host = false;
		_4bytes_i = new byte[4];
		m_thread = new Thread(this);
		m_thread.start();
		Thread t  = new Thread() {
			public void run() {
				monitorLoop();
			}
		};
		t.start();		
	}

	/**
	 * The first call creates the instance and so starts both threads; later calls return that same
	 * object.
	 */
	public static DataExchangeServer getInstance() {
		if (instance == null) {
			instance = new DataExchangeServer();
		}
		return instance;
	}
	
	/**
	 * Never returns. With no sharing in progress it blocks in an untimed wait; after
	 * startMonitoring it waits up to MAX_SERVER_WAIT_FOR_DOWNLOAD_TIME (300000 ms) or until the
	 * next notify, then resets the counters and flags and deletes FILE_SHARING_DATA_FILE. wait()
	 * releases the lock, so the notify calls can enter meanwhile.
	 */
	public void monitorLoop()
	{
		while(true)
		{
			synchronized(m_thread_sync_object)
	        {
				try
				{
					// stopMonitoring notifies without touching the flag, so if this wait wakes
					// with the flag still false the loop simply waits again.
					if(m_file_sharing_on_going== false)
					{
						Log.i(LOG_TAG,"DataExchange Server monitor is ready");
						m_thread_sync_object.wait();
					}
					if(m_file_sharing_on_going== true)
					{
						m_thread_sync_object.wait(MAX_SERVER_WAIT_FOR_DOWNLOAD_TIME);
						m_number_of_users_total = 0;
						m_number_of_users_downloaded = 0;
						m_is_student_to_host = false;
						m_is_corp_user_to_host = false;
						m_file_sharing_on_going = false;
						
						File to_be_deleted = new File(Environment.getExternalStorageDirectory(), FILE_SHARING_DATA_FILE);
						if(to_be_deleted.exists())
							to_be_deleted.delete();
					}
				}catch (InterruptedException e)
				{
					e.printStackTrace();
				}
	        }
		}
	}
	
	/**
	 * The flag is set before notify so that the monitor, once woken, takes the timed branch.
	 */
	public void startMonitoring()
	{
		m_file_sharing_on_going = true;
		synchronized(m_thread_sync_object)
		{
			m_thread_sync_object.notify();
		}
	}

	/**
	 * Only wakes the monitor; during sharing this ends the five-minute wait early and runs the
	 * same cleanup as a timeout.
	 */
	public void stopMonitoring()
	{
		Log.w(LOG_TAG,"DataExchangeServer: stopMonitoring()");
		synchronized (m_thread_sync_object)
		{
			m_thread_sync_object.notify();
		}
	}

	public boolean is_file_sharing_ongoing()
	{
		return m_file_sharing_on_going;
	}
	
	private Thread m_thread;
	@Override
	public void run()
	{
		// State 0 runs the selector loop, 1 handles a general exception and 2 (default) a
		// CancelledKeyException; both error states call stopMonitoring and return to 0, so the
		// server keeps serving after failures.
		int state = 0;
		CancelledKeyException cancel_e= null;
		Exception e_exception= null;
		// initialization
		try
		{
		    m_selector = Selector.open();
		    m_server = ServerSocketChannel.open();
		    // Backlog of 64 pending connections; the channel is made non-blocking before register,
		    // which NIO requires.
		    m_server.socket().bind(new InetSocketAddress(20117), 64);
		    m_server.configureBlocking(false);
		    m_serverkey = m_server.register(m_selector, SelectionKey.OP_ACCEPT);
		}catch (NullPointerException e)
		{

		}catch (IOException e)
		{
			e.printStackTrace();
		}
		while (true)
		{
			switch (state)
			{
			case 0:
					try
					{
						while (true)
						{
							Log.w(LOG_TAG,"DataExchangeServer: ready");
							// Blocks until a registered channel is ready; a zero count just
							// selects again.
							int count = m_selector.select();
							if(count== 0)
							{
									continue;
							}
							Set<SelectionKey> keys = m_selector.selectedKeys();
							Iterator<SelectionKey> iter = keys.iterator();
							while (iter.hasNext())
							{
									SelectionKey key = (SelectionKey) iter.next();
									// The selector never removes keys from its selected set
									// itself, so without this a handled key would come back in the
									// next round.
									iter.remove();
									if (key == m_serverkey)
									{
										if (key.isAcceptable())
										{
											// Each new client replaces m_client and is registered
											// for reads; its messages are handled in later rounds
											// through its own key.
											m_client = m_server.accept();
											m_client.configureBlocking(false);
											m_client.register(m_selector, SelectionKey.OP_READ);
											continue;
										}
									}
								
									SocketChannel client = (SocketChannel) key.channel();
									if (key.isReadable() && key.isValid() && client.isConnected())
									{
										// Reads exactly the 8-byte header into the start of the
										// buffer; its first four bytes give pack_len, which counts
										// the header too, as process_data subtracts
										// MSG_HEADER_LENGTH.
										int requested_numOfBytes = 8;
										int length = readSocket(client, 0, requested_numOfBytes);
										Log.i(LOG_TAG,"readSocket return bytes:"+ length);
										byte[] msg_byte = m_byteBuffRecv.array();
										
										// Computed from whatever the buffer holds, but used only
										// when the read succeeded.
										int pack_len = ByteConversion.convert_bytes_into_int(msg_byte);
									
										// readSocket returns -1 on end of stream, disconnection,
										// error or timeout, and any of these drops the client.
										if (length > 0)
										{
											process_data(client, pack_len);
										}else
										{
											//connection is broken
											Log.e(LOG_TAG,"remote side closed connection");
											if(m_response_receiver== client)
											{
												stopMonitoring();
											}
											// Cancelling the key before closing stops the selector
											// from reporting this channel again.
											key.cancel();
											client.close();
										}
									}
							}// end while (iter.hasNext())
						}	// end of while(true)
					}catch (CancelledKeyException e)
					{
						cancel_e = e;
						state = 2;
						continue;
					}catch (Exception e)
					{
						e_exception = e;
						state = 1;
						continue;
					}
			case 1:	// Exception
					stopMonitoring();
					Log.w(LOG_TAG,"DataExchangeServer: exception");
					e_exception.printStackTrace();
					e_exception = null;
					state= 0;
					break;
			default: //case 2: // CancelledKeyException 
					stopMonitoring();
					Log.w(LOG_TAG,"DataExchangeServer: CancelledKeyException");
					cancel_e= null;
					state= 0;
					break;
			}// end of switch (state)
		}
	} // end public void run()


	/**
	 * Handles one message whose header is already at the start of the receive buffer, and returns
	 * true in every case. Bytes 4 to 7 are read as signed Java bytes, so values above 127 appear
	 * negative. Commands other than 0x4F and 0x51 get no reply.
	 */
	private boolean process_data(SocketChannel mm_client, int pack_len)
	{
		boolean rc = true;
		int payload_len = pack_len - MSG_HEADER_LENGTH;
		
		byte[] msg_byte = m_byteBuffRecv.array();
		
		int cmd = msg_byte[4];
		int client_id = msg_byte[5];		
		int arg1 = msg_byte[6];
		int arg2 = msg_byte[7];
		Log.i("CMS","process_data: cmd="+ cmd+ "  client_id="+ client_id+ "  arg1="+ arg1+ "  arg2="+ arg2+ "  pack_len="+ pack_len);
		
		if (cmd == 0x4F)
		{
			boolean result = true;
			// An empty payload, or one that does not arrive in full, ends the command with no
			// reply.
			if (payload_len == 0) //We are done
				return rc;
			int requested_numOfBytes = payload_len;
			// Appends the payload right after the header; the header read's flip left the limit at
			// 8, so position 8 is accepted.
			int length = readSocket(mm_client, MSG_HEADER_LENGTH, requested_numOfBytes);
			if (length != requested_numOfBytes)
			{
				return rc;
			}else
			{
				result= SettingsMgmt.getInstance().save_customer_upload_file(msg_byte, MSG_HEADER_LENGTH, payload_len, SettingsMgmt.getInstance().get_password_reset_file());
				if(result)
				{
					// The reply carries the status in arg1 (1 success, 2 failure); on success the
					// reset runs before the reply is written.
					packCMD(cmd, client_id, STATUS_CODE.SUCCESS, 0);	// success
					MainActivity.instance().resetPassword(SettingsMgmt.getInstance().get_password_reset_file());
				}else
					packCMD(cmd, client_id, STATUS_CODE.FAIL, 0);	// failed
				writeSocketHeader(mm_client, MSG_HEADER_LENGTH);
			}
		}else if (cmd == 0x51)
		{
				// Payload layout is one length byte, that many file-name bytes, then the file
				// data; for pack_len 114 and a 5-byte name, payload_len is 106 and data_length is
				// 106 - 1 - 5 = 100.
				int requested_numOfBytes = 1;	// file_name_len (1 byte)
				m_byteBuffRecv.clear();
				readSocket(mm_client, MSG_HEADER_LENGTH, requested_numOfBytes);
				int file_name_len = msg_byte[8];
				// Java bytes are signed, so lengths 128 to 255 arrive negative; -56 becomes 200.
				if (file_name_len < 0)
					file_name_len = 256 + file_name_len;
				Log.i(LOG_TAG, "receive file_name length:" + file_name_len);
				
				m_byteBuffRecv.clear();
				requested_numOfBytes = file_name_len;
				// Reads the name into offset 1, after clear so position 1 is within the limit,
				// overwriting header bytes already copied into locals; a zero-length name fails
				// readSocket's check and leaves file_name empty.
				readSocket(mm_client, 1, requested_numOfBytes);

				byte[] file_name_byte = new byte[0];
				if (file_name_len > 0)
				{
					file_name_byte = new byte[file_name_len];
					System.arraycopy(msg_byte, 1, file_name_byte, 0, file_name_len);
				}
				// Decoded with the platform default charset.
				String file_name = new String(file_name_byte);
				Log.e(LOG_TAG, "receive file_name:" + file_name);

				int data_length = payload_len - 1 - file_name_len;
				Log.e(LOG_TAG, "receive data_length:" + data_length);
				m_byteBuffRecv.clear();	//Clear the Buffer as we are going to read more data
				// No reply is sent when saving fails, so the client is acknowledged only after all
				// data_length bytes are written.
				boolean result= read_and_save_data(mm_client, data_length, file_name);
				Log.i(LOG_TAG,"#################read_and_save_data result:"+ result);
				if(result)
				{
						//UPLOAD CMD ACK
						packCMD(cmd, 0, 12, 0);	// upload finished
						writeSocketHeader(mm_client, MSG_HEADER_LENGTH);
				}
		}
		return rc;
	}

	/**
	 * Creates or truncates the named file under external storage, then reads the socket in chunks
	 * of at most MAX_MSG_LENGTH into the start of the buffer and writes each one out; 2.5 MiB goes
	 * as 1 MiB, 1 MiB, then 0.5 MiB. Returns true only when the whole count was consumed; a count
	 * of 0 or less leaves an empty file and returns true.
	 */
	@SuppressWarnings("resource")
	private boolean read_and_save_data(SocketChannel client, int requested_numOfLength, String file_name)
	{
		Log.i(LOG_TAG, "read_and_save_data requested length=" + requested_numOfLength);
		FileOutputStream fos = null;
		File base_dir = Environment.getExternalStorageDirectory();
		File file = new File(base_dir, file_name);
		// The target must resolve inside the storage folder; a name such as ../x is refused before
		// any file is created.
		if (!isInsideFolder(base_dir, file))
		{
			Log.e(LOG_TAG, "read_and_save_data: file name outside storage folder");
			return false;
		}
		try
		{
			fos = new FileOutputStream(file);
		}catch (NullPointerException e)
		{	
			String msg= e.getMessage();
			return false;
		}catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
			return false;
		}
		int total_read_len = 0;

		while (true)
		{
			Log.i(LOG_TAG, "1 read_and_save_data requested length=" + requested_numOfLength);
			if (requested_numOfLength <= 0)
				break;
			int requested_length = requested_numOfLength >  MAX_MSG_LENGTH ? MAX_MSG_LENGTH: requested_numOfLength;
			int num_of_read_bytes = readSocket(client, 0, requested_length);
			// A failed read stops with bytes still outstanding, so the method returns false after
			// closing the file; bytes already written stay on disk.
			if (num_of_read_bytes < 0)
				break;
			byte[] tmp = m_byteBuffRecv.array();
			try
			{
				// total_read_len stays 0, so each write covers only this chunk's bytes.
				fos.write(tmp, 0, total_read_len + num_of_read_bytes);
			}catch (IOException e)
			{
				e.printStackTrace();
				break;
			}			
			requested_numOfLength -= num_of_read_bytes;
		}

		if (fos != null)
		{
			try
			{
				fos.flush();
				fos.close();
			}catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (requested_numOfLength <= 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links; the trailing separator keeps
	 * /a/bc/x from matching base /a/b. Any IOException counts as outside.
	 */
	private boolean isInsideFolder(File base_dir, File file)
	{
		try
		{
			String base_path = base_dir.getCanonicalPath();
			if (!base_path.endsWith(File.separator))
				base_path = base_path + File.separator;
			return file.getCanonicalPath().startsWith(base_path);
		}catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads exactly requested_numOfLength bytes into the buffer from start_pos, polling the
	 * non-blocking channel with 50 ms sleeps. On success the buffer is flipped and the count
	 * returned; otherwise -1 on bad arguments, end of stream, disconnection, IOException, or after
	 * 2200 retries, about 110 seconds of sleeping. A start_pos of 0 clears the buffer; any other
	 * start keeps the bytes before it and needs the current limit to reach start_pos.
	 */
	private int readSocket(SocketChannel client, int start_pos, int requested_numOfLength)
	{
		Log.i(LOG_TAG, "readSocket requested length=" + requested_numOfLength);
		if (start_pos < 0 || start_pos >= MAX_MSG_LENGTH || requested_numOfLength > MAX_MSG_LENGTH || requested_numOfLength <= 0)
		{
			Log.e(LOG_TAG, "readSocket: Invalid parameter");
			return -1;
		}

		if (start_pos == 0)
			m_byteBuffRecv.clear();
		else
			m_byteBuffRecv.position(start_pos);
		// The limit stops the read at the requested count, so surplus bytes stay in the socket for
		// the next call.
		int limit_pos = start_pos + requested_numOfLength;
		m_byteBuffRecv.limit(limit_pos);
		int total_read = 0;
		int expected_length = requested_numOfLength;
		boolean red_on = true;
		int net_trying_count = 0;

		while (red_on)
		{
			try
			{
				if (client.isConnected())
				{
					int bytesRead = client.read(m_byteBuffRecv); // num of bytes read are put into that ByteBuffer. It is returns an int value and this returns the num of
																	// bytes that it reads
					if (bytesRead < 0)
					{
						Log.e(LOG_TAG, "readSocket: read failed bytesRead=" + bytesRead);
						total_read = -1;
						break;
					}
					
					total_read = total_read + bytesRead;
				
					if (total_read >= expected_length)
					{
						Log.i(LOG_TAG, "readSocket payload length=" + requested_numOfLength);
						m_byteBuffRecv.flip();
						total_read = expected_length;
						break;
					}					
					try
					{
						Thread.sleep(50);
					}catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					net_trying_count++;
					if (net_trying_count > 2200)
					{
						Log.e(LOG_TAG, "readSocket socket starvation");
						total_read = -1;
						break;
					}
				}else
				{
					Log.e(LOG_TAG, "readSocket: not connected!");
					total_read = -1;
					break;
				}
			}catch (NullPointerException e)
			{
				e.printStackTrace();
				total_read = -1;
				break;
			}catch (IOException e)
			{
				e.printStackTrace();
				total_read = -1;
				break;
			}catch (NotYetConnectedException e)
			{
				e.printStackTrace();
				// the next successful read ends the call with -1
				expected_length = -1;
			}catch (Exception e)
			{
				e.printStackTrace();
				expected_length = -1;
			}
		}// end of while(red_on)
		return total_read;
	}
	
	/**
	 * Sends the first requested_numOfLength bytes of the receive buffer; clear only resets
	 * position and limit, so the caller must have filled those bytes. Retries every 10 ms, up to
	 * 2200 times (about 22 seconds), while the send buffer is full, and returns the count or -1.
	 */
	private int writeSocket(SocketChannel client, int requested_numOfLength)
	{
		Log.i(LOG_TAG, ": writeSocket requested length=" + requested_numOfLength);
		m_byteBuffRecv.clear();
		m_byteBuffRecv.limit(requested_numOfLength);
		boolean write_on = true;
		int total_written = 0;
		int net_trying_count = 0;
		try
		{
			while (write_on)
			{
				if (!client.isConnected())
				{
					Log.e(LOG_TAG, "writeSocket-> not connected!");
					total_written = -1;
					break;
				}

				int bytesWritten = client.write(m_byteBuffRecv);
				if (bytesWritten < 0)
				{
					Log.e(LOG_TAG, "writeSocket:  failed byteswritten=" + bytesWritten);
					total_written = -1;
					break;
				}

				total_written = total_written + bytesWritten;
				if (total_written >= requested_numOfLength)
				{
					total_written = requested_numOfLength;
					Log.i(LOG_TAG, "writeSocket-> total written: length=" + requested_numOfLength);
					break;
				}

				try
				{
					Thread.sleep(10);
				}catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				net_trying_count++;
				if (net_trying_count > 2200)
				{
					Log.e(LOG_TAG, "writeSocket-> socket buffer is full");
					total_written = -1;
					break;
				}
			}// end of while(write_on)
		}catch (NullPointerException e)
		{
			e.printStackTrace();
			total_written = -1;
		}catch (IOException e)
		{
			e.printStackTrace();
			total_written = -1;
		}
		return total_written;
	}
	
	/**
	 * Drains m_byteBuffHeader, so packCMD must run first to leave it at position 0 with limit 8; a
	 * partial write resumes from the buffer's position. Same 10 ms retry and 2200-attempt limit as
	 * writeSocket, returning the count or -1.
	 */
	private int writeSocketHeader(SocketChannel client, int requested_numOfLength)
	{
		int total_written = 0;

		try
		{
			boolean write_on = true;
			int net_trying_count = 0;
			while (write_on)
			{
				Log.e(LOG_TAG, "writeSocketHeader chanel.isConnected():" + client.isConnected());
				if (!client.isConnected())
				{
					Log.e(LOG_TAG, "writeSocket-> not connected!");
					total_written = -1;
					break;
				}
				int bytesWritten = client.write(m_byteBuffHeader); // returns the number of bytes taken from the header buffer
				if (bytesWritten < 0)
				{
					Log.e(LOG_TAG, "writeSocket:  failed byteswritten=" + bytesWritten);
					total_written = -1;
					break;
				}
				total_written = total_written + bytesWritten;
				if (total_written >= requested_numOfLength)
				{
					total_written = requested_numOfLength;
					Log.i(LOG_TAG, "writeSocket-> total written: length=" + requested_numOfLength);
					break;
				}
				try
				{
					Thread.sleep(10);
				}catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				net_trying_count++;
				if (net_trying_count > 2200)
				{
					Log.e(LOG_TAG, "writeSocket-> socket buffer is full");
					total_written = -1;
					break;
				}
			}// end of while(write_on)
		}catch (NullPointerException e)
		{
			e.printStackTrace();
			total_written = -1;
		}catch (IOException e)
		{
			e.printStackTrace();
			total_written = -1;
		}

		return total_written;
	}

	/**
	 * Builds a header-only reply: length field 8 in big-endian order, then the four values cast to
	 * single bytes, so only their low 8 bits survive (12 becomes 0x0C). Always returns true.
	 */
	private boolean packCMD(int cmd, int client_id, int arg1, int arg2)
	{
		boolean rc = true;

		int pack_len = MSG_HEADER_LENGTH; 
		byte[] send_len_bytes = convert_int_into_bytes_big_endian(pack_len);
		byte[] tmp= m_byteBuffHeader.array();
		for (int ii = 0; ii < 4; ii++)
		{
			tmp[ii] = send_len_bytes[ii];
		}
		tmp[4] = (byte) cmd;
		tmp[5] = (byte) client_id;
		tmp[6] = (byte) arg1;
		tmp[7] = (byte) arg2;
		m_byteBuffHeader.clear();
		// clear, position(8) and flip leave position 0 and limit 8, ready for writeSocketHeader.
		m_byteBuffHeader.position(pack_len);
		m_byteBuffHeader.flip();
		return rc;
	}

	private byte[] _4bytes_i;

	/**
	 * Writes into the shared _4bytes_i array and returns it, so each call overwrites the last
	 * result; 8 gives 00 00 00 08, and -1 gives four 0xFF bytes because each mask keeps only the
	 * low byte.
	 */
	public byte[] convert_int_into_bytes_big_endian(int value)
	{
		// Most significant byte first
		_4bytes_i[3] = (byte) (value & 0x000000ff);
		value = value >> 8;
		_4bytes_i[2] = (byte) (value & 0x000000ff);
		value = value >> 8;
		_4bytes_i[1] = (byte) (value & 0x000000ff);
		value = value >> 8;
		_4bytes_i[0] = (byte) (value & 0x000000ff);
		return _4bytes_i;
	}

	/**
	 * Status values placed in arg1 of a reply header; the shown code sends SUCCESS and FAIL.
	 */
	class STATUS_CODE
	{
	public static final int UNKNOWN_ERROR = 0;
	public static final int SUCCESS = 1;
	public static final int FAIL = 2;
	public static final int CHANGE_LOGO_NOT_ALLOWED_WITH_ONLINE_USERS = 22;	
	public static final int CHANGE_CONFIGURATION_IS_NOT_ALLOWED_WITH_ONLINE_USERS = 23;
	public static final int RESET_PASSWORD_IS_NOT_ALLOWED_WITH_ONLINE_USERS = 24;
};
}
