/*
 * Static helpers for node-to-node transport. bind scans a port range until one socket opens. send
 * makes one short TCP exchange: it writes CRLF-terminated lines and then reads until the peer
 * closes. broadcast repeats send for every known node except the local one. getRequest and
 * getConnection instead return open connections that the caller must close. sendData and
 * sendDatagram each send one UDP packet from a throwaway socket.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.util;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Application.DataPacket;
import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Node;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Swarm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Net {
	
	/**
	 * tries a port range from start_port to the port_range
	 * ever returns null, or a bind()ed ServerSocket
	 */
	public static ServerSocket bind(ServerSocket socket, int start_port, int port_range){
		// The bound is inclusive: start 30000 with range 1000 tries ports 30000 through 31000
		// (1001 ports). Any IOException, such as the port being in use, moves on to the next port.
		for(int port = start_port; port <= start_port + port_range; port ++){
			try{
				socket = new ServerSocket(port);
				socket.setReceiveBufferSize(Const.UDP_RECEIVE_SIZE);
				return socket;
			}catch(IOException e){
				continue;
			}
		}
		
		// Null means no port in the whole range could be bound, so callers must check for it.
		return null;
	}
	
	public static DatagramSocket bind(DatagramSocket socket, int start_port, int port_range){
		// This uses the same inclusive scan as the ServerSocket version, but sets no buffer size.
		for(int port = start_port; port <= start_port + port_range; port ++){
			try{
				socket = new DatagramSocket(port);
				return socket;
			}catch(IOException e){
				continue;
			}
		}
		
		return null;
	}

	
	/**
	 * Sends an request over the net
	 * @param request the request to send
	 * @return the answer or null
	 */
	public static String[] send(String[] request, String addr, int port){ 
		BufferedReader in = null;
		BufferedWriter out = null;
		
		Socket socket = new Socket(); 
		try{
			// the port number also serves as connect timeout
			socket.connect(new InetSocketAddress(addr,port),port);
		}catch(IOException e){
			System.err.println("Error: Net.send(String[], String, int) - Cannot create Socket to "+addr+":"+port+".");
			return null;
		}
		try{
			in = new BufferedReader( new InputStreamReader  ( socket.getInputStream() )); 
			out = new BufferedWriter( new OutputStreamWriter (socket.getOutputStream() ) );
		}catch(IOException e){
			System.err.println("Error: Const.send() - Cannot get socket streams."); 
			return null;
		} 
		
		try{
			// Each array element goes out as one line ending in CRLF, and the whole request is
			// flushed once.
			for(int i=0;i<request.length;i++)
				out.write(request[i]+Code.LINE_END);
			out.flush();
		}catch(IOException e){
			System.err.println("Error: Const.send() - Cannot send "+request+".");
			try{
				socket.close();
			}catch(IOException e2){}
			return null;
		}
		
		
		// Get the answer
		String[] result=null;
		boolean receive=true;
		List<String> resultSet = new ArrayList<String>();
		String ans = null;
		// The reply is every line up to end of stream, so the remote side must close its output to
		// end the answer. An IOException also stops reading, and lines already read are kept.
		while(receive){
			try{
				ans= in.readLine();
			}catch(IOException e){
				receive=false;
			}
			if(ans!=null) resultSet.add(ans);
			else receive=false;
		}
		// An empty reply yields null, not an empty array, which is why broadcast tests ans for
		// null.
		if(resultSet.size()>0){
			result = new String[resultSet.size()];
			result = resultSet.toArray(result);
		}
		
		// Close the connection
		try{
			out.close();
			in.close();
			socket.close();
		}catch(IOException e){
			System.err.println("Error: Const.send() - Cannot close socket.");
		}
		
		return result;
	}
	
	public static Socket getConnection(String addr, int port, String message){
		try{
			Socket socket = new Socket();
			try {
				// The connect timeout is again the port number in milliseconds, as in send.
				socket.connect(new InetSocketAddress(addr,port),port);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			
			BufferedWriter out = null;
			try {
				out=new BufferedWriter(new OutputStreamWriter (socket.getOutputStream()));
			} catch (IOException e) {
				e.printStackTrace();
				socket.close();
				return null;
			}
			
			// The message is written exactly as given, with no LINE_END appended. The socket stays
			// open, and the caller owns it.
			out.write(message);
			out.flush();
			
			return socket;
			
			
		}catch(IOException e){
			e.printStackTrace();
		}	
		
		return null;
	}
	
	
	/**
	 * Sendet einen Broadcast an alle angegebenen Nodes im uebergebenen Swarm
	 */
	public static boolean broadcast(String[] msg, Set<String> gids, Swarm swarm){
		// The flag starts true and can only turn false. If one of three nodes answers "2 Bad
		// Request", the result is false, but the other two still receive the message.
		boolean success=true;
		try{
			String[] ans = null;
			Node node = null;
			/*
			 * Sollte der Local Node in der Liste auftauchen, so muss er entfernt werden
			 */
			Set<String> ids = new CopyOnWriteArraySet<String>();
			ids.addAll(gids);
			ids.remove(LocalNodeExtention.node.getId());
			
			for(String id:ids){
				node = swarm.getNode(id);
				if(node != null){
					ans = Net.send(msg, node.getAddr(), node.getSwarmPort());
					// Only the first reply line counts. "1 Request OK P2PSN/0.1" parses to 1
					// (CODE_OK). A missing reply or any other code marks failure.
					if(ans == null || ans[0] == null || Code.getCode(ans[0]) != Code.CODE_OK){
						success = false;
					}
				}else{
					if(!id.equals(LocalNodeExtention.node.getId())){
						System.err.println("Error: id "+id+" appiers to be invalid");
					}
				}
			}
		}catch(Exception e){
			// An exception ends the loop early, and the method returns whatever the flag was at
			// that point.
			System.err.println("Error: Net.broadcast()");
		}
		return success;
	}
	
	
	/**
	 * function to comunicate over the swarm port of an node
	 * @param node The destination node
	 * @return the request object
	 */
	public static NetRequest getRequest(Node node){
		Socket socket=new Socket();
		try{
			InetSocketAddress addr= new InetSocketAddress(node.getAddr(), node.getSwarmPort());
			// The timeout is the swarm port in milliseconds. On success the caller owns the
			// NetRequest and closes it with end().
			socket.connect(addr,node.getSwarmPort());
		}catch(IOException e){
			return null;
		}
		return new NetRequest(socket);
	}
	
	
	
	//-------------------------------------------------------------------------------------------------------------------
	//Data sending Section
	//-------------------------------------------------------------------------------------------------------------------
	public static void sendData(DataPacket data, Node node){
		DatagramPacket packet=null;
		try {
			// A null node sends nothing and reports nothing.
			if(node==null)
				return;
			packet = new DatagramPacket(data.getPacket(),data.getPacket().length,InetAddress.getByName(node.getAddr()),node.getDataPort());
			// A fresh unbound socket is used per packet and closed by try-with-resources.
			try (DatagramSocket toSocket = new DatagramSocket()) {
				toSocket.setSendBufferSize(Const.UDP_RECEIVE_SIZE);
				toSocket.send(packet);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean sendDatagram(int code,String[] lines,String addr,int port){
		StringBuffer data = new StringBuffer();
		// For code 9 the packet starts with "9 Swarm Info P2PSN/0.1", followed by CRLF, and then
		// each line ends in CRLF.
		data.append(Code.getHeader(code)+Code.LINE_END);

		for(int i=0;i<lines.length;i++)	data.append(lines[i]+Code.LINE_END);
	
		DatagramPacket packet=null;
		try {
			// The bytes come from the platform default charset.
			packet = new DatagramPacket(data.toString().getBytes(),data.toString().getBytes().length,InetAddress.getByName(addr),port);
			try (DatagramSocket socket =  new DatagramSocket()) {
				socket.setSendBufferSize(Const.UDP_RECEIVE_SIZE);
				socket.send(packet);
			}
			// True only means the packet was handed to the socket. UDP gives no delivery
			// confirmation.
			return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
