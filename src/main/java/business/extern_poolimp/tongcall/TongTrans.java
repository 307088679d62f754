/*
 * Wraps a TongEasy client session that sends one fixed block to a named service and returns the
 * reply bytes. createTrans maps the service name to a pool, builds an instance, copies the pool's
 * upper and backup node addresses and timeouts into it, and opens a connection plus branch
 * transaction. doAction then calls the service on that connection, and commitTrans or clearTrans
 * ends it; every failure path terminates the connection and resets teId to 0. All instances share
 * one static tongeasy handle and the static bLogin flag, while each instance owns its own teId and
 * node settings.
 */
package business.extern_poolimp.tongcall;

import base.logger.SimpleLogger;
import base.name_map.PoolMap;
import base.pool.IPool;
import base.service_agent.ServiceAgent;
import base.util.ExtString;

import business.extern_poolimp.ExternPoolMgr;

import java.io.Serializable;

import teadapter.DataHandle;
import teadapter.UPNODE_INFO;
import teadapter.tongeasy;

/**
 * Instances are made only through getTongTrans, whose private constructor runs the one-time login
 * check.
 */
public class TongTrans implements Cloneable, Serializable
{
    /**
     * Set to true inside login before TEAppInit runs, and set back to false when the re-init fails
     * or throws, so the next constructor tries to log in again.
     */
    private static boolean bLogin = false;
    /**
     * Cleared at the start of each doAction and set to true only after a reply has been decoded,
     * so isSuccess reflects the last call.
     */
    private boolean bSuccess;

    /**
     * Both timeouts are in seconds: iETimeOut goes to TE_SetBranchMsg and iTTimeOut to TE_tpbegin.
     * initConfig divides the pool's millisecond values by 1000, so 5000 gives 5 and anything below
     * 1000 gives 0.
     */
    private int iETimeOut;
    private int iTTimeOut;

    //日志引用
    private static SimpleLogger mLogger = SimpleLogger.getInitLogger(TongTrans.class);


    //备用节点名字及端口
    private String sBackNodeName;
    /**
     * When only one address is configured, initConfig copies the upper node into these fields, so
     * openTrans always has two entries to fill.
     */
    private String sBackNodePort;
    //上级节点名字
    private String sUpperNodeName = "";
    //上级节点端口
    private String sUpperNodePort = "";

    /**
     * One native handle shared by every instance; the per-connection state is the teId passed to
     * each call.
     */
    private static tongeasy te = new tongeasy();
    /**
     * 0 means no open connection; openTrans sets a positive id, and clearTrans, commitTrans and
     * failed calls put it back to 0.
     */
    private long teId;


    private TongTrans()
    {
        sBackNodeName = "";
        sBackNodePort = "";

        // Defaults used when initConfig returns early or throws before it reaches the pool
        // timeouts.
        iTTimeOut = 2;
        iETimeOut = 2;

        //建立无效连接
        teId = 0;
        bSuccess = false;

        //判断有效性
        if(! bLogin)
        {
            // Only the first TongTrans built while bLogin is false logs in; later instances share
            // the static tongeasy handle and session, which login never tears down.
            login();
            //设置tongeasy调试级别：-1为禁止输出调试日志，设置为0会在屏幕输出调试日志
            te.SetDebugLevel(-1);
        }
    }

    /*
     * 中止公共通讯的交易
     */
    public boolean clearTrans()
    {
        try
        {
            // teId is reset even when nothing was open, so calling this twice does no harm.
            if (teId > 0)
                te.TE_tpterm(teId);
            teId = 0;
            return true;
        } catch (Exception ex)
        {
            mLogger.error("Term a TE transaction exception.", ex);
            return false;
        }
    }

    /**
     * Object.clone gives a field-by-field copy, so the copy holds the same teId and refers to the
     * same TE connection as the original; on failure the method returns this.
     */
    @SuppressWarnings( { "CloneDoesntCallSuperClone" })
    protected TongTrans cloneSelf()
    {
        try
        {
            return (TongTrans) this.clone();
        } catch (Exception ex)
        {
            mLogger.debug("Clone self Exception.", ex);
            return this;
        }
    }

    /*
     * 提交公共通讯的交易
     */
    public boolean commitTrans()
    {
        try
        {
            if (teId > 0)
            {
                long res = te.TE_tpcommit(teId);
                // A negative commit result goes to the catch, which terminates the connection
                // without committing and returns false.
                if (res < 0)
                    throw new Exception("TE_tpcommit Fail res ===" + res);
                te.TE_tpterm(teId);
            }
            teId = 0;
            return true;
        } catch (Exception ex)
        {
            mLogger.error("Commit a TE transaction exception.", ex);
            te.TE_tpterm(teId);
            teId = 0;
            return false;
        }
    }

    /**
     * Every failure, including the two specific RuntimeExceptions thrown below, is wrapped again
     * in one RuntimeException, so the exact reason is in the cause.
     */
    public static TongTrans createTrans(String sServiceName) throws RuntimeException
    {
        try
        {
            //获取当前服务名对应的链接池名
            ServiceAgent.create();
            String sPoolName = PoolMap.create().mapToName(sServiceName);
            if (sPoolName == null)
            {
                throw new RuntimeException("指定的服务[" + sServiceName + "]找不到对应的链接池名");
            }
            IPool pool = ExternPoolMgr.create().getPool(sPoolName);
            if (pool == null)
            {
                throw new RuntimeException("链接池[" + sPoolName + "]不存在");
            }

            TongTrans tong = TongTrans.getTongTrans();
            // initConfig must run before openTrans, which parses sUpperNodePort. If the address
            // was empty, the port stays "", Integer.parseInt throws NumberFormatException, and
            // that ends up in the catch below.
            tong.initConfig(pool);
            if (!tong.openTrans())
            {
                throw new RuntimeException("创建TE链接及事务失败");
            }
            return tong;
        } catch (Exception ex)
        {
            throw new RuntimeException("创建TongEasy事务失败", ex);
        }
    }

    /*
     * 请求服务:TE的发送都在此方法中进行。
     */
    public byte[] doAction(String sServiceName, String sSendData) throws RuntimeException
    {
        mLogger.debug("begin calling TongEasy [" + sServiceName + "]....");
        bSuccess = false;
        // Without an open connection no TE call is made and null is returned.
        if (teId <= 0)
        {
            mLogger.warn("TE Trans doesn't been opened, or open fail.");
            return null;
        }

        //分支消息的标志位
        int flag = 0x40000 | 0x1000;
        int res = te.TE_SetBranchMsg(flag, iETimeOut, teId);
        if (res == -1)
        {
            mLogger.error("TE_SetBranchMsg Fail res====" + res);
        }

        res = 0;
        int rcvDLen = 0; //记录接收返回数据的长度

        //初始化发送及接受的数据
        try
        {
            // A blank value such as "  " is also replaced by "", so zero bytes are sent.
            if (sSendData == null || sSendData.trim().length() == 0)
            {
                sSendData = "";
            }

            /**
             * DataHandle一并提交给TongEasy的是一个整块数据，
             * 所以这里不是直接提交传入的sSendData，
             * 而是先将字符串转成byte[]，再按TongEasy整块发送的比特格式处理。
             */
            DataHandle dh = new DataHandle();
            // The send buffer holds as many bytes as the GB2312 encoding of sSendData, and the
            // same length is passed to TE_tpcall, so the two lengths stay equal.
            byte[] bSendData = new byte[sSendData.getBytes("GB2312").length];
            for (int i = 0; i < bSendData.length; i++)
            {
                bSendData[i] = 0;
            }
            // The string is written as one fixed block into the zeroed buffer, and an empty send
            // file is attached because no file is sent.
            dh.TEPutFixBlock(bSendData, 0, sSendData, bSendData.length);
            dh.SetSendData(bSendData);
            dh.SetSendFile("".getBytes());

            long id = teId;
            te.TE_SetFile(dh, id);

            mLogger.debug("begin TE_tpcall...");
            res = te.TE_tpcall(sServiceName, sSendData.getBytes("GB2312").length, dh, id);
            mLogger.debug("end TE_tpcall...");

            // A non-zero result aborts the transaction first; the catch then terminates the
            // connection, so the instance must be recreated through createTrans before it is used
            // again.
            if (res != 0)
            {
                te.TE_tpabort(id);
                throw new Exception("TE_tpcall Fail res ===" + res + ";sServiceName=" + sServiceName);
            }

            // The reply length reported by DataHandle decides how many bytes of the receive buffer
            // are decoded.
            rcvDLen = dh.GetDataLen();
            byte[] bRecvData = dh.GetRecvData();

            String sReturn = dh.TEGetFixBlock(bRecvData, 0, rcvDLen);

            mLogger.debug("Recv Data From Tongeasy:\r\n" + sReturn);

            // The reply is re-encoded as GB2312, the charset the converter reads.
            byte[] bRet = sReturn.getBytes("GB2312");

            //返回成功
            bSuccess = true;
            return bRet;

        }
        catch (Exception ex)
        {
            // Any failure here, including an encoding error, closes the connection and returns
            // null while bSuccess stays false.
            mLogger.error("calling tongeasy service catch exception.", ex);
            te.TE_tpterm(teId);
            teId = 0;
        }
        return null;
    }


    /*
     * 从配置格式中获取节点名
     */
    private String getServerNodeName(String sServer) throws Exception
    {
        try
        {
            if (sServer == null || sServer.trim().length() == 0)
                throw new Exception("param sServer is null.");

            int index = sServer.indexOf(":");
            if (index <= 0)
                throw new Exception("the server's format error.[servername:port]");

            String sNodeName = sServer.substring(0, index);
            mLogger.debug("Get server node name:" + sNodeName);
            return sNodeName;
        } catch (Exception ex)
        {
            throw new Exception("Get server node name from [" + sServer + "] catch exception: " + ex.toString());
        }
    }

    /*
     * 从配置的格式中获取端口名
     */
    private String getServerNodePort(String sServer) throws Exception
    {
        try
        {
            if (sServer == null || sServer.trim().length() == 0)
                throw new Exception("param sServer is null.");

            int index = sServer.lastIndexOf(":");
            if (index <= 0)
                throw new Exception("the server's format error.[servername:port]");

            String sNodePort = sServer.substring(index + 1);

            mLogger.debug("Get server node port:" + sNodePort);
            return sNodePort;
        } catch (Exception ex)
        {
            throw new Exception("Get server node name from [" + sServer + "] catch exception: " + ex.toString());
        }
    }

    /*
     * 获取当前的TEId
     */
    public long getTEId()
    {
        return teId;
    }


    /*
     *获取当前Tong的配置信息
     */
    public String getTongCliCfg()
    {
        StringBuffer sbMsg = new StringBuffer();

        sbMsg.append("sUpperNodeName=").append(sUpperNodeName).append("\r\n");
        sbMsg.append("sUpperNodePort=").append(sUpperNodePort).append("\r\n");
        sbMsg.append("sBackNodeName=").append(sBackNodeName).append("\r\n");
        sbMsg.append("sBackNodePort=").append(sBackNodePort).append("\r\n");
        sbMsg.append("iTTimeOut=").append(iTTimeOut).append("\r\n");
        sbMsg.append("iETimeOut=").append(iETimeOut).append("\r\n");

        return sbMsg.toString();
    }

    protected static TongTrans getTongTrans()
    {
        return new TongTrans();
    }

    /*
     * 初始化配置
     */
    protected void initConfig(IPool pool)
    {
        try
        {
            mLogger.debug("begin init tong client config...");

            String addr = pool.getAddr();

            if (addr == null || addr.trim().length() == 0)
            {
                mLogger.warn("The Tong Server Node name and port has not been configed in file [extern_pool.xml].");
                return;
            }

            String[] aServer = ExtString.split(addr, ";", "");

            //赋值
            sUpperNodeName = getServerNodeName(aServer[0]);
            sUpperNodePort = getServerNodePort(aServer[0]);

            if (aServer.length > 1)
            {
                sBackNodeName = getServerNodeName(aServer[1]);
                sBackNodePort = getServerNodePort(aServer[1]);
            } else
            {
                sBackNodeName = sUpperNodeName;
                sBackNodePort = sUpperNodePort;
            }

            iTTimeOut = pool.getGetConnectTimeOut() / 1000;
            iETimeOut = pool.getCallTimeout() / 1000;

            if (mLogger.isDebugLevel())
                mLogger.debug(getTongCliCfg());

        } catch (Exception ex)
        {
            mLogger.error("init tong client config exception.", ex);
        }


    }

    /*
     * 返回当前交易是否成功
     */
    public boolean isSuccess()
    {
        return bSuccess;
    }

    /**
     * Static and synchronized, and it checks bLogin again inside, so concurrent constructors run
     * TEAppInit at most once while bLogin stays true. A non-zero result causes two TEAppTerm calls
     * and exactly one retry.
     */
    private synchronized static void login()
    {
        try
        {
            if (! bLogin)
            {
                bLogin = true;

                mLogger.debug("INIT TONGCALL");

                long r = te.TEAppInit();
                mLogger.debug("TEAppInit() return [" + r + "]");
                if (r != 0)
                {
                    te.TEAppTerm();
                    te.TEAppTerm();
                    mLogger.debug("TEAppInit() return [" + r + "],now reinit");
                    r = te.TEAppInit();
                    mLogger.debug("reinit TEAppInit() return [" + r + "]");
                    if (r != 0)
                        bLogin = false;
                }

            }
        } catch (Exception ex)
        {
            mLogger.error("init tongcall exception", ex);
            bLogin = false;
        }
    }

    /**
     * With RETY_TIMES set to 1, the loop makes only one TE_tpinit attempt: a failed id raises
     * iTimes to 1, which meets the limit and throws before the sleep is ever reached.
     */
    protected boolean openTrans()
    {
        final int WAIT_SERVER_RESPONSE_TIME = 5;
        final int RETY_TIMES = 1;

        long id = 0;
        int flag = 0;
        int res = 0;
        boolean bFree = false;
        teId = 0;
        UPNODE_INFO uInfo = new UPNODE_INFO();

        //初始化上级节点信息，地址格式如：host:port;host:port
        for (int i = 0; i < uInfo.UName.length; i++)
        {
            uInfo.UName[i] = "\0";
        }

        uInfo.UName[0] = sUpperNodeName;
        // These parses run outside the try block, so a non-numeric port throws
        // NumberFormatException straight to the caller instead of returning false.
        uInfo.UPort[0] = Integer.parseInt(sUpperNodePort);

        uInfo.UName[1] = sBackNodeName;
        uInfo.UPort[1] = Integer.parseInt(sBackNodePort);

        if (mLogger.isDebugLevel())
            mLogger.debug(uInfo.UName[0] + ":" + uInfo.UPort[0] + "||" + uInfo.UName[1] + ":" + uInfo.UPort[1]);

        try
        {
            int iTimes = 0;

            //请求TE连接上级,返回的id未大于0时按重试次数处理
            mLogger.debug("begin Tong init...");
            while (id <= 0)
            {
                id = te.TE_tpinit(0, 0, uInfo);

                mLogger.debug("te.TE_tpinit(0, 0, uInfo) = " + id);

                if (id > 0)
                    break;

                iTimes++;

                mLogger.debug("No. " + iTimes + "to do te.TE_tpinit[" + RETY_TIMES + "]");
                if (iTimes >= RETY_TIMES)
                    throw new Exception("TE_tpinit Fail id====" + id);

                //重连前的休眠时间
                mLogger.debug("will to sleep 5");
                try
                {
                    Thread.sleep(WAIT_SERVER_RESPONSE_TIME);
                } catch (Exception ex)
                {
                }
                mLogger.debug("End of Thread.sleep");
            }

            //开启一个TE分支事务
            teId = id;

            flag = 0x40000 | 0x10000;

            mLogger.info(
               "iTTimeOut=" + iTTimeOut + "  iETimeOut=" + iETimeOut + " flag=" + flag);

            res = te.TE_tpbegin(flag, iTTimeOut, id);

            //如果开启分支也有误,直接断开并退出
            if (res < 0)
            {
                // bFree marks that the connection has already been terminated, so the catch does
                // not call TE_tpterm a second time.
                bFree = true;
                te.TE_tpterm(id);
                throw new Exception("TE_tpbegin Fail res====" + res);
            }

            return true;

        } catch (Exception ex)
        {
            mLogger.error("Open a TE transaction exception.", ex);
            teId = 0;
            if (!bFree)
                te.TE_tpterm(id);
            return false;
        }
    }



    /**
     * 设置TE上级节点信息
     * @param uInfo 要填写的上级节点信息
     * @param url 格式:host:port;host:port
     * @return 设置成功返回true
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
            } else
            {
                uInfo.UName[1] = uInfo.UName[0];
                uInfo.UPort[1] = uInfo.UPort[0];
            }

            return true;
        } catch (Exception ex)
        {
            mLogger.error("设置TE上级节点信息(setUpNodeInfo)异常", ex);
            return false;
        }
    }


}
