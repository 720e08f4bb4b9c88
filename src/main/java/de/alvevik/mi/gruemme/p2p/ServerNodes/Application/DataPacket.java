/*
 * Holds one application data unit (sectors, sender id, time and payload) and builds its wire bytes
 * once, in the constructor. Those bytes are four CRLF-terminated text lines (the data code header,
 * the id, the time and the payload length) followed by the raw payload. getPacket returns the
 * bytes as built, so later setData or setId calls leave them as they were.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Application;

import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;

public class DataPacket {
    private int[] sectors;
    private String id;
    private long time;
    private byte[] data, packet;

    public DataPacket(final int[] sectors, final String id, final long time, final byte[] data) {
	this.sectors = sectors;
	this.id = id;
	this.time = time;
	this.data = data;
	generateDatagramPacket();
    }

    private void generateDatagramPacket() {

		String header = Code.getHeader(Code.CODE_APP_DATA) + "\r\n" + id + "\r\n" + time + "\r\n" + data.length
			+ "\r\n";
	// getBytes encodes the header with the platform default charset.
	byte[] bytes = header.getBytes();

	packet = new byte[bytes.length + data.length];

	System.arraycopy(bytes, 0, packet, 0, bytes.length);

	System.arraycopy(data, 0, packet, bytes.length, data.length);
    }

    public byte[] getPacket() {
	return packet;
    }

    public byte[] getData() {
	return data;
    }

    public void setData(final byte[] data) {
	this.data = data;
    }

    public String getId() {
	return id;
    }

    public void setId(final String id) {
	this.id = id;
    }

    public int[] getSectors() {
	return sectors;
    }

    public void setSector(final int[] sectors) {
	this.sectors = sectors;
    }

    @Override
    public String toString() {
	// Formats the packet as id//length//sectors joined by ';' plus CRLF, for example
	// "n1//3//2;5\r\n"; an empty sectors array makes the last index -1 and throws.
	StringBuffer result = new StringBuffer();
	result.append(id + "//" + data.length + "//");
	for (int i = 0; i < sectors.length - 1; i++)
	    result.append(sectors[i] + ";");
	result.append(sectors[(sectors.length) - 1]);
	result.append("\r\n");
	return result.toString();
    }
}
