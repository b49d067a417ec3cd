/*
 * Keeps a group of devices in step by exchanging semicolon-separated text commands as UDP
 * broadcasts on port 20118, and turns each recognised command into a Message posted to the Handler
 * given at construction. The constructor binds one DatagramSocket and starts an IpReceiver thread
 * that blocks on it. broadcastSync and slaveBroadcastSync each start a short-lived thread that
 * sends one string through that same socket. MultipleDevicesSync.instance().isMaster() is checked
 * again for every send and every received packet, so a device can switch roles at runtime. Sync
 * timestamps kept in fields are shared between the sending threads and the receiver thread to
 * measure delay and to pace playback start.
 */
package com.obnebex.novoUtils;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.MultipleDevicesSync;
import com.obnebex.novods.PageActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class BroadcastIp
{
	private static final String LOG_TAG = "BroadcastIp";
	/**
	 * Target of every Message built by IpReceiver; sendMessage is called from the receiver thread,
	 * so the handler's own Looper thread does the actual work.
	 */
	private Handler m_handler;
	private DatagramSocket socket;
	private boolean m_stop_broadcast = false;
	/**
	 * Written by the receiver on each accepted sync1 command: true when a stop (message 47) was
	 * just posted, false otherwise. A later sync_section reads it to choose between a fresh start
	 * (46) and a section jump (48).
	 */
	public boolean m_stop_play = false;
	
	/**
	 * The socket field is assigned before the receiver thread starts, because run() reads it
	 * immediately; the thread is started even when binding failed.
	 */
	public BroadcastIp(Handler handler)
	{
		m_handler = handler;
		try
		{
			//The same port is used for sending and receiving broadcasts. When it cannot be bound,
			//socket stays null and nothing is sent or received.
			socket = new DatagramSocket(20118);
		}
		catch (SocketException e)
		{
			e.printStackTrace();
		}
		(new IpReceiver()).start();
	}

	/**
	 * A new thread is started per call so the caller never blocks on network I/O; on a non-master
	 * device the thread just logs and exits without sending anything.
	 */
	public void broadcastSync(final String send_string)
	{
		new Thread()
		{
			public void run()
			{
				MultipleDevicesSync MDS = MultipleDevicesSync.instance();
				Log.i(LOG_TAG, "broadcastSync MDS.isMaster():" + MDS.isMaster());
				if(MDS.isMaster())
				{
					Log.i(LOG_TAG, "master broadcast:" + send_string);
					if(send_string.contains("cmd:sync_time"))
					{
						// Marks when a sync_time command goes out, on the elapsedRealtime clock;
						// the receiver subtracts it from the arrival time of
						// slave_response_sync_time to get the round trip.
						m_sync_time_start = SystemClock.elapsedRealtime();
					}
					// getBytes() encodes with the platform default charset, and the receiver
					// decodes with the same default, so both ends must agree on it.
					byte[] send_data = send_string.getBytes();
					DatagramPacket sendPacket = new DatagramPacket(send_data, send_data.length);
					try 
					{
						// The destination is whatever MainActivity.broadcastAddress returns for
						// the limited broadcast address; an unresolvable result makes getByName
						// throw UnknownHostException, which is only printed.
						sendPacket.setAddress(InetAddress.getByName(MainActivity.instance().broadcastAddress("255.255.255.255")));
						sendPacket.setPort(20118);
						if(send_string.contains("sync1"))
						{
							Log.i(LOG_TAG, "send broadcast time:" + System.currentTimeMillis());
						}
						// A null socket means binding failed in the constructor; the packet is
						// then dropped without any error.
						if(socket != null)
							socket.send(sendPacket);
					} 
					catch (UnknownHostException e) 
					{
						e.printStackTrace();
					} 
					catch (SocketException e) 
					{
						e.printStackTrace();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Sends whatever the role, unlike broadcastSync; the receiver uses it to answer a master's
	 * sync_time with "slave_response_sync_time;".
	 */
	public void slaveBroadcastSync(final String send_string)
	{
		new Thread()
		{
			public void run()
			{
				MultipleDevicesSync MDS = MultipleDevicesSync.instance();
				if(socket == null)
					return;
				byte[] send_data = send_string.getBytes();
				DatagramPacket sendPacket = new DatagramPacket(send_data, send_data.length);
				try 
				{
					sendPacket.setAddress(InetAddress.getByName(MainActivity.instance().broadcastAddress("255.255.255.255")));
					sendPacket.setPort(20118);
					// SO_BROADCAST stays enabled on the shared socket after this call, so later
					// sends from broadcastSync also go out with it set.
					socket.setBroadcast(true);
					socket.send(sendPacket);
				} 
				catch (UnknownHostException e) 
				{
					e.printStackTrace();
				} 
				catch (SocketException e) 
				{
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}.start();
	}

	
	/**
	 * Returns "lan_ip:<addr>" when an eth0 address is found, otherwise "wifi_ip:<addr>" for wlan0,
	 * or an empty string when neither is found. Interfaces are recognised only through their
	 * scoped address text, not by interface name.
	 */
	public String getLocalIpAddress()
	{
		String wlan_ip = "";
		String lan_ip = "";
		try 
		{
			boolean in_wlan = false;
			boolean in_lan = false;
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) 
			{
				NetworkInterface intf = en.nextElement();
				// Flags are reset for each interface, so a marker seen on one interface never
				// causes an address of another interface to be taken.
				in_wlan = false;
				in_lan = false;
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) 
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) 
					{
						String tmp_ip = inetAddress.getHostAddress().toString();
						// Java renders a scoped IPv6 address with a "%ifname" suffix, for example
						// "fe80::1%wlan0". Such an address only marks the interface, and the
						// address itself is skipped by continue.
						if(tmp_ip.endsWith("wlan0"))
						{
							in_wlan = true;
							continue;
						}
						else if(tmp_ip.endsWith("eth0"))
						{
							in_lan = true;
							continue;
						}
						else
						{
							if(in_wlan && (wlan_ip.length() == 0))
							{
								wlan_ip = tmp_ip;
							}
							else if(in_lan && (lan_ip.length() == 0))
							{
								lan_ip = tmp_ip;
							}
						}
						// Marker addresses never reach this log line because of the continue
						// statements above.
						Log.i(LOG_TAG, "local ip:" + tmp_ip);
					}
				}
			}
		}
		catch (Exception ex) 
		{
			// On any exception during enumeration, whatever was collected so far is still used to
			// build the result below.
			Log.e("IP Address", ex.toString());
		}
		
		//lan ip priority is higher
		String final_ip = "";
		if(lan_ip.length() > 0)
		{
			final_ip = "lan_ip:" + lan_ip;
		}
		else if(wlan_ip.length() > 0)
		{
			final_ip = "wifi_ip:" + wlan_ip;
		}
		Log.i(LOG_TAG, "return local_ip:" + final_ip);
		return final_ip;
	}

	public void stopBroadcast()
	{
		Log.i(LOG_TAG, "stopBroadcast");
		m_stop_broadcast = true;
	}
	
	public void startBroadcast()
	{
		Log.i(LOG_TAG, "startBroadcast");
		m_stop_broadcast = false;
	}
	
	/**
	 * Receives datagrams forever on the shared socket and dispatches on role. Master devices
	 * handle slave replies; slave devices handle master commands, accepting one only when its
	 * master_id and group_name match this device's MultipleDevicesSync values.
	 */
	class IpReceiver extends Thread
	{
		/**
		 * Datagrams longer than this are cut to 256 bytes by receive, which can lose trailing
		 * fields and make length checks below reject the packet.
		 */
		private static final int MAX_UDP_DATAGRAM_LEN = 256;
		private boolean bKeepRunning = true;
		/**
		 * Overwritten with every decoded packet, including empty ones and ones later rejected.
		 */
		private String lastMessage = "";
		/**
		 * Receive time of the latest accepted sync1; paired with m_sync3_time to pace playback
		 * start.
		 */
		private long m_sync1_time;
		
		public void run()
		{
			String message = "";
			byte[] lmessage = new byte[MAX_UDP_DATAGRAM_LEN];
			DatagramPacket packet = new DatagramPacket(lmessage, lmessage.length);
			try 
			{
				while (bKeepRunning)
				{
					// Blocks until a datagram arrives. Any exception here leaves the while loop
					// through the outer catch, and the thread then ends for good.
					socket.receive(packet);
					// Only RuntimeExceptions are caught here, such as a NumberFormatException or
					// an out-of-range index from a malformed field; they drop that one packet and
					// the loop continues. The InterruptedException that Thread.sleep can throw
					// goes to the outer catch instead and ends the thread.
					try
					{
					long receive_time = System.currentTimeMillis();
					Log.i(LOG_TAG, "###0923 receive broadcast:" + receive_time);
					// Only the received length is decoded, because the reused buffer can still
					// hold bytes from an earlier, longer datagram.
					message = new String(lmessage, 0, packet.getLength());
					lastMessage = message;
					if(message.length() > 0)
					{
						System.out.println("receive broadcast message:" + message + " at time:" + receive_time);
						MultipleDevicesSync MDS = MultipleDevicesSync.instance();
						Log.i(LOG_TAG, "IpReceiver MDS.isMaster():" + MDS.isMaster());
						if(MDS.isMaster())
						{
							if(message.startsWith("slave_response;"))
							{
								Log.i(LOG_TAG, "receive slave_response time:" + receive_time);
								// Expected form is
								// "slave_response;section_id:<n>;master_id:<id>;group_name:<name>"
								// with exactly four fields. Each substring strips its prefix by
								// length without checking the prefix text.
								String[] slave_response = message.split(";");
								Log.i(LOG_TAG, "receive slave_response slave_response.length:" + slave_response.length);
								if((slave_response != null) && (slave_response.length == 4))
								{
									String section_id = slave_response[1].substring("section_id:".length());
									String master_id = slave_response[2].substring("master_id:".length());
									String group_name = slave_response[3].substring("group_name:".length());
									String my_master_id = MainActivity.instance().getAndroidId();
									String my_group_name = MDS.groupName();
									if((my_group_name.length() > 0) && (my_master_id.length() > 0) && (master_id.length() > 0) && (group_name.length() > 0))
									{
										// On the master, master_id must equal this device's own
										// Android id, not MDS.getMasterId(). Empty values on
										// either side reject the reply. Message 49 carries the
										// section id in arg1.
										if(group_name.equals(my_group_name) && master_id.equals(my_master_id))
										{
											Message msg = new Message();
											msg.what = 49;
											msg.arg1 = Integer.parseInt(section_id);
											m_handler.sendMessage(msg);
										}
									}
								}
							}
							else if(message.startsWith("slave_response_page;"))
							{
								String[] slave_response = message.split(";");
								Log.i(LOG_TAG, "receive slave_response slave_response.length:" + slave_response.length);
								if((slave_response != null) && (slave_response.length == 4))
								{
									String timeline_index = slave_response[1].substring("timeline_index:".length());
									String master_id = slave_response[2].substring("master_id:".length());
									String group_name = slave_response[3].substring("group_name:".length());
									String my_master_id = MainActivity.instance().getAndroidId();
									String my_group_name = MDS.groupName();
									if((my_group_name.length() > 0) && (my_master_id.length() > 0) && (master_id.length() > 0) && (group_name.length() > 0))
									{
										if(group_name.equals(my_group_name) && master_id.equals(my_master_id))
										{
											// The timeline_index field is parsed but not used; an
											// accepted reply only raises PageActivity's static
											// flag.
											PageActivity.m_slave_response_update_page = true;
										}
									}
								}
							}
							else if(message.startsWith("slave_response_sync_time;"))
							{
								Log.i(LOG_TAG, "master receive slave_response_sync_time");
								m_sync_time_end = SystemClock.elapsedRealtime();
								// Both times use elapsedRealtime. Example: start 10000, end 10180
								// gives dur 180 and a stored one-way delay of 90 ms. A round trip
								// outside 1..999 ms leaves the previous delay unchanged.
								long dur = m_sync_time_end - m_sync_time_start;
								Log.i(LOG_TAG, "master receive slave_response_sync_time time_diff:" + dur);
								if((dur > 0) && (dur < 1000))
								{
									PageActivity.m_slave_delay_time = dur/2;
								}
							}
						}
						else
						{
							// Expected form is
							// "playlist:..;timeline_index:..;master_id:..;group_name:..;sync_count:..;cmd:.."
							// plus up to two optional fields. Branches are tested in order, and
							// the first whose substrings all match handles the packet.
							if(message.contains("playlist:") && message.contains("timeline_index:") && message.contains("master_id:") && message.contains("group_name:") )
							{
								String[] mm = message.split(";");
								if((mm != null) && (mm.length >= 6))
								{
									String playlist = mm[0].substring("playlist:".length());
									String timeline_index = mm[1].substring("timeline_index:".length());
									String master_id = mm[2].substring("master_id:".length());
									String group_name = mm[3].substring("group_name:".length());
									String sync_count = mm[4].substring("sync_count:".length());
									String cmd = mm[5].substring("cmd:".length());
									String section_id = "-1";
									int slave_delay_time = 0;
									Log.i(LOG_TAG, "##################messages.length:" + mm.length);
									// The meaning of the 7th field depends on cmd: section_id for
									// the section commands, timeline_idx for the page commands. An
									// 8th field is either slave_delay_time or different_playlist,
									// which the different_* handlers read as mm[7].
									if(mm.length >= 7)
									{
										if(cmd.equals("sync_section"))
										{
											section_id = mm[6].substring("section_id:".length());
										}
										else if(cmd.equals("sync_different_section"))
										{
											section_id = mm[6].substring("section_id:".length());
										}
										else if(cmd.equals("sync_page") || cmd.equals("sync_different_page"))
										{
											String timeline_idx = mm[6].substring("timeline_idx:".length());
											
										}
										// Delay is parsed only when there are exactly eight fields
										// and the 8th carries the slave_delay_time prefix;
										// otherwise it stays 0, as it does for the different_*
										// commands.
										if( (mm.length == 8) && mm[7].startsWith("slave_delay_time:"))
										{
											slave_delay_time = Integer.parseInt(mm[7].substring("slave_delay_time:".length()));
										}
									}
									Log.i(LOG_TAG, "receive my_sync_count:" + MainActivity.instance().get_sync_count());
									Log.i(LOG_TAG, "receive cmd:" + cmd);
									String my_group_name = MDS.groupName();
									String my_master_id = MDS.getMasterId();
									// On a slave, master_id is compared with MDS.getMasterId(),
									// the master this device has joined, and group_name with its
									// group.
									if((my_group_name.length() > 0) && (my_master_id.length() > 0) && group_name.equals(my_group_name) && master_id.equals(my_master_id))
									{
										// Receive times are recorded before dispatch so that the
										// sync3 handling below can use the sync1-to-sync3 gap.
										if(cmd.equals("sync1"))
										{
											m_sync1_time = receive_time;
										}
										else if(cmd.equals("sync2"))
										{
											m_sync2_time = receive_time;
										}
										else if(cmd.equals("sync3") || cmd.equals("sync_section") || cmd.equals("sync_page"))
										{
											m_sync3_time = receive_time;
										}
									
										// Six fields means stop whenever this device is playing.
										// Seven fields means stop only when the current playlist
										// differs from the broadcast one. A stop posts message 47
										// and sets m_stop_play.
										if(cmd.equals("sync1") && (mm.length == 6))
										{
											if(MainActivity.instance().Playing)
											{
												m_stop_play = true;
												Message msg1 = new Message();
												msg1.what = 47;
												m_handler.sendMessage(msg1);
											}
											else
											{
												m_stop_play = false;
											}
										}
										else if(cmd.equals("sync1") && (mm.length == 7))
										{
											if(MainActivity.instance().Playing)
											{
												if(!MainActivity.getCurrentPlayList().equals(playlist))
												{
													m_stop_play = true;
													Message msg1 = new Message();
													msg1.what = 47;
													m_handler.sendMessage(msg1);
												}
												else
												{
													m_stop_play = false;
												}
											}
											else
											{
												m_stop_play = false;
											}
										}
										else if(cmd.equals("sync2"))
										{
											//sync2 only records its receive time
										}
										else if(cmd.equals("sync3"))
										{
											Log.i(LOG_TAG, "receive (m_sync3_time - m_sync1_time):" + (m_sync3_time - m_sync1_time));
											Log.i(LOG_TAG, "m_stop_play:" + m_stop_play);
											// The sleep shortens by half the sync1-to-sync3 gap.
											// Example: sync1 at 1000 ms and sync3 at 1300 ms give
											// a gap of 300 and a sleep of 400-150 = 250 ms; gaps
											// of 800 ms or more give 0. The sleep runs on the
											// receiver thread, so no packets are handled
											// meanwhile.
											Thread.sleep(Math.max(0, 400 - (m_sync3_time - m_sync1_time)/2));
											Message msg = new Message();
											msg.what = 46;
											msg.obj = playlist;
											msg.arg1 = Integer.parseInt(timeline_index);
											m_handler.sendMessage(msg);
										}
										else if(cmd.equals("sync_different_section"))
										{
											Log.i(LOG_TAG, "receive sync_different_section");
											// Reading mm[7] needs eight fields; with fewer, the
											// index error is caught by the inner catch and the
											// packet is dropped.
											String different_playlist_list = mm[7].substring("different_playlist:".length());
											Log.i(LOG_TAG, "slave receive sync_different_section different_playlist:" + different_playlist_list);
											String sync_playlist = getSyncPlaylist(different_playlist_list);
											Log.i(LOG_TAG, "sync_different_section sync_playlist:" + sync_playlist + " MainActivity.instance().Playing:" + MainActivity.instance().Playing);
											// A null result means this device is not in the list,
											// and nothing is posted.
											if(sync_playlist != null)
											{
												// If playing, message 48 jumps to a section of the
												// chosen playlist (timeline in arg1, section in
												// arg2); otherwise message 46 starts that playlist
												// at the timeline index.
												if(MainActivity.instance().Playing)
												{
													Message msg = new Message();
													msg.what = 48;
													msg.obj = sync_playlist;
													msg.arg1 = Integer.parseInt(timeline_index);
													msg.arg2 = Integer.parseInt(section_id);
													m_handler.sendMessage(msg);
												}
												else
												{
													Message msg = new Message();
													msg.what = 46;
													msg.obj = sync_playlist;
													msg.arg1 = Integer.parseInt(timeline_index);
													m_handler.sendMessage(msg);
												}
											}
										}
										else if(cmd.equals("sync_section"))
										{
											// Uses m_stop_play from the preceding sync1: a device
											// just stopped, or not playing, restarts with 46,
											// while one still playing switches section with 48.
											if(m_stop_play || !MainActivity.instance().Playing)
											{
												Message msg = new Message();
												msg.what = 46;
												msg.obj = playlist;
												msg.arg1 = Integer.parseInt(timeline_index);
												m_handler.sendMessage(msg);
											}
											else
											{
												Message msg = new Message();
												msg.what = 48;
												msg.obj = playlist;
												msg.arg1 = Integer.parseInt(timeline_index);
												msg.arg2 = Integer.parseInt(section_id);
												m_handler.sendMessage(msg);
											}
										}
										else if(cmd.equals("sync_different_page"))
										{
											String different_playlist_list = mm[7].substring("different_playlist:".length());
											Log.i(LOG_TAG, "slave receive sync_different_page different_playlist:" + different_playlist_list);
											String sync_playlist = getSyncPlaylist(different_playlist_list);
											Log.i(LOG_TAG, "sync_different_section sync_playlist:" + sync_playlist + " MainActivity.instance().Playing:" + MainActivity.instance().Playing);
											if(sync_playlist != null)
											{
												// The static PageActivity flag is raised before the
												// message is posted.
												PageActivity.m_master_sync_page = true;
												Log.i(LOG_TAG, "sync_different_page timeline_index:" + timeline_index + " slave_delay:" + slave_delay_time);
												Message msg = new Message();
												msg.what = 46;
												msg.obj = sync_playlist;
												msg.arg1 = Integer.parseInt(timeline_index);
												// arg2 carries the delay parsed from an optional
												// slave_delay_time field, or 0 when there is none.
												msg.arg2 = slave_delay_time;
												m_handler.sendMessage(msg);
											}
										}
										else if(cmd.equals("sync_page"))
										{
											PageActivity.m_master_sync_page = true;
											Log.i(LOG_TAG, "sync_page timeline_index:" + timeline_index + " slave_delay:" + slave_delay_time);
											Message msg = new Message();
											msg.what = 46;
											msg.obj = playlist;
											msg.arg1 = Integer.parseInt(timeline_index);
											msg.arg2 = slave_delay_time;
											m_handler.sendMessage(msg);
										}
									}
								}
							}
							else if(message.contains("master_id:") && message.contains("group_name:") && message.contains("different_playlist:") && message.contains("cmd:start_different_play"))
							{
								Log.i(LOG_TAG, "slave receive start_different_play");
								String my_group_name = MDS.groupName();
								String my_master_id = MDS.getMasterId();
								// Expected form is
								// "master_id:..;group_name:..;different_playlist:..;cmd:start_different_play"
								// with exactly four fields. The list uses the same
								// "device_id:playlist|..." layout as getSyncPlaylist.
								String[] mm = message.split(";");
								if((mm != null) && (mm.length == 4))
								{
									String master_id = mm[0].substring("master_id:".length());
									String group_name = mm[1].substring("group_name:".length());
									Log.i(LOG_TAG, "master_id:" + master_id);
									Log.i(LOG_TAG, "group_name:" + group_name);
									Log.i(LOG_TAG, "my_master_id:" + my_master_id);
									Log.i(LOG_TAG, "my_group_name:" + my_group_name);
									if((my_group_name.length() > 0) && (my_master_id.length() > 0) && group_name.equals(my_group_name) && master_id.equals(my_master_id))
									{
										String different_playlist_list = mm[2].substring("different_playlist:".length());
										Log.i(LOG_TAG, "slave receive start_different_play different_playlist:" + different_playlist_list);
										String[] different_playlist = different_playlist_list.split("\\|");
										if(different_playlist != null)
										{
											String sync_playlist = null;
											String self_id = MainActivity.instance().getAndroidId();
											for(int i = 0; i < different_playlist.length; i++)
											{
												String device_playlist = different_playlist[i];
												Log.i(LOG_TAG, "slave receive start_different_play device:" + device_playlist);
												String[] tmp = device_playlist.split(":");
												// This loop requires exactly two colon-separated
												// parts, so an entry whose playlist contains ':' is
												// skipped here, whereas getSyncPlaylist accepts it.
												if(tmp != null && tmp.length == 2)
												{
													String device_id = tmp[0];
													if(device_id.equals(self_id))
													{
														sync_playlist = tmp[1];
														break;
													}
												}
											}
											
											Log.i(LOG_TAG, "sync_playlist:" + sync_playlist);
											if(sync_playlist != null)
											{
												Message msg = new Message();
												msg.what = 61;
												msg.obj = sync_playlist;
												// Message 61 with arg1 set to 1; no message is
												// posted when this device is not listed.
												msg.arg1 = 1;
												m_handler.sendMessage(msg);
											}
										}
									}
								}
							}
							else if(message.contains("master_id:") && message.contains("group_name:") && message.contains("playlist:") && message.contains("cmd:start_play"))
							{
								String my_group_name = MDS.groupName();
								String my_master_id = MDS.getMasterId();
								String[] mm = message.split(";");
								// Expected form is
								// "master_id:..;group_name:..;playlist:..;cmd:start_play"; the
								// playlist starts at timeline index 0 through message 46.
								if((mm != null) && (mm.length == 4))
								{
									String master_id = mm[0].substring("master_id:".length());
									String group_name = mm[1].substring("group_name:".length());
									String playlist = mm[2].substring("playlist:".length());
									if((my_group_name.length() > 0) && (my_master_id.length() > 0) && group_name.equals(my_group_name) && master_id.equals(my_master_id))
									{
										Log.i(LOG_TAG, "slave start play playlist:" + playlist);
										Message msg = new Message();
										msg.what = 46;
										msg.obj = playlist;
										msg.arg1 = 0;
										m_handler.sendMessage(msg);
									}
								}
							}
							else if(message.contains("master_id:") && message.contains("group_name:") && message.contains("cmd:stop_network_check"))
							{
								String my_group_name = MDS.groupName();
								String my_master_id = MDS.getMasterId();
								String[] mm = message.split(";");
								// Three fields: master_id, group_name and the command; a match
								// clears the static check flag on MainActivity.
								if((mm != null) && (mm.length == 3))
								{
									String master_id = mm[0].substring("master_id:".length());
									String group_name = mm[1].substring("group_name:".length());
									if((my_group_name.length() > 0) && (my_master_id.length() > 0) && group_name.equals(my_group_name) && master_id.equals(my_master_id))
									{
										Log.i(LOG_TAG, "set m_checkWiFi to false");
										MainActivity.m_checkWiFi = false;
									}
								}
							}
							else if(message.contains("master_id:") && message.contains("group_name:") && message.contains("cmd:sync_time"))
							{
								String my_group_name = MDS.groupName();
								String my_master_id = MDS.getMasterId();
								String[] mm = message.split(";");
								if((mm != null) && (mm.length == 3))
								{
									String master_id = mm[0].substring("master_id:".length());
									String group_name = mm[1].substring("group_name:".length());
									if((my_group_name.length() > 0) && (my_master_id.length() > 0) && group_name.equals(my_group_name) && master_id.equals(my_master_id))
									{
										Log.i(LOG_TAG, "slave response sync_time");
										// The reply goes out through the outer instance on a new
										// thread, whatever the role; the master times its arrival
										// against m_sync_time_start.
										m_bip.slaveBroadcastSync("slave_response_sync_time;");
									}
								}
							}
							else if(message.contains("master_id:") && message.contains("group_name:") && message.contains("cmd:clean_group"))
							{
								String my_group_name = MDS.groupName();
								String my_master_id = MDS.getMasterId();
								String[] mm = message.split(";");
								if((mm != null) && (mm.length == 3))
								{
									String master_id = mm[0].substring("master_id:".length());
									String group_name = mm[1].substring("group_name:".length());
									String cmd = mm[2].substring("cmd:".length());
									if((my_group_name.length() > 0) && (my_master_id.length() > 0) && group_name.equals(my_group_name) && master_id.equals(my_master_id))
									{
										Log.i(LOG_TAG, "slave clean group cmd:" + cmd);
										// The substring test above only requires "cmd:clean_group"
										// somewhere in the text; this check requires the third
										// field to be exactly that command.
										if(cmd.equals("clean_group"))
										{
											Message msg = new Message();
											msg.what = 52;
											m_handler.sendMessage(msg);
										}
									}
								}
							}
							else if(message.contains("master_id:") && message.contains("group_name:") && message.contains("cmd:schedule_timeout"))
							{
								String my_group_name = MDS.groupName();
								String my_master_id = MDS.getMasterId();
								String[] mm = message.split(";");
								if((mm != null) && (mm.length == 3))
								{
									String master_id = mm[0].substring("master_id:".length());
									String group_name = mm[1].substring("group_name:".length());
									String cmd = mm[2].substring("cmd:".length());
									if((my_group_name.length() > 0) && (my_master_id.length() > 0) && group_name.equals(my_group_name) && master_id.equals(my_master_id))
									{
										Log.i(LOG_TAG, "slave schedule_timeout cmd:" + cmd);
										// As with clean_group, the third field must be exactly the
										// command before message 11 is posted.
										if(cmd.equals("schedule_timeout"))
										{
											Message msg = new Message();
											msg.what = 11;
											m_handler.sendMessage(msg);
										}
									}
								}
							}
							else if(message.contains("master_id:") && message.contains("group_name:") && message.contains("cmd:display") && message.contains("display_type:"))
							{
								String my_group_name = MDS.groupName();
								String my_master_id = MDS.getMasterId();
								String[] mm = message.split(";");
								if((mm != null) && (mm.length == 4))
								{
									String master_id = mm[0].substring("master_id:".length());
									String group_name = mm[1].substring("group_name:".length());
									String cmd = mm[2].substring("cmd:".length());
									// display_type is parsed before the group check, so a
									// non-numeric value drops the packet even when it is meant for
									// another group.
									int display_type = Integer.parseInt(mm[3].substring("display_type:".length()));
									if((my_group_name.length() > 0) && (my_master_id.length() > 0) && group_name.equals(my_group_name) && master_id.equals(my_master_id))
									{
										// Type 0 posts 54 for on and 53 for off. Type 1 posts 67
										// for both on and off. Any other type posts nothing.
										if(cmd.equals("display_on"))
										{
											if(display_type == 0)
											{
												Message msg = new Message();
												msg.what = 54;
												m_handler.sendMessage(msg);
											}
											else if(display_type == 1)
											{
												Message msg1 = new Message();
												msg1.what = 67;
												m_handler.sendMessage(msg1);
											}
										}
										else if(cmd.equals("display_off"))
										{
											if(display_type == 0)
											{
												Message msg = new Message();
												msg.what = 53;
												m_handler.sendMessage(msg);
											}
											else if(display_type == 1)
											{
												Message msg1 = new Message();
												msg1.what = 67;
												m_handler.sendMessage(msg1);
											}
										}
									}
								}
							}
							else if(message.contains("master_id:") && message.contains("group_name:") && message.contains("cmd:set_timezone") && message.contains("timezone_id:"))
							{
								String my_group_name = MDS.groupName();
								String my_master_id = MDS.getMasterId();
								String[] mm = message.split(";");
								if((mm != null) && (mm.length == 4))
								{
									String master_id = mm[0].substring("master_id:".length());
									String group_name = mm[1].substring("group_name:".length());
									String cmd = mm[2].substring("cmd:".length());
									String timezone_id = mm[3].substring("timezone_id:".length());
									if((my_group_name.length() > 0) && (my_master_id.length() > 0) && group_name.equals(my_group_name) && master_id.equals(my_master_id))
									{
										if(cmd.equals("set_timezone"))
										{
											// The timezone id is passed through unvalidated to
											// MainActivity.setTimeZone.
											MainActivity.instance().setTimeZone(timezone_id);
										}
									}
								}
							}
							else if(message.contains("master_id:") && message.contains("group_name:") && message.contains("cmd:set_date_time") && message.contains("isAutoNetworkTime:") && message.contains("master_time:") && message.contains("timezone_id:"))
							{
								String my_group_name = MDS.groupName();
								String my_master_id = MDS.getMasterId();
								String[] mm = message.split(";");
								if((mm != null) && (mm.length == 6))
								{
									String master_id = mm[0].substring("master_id:".length());
									String group_name = mm[1].substring("group_name:".length());
									String cmd = mm[2].substring("cmd:".length());
									// parseBoolean yields true only for "true" in any letter case,
									// so any other text selects the manual time in master_time. A
									// master_time that is not a number throws and drops the
									// packet.
									boolean isAutoNetworkTime = Boolean.parseBoolean(mm[3].substring("isAutoNetworkTime:".length()));
									long master_time = Long.parseLong(mm[4].substring("master_time:".length()));
									String timezone_id = mm[5].substring("timezone_id:".length());
									if((my_group_name.length() > 0) && (my_master_id.length() > 0) && group_name.equals(my_group_name) && master_id.equals(my_master_id))
									{
										if(cmd.equals("set_date_time"))
										{
											// The timezone is applied before the clock is set,
											// whichever source is used.
											MainActivity.instance().setTimeZone(timezone_id);
											if(isAutoNetworkTime)
											{
												MainActivity.instance().setDateTimeFromNetwork();
											}
											else
											{
												MainActivity.instance().setDateTimeByManual(master_time);
											}
										}
									}
								}
							}
						}
					}
					}
					catch (RuntimeException e)
					{
						e.printStackTrace();
					}
				}
			}
			catch (Throwable e) 
			{
				e.printStackTrace();
			}
		}
		
		//Picks this device's playlist from a "device_id:playlist|device_id:playlist" list.
		private String getSyncPlaylist(String different_playlist_list)
		{
			// Returns null when this device's id is not listed. Example: "abc:P1|def:P2" with self
			// id "def" gives "P2". An entry with extra colons, such as "def:P2:x", still matches
			// and yields "P2".
			String sync_playlist = null;
			String[] different_playlist = different_playlist_list.split("\\|");
			if(different_playlist != null)
			{
				String self_id = MainActivity.instance().getAndroidId();
				for(int i = 0; i < different_playlist.length; i++)
				{
					String device_playlist = different_playlist[i];
					Log.i(LOG_TAG, "slave receive sync_different_section device:" + device_playlist);
					String[] tmp = device_playlist.split(":");
					if(tmp != null && tmp.length >= 2)
					{
						String device_id = tmp[0];
						if(device_id.equals(self_id))
						{
							sync_playlist = tmp[1];
							break;
						}
					}
				}
			}
			return sync_playlist;
		}

		/**
		 * The loop checks the flag only after receive returns, so the thread stops after the next
		 * datagram arrives or when the socket fails.
		 */
		public void kill() 
		{
			bKeepRunning = false;
		}

		public String getLastMessage()
		{
			return lastMessage;
		}
	}
    
	/**
	 * Both values use the elapsedRealtime clock. The start is written by broadcastSync's thread
	 * and the end by the receiver thread.
	 */
	public long m_sync_time_start = 0;
	public long m_sync_time_end = 0;
	/**
	 * m_sync2_time is only recorded, and m_sync3_time is paired with m_sync1_time for the sync3
	 * sleep.
	 */
	public long m_sync2_time;
	public long m_sync3_time;
	/**
	 * Reference to the outer instance, through which the receiver thread calls slaveBroadcastSync.
	 */
	private BroadcastIp m_bip = this;
}
