package tv.signet.eyesync.ssdp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;

/**
 * A socket in the SSDP multicast group, where the venue's box announces its channels.
 */
public class SSDPSocket {
	private static final String SSDP_ADDRESS = "239.255.255.250";
	private static final int SSDP_PORT = 1900;
	/**
	 * Short, so that SSDPReceiver's search loop checks its window often.
	 */
	private static final int RECEIVE_TIMEOUT = 500;
	private static final int BUFFER_SIZE = 2048;

	private final MulticastSocket mSocket;
	private final InetAddress mGroup;

	public SSDPSocket() throws IOException {
		mGroup = InetAddress.getByName(SSDP_ADDRESS);
		// Created unbound so that address reuse can be turned on before bind. If it were bound
		// first, the option would come too late to share port 1900 with other listeners.
		mSocket = new MulticastSocket(null);
		mSocket.setReuseAddress(true);
		mSocket.bind(new InetSocketAddress(SSDP_PORT));
		mSocket.setSoTimeout(RECEIVE_TIMEOUT);
		mSocket.joinGroup(mGroup);
	}

	/**
	 * Each packet gets a fresh, zeroed buffer: the message's text ends at its first NUL.
	 */
	public DatagramPacket receive() throws IOException {
		final DatagramPacket packet = new DatagramPacket(new byte[BUFFER_SIZE], BUFFER_SIZE);
		mSocket.receive(packet);
		return packet;
	}

	public void close() {
		try {
			mSocket.leaveGroup(mGroup);
		} catch (IOException e) {
			// closed below all the same
		}
		mSocket.close();
	}
}
