/*
 * Sends a converted request to a TE back-end service and converts its reply, as a pooled extern
 * service. doCall gets a 12-digit request sequence from the database, has the converter build the
 * send bytes, and looks up the back-end name through ServiceDescMgr. callExternService then runs
 * the call on a TongTrans and doCall converts the returned bytes into the shared result. The
 * TongTrans is either one the caller placed in slot 1 of the head, left for the caller to commit,
 * or a clone of this instance's tong, opened and then committed or cleared here. doCreate must run
 * first so that tong is configured from the pool.
 */
package business.extern_poolimp.tongcall;

import base.db.DBSql;
import base.logger.SimpleLogger;
import base.pool.IPool;
import base.pool.extern_pool.ExternService;
import base.service_config.Bean_cc_service_info;
import base.service_config.ServiceDescMgr;
import base.util.IService;
import base.util.Result;

import business.extern_poolimp.Error_desc;

import java.util.Date;

public class ExternServiceImp extends ExternService
{

	protected static SimpleLogger mLogger = SimpleLogger.getInitLogger(ExternServiceImp.class);

	/**
	 * Template connection object: doCreate configures it from the pool, and each call without a
	 * caller-supplied transaction works on a clone of it.
	 */
	private TongTrans tong = TongTrans.getTongTrans();

	/**
	 * 调用外部服务
	 * <p>
	 * Title: 通过TE服务调用后台
	 * </p>
	 * <p>
	 * Description: 通过TE服务调用后台，发送的消息体和接受的消息体都是字符串
	 * </p>
	 * 
	 * @param service
	 *            String 外部服务名称
	 * @param aSendContent
	 *            byte[] 发送信息
	 * @return Result 为了保持接口和pool存在的通信接口一致，Result的aObject[0]中保存了返回信息;
	 *         发送和接收数据都是byte[]类型;
	 *         返回信息放在一个长度为1的数组下标为0的位。
	 */
	private Result callExternService(String service, byte[] aSendContent)
	{
		Result result = new Result();

		try
		{
			StringBuffer sbError = new StringBuffer();
			// The reply goes in slot 0; a null there means failure, whatever the cause.
			result.aObject = new Object[1];
			if (mLogger.isInfoLevel())
			{
				mLogger.info("\r\n\r\n send msg to TE service [" + service + "]:["
						+ new String(aSendContent) + "]\r\n");
			}

			TongTrans tong_cli = null;
			// A TongTrans in slot 1 of the head joins the caller's transaction; any other object
			// there is logged and ignored, and the call falls back to a new transaction.
			if (head.getHead() != null && head.getHead().length >= 2)
			{
				try
				{
					tong_cli = (TongTrans) head.getHead()[1];
				}catch(Exception ex)
				{
					mLogger.warn("head.getHead()[1] is not a instrance of TongTrans.",ex);
					tong_cli = null;
				}
			}

			// True means the transaction belongs to the caller, so it is neither committed nor
			// cleared below.
			boolean bNeedTrans = false;
			if (tong_cli == null)
			{
				mLogger.info("使用当前ExternServiceImp的TongTrans对象，并建立一个新的TE连接（事务）");
				// If the open fails, the result comes back with aObject[0] null and no error code
				// set.
				tong_cli = tong.cloneSelf();
				if (!tong_cli.openTrans())
				{
					mLogger.warn("TongTrans.openTrans() return false, TE con(Trans) open failed.");
					return result;
				}
			}
			else
			{
				mLogger.info("通过调用传入的TongTrans调用TE服务;并且不作commit操作,由调用端进行commit.");
				bNeedTrans = true;
			}
			
			mLogger.debug("TE事务Id=" + tong_cli.getTEId());
			mLogger.debug("Tong client cfg: " + tong_cli.getTongCliCfg());
			// The send bytes are decoded as GB2312 before the call, and the reply is expected to
			// be a byte[], as the cast below assumes.
			result.aObject[0] = tong_cli.doAction(service, new String(
					aSendContent, "GB2312"));
			
			if (mLogger.isInfoLevel())
			{
				if (result.aObject[0] != null)
				{
					byte[] aRecv = (byte[]) result.aObject[0];
					mLogger.info("recv msg from TE service [" + service + "]:["
							+ new String(aRecv) + "]\r\n");
				}
				else
				{
					mLogger.info("recv msg from [" + service + "]:[]\r\n");
				}
			}

			// Only a transaction opened here is finished here: it is committed on success,
			// otherwise cleared. A failed commit discards the reply, so the call is reported as
			// ERROR_CODE_2.
			if (!bNeedTrans)
			{
				if (tong_cli.isSuccess())
				{
					mLogger.debug("Commit TE Trans[" + tong_cli.getTEId() + "]");
					if (!tong_cli.commitTrans())
					{
						mLogger.warn("TE Transaction commit failed");
						result.aObject[0] = null;
					}
				}
				else
				{
					tong_cli.clearTrans();
				}
			}

			// A null reply, whether from doAction or from a failed commit, maps to ERROR_CODE_2.
			if (result.aObject[0] == null)
			{
				result.result_code = Error_desc.ERROR_CODE_2;
				result.result_desc = Error_desc
						.getErrorDescByCode(result.result_code);
				result.result_detail = Error_desc.getErrorDescByCode(result.result_code)+ ",详细错误信息:"+new String(sbError);
				
				mLogger.error(result.result_detail);
			}
			return result;
		}
		catch (Exception ex)
		{
			result.result_code = Error_desc.ERROR_CODE_2;
			result.result_desc = Error_desc
					.getErrorDescByCode(result.result_code);
			result.result_detail = Error_desc
					.getErrorDescByCode(result.result_code)
					+ ",详细错误信息:" + ex.toString();
			mLogger.error(result.result_desc, ex);
			return result;
		}
	}

	/**
	 * <p>
	 * Title: 调用对外提供的服务
	 * </p>
	 * <p>
	 * Description: 实现ExternService的抽象方法doCall()<br>
	 * 1.以sServiceName成员变量的值作为外部服务的标识<br>
	 * 2.调用convert的convertInnerToExternData()和<br>
	 * convertExternToInnerData()进行数据格式转换<br>
	 * 3.调用TE服务,返回数据放在Result的aObject[0]中
	 * </p>
	 * 
	 * @return boolean 服务调用完成返回true，否则false
	 */
	protected boolean doCall()
	{
		try
		{
			// The sequence is fetched before conversion so the same value reaches both the
			// outbound and inbound conversion.
			String reqSeq = this.getRequestSeq();

			byte[] aSend = null;
			// Only the BossResMgrProtocolConvertImp converter receives the request sequence; other
			// converters use the three-argument form.
			if (BossResMgrProtocolConvertImp.class.isInstance(super.convert))

			{
				mLogger
						.debug("The protocol convert is the instance of BossResMgrProtocolConvertImp.");
				aSend = (byte[]) ((BossResMgrProtocolConvertImp) convert)
						.convertInnerToExternData(sServiceName, head, body,
								reqSeq);
			}
			else
			{
				mLogger.debug("The protocol convert is NOT the instance of BossResMgrProtocolConvertImp.");
				aSend = (byte[]) convert.convertInnerToExternData(
						sServiceName, head, body);
			}

			Date dtBegin = null;
			// A conversion that yields nothing ends the call with ERROR_CODE_1 before any TE work.
			if (aSend == null)
			{
				mLogger.error("call service [" + sServiceName + "] fail:return null");
				result = new Result();
				result.result_code = Error_desc.ERROR_CODE_1;
				result.result_desc = Error_desc
						.getErrorDescByCode(result.result_code);
				result.result_detail = "call service[" + sServiceName + "] fail:" + result.result_desc;
				return false;
			}

			if (mLogger.isInfoLevel())
			{
				dtBegin = new Date();
			}
			// The TE service actually called is the configured extern_name, not sServiceName.
			Bean_cc_service_info serviceInfo = ServiceDescMgr.create()
					.getServiceInfo(sServiceName);

			Result recData = callExternService(serviceInfo.extern_name, aSend);

			if (recData != null && mLogger.isInfoLevel())
			{
				Date dtEnd = new Date();
				mLogger.info("call Service["
						+ sServiceName
						+ "] use time ["
						+ ((dtEnd.getTime() - dtBegin.getTime()) / 1000)
						+ "s]("
						+ ((dtEnd.getTime() - dtBegin.getTime()) % 1000)
						+ "ms)");
			}

			// No reply bytes maps to ERROR_CODE_8.
			if (recData == null || recData.aObject == null
					|| recData.aObject[0] == null)
			{
				mLogger.error("call service [" + sServiceName + "] fail:return null");
				result = new Result();
				result.result_code = Error_desc.ERROR_CODE_8;
				result.result_desc = Error_desc
						.getErrorDescByCode(result.result_code);
				result.result_detail = "call service[" + sServiceName
						+ "] fail:retrun null";
				return false;
			}
			byte[] aRecv = (byte[]) recData.aObject[0];
			if (mLogger.isDebugLevel())
			{
				String sTemp = "call service[" + sServiceName
						+ "] \r\nreturn result:[" + new String(aRecv) + "]";
				mLogger.debug(sTemp);
			}

			if (BossResMgrProtocolConvertImp.class.isInstance(super.convert))
			{
				result = ((BossResMgrProtocolConvertImp) convert)
						.convertExternToInnerData(sServiceName, aRecv, reqSeq);
			}
			else
			{
				result = convert.convertExternToInnerData(sServiceName, aRecv);
			}

			// Returns true even when the converted result carries a nonzero code; that failure is
			// left in result. False is returned only for send-side failures and exceptions.
			if (result != null && result.result_code != 0)
			{
				mLogger.error("call service[" + sServiceName + "] fail:"
						+ result.result_detail);
			}

			return true;
		}
		catch (Exception ex)
		{
			mLogger.error("call service[" + sServiceName + "] fail:",ex);
			return false;
		}
	}

	/**
	 * doCreate 创建实例
	 * 
	 * @param pool
	 *            IPool
	 * @return IService
	 */
	public IService doCreate(IPool pool)
	{
		if (mLogger.isDebugLevel())
		{
			mLogger.debug("Tong Addr: " + pool.getAddr());
		}
		// The pool's address must be loaded into tong before the base class creates the instance.
		tong.initConfig(pool);
		return super.doCreate(pool);
	}

	/**
	 * free 释放实例资源
	 */
	public void free()
	{
	}

	/**
	 * Reads the next value of the sequence through a DBSql query and left-pads it with zeros to 12
	 * characters, so "345" becomes "000000000345". Longer values are not cut. Any failure,
	 * including an empty record, yields "999999999999".
	 */
	private String getRequestSeq()
	{
		String prefix = "";
		int length = 12;

		try
		{
			String sql = "select SEQ_RESMGR_REQUEST_SEQ.Nextval from dual";
			DBSql dbSql = new DBSql();
			Result rs = dbSql.executeSql(sql);

			if (rs.result_code != 0)
			{
				throw new Exception("Get request seq value failed:"
						+ rs.result_detail);
			}

			if (rs.aaRecord == null || rs.aaRecord[0][0] == null
					|| rs.aaRecord[0][0].trim().length() == 0)
			{
				throw new Exception("return sequence value is null");
			}

			String sTemp = rs.aaRecord[0][0].trim();
			int iTemp = sTemp.length();

			// 左侧补0到12位
			StringBuffer sbTemp = new StringBuffer(prefix);
			for (int i = 0; i < length - iTemp; i++)
			{
				sbTemp.append("0");
			}
			sbTemp.append(sTemp);
			mLogger.debug("Get Request Seq： " + sbTemp);
			return sbTemp.toString();
		}
		catch (Exception ex)
		{
			mLogger.error("Get request seq exception.",ex);
		}

		return "999999999999";
	}

	/**
	 * Reports the service available without contacting TE.
	 */
	public boolean testService()
	{
		mLogger.debug("testing service available.");
		return true;
	}

}
