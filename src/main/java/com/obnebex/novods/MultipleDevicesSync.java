/*
 * Holds the shared video-wall sync state for a master device and its slaves. A pipe-separated
 * settings string is parsed into a list of Slave entries, and each slave is sent the group, master
 * id and master clock through QuerySlaveClient. The string is then rebuilt and persisted as slave
 * ids arrive or slave IPs change. Master commands are '#'-separated strings carrying the send time
 * and the master creation timestamp, and they are broadcast through MainActivity. Each Slave keeps
 * its last ping time and a smoothed one-way delay, which replaceCmdParams__M writes into a
 * placeholder per slave.
 */
package com.obnebex.novods;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.obnebex.novoUtils.QuerySlaveClient;
import com.obnebex.novoUtils.SettingsMgmt;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class MultipleDevicesSync{
	private final String LOG_TAG						= "Multiple Devices Sync";
	private final int MSG_HEADER_LENGTH					= 4;
	private final int MAX_DATA_BUF_LENGTH				= 127;
	private long m_timestamp_masterCreated			   = 0;
	
	private long m_transfer_delay_time					= 0;
	private long m_last_cmd_time__M_send				= 0;
	private long m_last_cmd_time__S_recv				= 0;
	
	
	public String getMasterSyncDifferentPlaylist(){
		return m_master_playlist;
			
	}
	
	public void cleanMasterSyncDifferentPlaylist(){
		m_master_playlist = "";
		MainActivity.instance().saveMasterPlaylist(m_master_playlist);
	}
	
	/**
	 * Only updates memory, unlike cleanMasterSyncDifferentPlaylist which also persists the value
	 * through MainActivity.
	 */
	public void setMasterPlaylist(String master_playlist){
		m_master_playlist = master_playlist;
	}
	
	/**
	 * Kept in memory only; the next updateSlave call rebuilds this value from m_slaves and
	 * overwrites it.
	 */
	public void setBroadcastDifferentPlaylistArg(String arg){
		m_broadcast_different_playlist_arg = arg;
	}
	public void clean_broadcast_different_playlist_arg(){
		m_broadcast_different_playlist_arg = "";
		
		MainActivity.instance().saveBroadcastDifferentPlaylistArg(m_broadcast_different_playlist_arg);
	}
	public static final String CMD_START_PLAY = "CMD_START_PLAY";
	public static final String PING_TO_SLAVE = "[M>S]";
	public static final String PING_FROM_SLAVE = "[S>M]";
	/**
	 * Placeholder put into the command header by cmd_startPlay__M and cmd_startPlay__M2;
	 * replaceCmdParams__M swaps it for each slave's own delay in milliseconds.
	 */
	public static final String TAG_transfer_delay_time = "[transfer_delay_time]";

	/**
	 * Created on first call and shared after that; the constructor is public, so other instances
	 * can exist but only this one is reached through instance().
	 */
	public static MultipleDevicesSync instance(){
		if(s_singleton == null){
			s_singleton = new MultipleDevicesSync();			
		}
		return s_singleton;
	}
	
	public void set_m_is_sync_different_playlist(boolean is){
		m_is_sync_different_playlist = is;
		MainActivity.instance().saveIsSyncDifferentPlaylist(m_is_sync_different_playlist);
	}
	
	public boolean get_m_is_sync_different_playlist(){
		return m_is_sync_different_playlist;
	}
	
	public String get_broadcast_different_playlist_arg(){
		return m_broadcast_different_playlist_arg;
	}
	
	
	public boolean startFromMaster(){
		return m_startFromMaster;
	}
	
	/**
	 * Clearing the flag also resets the timeline index to -1, the same "no index" value the field
	 * starts with.
	 */
	public void set_startFromMaster(final boolean b){
		m_startFromMaster = b;
		if(!b){
			set_master_timeline_index(-1);
		}
	}
	
	public long timestamp_masterCreated(){
		return m_timestamp_masterCreated;
	}
	
	public void set_timestamp_masterCreated(final long t){
		m_timestamp_masterCreated = t;
	}

	public boolean isMaster(){
		return m_isMaster;
	}	

	public String groupName(){
		return m_groupName;
	}
	
	public ArrayList<Slave> getSlaves(){
		return m_slaves;
	}
	
	public String args(){
		return m_args;
	}
	
	public long last_cmd_time__M_send(){
		return m_last_cmd_time__M_send;
	}
	
	public long transfer_delay_time(){
		return m_transfer_delay_time;
	}
	
	public void set_transfer_delay_time(long t){
		m_transfer_delay_time = t;
	}
	
	
	public long last_cmd_time__S_recv(){
		return m_last_cmd_time__S_recv;
	}
	
	public void set_last_cmd_time__S_recv(long t){
		m_last_cmd_time__S_recv = t;
	}

	public int master_timeline_index(){
		return m_master_timeline_index;
	}
	
	public void set_master_timeline_index(int i){
		m_master_timeline_index = i;
	}

	private static MultipleDevicesSync s_singleton = null;
	
	// On MASTER
	private boolean m_isMaster					    = false;
	private String m_args						    = "";
	private String m_groupName					    = "";
	private ArrayList<Slave> m_slaves			    = new ArrayList<Slave>();
	/**
	 * Both buffers are 254 bytes, twice MAX_DATA_BUF_LENGTH.
	 */
	private byte[] m_sendbuf					    = new byte[MAX_DATA_BUF_LENGTH*2];
	private byte[] m_rcvbuf					    = new byte[MAX_DATA_BUF_LENGTH*2];
	private Thread m_send_udp_thread			    = null;
	private Thread m_recv_udp_thread			    = null;
	// for slave
	private String m_master_id			         = "";
	
	private boolean m_startFromMaster			    = false;
	/**
	 * -1 means no master timeline index is set.
	 */
	private int m_master_timeline_index			= -1;
	
	public void disableMaster(){
		m_isMaster = false;
	}
	
	public MultipleDevicesSync(){
	}
	
	private boolean m_is_sync_different_playlist = false;
		
	private String m_master_playlist = "";
	private String m_broadcast_different_playlist_arg = "";
	
	// timestamp|groupName|master_playlist|number_of_slaves|slave_ip1;slave1_playlist|slave_ip2;slave2_playlist
	
	//set m_args and m_slaves
	public void setArgsForVideoWall(final boolean isMaster,final String argsWithGroupName,boolean isOnlyCheckSettingAutoLoaded){
		m_isMaster = isMaster;
		m_args = argsWithGroupName;
		if(m_isMaster == false){
			m_args = "";
		}
		
		m_slaves.clear();
		m_timestamp_masterCreated = 0;
		m_groupName = "";
		if(m_isMaster && m_args.equals("")==false){
			try	{
				String s[] = m_args.split("\\|");
				Log.i(LOG_TAG,"ss:" + s);
				// This early return skips setGroupName, so the stored group name is left untouched
				// while the in-memory one is already "". Any other missing or malformed field
				// throws and is caught below; fields and slaves parsed before the failure stay
				// set, and setGroupName still runs.
				if(s.length < 2){
					return ;
				}
				int i = 0;
				m_timestamp_masterCreated = Long.parseLong(s[i++]);
				m_groupName = s[i++];
				m_master_playlist = s[i++];
				Log.i(LOG_TAG,"setArgsForVideoWall m_master_playlist:" + m_master_playlist);
				
				// Saved before the slave entries are read, so the playlist is kept even if a later
				// entry fails to parse.
				MainActivity.instance().saveMasterPlaylist(m_master_playlist);
				
				// The count comes from the string, not from the number of fields; if it exceeds
				// the fields left, s[i++] throws and parsing stops in the catch.
				int n = Integer.parseInt(s[i++]);
				String master_id = MainActivity.instance().getAndroidId();
				
				for(int j = 0;j < n ;++j){
					String item = s[i++];
				    
					if(item.contains(";") == false){
						continue;
					}
					String[]  ss = item.split(";");
					if(ss == null ||ss.length != 2){
						continue;
					}
					
					String ip = ss[0];
					String playlist = ss[1];
					
					Log.i(LOG_TAG,"salve ip:" + ip);
					Log.i(LOG_TAG,"salve playlist:" + playlist);
					
					Slave slave = new Slave(ip);
					slave.playlist = playlist;
					
				    // When only checking auto-loaded settings, slaves are listed without being
				    // contacted.
				    if(!isOnlyCheckSettingAutoLoaded){
					    setMasterIdGroupToSlave(slave.IP(),m_groupName,master_id,m_timestamp_masterCreated);
				    }
				    
					m_slaves.add(slave);
				}
				
				// Reached only when all n entries were read without an exception.
				set_m_is_sync_different_playlist(true);
				
			}	catch (Exception e)	{
	
				e.printStackTrace();
			}
		}
		
		setGroupName(m_groupName);
	}
	
	// timestamp|groupName|number_of_slaves|slave1|slave2|...  (slave = ip or id@ip)
	public void setArgs__M(final boolean isMaster,final String argsWithGroupName,boolean isOnlyCheckSettingAutoLoaded){
		m_isMaster = isMaster;
		m_args = argsWithGroupName;
		if(m_isMaster == false){
			m_args = "";
		}
		
		m_slaves.clear();
		m_timestamp_masterCreated = 0;
		m_groupName = "";
		if(m_isMaster && m_args.equals("")==false){
			try	{
				String s[] = m_args.split("\\|");
				Log.i(LOG_TAG,"ss:" + s);
				if(s.length < 2){
					return ;
				}
				int i = 0;
				m_timestamp_masterCreated = Long.parseLong(s[i++]);
				m_groupName = s[i++];
				int n = Integer.parseInt(s[i++]);
				String master_id = MainActivity.instance().getAndroidId();
				for(int j = 0;j < n ;++j){
					String salve_ip = s[i++];
				
					Slave slave = new Slave(salve_ip);
					Log.i(LOG_TAG,"salve ip:" + slave.IP());
					
				    if(!isOnlyCheckSettingAutoLoaded){
					    setMasterIdGroupToSlave(slave.IP(),m_groupName,master_id,m_timestamp_masterCreated);
				    }
				    
					m_slaves.add(slave);
				}

			}	catch (Exception e)	{
	
				e.printStackTrace();
			}
		}
		
		setGroupName(m_groupName);
	}
	
	
	/**
	 * Ethernet is checked first. If reading eth0 throws SocketException, control falls through to
	 * the final null return; a Wi-Fi connection is not tried in that case.
	 */
	private String getMasterMacAddress() {
		if(isEthernetConnected()){
			try {
				NetworkInterface byName = NetworkInterface.getByName("eth0");
				byte[] macAddr = byName.getHardwareAddress();
				StringBuilder buf = new StringBuilder("");
				for (int i = 0; i < macAddr.length; i++) {
					// Masking with 0xFF turns a signed byte into 0..255, so byte -1 becomes "FF";
					// single digits get a leading 0, e.g. 0x0A gives "0A", and the trailing "-" is
					// cut off below.
					String hex = Integer.toHexString(macAddr[i] & 0xFF).toUpperCase();
					if (hex.length() < 2) {
						buf.append(0);
					}
					buf.append(hex);
					buf.append("-");
				}
				String result = buf.substring(0, buf.length() - 1);
				Log.i(LOG_TAG, "getMasterMacAddress return lan mac");
				return result;
			} catch (SocketException e) {
				e.printStackTrace();
			}
			
		}
		else if(isWifiConnected()){
			if(MainActivity.IS_RUN_ON_TABLET){			
				return MainActivity.getMacAddr();
			}	
			
			WifiManager wifiManager = (WifiManager) MainActivity.instance().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			Log.i(LOG_TAG, "getMasterMacAddress return wifi mac");
			return wifiInfo.getMacAddress();
		}
		Log.i(LOG_TAG, "getMasterMacAddress return null");
		return null;
	}
	
	private Boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) MainActivity.instance().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // A missing active network counts as unavailable; a network that is only connecting counts
	    // as available.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
	
	public Boolean isWifiConnected() {
	    // isNetworkAvailable runs first, so getType is only reached after an active network was
	    // reported.
	    return isNetworkAvailable() &&
	           ((ConnectivityManager) MainActivity.instance().getSystemService(Context.CONNECTIVITY_SERVICE))
	           .getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
	}
	
	public Boolean isEthernetConnected() {
	    return isNetworkAvailable() &&
	           ((ConnectivityManager) MainActivity.instance().getSystemService(Context.CONNECTIVITY_SERVICE))
	           .getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_ETHERNET;
	}
	
	
	private void setMasterIdGroupToSlave(String slave_id,String group_name,String master_id,long timestamp){
		// Builds ';'-separated key:value pairs. master_time is the master clock at the moment of
		// this call, so the slave gets a fresh reference time. The slave_id parameter receives the
		// slave IP from both setArgs methods.
		String data =  "group_name" + ":" + group_name + ";" + 
					   "master_id" +   ":" + master_id + ";" + 
				       "timestamp_masterCreated" + ":" + timestamp + ";" + 
				       "master_time" + ":" + Calendar.getInstance().getTimeInMillis() + ";" + 
				       "timezone_id" + ":" + TimeZone.getDefault().getID() + ";" + 
				       "isAutoNetworkTime" + ":" + MainActivity.instance().getIsAutoNetworkTime();
		
		new QuerySlaveClient(slave_id, data,this);
	}
	
	
	/**
	 * Only the first slave whose IP matches is considered. The delay is updated only if the echoed
	 * ping time equals that slave's last_ping_time, so a reply to an older ping is ignored. A null
	 * entry ends the search.
	 */
	public void calculate_transfer_delay__M(String slave_ip,long last_ping_time,long transfer_delay_time){
		int n = m_slaves.size();
			
		for(int i = 0 ;i < n;++i){
			Slave slave = m_slaves.get(i);
			if(slave == null){
				break;
			}
				
			if(slave_ip.equals(slave.IP()) == false){
				continue;
			}
			
			
			if(slave.last_ping_time() == last_ping_time){
				slave.calculate_transfer_delay();
			}
			
			break;
		}
	}
	
	public void sendMessageToSlaves__M(String msg){
		Log.i(LOG_TAG,"sendMessageToSlaves__M msg:" + msg);
		// Sends one shared string to all slaves; the per-slave messages built by
		// replaceCmdParams__M are not used here.
		MainActivity.instance().m_broadcastIp.broadcastSync(msg);
	}
	
	private void replaceCmdParams__M(String msg){
		int n = m_slaves.size();

		for(int i = 0 ;i < n;++i){
			Slave slave = m_slaves.get(i);
			String temp = new String(msg);
			// Each slave gets its own copy with every placeholder replaced. For example, a delay
			// of 12 turns "...#[transfer_delay_time]#CMD_START_PLAY..." into
			// "...#12#CMD_START_PLAY...".
			temp = temp.replace(TAG_transfer_delay_time,String.valueOf(slave.transfer_delay_time()));
			slave.set_send_message(temp);
		}
		
		
	}
	/**
	 * Matches on exact IP and sets the id of the first match only; updateSlave runs even when no
	 * slave matched, rebuilding the args from the current list.
	 */
	public void addSlaveId(String slaveId,String slave_ip){
		Log.i(LOG_TAG,"addSlaveId m_slaves:" + m_slaves);
		if(m_slaves == null){
			return;
		}
		
		Log.i(LOG_TAG,"addSlaveId m_slaves size:" + m_slaves.size());
		for(Slave slave : m_slaves){
			Log.i(LOG_TAG,"addSlaveId slave.m_ip:" + slave.m_ip);
			Log.i(LOG_TAG,"addSlaveId slave_ip:"  + slave_ip);
			if(slave.m_ip.equals(slave_ip)){
				slave.id = slaveId;
				Log.i(LOG_TAG,"addSlaveId id:" + slave.id + " for ip:" + slave.m_ip);
				
				break;
			}
		}
		
		updateSlave();
	}
	
	public void updateSlaveIp(String slaveID,String slave_newIp,String gpName){
		// Updates from another group, or arriving while either group name is empty, are ignored.
		if((gpName.equals(m_groupName) == false) || gpName.length() <= 0 ||  m_groupName.length() <= 0){
			return;
		}
		if(m_slaves == null){
			return;
		}
		
		Log.i(LOG_TAG,"addSlaveId m_slaves size:" + m_slaves.size());
		for(Slave slave : m_slaves){
			// Slaves without an id can't be matched and are skipped. A slave already at the new IP
			// is passed over, and only the first slave that actually changes triggers updateSlave.
			if((slave.id != null) ){
				if(slave.id.equals(slaveID)){
					if(slave.m_ip.equals(slave_newIp))
						continue;
					//same slave, _new_ipaddr
				
					slave.m_ip = slave_newIp;
					Log.e(LOG_TAG,"################################################change slave ip to " + slave_newIp);
					
					updateSlave();
		
					break;
				}
			}
		}
	}
	
	public void setGroupName(String groupName){
		m_groupName = groupName;
		// Stored under "group_name" in the "setting" preferences; commit writes synchronously
		// before returning.
		SharedPreferences.Editor edit = (MainActivity.instance().getSharedPreferences("setting", Context.MODE_PRIVATE)).edit();
		edit.putString("group_name", m_groupName);
		edit.commit();
	}
	
	//使用m_slaves的群组id和ip 更新到m_args变量里
	public void updateSlave(){
		String s[] = m_args.split("\\|");
		//update
		Log.i(LOG_TAG,"addSlave ss:" + s);
		// Empty args split into [""], whose length is 1, so nothing is rebuilt or saved until a
		// setArgs method has stored a master string.
		if(s.length < 2){
			return ;
		}
		
		int i = 0;
		// Not inside a try block, so a non-numeric first field throws NumberFormatException to the
		// caller.
		m_timestamp_masterCreated = Long.parseLong(s[i++]);
		m_groupName = s[i++];
		int n = m_slaves.size();

		m_args = m_timestamp_masterCreated + "|" + m_groupName + "|" + n;
		m_broadcast_different_playlist_arg = "";
		for(i = 0;i < n ;++i){
			String ip = m_slaves.get(i).IP();
			String slaveID = m_slaves.get(i).id;
			
			if((slaveID == null) || (slaveID.length() <= 0)){
				m_args += "|" + ip;
			}
			else{
				m_args += "|" + slaveID + "@" + ip;
			}
			
			String talbename_playlist_string = slaveID + ":" + m_slaves.get(i).playlist;
			
			Log.i(LOG_TAG,"updateSlave item:" + talbename_playlist_string);
			m_broadcast_different_playlist_arg = m_broadcast_different_playlist_arg + talbename_playlist_string;
			if(i < n-1 ){
				m_broadcast_different_playlist_arg += "|";
			}
		}
		
		Log.i(LOG_TAG,"updateSlave m_broadcast_different_playlist_arg:" + m_broadcast_different_playlist_arg);
		MainActivity.instance().saveBroadcastDifferentPlaylistArg(m_broadcast_different_playlist_arg);
		
		Log.i(LOG_TAG,"updateSlave m_args:" + m_args);
		SettingsMgmt.getInstance().saveMultipleDevicesSyncSettings();
		return;
	}
	
	public void setMasterId(String master_id){
		m_master_id = master_id;
		// Stored under "master_id" in the same "setting" preferences as the group name.
		SharedPreferences.Editor edit = (MainActivity.instance().getSharedPreferences("setting", Context.MODE_PRIVATE)).edit();
		edit.putString("master_id", m_master_id);
		edit.commit();
	}
	
	public String getMasterId(){
		return m_master_id;
	}
	
	//cmd header:
	//time send#master_timestamp#[transfer_delay_time]#CMD#args#...
	public String cmd_startPlay__M(String args,final int transfer_delay_time){
		// Produces six '#'-separated fields, e.g.
		// "<now>#1000#[transfer_delay_time]#CMD_START_PLAY#a,b#30". The third field stays a
		// placeholder until replaceCmdParams__M fills it per slave.
		String cmd = "";
		cmd += String.valueOf(System.currentTimeMillis()); //used for slave to calculate the internal
		cmd += "#";  
		cmd += String.valueOf(m_timestamp_masterCreated);
		cmd += "#";  
		cmd += TAG_transfer_delay_time;  
		cmd += "#";  
		cmd += CMD_START_PLAY;

		cmd += "#";  
		cmd += args;    //args0,args1,...
		cmd += "#";  
		cmd += String.valueOf(transfer_delay_time);
		
		return cmd;
	}
	
	/**
	 * Same header as cmd_startPlay__M, with the timeline index added as a field before the
	 * trailing delay, which makes seven fields.
	 */
	public String cmd_startPlay__M2(String args,final int timeline_index,final int transfer_delay_time){
		String cmd = "";
		cmd += String.valueOf(System.currentTimeMillis()); //used for slave to calculate the internal
		cmd += "#";  
		cmd += String.valueOf(m_timestamp_masterCreated);
		cmd += "#";  
		cmd += TAG_transfer_delay_time;  
		cmd += "#";  
		cmd += CMD_START_PLAY;

		cmd += "#";  
		cmd += args;    //args0,args1,...
		cmd += "#";  
		cmd += String.valueOf(timeline_index);
		cmd += "#";  
		cmd += String.valueOf(transfer_delay_time);
		
		return cmd;
	}
	
	/**
	 * An inner class, so each Slave belongs to an enclosing MultipleDevicesSync instance.
	 */
	public class Slave{
		/**
		 * Ping round trips longer than this many milliseconds are discarded by
		 * calculate_transfer_delay.
		 */
		public static final long DELTA_TIME = 150;
		public String id;
		private String m_ip;	
		private long m_last_ping_time = 0;
		private long m_transfer_delay_time = 0;
		private String m_send_message = "";
     
		public String playlist;
		// accepts either "ip" or "id@ip"
		public Slave(String ip){
			if(ip.contains("@")){
				   String[] s = ip.split("@");
				   if(s.length == 2){
					   id = s[0];
					   m_ip = s[1];
				   }
			}
			else{
				id = null;
                m_ip = ip;			
			}
		}
		

		/**
		 * Returns the per-slave command last stored by replaceCmdParams__M.
		 */
		public String send_essage(){
			return m_send_message;
		}
		
		public void set_send_message(String msg){
			m_send_message = msg;
		}

		public String IP(){
			return m_ip;
		}
		
		public void set_last_ping_time(long t){
			m_last_ping_time = t;
		}
		
		public long last_ping_time(){
			return m_last_ping_time;
		}
		
		
		public long transfer_delay_time(){
			return m_transfer_delay_time;
		}
		
		// half the ping round trip, averaged with the previous value
		public void calculate_transfer_delay(){
			// Example: a ping sent at 1000 and answered at 1040 gives 40, halved to 20. With a
			// previous delay of 30 the result is (30+20)/2 = 25; with no previous delay it is 20.
			// A stored delay of 0 counts as no sample, and integer division truncates.
			long t = System.currentTimeMillis() - m_last_ping_time;
			if(t > Slave.DELTA_TIME){
				return;
			}
			
			t = t/2;
			
			if(m_transfer_delay_time > 0){
				m_transfer_delay_time += t;
				m_transfer_delay_time = m_transfer_delay_time/2;
			}
			else{
				m_transfer_delay_time = t;
			}
			
		}
		
	}
}
