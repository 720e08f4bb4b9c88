/*
 * Wraps one accepted TCP connection as a request. The constructor reads and parses the header line
 * at once. Later calls read more lines or a fixed-size file from the same buffered input stream.
 * Each sendAnswer writes a header line, CRLF-terminated body lines and an optional raw file, then
 * closes the connection. Byte counters for both directions add up over all calls and are passed to
 * LocalNodeExtention when close or end runs. The send and recv methods use the same stream pair
 * but do not close it, so a handler can hold a longer exchange.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

public class TCPRequest implements Request {

	private String header;
	private int code;
	private float protocol_version;
		
	private Socket socket;
							
	private BufferedInputStream in;
	private BufferedWriter out;
	
	/**
	 * Running totals reported by writeStats; sendAnswer adds character counts, while the send
	 * methods add the byte length of the encoded text.
	 */
	private int bytes_send;
	private int bytes_recv;
	
	public TCPRequest(Socket socket) throws IOException {
		this.socket = socket;
		
		in = new BufferedInputStream(this.socket.getInputStream());
		out = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream()));
		
		// The header must be the first line; the version is the text after its last slash, so a
		// header ending in "/1.0" gives 1.0f.
		header = getNextLine();
		code = Code.getCode(header);
		try {
			protocol_version = Float.parseFloat(header.substring(header.lastIndexOf("/")+1, header.length()));
		} catch (RuntimeException e) {
			socket.close();
			throw new IOException("Malformed header: " + header);
		}
		
		// Resetting after the header read means the header bytes are not part of the reported
		// statistics.
		bytes_send = 0;
		bytes_recv = 0;
	}
	
	private void writeStats() {
		LocalNodeExtention.addpro(bytes_send);
		LocalNodeExtention.addproin(bytes_recv);
	}

	/**
	 * Compares canonical paths, so names that use ".." or links to leave dir are rejected; the
	 * added separator keeps a base of /data/x from matching /data/x2. A failed canonicalization
	 * counts as outside.
	 */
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
	public String getHeader() {
		return header;
	}

	@Override
	public int getHeaderCode() {
		return code;
	}

	@Override
	public String getNextLine() {
		// Reads single bytes up to '\n' and drops a '\r' just before it, so "OK\r\n" gives "OK"
		// and "\r\n" gives "". It returns null on an I/O error or when the stream ends before any
		// byte; a last line without '\n' is still returned. Bytes are decoded with the platform
		// default charset.
		Vector<Byte> line = new Vector<Byte>();
		int b;
		boolean reached = false;
				
		try {
			b = in.read();
			while (b >= 0 && !reached) {
				bytes_recv++;
				if (b == '\n') {
					reached = true;
					if (!line.isEmpty() && line.get(line.size() - 1) == 13) line.remove(line.size() - 1);
				}
				else { 
					line.add((byte) b);
					b = in.read();
				}
			}
		} catch (IOException e) {
			return null;
		}

		if (line.isEmpty() && b == -1) return null;
		
		byte[] array = new byte[line.size()];		
		for (int i = 0; i < array.length; i++) {
			array[i] = line.get(i);
		}
		
		return new String(array);
	}

	@Override
	public File getFile(String path, String name, int amount) {
		File dir = new File(path);
		if (!isInside(dir, new File(dir, name))) return null;
		dir.mkdirs();
		File newfile = new File(dir.getAbsolutePath() + File.separator + name);

		try (FileOutputStream file = new FileOutputStream(newfile)) {
			newfile.createNewFile();
			
			byte[] bytes = new byte[amount];
			
			int read = in.readNBytes(bytes, 0, amount);

			file.write(bytes, 0, read);
			bytes_recv += read;
			
			file.flush();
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
		try {
			out.write(Code.getHeader(code) + "\r\n");
			bytes_send += Code.getHeader(code).length() + "\r\n".length();
			if (body != null) {
				out.write(body + "\r\n");
				bytes_send += body.length() + "\r\n".length();	
			}
			out.flush();
			close();
		} catch (IOException e) {
			// Failures also close the connection and report false to the handler.
			close();
			return false;
		}

		return true;
	}

	@Override
	public boolean sendAnswer(int code, String[] body) {
		try {
			out.write(Code.getHeader(code) + "\r\n");
			bytes_send += Code.getHeader(code).length() + "\r\n".length();
			for (int i = 0; i < body.length; i++) {
				if (body[i] != null) {
					out.write(body[i] + "\r\n");
					bytes_send += body[i].length() + "\r\n".length();
				}
				else {
					out.write("\r\n");
					bytes_send += "\r\n".length();
				}
			}
			out.flush();
			close();
		} catch (IOException e) {
			close();
			return false;
		}

		return true;
	}

	@Override
	public boolean sendAnswer(int code, String[] body, File file) {
		try {
			out.write(Code.getHeader(code) + "\r\n");
			bytes_send += Code.getHeader(code).length() + "\r\n".length();
			for (int i = 0; i < body.length; i++) {
				if(body[i] != null) {
					out.write(body[i] + "\r\n");
					bytes_send += body[i].length() + "\r\n".length();
				}
				else {
					out.write("\r\n");
					bytes_send += "\r\n".length();
				}
			}
			// The writer must be flushed before the raw copy, or the file bytes could reach the
			// socket ahead of the buffered header and lines.
			out.flush();
			Files.copy(file.toPath(), socket.getOutputStream());
			bytes_send += file.length();

			close();
		} catch (IOException e) {
			close();
			return false;
		}

		return true;
	}

	@Override
	public void close() {
		try {
			writeStats();
			out.close();
			in.close();
			socket.close();			
		} catch (IOException e) {
			System.err.println("Error: " + getClass().getCanonicalName() + ".close() - Cannot close socket streams.");
		}
	}

	@Override
	public float getProtocolVersion() {
		return protocol_version;
	}


	
	
	
	/**
	 * Writes lines without closing the connection; failures are only logged, so the caller cannot
	 * detect them.
	 */
	public void send(String[] msgs) {
		try {
			for (int i = 0; i < msgs.length; i++) {
				out.write(msgs[i] + "\r\n");
				bytes_send += msgs[i].getBytes().length;
				bytes_send += "\r\n".length();
			}
			out.flush();
		} catch (IOException e) {
			System.err.println("Error: NetRequest.send(String[]) - Cannot send " + msgs[0] + "/" + msgs.length + " to " + socket.getRemoteSocketAddress());
		}
	}
	
	public void send(String[] msgs, File file) {
		try {
			for (int i = 0; i < msgs.length; i++) {
				out.write(msgs[i] + "\r\n");
				bytes_send += msgs[i].getBytes().length;
			}
			out.flush();
			// CRLF bytes are counted once after the loop, e.g. three lines add 6.
			bytes_send += msgs.length * "\r\n".length();

			Files.copy(file.toPath(), socket.getOutputStream());
			bytes_send += file.length();
		} catch (IOException e) {
			System.err.println("Error: NetRequest.send(String[], File) - Cannot send " + file.getAbsolutePath() +  ".");
		}
	}
	
	
	public void send(String msg) {
		try {
			out.write(msg + "\r\n");
			out.flush();
			bytes_send += msg.getBytes().length;
			bytes_send += "\r\n".length();
		} catch (IOException e) {
			System.err.println("Error: NetRequest.send(String) - Cannot send " + msg + " to " + socket.getRemoteSocketAddress());
		}
	}
	
	/**
	 * Same line parsing as getNextLine, but any exception is printed before null is returned.
	 */
	public String recvLine() {
		Vector<Byte> line = new Vector<Byte>();
		int b = 0;
		boolean reached = false;
				
		try {
			b = in.read();
			while (b >= 0 && !reached) {
				bytes_recv++;
				if (b == '\n') { 
					reached = true;
					if (!line.isEmpty() && line.get(line.size() - 1) == 13) line.remove(line.size() - 1);
				}
				else { 
					line.add((byte) b);
					b = in.read();
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		if (line.isEmpty() && b == -1) return null;
		
		byte[] array = new byte[line.size()];		
		for (int i = 0; i < array.length; i++) {
			array[i] = line.get(i);
		}
		
		return new String(array);
	}
	
	/**
	 * Reads byte by byte; if the stream ends early, the rest of the array stays zero and the array
	 * still has amount entries.
	 */
	public byte[] recvBytes(int amount) {
		byte[] result = new byte[amount];
		
		try {
			int b = 0;
			for (int i = 0; i < amount && b >= 0; i++) {
				b = in.read();
				if (b >=0 ) result[i] = (byte) b;
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}

	
	public void send(File file) {
		try {
			out.flush();
			Files.copy(file.toPath(), socket.getOutputStream());
		} catch (IOException e) {
			System.err.println("Error: NetRequest.send(File) - Cannot send " + file.getAbsolutePath() +  ".");
		}
	}
	
	/**
	 * Copies in 1024-byte chunks until end of stream, so the file ends only when the peer stops
	 * sending.
	 */
	public File recvFile(String path, String name) {
		File dir = new File(path);
		if (!isInside(dir, new File(dir, name))) return null;
		dir.mkdirs();
		
		File newfile = new File(dir.getAbsolutePath() + File.separator + name);
		
		try (FileOutputStream file = new FileOutputStream(newfile)) {
			newfile.createNewFile();
			
			byte[] bytes = new byte[1024];
			int read;
			
			read = in.read(bytes);
			while (read > 0) {
				file.write(bytes, 0, read);
				read = in.read(bytes);				
			}
			
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return newfile;
	}
	
	/**
	 * Unlike getFile, a stream that ends before size bytes makes this return null, although the
	 * output stream has already created the file.
	 */
	public File recvFile(String path, String name, int size) {
		File dir = new File(path);
		if (!isInside(dir, new File(dir, name))) return null;
		dir.mkdirs();
		
		File newfile = new File(dir.getAbsolutePath() + File.separator + name);
		
		try (FileOutputStream file = new FileOutputStream(newfile)) {
			newfile.createNewFile();
			
			byte[] bytes = in.readNBytes(size);
			if (bytes.length < size)
				throw new IOException("Stream ended after " + bytes.length + " of " + size + " bytes");
						
			file.write(bytes, 0, bytes.length);
			
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return newfile;
	}
	
	/**
	 * Same teardown as close, including reporting the statistics.
	 */
	public void end() {
		try {
			writeStats();
			out.close();
			in.close();
			socket.close();			
		} catch (IOException e) {
			System.err.println("Error: NetRequest.end() - Cannot close socket streams.");
		}
	}
	
	public boolean isConnected() {
		// Socket.isConnected stays true after the socket is closed, so this tells whether a
		// connection was ever made.
		return socket.isConnected();
	}

}
