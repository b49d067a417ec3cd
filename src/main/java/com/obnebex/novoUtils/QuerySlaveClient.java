/*
 * Runs one short TCP query on its own thread. The constructor stores the target address, the
 * message and the sync object, then starts the thread, so callers only need to construct it. run
 * connects to port 20119, writes the message and reads one reply of up to 1024 bytes. When the
 * reply splits into a slave id and slave ip pair, it passes both to addSlaveId. Any failure is
 * printed, and the socket is closed in finally.
 */
package com.obnebex.novoUtils;

import android.util.Log;

import com.obnebex.novods.MultipleDevicesSync;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public class QuerySlaveClient extends Thread{
	private final static String LOG_TAG = "QuerySlaveClient";
	private String m_server_ip = null;
	private String m_send_string = null;
	private MultipleDevicesSync m_multipleDevicesSync = null;
	public QuerySlaveClient(String server_ip,String send_string,MultipleDevicesSync multipleDevicesSync){
		this.m_server_ip = server_ip;
		this.m_send_string = send_string;
		this.m_multipleDevicesSync = multipleDevicesSync;
		// start() is called last, so run already sees all three fields set.
		start();
	}

	@Override
	public void run() {
		Socket socket = null;
		try{
			Log.i(LOG_TAG, "start connect m_server_ip:"+m_server_ip);

			socket = SocketFactory.getDefault().createSocket();
			// The connect timeout is 3000 ms. An unreachable host throws into the catch below, so
			// addSlaveId is not reached.
			socket.connect(new InetSocketAddress(m_server_ip, 20119), 3000);

			System.out.println("client Connected!!");

			InputStream is = socket.getInputStream();//read from server
			OutputStream os = socket.getOutputStream();//write to server
			// getBytes uses the platform default charset, and no terminator or length prefix is
			// added to the message.
			os.write(m_send_string.getBytes());
			Log.i(LOG_TAG, "send success");
			byte bytes[] = new byte[1024];
			// This is a single read into a buffer that starts all zero, so every byte after the
			// received data stays 0.
			is.read(bytes);//read data from socket
			// With 30 bytes received, the first zero is at index 30, so last_pos becomes 30. If
			// the buffer holds no zero, last_pos stays 0 and the reply becomes empty.
			int last_pos = 0;
			for(int i=0;i<bytes.length;i++){//check terminal character
				if(bytes[i] == 0){
					last_pos = i;
					break;
				}
			}
			byte new_bytes[] = new byte[last_pos];
			System.arraycopy(bytes, 0, new_bytes, 0, last_pos);
			String receive_string = new String(new_bytes);
			Log.i(LOG_TAG, "client receive_string:"+receive_string);
			if(receive_string != null && receive_string.length() > 0){
				String s_strs[] = receive_string.split(";");
				// For example, "slave_id:A1;slave_ip:B2" splits into two parts, and cutting the
				// prefixes by length gives A1 and B2. Any other part count is ignored.
				if(s_strs != null && s_strs.length == 2){
					String slave_id = s_strs[0].substring("slave_id:".length());			
					String slave_ip = s_strs[1].substring("slave_ip:".length());
					m_multipleDevicesSync.addSlaveId(slave_id, slave_ip);
				}
			}

			is.close();
			os.close();
			socket.close();
		}catch(Exception e)	{
			e.printStackTrace();			
		}finally{
			// This close matters when an exception skipped the closes inside the try.
			if(socket != null){
				try{
					socket.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
}
