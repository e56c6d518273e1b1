/*
 * Decodes what the discovery code receives. SSDP text announcements become Channel objects, and
 * the binary header a server sends before its images becomes an ImageChannel. Text parsing works
 * line by line and is keyed on header names. The binary header is read at fixed offsets, with
 * big-endian ints and a little-endian port.
 */
package tv.signet.eyesync.ssdp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import tv.signet.eyesync.model.beans.Channel;
import tv.signet.eyesync.model.beans.ImageChannel;

public class SSDPParseMsg {
	public static final int SHORT_SIZE = 2;
	public static final int INT_SIZE = 4;
	public static final String NEWLINE = "\r\n";
	public static final String COLON = ":";
	public static final String END_MESSAGE = "\0";

	public static boolean validMessage(String msg) {
		return ((msg.contains("HTTP/1.1 200 OK")) || (msg.contains("NOTIFY * HTTP/1.1")))
				&& (msg.contains("Streaming:EyeSync"));
	}

	public static Channel parseMessage(String msg) {

		// Keeps the text up to and including the first NUL, dropping whatever follows it in the
		// receive buffer. With no NUL the cut is empty, and a Channel with no fields set is
		// returned.
		String s = msg.substring(0, msg.indexOf(END_MESSAGE) + END_MESSAGE.length());
		Channel c = new Channel();
		String[] lines = s.split(NEWLINE);
				
		for (String line : lines) {
			if (line.contains("LOCATION:")) {
				// The text after the key is split on colons: the first piece, trimmed, is the IP
				// and the second is the port.
				String[] ipPort = line.substring(line.indexOf("LOCATION:") + "LOCATION:".length()).split(COLON);
				c.setLocationIp(ipPort[0].trim());
				c.setLocationPort(Integer.parseInt(ipPort[1]));
			} else if (line.contains("HOST:")) {
				String[] ipPort = line.substring(line.indexOf("HOST:") + "HOST:".length()).split(COLON);
				c.setMulticastIp(ipPort[0].trim());
				c.setMulticastPort(Integer.parseInt(ipPort[1]));
			} else if (line.contains("CHANNELINFO:")) {
				String info = line.substring(line.indexOf("CHANNELINFO:") + "CHANNELINFO:".length());
				// Splitting at the last colon lets the name itself contain colons: "News:HD:42"
				// gives the name "News:HD" and the network id "42".
				int indexColon = info.lastIndexOf(":");
				if (indexColon != -1) {
					c.setNetworkId(info.substring(indexColon + 1, info.length()));
					c.setName(info.substring(0, indexColon));
				}
			} else if (line.contains("listen.eyesync.signet.tv")) {
				String listeningAddr = line.substring(line.indexOf("listen.eyesync.signet.tv") + "listen.eyesync.signet.tv".length());
				// The unicast address is the quoted text on that line, taken between the first and
				// the last double quote and then split into IP and port.
				String[] listenIp = listeningAddr.substring(listeningAddr.indexOf("\"") + 1, listeningAddr.lastIndexOf("\"")).split(":");
				c.setUnicastIp(listenIp[0].trim());
				c.setUnicastPort(Integer.parseInt(listenIp[1].trim()));
			}
		}
		return c;
	}

	public static ImageChannel parseImageData(byte[] data) throws UnknownHostException {
		ImageChannel ci = new ImageChannel();
		int position = 0;

		// The single-byte fields come from a 1024-byte copy, which is zero-padded if data is
		// shorter; everything after them is read from data itself.
		byte[] header = Arrays.copyOf(data, 1024);

		// Layout: header length, name length and B name length, each one signed byte; then both
		// names; then index, file length and B file length as ints; then a four-byte IPv4 address;
		// then a two-byte port.
		ci.setHeaderLength(header[position++]);

		int fileNameLength = header[position++];

		int bFileNameLength = header[position++];

		// name lengths include a trailing terminator byte, which is left out of the names
		byte[] fileNameBytes = Arrays.copyOfRange(data, position, position + fileNameLength - 1);
		ci.setFileName(new String(fileNameBytes));
		position += fileNameLength;

		byte[] bFileNameBytes = Arrays.copyOfRange(data, position, position + bFileNameLength - 1);
		ci.setbFileName(new String(bFileNameBytes));
		position += bFileNameLength;

		ci.setIndex(byteArrayToInt(Arrays.copyOfRange(data, position, position += INT_SIZE)));
		ci.setFileLength(byteArrayToInt(Arrays.copyOfRange(data, position, position += INT_SIZE)));
		ci.setbFileLength(byteArrayToInt(Arrays.copyOfRange(data, position, position += INT_SIZE)));

		InetAddress address = InetAddress.getByAddress(Arrays.copyOfRange(data, position, position += INT_SIZE));
		ci.setIp(address.getHostAddress());

		ci.setPort(byteArrayToShort(Arrays.copyOfRange(data, position, position += SHORT_SIZE)));

		return ci;
	}

	public static int byteArrayToInt(byte[] b) {
		// Big-endian: the bytes 00 00 01 02 give 258.
		return ((b[3] & 0xFF) | ((b[2] & 0xFF) << 8) | ((b[1] & 0xFF) << 16) | ((b[0] & 0xFF) << 24));
	}

	public static short byteArrayToShort(byte[] b) {
		// Little-endian, unlike the ints: the bytes 02 01 give 258.
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getShort();
	}
}
