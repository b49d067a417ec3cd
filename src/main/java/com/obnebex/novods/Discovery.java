/*
 * Listens for UDP broadcasts on port 20116 and, for each datagram containing the text
 * ipaddressssid, broadcasts a reply naming this device by its MAC address. run() loops on a
 * blocking receive until stopTread closes the socket, which makes receive throw and ends the loop.
 * getBroadcastAddress derives a broadcast address from the hotspot state or DHCP info.
 */
package com.obnebex.novods;

import android.net.DhcpInfo;
import android.util.Log;

import com.obnebex.novoUtils.SettingsMgmt;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

class Discovery extends Thread
{
	private static final String TAG = "Discovery";

	private byte[] m_rcvbuf;
	private byte[] m_sendbuf;
	private DatagramSocket m_socket;
	private DatagramPacket m_sendpacket;
	private DatagramPacket m_recvpacket;
	private  volatile boolean m_isStopThread;
	
	public Discovery() 
	{
		m_rcvbuf = new byte[128];
		m_sendbuf = new byte[128];
		m_socket = null;
		m_sendpacket = null;
		m_recvpacket = null;
		m_isStopThread= false;
	}

	@Override
	public void run()
	{
		int localUDPPort= 20116;
		try
		{
			m_socket = new DatagramSocket(localUDPPort);
			m_socket.setBroadcast(true);
		}catch (Exception e)
		{
			Log.e(TAG, "Failed to create DatagramSocket");
		}

		while (!m_isStopThread)
		{
			try
			{
				// The reply goes to the broadcast address on the same port, not back to the
				// sender. The receive packet is rebuilt each round because receive shrinks its
				// length to the last datagram's size.
				m_sendpacket = new DatagramPacket(m_sendbuf, m_sendbuf.length, 
						InetAddress.getByName(MainActivity.instance().broadcastAddress("255.255.255.255")),
										localUDPPort);
				m_recvpacket = new DatagramPacket(m_rcvbuf, m_rcvbuf.length);
			}catch (NullPointerException e)
			{
			}catch (IOException e)
			{
				e.printStackTrace();
			}
				
			for (int ii = 0; ii < m_rcvbuf.length; ii++)
			{
				m_rcvbuf[ii] = 0;
			}

			try
			{
				// wait for a broadcast discovery request
				m_socket.receive(m_recvpacket);
			}catch (Exception e)
			{
				e.printStackTrace();
				break;
			}

			String str_received;
			// Datagrams longer than the 128-byte buffer are truncated before the search.
			str_received = new String(m_recvpacket.getData(), 0, m_recvpacket.getLength());
			Log.i(TAG, "Received: " + str_received);

			String search_words = "ipaddressssid";

			if (str_received.contains(search_words))
			{
				Log.e(TAG, "sender IP=" + m_recvpacket.getAddress());
				sendDiscoveryResponse();
			}
		}// end of while
	}
	
	/**
	 * Closing the socket unblocks the pending receive; the flag alone would only be checked after
	 * the next datagram arrived.
	 */
	public void stopTread()
	{
		m_isStopThread= true;
		DatagramSocket socket = m_socket;
		if (socket != null)
		{
			socket.disconnect(); 
			socket.close();
		}
	}

	private void sendDiscoveryResponse()
	{
		// An empty LAN MAC falls back to the Wi-Fi or tablet MAC, and stays ---- if that lookup
		// throws.
		String lan_mac= MainActivity.instance().getLanMac();
		if(lan_mac.length() <= 0 )
		{
			lan_mac= "----";
			try
			{
				if(!MainActivity.IS_RUN_ON_TABLET)
					lan_mac= MainActivity.instance().getWifiManager().getConnectionInfo().getMacAddress();
				else
					lan_mac = MainActivity.getMacAddr();
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		String str_packet_content = "NovoDS_"+ lan_mac+ " _%&*_ ";

		byte[] _send_bytes = null;
		try
		{
			_send_bytes = str_packet_content.getBytes("UTF-8");
		}catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		m_sendpacket.setData(_send_bytes);
		m_sendpacket.setLength(_send_bytes.length);

		try
		{
			m_socket.send(m_sendpacket);
		}catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private InetAddress getBroadcastAddress() throws IOException
	{
		byte[] quads = new byte[4];

		if (SettingsMgmt.getInstance().wifi_isHotspotEnabled())
		{
			return InetAddress.getByName(MainActivity.instance().broadcastAddress("192.168.43.255"));
		}else
		{
			DhcpInfo dhcp = MainActivity.instance().getWifiManager().getDhcpInfo();
			if (dhcp == null)
			{
				Log.e(TAG, "Could not get dhcp info");
				return null;
			}

			int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			for (int k = 0; k < 4; k++)
				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);

			return InetAddress.getByAddress(quads);
		}
	}
}// end of class
