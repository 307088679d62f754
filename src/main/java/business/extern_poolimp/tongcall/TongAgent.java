/*
 * Runs one TongEasy (TE) service call as a complete TE transaction. Process-wide static state
 * holds the application session flag and the upper and backup node addresses and timeouts.
 * initConfig parses these from the pool once. A constructor or doAction starts the TEAppInit
 * session through login when none is active. doAction then steps through tpinit, tpbegin,
 * SetBranchMsg, tpcall, tpcommit and tpterm against nodes parsed from the url, or against the
 * configured ones.
 */
package business.extern_poolimp.tongcall;

import base.logger.SimpleLogger;
import base.pool.IPool;
import base.util.ExtString;

import teadapter.DataHandle;
import teadapter.UPNODE_INFO;
import teadapter.tongeasy;

public class TongAgent
{
	/**
	 * Set as soon as initConfig starts, so configuration is attempted only once per process.
	 */
	private static boolean bInit = false;

	/**
	 * True while the TEAppInit session is considered active; doAction checks it and retries login
	 * when false.
	 */
	private static boolean bLogin = false;

	/**
	 * Timeouts in seconds; both default to 2 until initConfig sets them from the pool.
	 */
	private static int iETimeOut = 2;

	private static int iTTimeOut = 2;

	private static SimpleLogger mLogger = SimpleLogger.getInitLogger(TongAgent.class);

	/**
	 * Node names and ports from initConfig; they stay empty strings if it never parsed an address.
	 */
	private static String sBackNodeName = "";

	private static String sBackNodePort = "";

	private static String sUpperNodeName = "";

	private static String sUpperNodePort = "";

	public TongAgent()
	{
		mLogger.debug("init TongAgent.");
		// A new instance starts the application-level session only when none is running.
		login();
	}

	/**
	 * Returns the reply as GB2312 bytes, or null on any failure; failures are logged rather than
	 * thrown.
	 */
	public byte[] doAction(String url, String sServiceName, String sSendData)
			throws RuntimeException
	{
		mLogger.debug("begin calling TongEasy [" + sServiceName + "]....");
		if (!bLogin)
		{
			mLogger.warn("TEAppInit动作未做或不成功,重新尝试TEAppInit.....");
			login();
		}

		if (!bLogin)
		{
			mLogger.error("重新尝试TEAppInit失败,TE调用直接返回null.");
			return null;
		}

		int WAIT_SERVER_RESPONSE_TIME = 5;
		int RETY_TIMES = 1;

		long id = 0;
		int flag = 0;
		int res = 0;
		int rcvDLen = 0;
		
		boolean bFree = false;
		UPNODE_INFO uInfo = new UPNODE_INFO();
		for (int i = 0; i < uInfo.UName.length; i++)
		{
			uInfo.UName[i] = "\0";
		}

		// A url that is missing or fails to parse falls back to the nodes set by initConfig; if
		// that was never set, the call returns null as other failures do.
		if (!setUpNodeInfo(uInfo, url))
		{
			try
			{
				uInfo.UName[0] = sUpperNodeName;
				uInfo.UPort[0] = Integer.parseInt(sUpperNodePort);

				uInfo.UName[1] = sBackNodeName;
				uInfo.UPort[1] = Integer.parseInt(sBackNodePort);
			}
			catch (NumberFormatException ex)
			{
				mLogger.error("TE上级节点未配置,TE调用直接返回null.", ex);
				return null;
			}
		}

		if (mLogger.isDebugLevel())
		{
			mLogger.debug(uInfo.UName[0] + ":" + uInfo.UPort[0] + "||"
					+ uInfo.UName[1] + ":" + uInfo.UPort[1]);
		}

		tongeasy te = new tongeasy();

		try
		{
			if (sSendData == null || sSendData.trim().length() == 0)
			{
				sSendData = "";
			}

			te.SetDebugLevel(-1);

			int iTimes = 0;
			mLogger.debug("begin Tong init...");

			// With RETY_TIMES at 1, the first failed TE_tpinit throws without retrying.
			while (id <= 0)
			{
				id = te.TE_tpinit(0, 0, uInfo);
				mLogger.debug("te.TE_tpinit(0, 0, uInfo) = " + id);

				if (id > 0)
				{
					break;
				}

				iTimes++;
				mLogger.debug("No. " + iTimes + "to do te.TE_tpinit["
						+ RETY_TIMES + "]");
				if (iTimes >= RETY_TIMES)
				{
					throw new Exception("TE_tpinit Fail id====" + id
							+ ";sServiceName=" + sServiceName);
				}

				mLogger.debug("will to sleep "+WAIT_SERVER_RESPONSE_TIME);
				try
				{
					Thread.sleep(WAIT_SERVER_RESPONSE_TIME);
				}
				catch (Exception ex)
				{
				}
				mLogger.debug("End of Thread.sleep");
			}

			mLogger.debug("Send to TongEasy Data:\r\n" + sSendData);

			flag = 0x40000 | 0x10000;
			mLogger.debug("iTTimeOut=" + iTTimeOut + "  iETimeOut="
					+ iETimeOut + " flag=" + flag);
			// iTTimeOut bounds the transaction begun here; iETimeOut is applied to the branch
			// message below.
			res = te.TE_tpbegin(flag, iTTimeOut, id);
			if (res < 0)
			{
				// bFree records that TE_tpterm has already run, so the catch block does not
				// terminate the id a second time.
				bFree = true;
				te.TE_tpterm(id);
				throw new Exception("TE_tpbegin Fail res====" + res
						+ ";sServiceName=" + sServiceName);
			}

			flag = 0x40000 | 0x1000;
			res = te.TE_SetBranchMsg(flag, iETimeOut, id);
			if (res == -1)
			{
				bFree = true;
				te.TE_tpterm(id);
				throw new Exception("TE_SetBranchMsg Fail res====" + res
						+ ";sServiceName=" + sServiceName);
			}

			//发送数据
			DataHandle dh = new DataHandle();
			// The send buffer is sized from the GB2312 byte length, not the character count.
			byte[] bSendData = new byte[sSendData.getBytes("GB2312").length];
			for (int i = 0; i < bSendData.length; i++)
			{
				bSendData[i] = 0;
			}
			dh.TEPutFixBlock(bSendData, 0, sSendData, bSendData.length);
			dh.SetSendData(bSendData);
			dh.SetSendFile("".getBytes());
			te.TE_SetFile(dh, id);

			mLogger.debug("begin TE_tpcall...");
			// The length passed is the same GB2312 byte count used to size the buffer.
			res = te.TE_tpcall(sServiceName, sSendData.getBytes("GB2312").length, dh,
					id);
			mLogger.debug("end TE_tpcall...");
			if (res != 0)
			{
				bFree = true;
				te.TE_tpabort(id);
				te.TE_tpterm(id);
				throw new Exception("TE_tpcall Fail res ===" + res
						+ ";sServiceName=" + sServiceName);
			}

			//接收数据
			rcvDLen = dh.GetDataLen();
			byte[] bRecvData = dh.GetRecvData();
			// The reply is read as a fixed block of GetDataLen bytes and re-encoded to GB2312 for
			// the caller.
			String sReturn = dh.TEGetFixBlock(bRecvData, 0, rcvDLen);

			mLogger.debug("Recv Data From Tongeasy:\r\n" + sReturn);
			byte[] bRet = sReturn.getBytes("GB2312");

			// Commit happens after the reply is read; a failed commit discards the reply and
			// returns null.
			res = te.TE_tpcommit(id);
			if (res < 0)
			{
				bFree = true;
				te.TE_tpterm(id);
				throw new Exception("TE_tpcommit Fail res ===" + res
						+ ";sServiceName=" + sServiceName);
			}
			te.TE_tpterm(id);
			return bRet;
		}
		catch (Exception ex)
		{
			mLogger.error("calling tongeasy service catch exception.",ex);
			// Terminates only if no earlier failure path already did; if TE_tpinit never
			// succeeded, id is still 0.
			if (!bFree)
			{
				te.TE_tpterm(id);
			}
			return null;
		}
	}

	/**
	 * Takes the text before the first colon, so "host:8000" yields "host". An empty string, a
	 * missing colon or a leading colon raises an exception that names the input.
	 */
	private static String getServerNodeName(String sServer) throws Exception
	{
		try
		{
			if (sServer == null || sServer.trim().length() == 0)
			{
				throw new Exception("param sServer is null.");
			}

			int index = sServer.indexOf(":");
			if (index <= 0)
			{
				throw new Exception(
						"the server's format error.[servername:port]");
			}
			String sNodeName = sServer.substring(0, index);
			mLogger.debug("Get server node name:" + sNodeName);
			return sNodeName;
		}
		catch (Exception ex)
		{
			throw new Exception("Get server node name from [" + sServer
					+ "] catch exception: " + ex.toString());
		}
	}

	/**
	 * Takes the text after the last colon, so "host:8000" yields "8000". The port is returned as a
	 * string; callers parse it.
	 */
	private static String getServerNodePort(String sServer) throws Exception
	{
		try
		{
			if (sServer == null || sServer.trim().length() == 0)
			{
				throw new Exception("param sServer is null.");
			}

			int index = sServer.lastIndexOf(":");
			if (index <= 0)
			{
				throw new Exception(
						"the server's format error.[servername:port]");
			}
			String sNodePort = sServer.substring(index + 1);
			mLogger.debug("Get server node port:" + sNodePort);
			return sNodePort;
		}
		catch (Exception ex)
		{
			throw new Exception("Get server node name from [" + sServer
					+ "] catch exception: " + ex.toString());
		}
	}

	/**
	 * Expects "name:port" or "name:port;name:port"; the second entry is the backup and defaults to
	 * the first. For example, "a:1;b:2" gives upper a/1 and backup b/2. Pool timeouts are in
	 * milliseconds and are divided into whole seconds, so 30000 becomes 30 and anything under 1000
	 * becomes 0.
	 */
	public static synchronized void initConfig(IPool pool)
	{
		try
		{
			if (bInit)
			{
				return;
			}
			bInit = true;
			mLogger.debug("begin init tong client config...");
			String addr = pool.getAddr();
			if (addr == null || addr.trim().length() == 0)
			{
				mLogger
						.warn("The Tong Server Node name and port has not been configed in file [extern_pool.xml].");
				return;
			}

			String[] aServer = ExtString.split(addr, ";", "");

			sUpperNodeName = getServerNodeName(aServer[0]);
			sUpperNodePort = getServerNodePort(aServer[0]);

			if (aServer.length > 1)
			{
				sBackNodeName = getServerNodeName(aServer[1]);
				sBackNodePort = getServerNodePort(aServer[1]);
			}
			else
			{
				sBackNodeName = sUpperNodeName;
				sBackNodePort = sUpperNodePort;
			}

			iTTimeOut = pool.getGetConnectTimeOut() / 1000;
			iETimeOut = pool.getCallTimeout() / 1000;

			if (mLogger.isDebugLevel())
			{
				StringBuffer sbLog = new StringBuffer();
				sbLog.append("sUpperNodeName=").append(sUpperNodeName).append(
						"\r\n").append("sUpperNodePort=").append(
						sUpperNodePort).append("\r\n").append("sBackNodeName=")
						.append(sBackNodeName).append("\r\n").append(
								"sBackNodePort=").append(sBackNodePort).append(
								"\r\n").append("iTTimeOut=").append(iTTimeOut)
						.append("\r\n").append("iETimeOut=")
						.append(iETimeOut).append("\r\n");
				mLogger.debug(sbLog.toString());
			}

		}
		catch (Exception ex)
		{
			mLogger.error("init tong client config exception.",ex);
		}
	}

	/**
	 * bLogin is set before TEAppInit runs. A nonzero return triggers two TEAppTerm calls and one
	 * more TEAppInit. If that still fails, or an exception occurs, bLogin is reset so the next
	 * doAction tries again.
	 */
	private static synchronized void login()
	{
		try
		{
			if (!bLogin)
			{
				bLogin = true;
				mLogger.debug("INIT TONGCALL");
				tongeasy te = new tongeasy();
				long r = te.TEAppInit();

				mLogger.debug("TEAppInit() return [" + r + "]");
				if (r != 0)
				{
					te.TEAppTerm();
					te.TEAppTerm();
					mLogger.debug("TEAppInit() return [" + r
							+ "],now reinit");
					r = te.TEAppInit();

					mLogger.debug("reinit TEAppInit() return [" + r + "]");
					if (r != 0)
					{
						bLogin = false;
					}
				}
			}
		}
		catch (Exception ex)
		{
			mLogger.error("init tongcall exception",ex);
			bLogin = false;
		}
	}

	/**
	 * Parses the url in the same format as initConfig, but into the given uInfo. A single entry is
	 * copied into the backup slot, and any parse error returns false.
	 */
	private boolean setUpNodeInfo(UPNODE_INFO uInfo, String url)
	{
		try
		{
			if (url == null || url.trim().length() == 0)
			{
				mLogger.warn("The Tong Server Node name and port is null.");
				return false;
			}

			String[] aServer = ExtString.split(url, ";", "");
			uInfo.UName[0] = getServerNodeName(aServer[0]);
			uInfo.UPort[0] = Integer.parseInt(getServerNodePort(aServer[0]));

			if (aServer.length > 1)
			{

				uInfo.UName[1] = getServerNodeName(aServer[1]);
				uInfo.UPort[1] = Integer.parseInt(getServerNodePort(aServer[1]));
			}
			else
			{
				uInfo.UName[1] = uInfo.UName[0];
				uInfo.UPort[1] = uInfo.UPort[0];
			}
			return true;
		}
		catch (Exception ex)
		{
			mLogger.error("设置TE上级节点信息(setUpNodeInfo)异常",ex);
			return false;
		}

	}

}
