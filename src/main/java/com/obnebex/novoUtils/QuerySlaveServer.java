/*
 * Listens on TCP port 20119 in an endless loop on its own thread, serving one client at a time.
 * This is the same port the query client connects to. Each connection gets one read of up to 1024
 * bytes, cut at the first zero byte. A master announcement of six semicolon-separated fields
 * updates the group, master id, creation timestamp, time zone and clock through the
 * MultipleDevicesSync and MainActivity singletons. It is answered with this device's id and the
 * local address the client reached. "stop_broadcast" stops broadcasting instead. Unless an
 * exception intervenes, the master role is then disabled and settings are saved before the socket
 * closes.
 */
package com.obnebex.novoUtils;

import android.util.Log;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.MultipleDevicesSync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class QuerySlaveServer extends Thread{
	private final static String LOG_TAG = "QuerySlaveServer";

	@Override
	public void run(){
		Log.i(LOG_TAG, "start run QuerySlaveServer");
		System.out.println("Waitting to connect......");
		try{
			// The server socket is created once, outside the loop. If the port is already bound,
			// the constructor throws to the outer catch and the thread ends.
			ServerSocket serverSocket = new ServerSocket(20119);
			// Connections are handled one after another. The next accept waits until this
			// connection's finally has closed its socket.
			while(true){
				Socket s = serverSocket.accept();//wait for a client
				try{
				InputStream is = s.getInputStream();//socket read stream
				OutputStream os = s.getOutputStream();//socket write stream
				System.out.println("server Connected!!");
				// This is the local interface address the client connected to, and it is sent back
				// below as slave_ip.
				String local_address = s.getLocalAddress().getHostAddress();//get server(local) ip address
				System.out.println("server local_address:"+local_address);
				byte bytes[] = new byte[1024];//read bytes
				is.read(bytes);//read data
				// If the buffer holds no zero byte, last_pos stays 0 and the message is treated as
				// empty, matching neither branch below.
				int last_pos = 0;//End position of available information
				for(int i=0;i<bytes.length;i++){//find terminating zero byte
					if(bytes[i] == 0){
						last_pos = i;
						break;
					}
				}
				byte new_bytes[] = new byte[last_pos];
				System.arraycopy(bytes, 0, new_bytes, 0, last_pos);
				String receive_string = new String(new_bytes);
				System.out.println("(Server\u7aef)\u63a5\u6536\u7684\u5b57\u4e32:"+receive_string);

				// The message must begin with group_name: and also contain both other markers.
				// Anything else falls through to the stop_broadcast check.
				if(receive_string.startsWith("group_name:") && receive_string.contains("master_id:") && receive_string.contains("timestamp_masterCreated:")){//master to slave						
					MultipleDevicesSync multipleDevicesSync = MultipleDevicesSync.instance();
					String s_strs[] = receive_string.split(";");
					// The fields are expected in this exact order: group_name, master_id,
					// timestamp_masterCreated, master_time, timezone_id, isAutoNetworkTime.
					// Prefixes are cut by length rather than checked, so the order matters. With
					// any other part count nothing is applied, but the reply below is still sent.
					if(s_strs != null && s_strs.length == 6){
						String group_name = s_strs[0].substring("group_name:".length());
						String master_id = s_strs[1].substring("master_id:".length());
						String timestamp_masterCreated = s_strs[2].substring("timestamp_masterCreated:".length());
						String master_time = s_strs[3].substring("master_time:".length()); 
						String timezone_id = s_strs[4].substring("timezone_id:".length());
						// parseBoolean returns true only for "true", ignoring case. Any other text
						// selects manual time.
						boolean isAutoNetworkTime = Boolean.parseBoolean(s_strs[5].substring("isAutoNetworkTime:".length()));
						Log.i(LOG_TAG, "receive group_name:"+group_name);
						Log.i(LOG_TAG, "receive master_id:"+master_id);
						Log.i(LOG_TAG, "receive timestamp_masterCreated:"+timestamp_masterCreated);
						Log.i(LOG_TAG, "receive master_time:"+master_time);
						Log.i(LOG_TAG, "receive timezone_id:"+timezone_id);
						Log.i(LOG_TAG, "receive isAutoNetworkTime:"+isAutoNetworkTime);

						if(group_name != null && group_name.length() > 0){
							multipleDevicesSync.setGroupName(group_name);
						}
						if(master_id != null && master_id.length() > 0){
							multipleDevicesSync.setMasterId(master_id);
						}
						// Both schedules are cleared for every well-formed announcement, before
						// the new timestamp, zone and time are applied.
						MainActivity.instance().cleanSlaveSchedule();//delete old data
						MainActivity.instance().cleanDisplaySchedule();														
						if(timestamp_masterCreated != null && timestamp_masterCreated.length() > 0){
							// A non-numeric value throws NumberFormatException, caught below. That
							// skips the reply, disableMaster and the settings save.
							multipleDevicesSync.set_timestamp_masterCreated(Long.parseLong(timestamp_masterCreated));
						}
						if(timezone_id != null && timezone_id.length() > 0){ 
							MainActivity.instance().setTimeZone(timezone_id);
						}						
						if(master_time != null && master_time.length() > 0){
							long time_long = Long.parseLong(master_time);														
							// In automatic mode master_time is still parsed, so it must be
							// numeric, but its value is not used.
							if(isAutoNetworkTime){
								MainActivity.instance().setDateTimeFromNetwork();
							}else{
								MainActivity.instance().setDateTimeByManual(time_long);
							}
						}
							
					}

					// The reply layout is slave_id:<android id>;slave_ip:<local address>, which is
					// exactly the two-part form the client splits on ";".
					String send_string = "slave_id:"+MainActivity.instance().getAndroidId();
					send_string += ";slave_ip:"+local_address;
					System.out.println("(Server\u7aef)\u50b3\u9001\u7684\u5b57\u4e32:"+send_string);
					os.write(send_string.getBytes());						
				}else if(receive_string.equals("stop_broadcast")){//stop_broadcast
					Log.i(LOG_TAG, "server receive stop_broadcast");
					MainActivity.instance().stopBroadcast();
				}
				// This runs after either branch and also after an unrecognized message.
				MultipleDevicesSync.instance().disableMaster();
				SettingsMgmt.getInstance().saveMultipleDevicesSyncSettings();//save
				}catch (IOException ex){
					ex.printStackTrace();
				}catch (NumberFormatException ex){
					ex.printStackTrace();
				}finally{
					try{
						// The per-connection socket is closed here even when handling threw a
						// caught exception.
						s.close();
					}catch (IOException ex){
						ex.printStackTrace();
					}
				}
			}
		}catch (IOException e){
			e.printStackTrace();
		}

	}
}
