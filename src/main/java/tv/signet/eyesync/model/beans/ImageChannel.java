/*
 * Plain mutable holder for two file names and their lengths, an index, a header length, an IP and
 * a port. It has no JSON annotations or parcel support, so it is filled only through its setters.
 */
package tv.signet.eyesync.model.beans;

public class ImageChannel {

	private int fileLength;
	private int bFileLength;
	private int index;
	private int headerLength;
	
	/**
	 * A short, so the stored value ranges from -32768 to 32767.
	 */
	private short port;
	private String ip;
	
	private String fileName;
	private String bFileName;
	
	public int getFileLength() {
		return fileLength;
	}
	public void setFileLength(int fileLength) {
		this.fileLength = fileLength;
	}
	public int getbFileLength() {
		return bFileLength;
	}
	public void setbFileLength(int bFileLength) {
		this.bFileLength = bFileLength;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public short getPort() {
		return port;
	}
	public void setPort(short port) {
		this.port = port;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getbFileName() {
		return bFileName;
	}
	public void setbFileName(String bFileName) {
		this.bFileName = bFileName;
	}
	public int getHeaderLength() {
		return headerLength;
	}
	public void setHeaderLength(int headerLength) {
		this.headerLength = headerLength;
	}
}
