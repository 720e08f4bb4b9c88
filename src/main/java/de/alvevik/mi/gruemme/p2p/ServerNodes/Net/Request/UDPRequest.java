/*
 * Wraps one received datagram as a request. The constructor copies the packet's payload and parses
 * the header line. A read pointer then walks through the payload for further lines and an inline
 * file body. Each answer is built fully in memory and sent as one datagram from a new temporary
 * socket to the sender's address, so the reply comes from a different local port than the one the
 * request arrived on. close does nothing, since no connection is held.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request;

import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Const;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Vector;

public class UDPRequest implements Request {
	
	private String header;
	private int code;
	private float protocol_version;
		
	private byte[] data;
	private int data_pointer;
	
	private SocketAddress source;

	public UDPRequest(DatagramPacket packet) throws IOException {
		this.source = packet.getSocketAddress();
	    // Only offset to offset plus length is copied, because the receive buffer is usually
	    // larger than the datagram.
	    this.data =  Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
	    this.data_pointer = 0;
	    
		this.header = getNextLine();
		this.code = Code.getCode(header);
		try {
			this.protocol_version = Float.parseFloat(header.substring(header.lastIndexOf("/")+1, header.length()));
		} catch (RuntimeException e) {
			// No socket to close here; a version that does not parse as a float becomes an
			// IOException, and the listener moves on to the next datagram.
			throw new IOException("Malformed header: " + header);
		}
	}
	
	@Override
	public String getHeader() {
		return header;
	}

	@Override
	public int getHeaderCode() {
		return this.code;
	}

	@Override
	public String getNextLine() {
		// Scans to the next '\n' or the end of data. When no byte lies before it, null is returned
		// and the pointer is not moved. For "A\n\nB" the first call gives "A" and every later call
		// gives null, while "A\r\n\r\nB" gives "A", then "", then "B".
		int start = data_pointer;
		while (data_pointer < data.length && data[data_pointer] != '\n') { 
			data_pointer++;
		}
		if (start == data_pointer) return null;
		
		String result = null;
		
		// drop a trailing '\r' before the line break
		if (data[data_pointer - 1] == 13) { 
			result = new String(data, start, (data_pointer - start - 1));
		}
		else {
			result = new String(this.data, start, (data_pointer - start));
		}
		
		// Steps over the '\n' ending this line.
		data_pointer++;
		return result;
	}

	@Override
	public File getFile(String path, String name, int amount) {
		File dir = new File(path);
		if (!isInside(dir, new File(dir, name))) return null;
		dir.mkdirs();
		File newfile = new File(dir.getAbsolutePath() + File.separator + name);
		
		try {
			newfile.createNewFile();
			FileOutputStream file = new FileOutputStream(newfile);
			// The file body is whatever follows the consumed lines in the same datagram; amount is
			// clamped to what remains, e.g. asking for 100 with 40 left writes 40.
			if (amount > (data.length - data_pointer)) amount = data.length - data_pointer;
			file.write(data, data_pointer, amount);
			data_pointer += amount;
			file.flush();
			file.close();
			return newfile;
		} catch (IOException e) {
			return null;
		}		
	}

	@Override
	public boolean sendAnswer(int code) {
		return sendAnswer(code, new String[0]);
	}

	@Override
	public boolean sendAnswer(int code, String body) {
		// A null body is sent as the text "null", unlike the TCP version, which skips it.
		String data = Code.getHeader(code) + "\r\n" + body + "\r\n";
		DatagramPacket packet;
		try (DatagramSocket socket = new DatagramSocket()) {
			packet = new DatagramPacket(data.getBytes(), data.getBytes().length, source);
			// The send buffer is set to the size the listener uses for receiving.
			socket.setSendBufferSize(Const.UDP_RECEIVE_SIZE);
			socket.send(packet);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public boolean sendAnswer(int code, String[] body) {
		StringBuffer data_buffer = new StringBuffer();
		
		data_buffer.append(Code.getHeader(code) + "\r\n");
		for (int i = 0; i < body.length; i++) {
			// Null entries become "null" lines here, not empty lines as in TCPRequest.
			data_buffer.append(body[i] + "\r\n");
		}
		
		String data = data_buffer.toString();
		
		DatagramPacket packet;
		try (DatagramSocket socket = new DatagramSocket()) {
			packet = new DatagramPacket(data.getBytes(), data.getBytes().length, source);
			socket.setSendBufferSize(Const.UDP_RECEIVE_SIZE);
			socket.send(packet);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	private Vector<Byte> addBytes(Vector<Byte> vector, String string) {
		byte[] array = string.getBytes();
		for (int i = 0; i < array.length; i++) {
			vector.add(array[i]);
		}
		return vector;
	}

	private static boolean isInside(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) base += File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean sendAnswer(int code, String[] body, File file) {
		// Header, lines and the whole file are collected byte by byte into one payload, so the
		// file goes out in the same single datagram as the text. A file read error returns false
		// before anything is sent.
		Vector<Byte> data_buffer = new Vector<Byte>();

		addBytes(data_buffer, Code.getHeader(code) + "\r\n");
		for (int i = 0; i < body.length; i++) {
			addBytes(data_buffer, body[i] + "\r\n");
		}
		
		try (BufferedInputStream fileReader = new BufferedInputStream(new FileInputStream(file))) {
			byte[] b = new byte[1024];
			int read = 0;
			while ((read = fileReader.read(b)) != -1) {
				for (int i = 0; i < read; i++) {
					data_buffer.add(b[i]);
				}
			}
		} catch (IOException e1) {
			return false;
		} 
		
		byte[] data = new byte[data_buffer.size()]; 
		for (int i = 0; i < data.length; i++) {
			data[i] = data_buffer.get(i);
		}
			
		DatagramPacket packet;
		try (DatagramSocket socket = new DatagramSocket()) {
			packet = new DatagramPacket(data, data.length, source);
			socket.setSendBufferSize(Const.UDP_RECEIVE_SIZE);
			socket.send(packet);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public void close() { }
	
	@Override
	public float getProtocolVersion() {
		return this.protocol_version;
	}

}
