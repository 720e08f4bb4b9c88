/*
 * Measures round-trip times from the local node to every peer listed in the active sectors of the
 * swarm's SectorTable, and appends one CSV row per round to a log file. The constructor binds a
 * UDP receiver socket, creates the log directory and a timestamped file, and writes the header.
 * start then hands this task to a Timer, which calls run, and so profil, at once and then once per
 * period. Each round pings the peers one after another over the same socket, so a round can last
 * about the peer count times the receive timeout. stop cancels the timer and closes the socket and
 * the writer.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Profiler;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Node;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Swarm;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Const;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Net;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

public class PingProfiler extends TimerTask
{
	private Swarm swarm;
	private long time;
	private File log;
	private FileWriter out;
	private Timer timer;
	private SectorTable table;
	private long serial_number;
	private DatagramSocket receiver;	
	
	
	public PingProfiler(Swarm swarm, long sec, String path) throws Exception
	{
		this.swarm = swarm;
		this.table = this.swarm.getSectorTable();
		
		// Period in milliseconds for Timer.schedule, e.g. sec=5 gives 5000; it is also written as
		// the first column of every row.
		this.time = sec*1000;
		this.serial_number = 1;
		receiver=Net.bind(receiver, Const.P2P_PORT_PROFIL, Const.P2P_PORT_RANGE);
		// Without a bound socket no ping can be sent or answered, so construction fails.
		if (receiver==null) throw new IOException("No profiler port available.");
		// Bounds each wait in pingNode, so a peer that does not answer yields -1 instead of
		// blocking the whole round.
		receiver.setSoTimeout(Const.PROFILE_TIMEOUT);
		
		File dir = new File(path+"log");
		if (!dir.exists()) dir.mkdirs();
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String name = df.format(new Date());
		
		this.log = new File(dir, name+"-"+swarm.getLocalNode().getId()+".log");
		
		if(!log.exists())
		{
			log.createNewFile();
		}
		
		// Opened in append mode, so a clash with an existing file name adds rows to that file.
		this.out = new FileWriter(log, true);
		writeHeader();
		timer = new Timer();
	}

	private void appendLine(String line)
	{
		try
		{
			out.append(line + "\r\n");
			// Flushing after every line keeps the log on disk up to the last written round.
			out.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private void writeHeader()
	{
		appendLine("time,swarm size,clusers,clusters connected,connected nodes,average ping,max ping,min ping,single values");
	}
	
	private void appendLine(long time, int clusters_connected, int connected_nodes, long avg_ping, long max_ping, long min_ping,long[] values)
	{
		try
		{
			// The pings are written avg, max, min, as the header names them. The first column is the
			// configured period in ms, the same on every row.
			out.append(time+","+(this.swarm.size()+1)+","+this.swarm.getSectorTable().size()+","+clusters_connected+","+connected_nodes+","+avg_ping+","+max_ping+","+min_ping);
			for(int i=0; i<values.length; i++)
			{
				out.append(","+values[i]);
			}
				
			out.append("\r\n");
			out.flush();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * @param id pinged node
	 * @return Roundtriptime || -1 if error
	 */
	private long pingNode(String id)
	{	
		// get destination address
		Node node = LocalNodeExtention.node.getSwarm().getNode(id);
		
		if(node==null) // if node isn't in the swarm .. 
			return -1;
			
		// The ping goes to the peer's data port, while the reply is expected on this profiler's
		// own receiver port, which the message names.
		InetSocketAddress addr = new InetSocketAddress(node.getAddr(), node.getDataPort());
		
		// compose answer packet receiver
		byte[] answer_data = new byte[Const.UDP_RECEIVE_SIZE];
		DatagramPacket answer = new DatagramPacket(answer_data, answer_data.length);
			
		// compose query packet
		
		String data = Code.getHeader(Code.CODE_APP_PING)+"\r\n"+swarm.getLocalNode().getAddr()+":"+receiver.getLocalPort()+"\r\n"+serial_number+"\r\n";
		DatagramPacket packet;
		
		try 
		{
			// The payload is three CRLF-terminated lines: the ping header, the reply address as
			// host:port, and the round's serial number.
			packet = new DatagramPacket(data.getBytes(), data.getBytes().length, addr);
		}
		catch (IllegalArgumentException e) 
		{
			System.out.println("Error: PingProfiler.pingNode(String) - Cannot create new DatagromPacket");
			return -1;
		}
		
		// Timing starts just before sending, so the result is in nanoseconds and includes both
		// send and receive.
		final long start = System.nanoTime();
		
		try
		{
			this.receiver.send(packet);
		} 
		catch (IOException e1) 
		{
			System.out.println("Error: PingProfiler.pingNode(String) - Cannot send");
			e1.printStackTrace();
			return -1;
		}
		
		try
		{
			// The first datagram arriving on the receiver ends the measurement; a timeout raises
			// an IOException and yields -1.
			this.receiver.receive(answer);
		}
		catch (IOException e) 
		{
			return -1;
		}
		long end = System.nanoTime();
		
		return end-start;
	}
	
	private void profil()
	{
		Set<Integer> active = this.table.getActiveSectors();
		
		// get all Nodes
		Set<String> nodes = new CopyOnWriteArraySet<String>();
		for(Integer cluster : active )
		{
			// The Set drops peers listed in more than one active sector, so each is pinged once
			// per round.
			nodes.addAll(this.table.getSector(cluster));
		}
		// remove yourself
		nodes.remove(LocalNodeExtention.node.getId());
		nodes.remove(null);
		
		long[] ping = new long[nodes.size()];
		
		int i=0;
		System.out.println("Profile "+nodes.size()+" Nodes");
		for(String id : nodes)
		{
			// ping[i] follows the iteration order of nodes; failed pings stay in the array as -1.
			ping[i] = this.pingNode(id);
			
			i++;
		}
		
		this.appendLine(this.time, active.size(), nodes.size(), this.avg(ping), this.max(ping), this.min(ping), ping);
		this.serial_number++;
	}
	
	private long min(long[] val)
	{
		long min = Long.MAX_VALUE;
		for(int i=0; i<val.length; i++)
		{
			// -1 marks a failed ping and is skipped; if no valid value is found the method returns
			// -1.
			if(min>val[i] && val[i]!=-1)
			{
				min=val[i];
			}
		}
		
		if(min==Long.MAX_VALUE) 
			return -1;
		else
			return min;
	}
	
	private long max(long[] val)
	{
		long max = Long.MIN_VALUE;
		for(int i=0; i<val.length; i++)
		{
			// Failed pings (-1) lose to any valid time, so -1 comes out only when every ping
			// failed or the array is empty.
			if(max<val[i])
			{
				max=val[i];
			}
		}
		
		if(max==Long.MIN_VALUE) 
			return -1;
		else
			return max;
	}
	
	private long avg(long[] val)
	{
		long avg=0;
		int amount_invalid = 0; 
		for(int i=0; i<val.length; i++)
		{
			if(val[i]>=0)
			{
				avg+=val[i];
			}
			else
			{
				amount_invalid ++;
			}
		}
		// A zero sum covers an empty or all-failed array and avoids dividing by zero. Example:
		// {4000, -1, 2000} sums to 6000 over 2 valid values and gives 3000.
		if(avg==0) 
			return -1;
			
		
		return avg/(val.length-amount_invalid);
	}
	
	public void start()
	{
		if(this.out==null)
		{
			try 
			{
				this.out = new FileWriter(this.log, true);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		if(this.timer==null)
		{
			this.timer = new Timer();
		}
		// Delay 0 runs the first round at once. java.util.Timer accepts a TimerTask only once, so
		// each instance can be started a single time.
		this.timer.schedule(this, 0, this.time);
	}
	
	/**
	 * Cancelling the timer also ends future runs of this task before the writer and the receiver
	 * socket are closed.
	 */
	public void stop()
	{
		this.timer.cancel();
		this.receiver.close();
		this.timer = null;
		try
		{
			this.out.close();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		this.out = null;
	}
	
	
	public void run()
	{
		this.profil();
	}

}
