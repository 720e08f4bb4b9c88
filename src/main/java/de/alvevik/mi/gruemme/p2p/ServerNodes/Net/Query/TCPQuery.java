/*
 * Base for the request classes. Each send opens a fresh TCP connection and writes a header line
 * for the query's code and the body lines, each ended by CRLF. It then reads reply lines until the
 * peer closes the stream and returns them as an array. Byte counts gathered during the exchange go
 * to node-wide totals before the socket is closed, and any connect or I/O failure yields null.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Query;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.util.Vector;

public abstract class TCPQuery implements Query {
	private String header;
	private int code;
	/**
	 * These belong to the exchange in progress and are replaced by the next connect.
	 */
	private Socket socket;
	private BufferedInputStream in;
	private BufferedWriter out;
	/**
	 * Per-exchange counters: writeStats adds them to the totals and resets them. bytes_send adds
	 * string lengths in chars plus file sizes in bytes.
	 */
	private int bytes_send;
	private int bytes_recv;

	public TCPQuery(int code) {
		this.code = code;
		header = Code.getHeader(code);
		bytes_send = 0;
	}

	private boolean connect(SocketAddress addr) {
		socket = new Socket();
		try {
			socket.connect(addr);
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedWriter(new OutputStreamWriter(socket
					.getOutputStream()));
			return true;
		} catch (IOException e) {
			System.err
					.println("Error: TCPQuery.connect() - Cannot connect to "
							+ addr);
		}
		return false;
	}

	private void writeStats() {
		LocalNodeExtention.addpro(bytes_send);
		LocalNodeExtention.addproin(bytes_recv);
		bytes_send = 0;
		bytes_recv = 0;
	}

	/**
	 * Reads bytes up to a newline; the newline is consumed and counted but not returned. It
	 * returns null only on an I/O error or at end of stream with nothing read, so a bare CRLF line
	 * gives an empty string. Bytes are decoded with the platform default charset.
	 */
	public String recvLine() {
		Vector<Byte> line = new Vector<Byte>();
		byte[] array;
		int b = -1;
		boolean reached = false;
		try {
			b = in.read();
			while (b >= 0 && reached == false) {
				bytes_recv++;
				if (b == '\n') {
					reached = true;
					// strip a trailing carriage return
					if (!line.isEmpty()) {
						if (line.get(line.size() - 1) == 13)
							line.remove(line.size() - 1);
					}
				} else {
					line.add((byte) b);
					b = in.read();
				}
			}
		} catch (IOException e) {
			return null;
		}
		if (line.isEmpty() && b == -1)
			return null;
		array = new byte[line.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = line.get(i);
		}
		return new String(array);
	}

	public int getHeaderCode() {
		return code;
	}

	public String getHeader() {
		return header;
	}

	public String[] send(String body, SocketAddress addr) {
		try {
			if (!connect(addr))
				return null;

			// The reply loop below returns only once the peer closes the connection or a read
			// fails, so the server side has to close after answering.
			out.write(Code.getHeader(code) + "\r\n");
			bytes_send += Code.getHeader(code).length() + "\r\n".length();
			if (body != null) {
				out.write(body + "\r\n");
				bytes_send += body.length() + "\r\n".length();
			}
			out.flush();

			Vector<String> answer = new Vector<String>();
			String line = recvLine();
			while (line != null) {
				answer.add(line);
				line = recvLine();
			}
			String[] result = new String[answer.size()];
			result = answer.toArray(result);

			writeStats();

			socket.close();
			return result;
		} catch (IOException e) {
			System.err.println("Error: TCPQuery.send() - Network error: "
					+ addr);
			// Closing may throw again; that exception is ignored because the call already reports
			// failure with null.
			try {
				socket.close();
			} catch (IOException ie) {
			}
			return null;
		}
	}

	public String[] send(String[] body, SocketAddress addr) {
		try {
			if (!connect(addr))
				return null;

			out.write(Code.getHeader(code) + "\r\n");
			bytes_send += Code.getHeader(code).length() + "\r\n".length();
			for (int i = 0; i < body.length; i++) {
				out.write(body[i] + "\r\n");
				bytes_send += body[i].length() + "\r\n".length();
			}
			out.flush();

			Vector<String> answer = new Vector<String>();
			String line = recvLine();
			while (line != null) {
				answer.add(line);
				line = recvLine();
			}
			String[] result = new String[answer.size()];
			result = answer.toArray(result);

			writeStats();

			socket.close();
			return result;
		} catch (IOException e) {
			System.err.println("Error: TCPQuery.send() - Network error: "
					+ addr);
			try {
				socket.close();
			} catch (IOException ie) {
			}
			return null;
		}
	}

	public String[] send(String[] body, File file, SocketAddress addr) {
		String[] answer;

		try {
			if (!connect(addr))
				return null;

			out.write(Code.getHeader(code) + "\r\n");
			bytes_send += Code.getHeader(code).length() + "\r\n".length();
			for (int i = 0; i < body.length; i++) {
				out.write(body[i] + "\r\n");
				bytes_send += body[i].length() + "\r\n".length();
			}
			out.flush();

			// The writer is flushed first so the header and body come before the raw file bytes,
			// which are copied straight to the socket stream.
			Files.copy(file.toPath(), socket.getOutputStream());
			bytes_send += file.length();

			Vector<String> answerList = new Vector<String>();
			String line = recvLine();
			while (line != null) {
				answerList.add(line);
				line = recvLine();
			}
			answer = new String[answerList.size()];
			answer = answerList.toArray(answer);

			writeStats();

			socket.close();
			return answer;
		} catch (IOException e) {
			System.err.println("Error: TCPQuery.send() - Network error: "
					+ addr);
			try {
				socket.close();
			} catch (IOException ie) {
			}
			return null;
		}
	}

	public abstract boolean query();
}
