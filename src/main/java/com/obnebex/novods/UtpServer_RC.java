/*
 * Answers status queries on UDP port 20112 from one background thread, which the lazily created
 * singleton starts. Each request carries a 4-byte header of length, command, subcommand and
 * offset; command 10 with subcommand 0 returns query_Status after the header, and command 0
 * returns a bare header. __setStatus keeps query_Status and the downloading flag in step, and
 * while a download is flagged the receive loop stops overwriting the status with its playing text.
 */
package com.obnebex.novods;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obnebex.novoUtils.SettingsMgmt;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UtpServer_RC implements Runnable {
    private final String LOG_TAG = "UTP Server RC";
    private final int MSG_HEADER_LENGTH = 4;
    private final int MAX_DATA_BUF_LENGTH = 127;
    
    private static UtpServer_RC s_instance;
    private DatagramSocket m_serverSocket = null;

    /**
     * Text sent in query replies, built as status#params by __setStatus, or empty after a DOWNLOAD
     * status.
     */
    public static volatile String query_Status = "";
    private volatile boolean m_is_downloading;
    /**
     * Requests and replies use these fixed 254-byte buffers, reused for every packet.
     */
    private byte[] m_rcvbuf = new byte[254];
    private byte[] m_sendbuf = new byte[254];
    private DatagramPacket m_sendpacket = null;
    private DatagramPacket m_recvpacket = null;
    
    private Thread m_thread = null;
    private Thread m_anotherThread = null;
    private Handler m_homeViewerHandler = null;
    
    // private constructor
    private UtpServer_RC() {
	try {
	    m_serverSocket = new DatagramSocket(20112);
	    m_sendpacket = new DatagramPacket(m_sendbuf, m_sendbuf.length);
	    m_recvpacket = new DatagramPacket(m_rcvbuf, m_rcvbuf.length);
	}
	catch (NullPointerException e) {
		e.printStackTrace();
		}
	catch (IOException e) {
		e.printStackTrace();
		}
	
	// If the socket could not be bound, no receive thread is started, but the status is still set
	// to OK.
	if (m_serverSocket != null) {
	m_thread = new Thread(this);
    m_thread.start();  
	}
    __setStatus("OK", "");
    }
    public static UtpServer_RC getInstance() {
	// Created on the first call, which binds the port and starts the receive thread.
	if (s_instance == null) {
	    s_instance = new UtpServer_RC();
	}
	return s_instance;
    }
    public void set_handle(Handler h) {
    	m_homeViewerHandler = h;
    }
    //------------------------------------------------------------------
    // waiting for requests; errors restart the receive loop
    //------------------------------------------------------------------
	@Override
    public void run() {
	// The outer loop restarts reception after an IOException or NullPointerException, so those
	// errors are printed and do not end the thread.
	while (true) {
	try {
	    while (true) {
		m_serverSocket.receive(m_recvpacket);
		InetAddress remoteAddress = m_recvpacket.getAddress();
		int remotePort = m_recvpacket.getPort();
		int len = m_recvpacket.getLength();
		
		byte len_in_pkt  = m_rcvbuf[0];
		byte pkt_command = m_rcvbuf[1];
		byte pkt_subcmd  = m_rcvbuf[2];
		byte pkt_offset  = m_rcvbuf[3];
		
		// The first byte must equal the received datagram length, or the packet is dropped with no
		// reply; being a signed byte, it is compared by its value from -128 to 127.
		if (len_in_pkt != len) {
		    Log.w(LOG_TAG, "UDP packet length incorrect: expected length=" + len_in_pkt + "  received length=" + len);
		    continue;
		}
		// Clearing the header for each packet means a request that produces no reply leaves byte 0
		// at 0, which skips the send below.
		m_sendbuf[0] = 0;
		m_sendbuf[1] = 0;
		m_sendbuf[2] = 0;
		m_sendbuf[3] = 0;
		// Check if allow access native app
		if (!SettingsMgmt.getInstance().allowStudioConnect()) {
		    continue;
		}
		switch (pkt_command) {
		case 10:
		    this.m_sendbuf[0] = (byte) MSG_HEADER_LENGTH;
		    this.m_sendbuf[1] = 10;
		    if (pkt_subcmd == 0) {
		    	Log.i(LOG_TAG, "QUERY_STATUS m_is_downloading:"+m_is_downloading);
		    	// While a download is flagged, the status set by the download code is sent instead
		    	// of the playing text.
		    	if (!m_is_downloading){
		    		__setStatus("STATUS", "Playing:true|Playlist:"+MainActivity.instance().getResources().getString(R.string.upgrade_studio)+"|");
				}
				byte status[] = (query_Status).getBytes("UTF-8");
				for (int i = 0; i < status.length; i++) {
				    this.m_sendbuf[i + 4] = status[i];
				}
				// For example, "OK#" gives 3 status bytes and a length of 7.
				this.m_sendbuf[0] = (byte) (status.length + 4); // Length = Header + Status string
		    }
		    break;
		case 0:
			this.m_sendbuf[0] = (byte) MSG_HEADER_LENGTH;
		    this.m_sendbuf[1] = 0;
		    break;
		default:
		    Log.e(LOG_TAG, "Invalid CMD=" + pkt_command);
		    break;
		}
		//-----------------------------------------------------------------------------
		// Send reply back to the requester if necessary
		//-----------------------------------------------------------------------------
		if (this.m_sendbuf[0] != 0) {
		    this.m_sendpacket.setPort(remotePort);
		    this.m_sendpacket.setAddress(remoteAddress);
		    this.m_sendpacket.setData(this.m_sendbuf);
		    // Byte 0 is signed, so lengths of 128 and up read as negative; adding 256 restores
		    // them, e.g. 200 is stored as -56, and -56 + 256 = 200.
		    if (this.m_sendbuf[0] > 0) {
			this.m_sendpacket.setLength(this.m_sendbuf[0]);
		    }
		    else {
			this.m_sendpacket.setLength(((int) this.m_sendbuf[0]) + 256);
		    }
		    m_serverSocket.send(this.m_sendpacket);
		}
	    }
	}  catch (NullPointerException e) {
		e.printStackTrace();
		}
	catch (IOException e) {
		e.printStackTrace();
		}
	}
    }
	 /**
	  * Interrupts the thread started by runAnotherThread, if there is one, and drops the
	  * reference.
	  */
	 public void stopAnotherThread(){
	    	if (m_anotherThread != null) {
				m_anotherThread.interrupt();
				m_anotherThread = null;
			} 		
		}
    /**
     * DOWNLOAD sets the flag and empties query_Status; STOP_DOWNLOAD and OK clear the flag and
     * broadcast false through MainActivity; STATUS is ignored while downloading. Every case that
     * is not ignored and is not DOWNLOAD stores str#params, e.g. ("OK", "") gives "OK#".
     */
    public synchronized void __setStatus(String str, String params) {
    	if (str.equals("DOWNLOAD"))
    		m_is_downloading = true;
    	else if (str.equals("STOP_DOWNLOAD")){
    		m_is_downloading = false;
    		MainActivity.instance().broadcastDownloadingToRVA(false,"");
    	}else if (str.equals("OK")){
    		m_is_downloading = false;
    		MainActivity.instance().broadcastDownloadingToRVA(false,"");
    	}else if(str.equals("STATUS") && m_is_downloading){
    		return;
    	}
    		
		if (str.equals("DOWNLOAD"))
			query_Status = "";
		else
			query_Status = str+"#"+params;	
	
    }
    public synchronized void setDownloading(boolean b){
    	m_is_downloading = b;
    }    
    public boolean getIsDownloading(){
    	return m_is_downloading;
    }
	/**
	 * Resets the status to OK on a new thread, then posts a message with what 888888 to the
	 * handler from set_handle, if one is set; the thread is kept so stopAnotherThread can
	 * interrupt it.
	 */
	public void runAnotherThread( final String i){
	    	m_anotherThread = new Thread(new Runnable() {
	    		  @Override
	    		  public void run() {
	    			  
	    			  __setStatus("OK","");		
			   			if (m_homeViewerHandler != null) {
							Message msg = new Message();
							msg.what = 888888;
							m_homeViewerHandler.sendMessage(msg);
						}
	    		  }
	    		});
	    	m_anotherThread.start();
		}
}
