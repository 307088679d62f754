/*
 * Stand-in for the TongEasy client library (teadapter). A connection (TE_tpinit) goes to the first
 * upper node that accepts a socket; TE_tpcall posts the send data to http://<node>/<service> and
 * puts the reply in the DataHandle. Failures give negative codes.
 */
package teadapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;

public class tongeasy {
	private static final int CONNECTED = 0, BEGUN = 1, COMMITTED = 2, ABORTED = 3;

	/** the connections of this process: id -> Conn */
	private static final HashMap mapConn = new HashMap();

	private static long lastId = 0;

	private static class Conn {
		String sNode;
		int iState = CONNECTED;
		int iTimeOut;
	}

	public void SetDebugLevel(int level) {
	}

	public long TEAppInit() {
		return 0;
	}

	public long TEAppTerm() {
		return 0;
	}

	public long TE_tpinit(int flag, int timeout, UPNODE_INFO info) {
		for (int i = 0; i < info.UName.length; i++) {
			String sName = info.UName[i];
			if (sName == null || sName.trim().length() == 0 || sName.startsWith("\0"))
				continue;
			try {
				Socket socket = new Socket();
				socket.connect(new InetSocketAddress(sName, info.UPort[i]), 2000);
				socket.close();
			} catch (Exception ex) {
				continue;
			}
			synchronized (mapConn) {
				Conn conn = new Conn();
				conn.sNode = sName + ":" + info.UPort[i];
				mapConn.put(Long.valueOf(++lastId), conn);
				return lastId;
			}
		}
		return -1;
	}

	private static Conn get(long id) {
		synchronized (mapConn) {
			return (Conn) mapConn.get(Long.valueOf(id));
		}
	}

	/** Moves the connection id from state from to state to; -1 when it is not in state from. */
	private static int move(long id, int from, int to) {
		Conn conn = get(id);
		if (conn == null || conn.iState != from)
			return -1;
		conn.iState = to;
		return 0;
	}

	public int TE_tpbegin(int flag, int timeout, long id) {
		return move(id, CONNECTED, BEGUN);
	}

	public int TE_SetBranchMsg(int flag, int timeout, long id) {
		Conn conn = get(id);
		if (conn == null)
			return -1;
		conn.iTimeOut = timeout;
		return 0;
	}

	public int TE_SetFile(DataHandle dh, long id) {
		return get(id) == null ? -1 : 0;
	}

	public int TE_tpcall(String service, int len, DataHandle dh, long id) {
		Conn conn = get(id);
		if (conn == null || conn.iState != BEGUN)
			return -1;
		try {
			HttpURLConnection http = (HttpURLConnection) new URL("http://" + conn.sNode + "/" + service).openConnection();
			if (conn.iTimeOut > 0)
				http.setReadTimeout(conn.iTimeOut * 1000);
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			OutputStream out = http.getOutputStream();
			out.write(dh.aSendData, 0, len);
			out.close();
			if (http.getResponseCode() != 200)
				return -2;
			InputStream in = http.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			in.transferTo(reply);
			in.close();
			dh.aRecvData = reply.toByteArray();
			return 0;
		} catch (Exception ex) {
			return -3;
		}
	}

	public int TE_tpcommit(long id) {
		return move(id, BEGUN, COMMITTED);
	}

	public int TE_tpabort(long id) {
		return move(id, BEGUN, ABORTED);
	}

	public int TE_tpterm(long id) {
		synchronized (mapConn) {
			return mapConn.remove(Long.valueOf(id)) == null ? -1 : 0;
		}
	}
}
