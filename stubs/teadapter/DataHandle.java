/*
 * Stand-in for the TongEasy client library (teadapter): the send and receive blocks of a call.
 */
package teadapter;

import java.nio.charset.Charset;

public class DataHandle {
	private static final Charset GB2312 = Charset.forName("GB2312");

	byte[] aSendData;
	byte[] aRecvData;

	/** Copies the GB2312 bytes of s into buf from offset, at most len bytes. */
	public void TEPutFixBlock(byte[] buf, int offset, String s, int len) {
		byte[] a = s.getBytes(GB2312);
		System.arraycopy(a, 0, buf, offset, Math.min(len, a.length));
	}

	public String TEGetFixBlock(byte[] buf, int offset, int len) {
		return new String(buf, offset, len, GB2312);
	}

	public void SetSendData(byte[] data) {
		aSendData = data;
	}

	/** The calls of this module attach no file (an empty one); none is sent. */
	public void SetSendFile(byte[] file) {
	}

	public byte[] GetRecvData() {
		return aRecvData;
	}

	public int GetDataLen() {
		return aRecvData == null ? 0 : aRecvData.length;
	}
}
