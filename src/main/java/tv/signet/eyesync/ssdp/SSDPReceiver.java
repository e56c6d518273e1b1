/*
 * Finds streaming servers on the Wi-Fi network by listening to SSDP traffic, then fetches each
 * server's two images over TCP and stores them in the file cache. getChannels holds the multicast
 * lock only while it listens. downloadImages asks for the images with a one-byte request and
 * decodes the header with SSDPParseMsg. It then hands each image's bytes to writeBytesIntoFile,
 * whose returned cache keys become the Channel's image list.
 */
package tv.signet.eyesync.ssdp;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.signet.eyesync.model.beans.Channel;
import tv.signet.eyesync.model.beans.ImageChannel;
import tv.signet.eyesync.util.EyeSyncUtils;
import tv.signet.eyesync.util.MulticastLockHelper;
import tv.signet.eyesync.util.imagecache.FileCache;

public class SSDPReceiver {
	public static final int DOWNLOAD_TIMEOUT = 2000;
	public static final int SEARCH_TIMEOUT = 6000;
	private Context mContext;
	private MulticastLockHelper mMulticastLock;
	private FileCache mFileCache;

	public SSDPReceiver(Context context) {
		mContext = context;
		mFileCache = new FileCache(mContext);
		mMulticastLock = new MulticastLockHelper(mContext);
	}

	public List<Channel> getChannels(boolean firstChannelOnly) {
		long initTime;
		List<Channel> channelList = new ArrayList<Channel>();
		if (EyeSyncUtils.isWifiConnected(mContext)) {
			SSDPSocket sock = null;
			initTime = System.currentTimeMillis();
			try {
				mMulticastLock.lock();
				sock = new SSDPSocket();
				// Listens for up to 6000 ms from the start; a receive timeout only makes the loop
				// check the clock again.
				while ((System.currentTimeMillis() - initTime) < SEARCH_TIMEOUT) {
					DatagramPacket dp;
					try {
						dp = sock.receive();
					} catch (SocketTimeoutException e) {
						continue;
					}
					String msg = new String(dp.getData());
					Channel channel = SSDPParseMsg.parseMessage(msg);
					// An alive message adds the channel once, and with firstChannelOnly it ends
					// the search at the first new channel. A byebye message removes a channel
					// already found.
					if (msg.contains("ssdp:alive")) {
						if (SSDPParseMsg.validMessage(msg)) {
							if (!channelList.contains(channel)) {
								channelList.add(channel);
								if (firstChannelOnly) {
									break;
								}
							}
						}
					} else if (msg.contains("ssdp:byebye")) {
						channelList.remove(channel);
					}
				}
			} catch (Exception e) {
				// any error ends the search with the channels found so far
			} finally {
				mMulticastLock.unlock();
				if (sock != null) {
					sock.close();
				}
			}
			// A search for the first channel only skips the downloads and the sort and returns at
			// once.
			if (!firstChannelOnly) {
				if (channelList.size() > 0) {
					for (Channel c : channelList) {
						try {
							List<String> listImages = downloadImages(c.getLocationIp(), c.getLocationPort());
							c.setListImages(listImages);
						} catch (Exception e) {
							// the channel is kept without images
						}
					}
				}
				// Channels are ordered by name with String.compareTo, so upper case sorts before
				// lower case.
				Collections.sort(channelList, new Comparator<Channel>() {
					@Override
					public int compare(Channel lhs, Channel rhs) {
						return lhs.getName().compareTo(rhs.getName());
					}
				});
			}
		}
		return channelList;
	}

	private List<String> downloadImages(String ipAddress, int port) throws Exception {
		DataOutputStream dataOutputStream = null;
		Socket socket = null;
		ByteArrayOutputStream baos = null;
		ArrayList<String> listImages = new ArrayList<String>();
		String fileName;
		try {
			socket = new Socket();
			socket.setSoTimeout(DOWNLOAD_TIMEOUT);
			socket.setReuseAddress(true);
			socket.connect(new InetSocketAddress(ipAddress, port), DOWNLOAD_TIMEOUT);
			dataOutputStream = new DataOutputStream(socket.getOutputStream());
			// A single byte of 1 is the whole request. The reads that follow expect the header,
			// then file A, then file B, back to back.
			dataOutputStream.writeByte(1);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] buffer = new byte[1024];
			// the header is a whole 1024 bytes, which may come in more than one read
			in.readFully(buffer);
			int read;

			ImageChannel imageChannel = SSDPParseMsg.parseImageData(buffer);

			baos = new ByteArrayOutputStream();
			while (baos.size() < imageChannel.getFileLength()) {
				// reads stop at the file's end; the bytes after it belong to file B
				read = in.read(buffer, 0, Math.min(buffer.length, imageChannel.getFileLength() - baos.size()));
				if (read == -1)
					break;
				baos.write(buffer, 0, read);
			}

			// The cache key joins the IP, the port made unsigned (a short of -1 becomes 65535) and
			// the file name.
			fileName = writeBytesIntoFile(baos.toByteArray(), imageChannel.getIp() + ":" + (imageChannel.getPort() & 0xFFFF) + "/" + imageChannel.getFileName());
			if (fileName != null)
				listImages.add(fileName);

			// reset empties the buffer, so the length check below counts only file B's bytes.
			baos.reset();

			while (baos.size() < imageChannel.getbFileLength()) {
				read = in.read(buffer, 0, Math.min(buffer.length, imageChannel.getbFileLength() - baos.size()));
				if (read == -1)
					break;
				baos.write(buffer, 0, read);
			}

			fileName = writeBytesIntoFile(baos.toByteArray(), imageChannel.getIp() + ":" + (imageChannel.getPort() & 0xFFFF) + "/" + imageChannel.getbFileName());
			if (fileName != null)
				listImages.add(fileName);

		} finally {
			socket.close();
			if (baos != null)
				baos.close();
			if (dataOutputStream != null)
				dataOutputStream.close();
		}
		return listImages;
	}

	/**
	 * Replaces any cached file under that name and returns the name. It returns null when writing
	 * fails, so the caller leaves that image out of the list.
	 */
	private String writeBytesIntoFile(byte[] data, String name) {
		File file;
		FileOutputStream fos;
		file = mFileCache.getFile(name);
		if (file.exists())
			file.delete();
		try {
			fos = new FileOutputStream(file);
			try {
				fos.write(data, 0, data.length);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			name = null;
		}
		return name;
	}
}
