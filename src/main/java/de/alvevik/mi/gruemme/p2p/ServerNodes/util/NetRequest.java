package de.alvevik.mi.gruemme.p2p.ServerNodes.util;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

/**
 * Wraps one connected socket. It counts the bytes written by the send methods that track them and
 * hands that count to LocalNodeExtention.addpro in end().
 */
public class NetRequest{
	private Socket socket;
	private InputStream in;
	private BufferedWriter out;
	/**
	 * Counts only outgoing bytes. send(File) does not add to it.
	 */
	private int bytes=0;
	
	/**
	 * Constructor.
	 * @param socket From this Socket the communication channel will be established
	 */
	public NetRequest(Socket socket){
		this.socket=socket;
		
		// communication streams
		try{
			this.in =  this.socket.getInputStream();
			this.out = new BufferedWriter(new OutputStreamWriter ( this.socket.getOutputStream() ) );
		}catch(IOException e){
			System.err.println("Error: NetRequest(socket) - Cannot get socket streams.");
		} 
	}
	
	/**
	 * Send a lines via the channel. Every String will terminated with the LINE_END seperator
	 * @param msgs The lines to send. 
	 */
	public void send(String[] msgs){
		try{
			for(int i=0;i<msgs.length;i++){
				out.write(msgs[i]+Code.LINE_END);
				// Counts encoded bytes plus 2 for CRLF, e.g. "1 Request OK" counts 12 + 2 = 14.
				this.bytes+=msgs[i].getBytes().length;
				this.bytes+=Code.LINE_END.length();
			}
			out.flush();
		}catch(IOException e){
			System.err.println("Error: NetRequest.send(String[]) - Cannot send "+msgs[0]+"/"+msgs.length+" to "+this.socket.getRemoteSocketAddress());
		}
	}
	
	public void send(String[] msgs, File file){
		try{
			for(int i=0;i<msgs.length;i++){
				out.write(msgs[i]+Code.LINE_END);
				this.bytes+=msgs[i].getBytes().length;
			}
			out.flush();
			// Adds 2 bytes of CRLF per line, matching what send(String[]) counts line by line.
			this.bytes+=msgs.length*Code.LINE_END.length();
			
			Files.copy(file.toPath(), this.socket.getOutputStream());
			this.bytes += file.length();
			
		}catch(IOException e){
			System.err.println("Error: NetRequest.send(String[], File) - Cannot send "+file.getAbsolutePath()+".");
		}
		
	}
	
	/**
	 * Sends an line over the communication channel. 
	 * The LINE_END seperator is terminated to the end of the line.
	 * @param msg One String which will be send.
	 */
	public void send(String msg){
		try{
			out.write(msg+Code.LINE_END);
			out.flush();
			this.bytes+=msg.getBytes().length;
			this.bytes+=Code.LINE_END.length();
		}catch(IOException e){
			System.err.println("Error: NetRequest.send(String) - Cannot send "+msg+" to "+this.socket.getRemoteSocketAddress());
		}
	}
	
	/**
	 * Reads an full line from the communication channel
	 * @return the full line which was send
	 */
	public String recvLine(){
		// Reads one byte at a time from the raw stream. This means no bytes past the line are
		// buffered away from later recvBytes or recvFile calls on the same stream. The LF and one
		// preceding CR are dropped.
		Vector<Byte> line = new Vector<Byte>();
		boolean reached=false;
		int b;
		try{
			b = in.read();
			while(b>=0 && !reached){
				if(b=='\n'){
					reached=true;
					if(!line.isEmpty() && line.get(line.size()-1)==13)
						line.remove(line.size()-1);
				}else{
					line.add((byte) b);
					b = in.read();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		
		// End of stream with nothing read gives null. An empty line gives "", and a last line
		// without LF is still returned.
		if(line.isEmpty() && b==-1)
			return null;
		
		byte[] array = new byte[line.size()];
		for(int i=0;i<array.length;i++) array[i]=line.get(i);
			
		return new String(array);
	}
	
	/**
	 * Reads an bytes from the communication channel
	 */
	public byte[] recvBytes(int amount){
		// Always returns an array of length amount. If the stream ends early, the slots not filled
		// stay 0; e.g. amount 10 with 4 bytes available leaves indexes 4 to 9 as zero. Returns
		// null on IOException.
		byte[] result= new byte[amount];
		try {
			int b=0;
			for(int i=0;i<amount && b>=0;i++){
				b = in.read();
				if(b>=0){
					result[i]=(byte)b;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * Sends the content of the file over the communication channel
	 * @param file the file to send
	 */
	public void send(File file){
		try{	
			out.flush();
			Files.copy(file.toPath(), this.socket.getOutputStream());
		
		}catch(IOException e){
			System.err.println("Error: NetRequest.send(File) - Cannot send "+file.getAbsolutePath()+".");
		}
		
	}
	
	/**
	 * Copies everything until end of stream, so the sender must close its side. Returns null when
	 * the name resolves outside path; once the name is accepted, the file is returned even if the
	 * copy fails.
	 */
	public File recvFile(String path, String name){
		
		File dir = new File(path);
		dir.mkdirs();
		File newfile;
		try {
			newfile = resolveInside(dir, name);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		try (FileOutputStream file = new FileOutputStream(newfile)) {
			newfile.createNewFile();

			byte[] bytes = new byte[1024];
			int read = this.in.read(bytes);
			while (read > 0) {
			   file.write(bytes, 0, read);

			   read = this.in.read(bytes);
			}
			
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return newfile;
	}
	
	/**
	 * Writes exactly size bytes as returned by recvBytes, zero-padded if the stream ends early. A
	 * read error leaves the file empty.
	 */
	public File recvFile(String path, String name,int size){
		
		File dir = new File(path);
		dir.mkdirs();
		File newfile;
		try {
			newfile = resolveInside(dir, name);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		try (FileOutputStream file = new FileOutputStream(newfile)) {
			newfile.createNewFile();

			byte[] bytes = this.recvBytes(size);
			if(bytes == null)
				throw new IOException("Cannot receive "+name);
			System.out.println("Received "+bytes.length+" from "+size);
			file.write(bytes, 0, bytes.length);
			
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return newfile;
	}
	
	
	/**
	 * Resolves a file name within the given directory
	 */
	private static File resolveInside(File dir, String name) throws IOException {
		// Both sides are made canonical so that ".." and links are resolved before the prefix
		// check. For example, "../x" under "./nodes/" is rejected. A name resolving to the
		// directory itself, such as "." or "", is rejected too.
		File base = dir.getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if(target.equals(base) || !target.toPath().startsWith(base.toPath()))
			throw new IOException("File name "+name+" is outside of "+base.getPath());
		return target;
	}
	
	/**
	 * Close all opened /resources (streams, socket)
	 */
	public void end(){
		try{
			// Reports the byte count before closing, so it is passed on even if closing fails.
			LocalNodeExtention.addpro(bytes);
			out.close();
			in.close();
			socket.close();
		}catch(IOException e){
			System.err.println("Error: NetRequest.end() - Cannot close socket streams.");
		}
	}
	
	/**
	 * If the own socket is closed this function will return false;
	 * @return Returns the socket is connected
	 */
	public boolean isConnected(){
		// Socket.isConnected() stays true after close once the socket has ever connected.
		return socket.isConnected();
	}
}
