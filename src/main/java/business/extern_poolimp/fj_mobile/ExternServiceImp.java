/*
 * Pooled service that carries out one request against the pool's address. doCall first converts
 * the inherited head and body into request bytes through the inherited convert object. It then
 * posts them as text/xml through its HttpAgent in callExternService, and converts the response
 * bytes back into the shared result field. Per-stage timings are gathered into a four-slot string
 * array that replaces result.aObject at the end. testService probes the same address using the
 * pool's connect timeout.
 */
package business.extern_poolimp.fj_mobile;

import base.logger.SimpleLogger;
import base.pool.extern_pool.ExternService;
import base.util.Result;

import business.extern_poolimp.Error_desc;

import java.util.Date;

public class ExternServiceImp extends ExternService {

	//配置外理用于实现的业务类
	private HttpAgent http = new HttpAgent();
	
	protected static SimpleLogger mLogger = SimpleLogger.getInitLogger(ExternServiceImp.class);
	
	/**
	 * 测试服务是否可用
	 *
	 * @return 返回服务是否可用
	 */
	public boolean testService() {
		// 按照配置情况，测试是否可用
		http.setConnectTimeout(pool.getGetConnectTimeOut());
		// The timeout is set on the agent first; with a value above zero the probe opens and
		// closes a TCP socket to the URL's host and port.
		return http.testWebServer(pool.getAddr());
	}

	/**
	 * 释放该服务所拥有的资源，例如连接等
	 */
	public void free() {
	}

	
	/**
	 * 接口服务调用方法
	 * @param aSendContent 发送的报文
	 * @return 返回远程接口返回的报文
	 */
	private Result callExternService(byte[] aSendContent){
		// Always returns a Result, whose aObject[0] holds the response bytes; on failure that slot
		// is null and ERROR_CODE_2 is set with the agent's error text or the exception.
		Result result = new Result();
		try{
			//配置调用外理机的远程调用，并返回结果
			StringBuffer sbError = new StringBuffer();
			result.aObject = new Object[1];
		
		
			if (mLogger.isInfoLevel()){
				mLogger.info(" send msg to ["+
						 pool.getAddr() +"]:["+ new String(aSendContent) +"]\r\n");
			}
			
			result.aObject[0] = http.doAction(HttpAgent.POST_METHOD,pool.getAddr(),aSendContent,sbError,"text/xml");
			
		
			if(mLogger.isInfoLevel()){
				if(result.aObject[0] != null){
					byte[] aRecv = (byte[])result.aObject[0];
					StringBuffer sbTemp = new StringBuffer();
					// For the log only, bytes 0x01 and 0x02 are shown as "||" and a line break.
					// For example, bytes A,0x01,B,0x02 are logged as "A||B" followed by a new
					// line. The returned bytes are left unchanged.
					int iTempIndex = 0;
					for(int i=0;i<aRecv.length;i++){
						if(aRecv[i] == 0x01){
							sbTemp.append(new String(aRecv,iTempIndex,i-iTempIndex));
							sbTemp.append("||");
							iTempIndex = i + 1;
						}
						else if(aRecv[i] == 0x02){
							sbTemp.append(new String(aRecv,iTempIndex,i-iTempIndex));
							sbTemp.append("\r\n");
							iTempIndex = i + 1;
						}
					}
					if(iTempIndex < aRecv.length){
						sbTemp.append(new String(aRecv,iTempIndex,aRecv.length-iTempIndex));
					}
					
					mLogger.info("recv msg from ["+ pool.getAddr() +"]:["+
							(new String(sbTemp))+"]\r\n");
					
				}else{
					mLogger.info("recv msg from ["+ pool.getAddr() +"]:["+
							"]\r\n");
				}
			}
			// A null body means doAction failed; an empty response arrives as a zero-length array
			// and is not treated as an error here.
			if(result.aObject[0] == null){
				result.result_code = Error_desc.ERROR_CODE_2;
				result.result_desc = Error_desc.getErrorDescByCode(result.result_code);
				result.result_detail = Error_desc.getErrorDescByCode(result.result_code)+",详细错误信息:"+new String(sbError);
				
				mLogger.error(result.result_detail);
			}
		
			return result;
		}catch(Exception ex){
			result.result_code = Error_desc.ERROR_CODE_2;
			result.result_desc = Error_desc.getErrorDescByCode(result.result_code);
			result.result_detail = Error_desc.getErrorDescByCode(result.result_code)+",详细错误信息:"+ex.toString();
			
			mLogger.error(result.result_desc,ex);
			return result;
		}
	}
	
	
	/**
	 * 执行调用新接口进行业务请求
	 * @return  返回调用是否成功
	 */
	protected boolean doCall(){
		// Returns false when conversion yields null, when the call brings back no bytes, or when
		// an exception is thrown. Returns true once a response has been converted, even if its
		// result_code reports an error, so callers must check result.
		try{
			// 各阶段耗时: [0]总耗时 [1]报文转换 [2]接口调用 [3]结果解析
			Date dtStart = new Date();
			// Stage slots 1 to 3 stay "-1" unless info logging is on, since only then are they
			// measured; slot 0 is filled on every path except the exception path.
			String[] aTimes = new String[]{"-1","-1","-1","-1"};
			Date dtBegin = null;
			Date dtEnd = null;
			byte[] aSend;
			if (mLogger.isInfoLevel()){
				dtBegin = new Date();
			}
			//调用数据转换成发送的数据
			aSend = (byte[])convert.convertInnerToExternData(sServiceName,head,body);
			if (mLogger.isInfoLevel()){
				dtEnd = new Date();
				aTimes[1] = String.valueOf(dtEnd.getTime()-dtBegin.getTime());
				mLogger.warn("Convert Body to XML ["+sServiceName+"] use time(ms): "+aTimes[1]);
			}

			if(aSend == null){
				mLogger.error("call service ["+sServiceName+"] fail:return null");
				result = new Result();
				result.result_code = Error_desc.ERROR_CODE_1;
				result.result_desc = Error_desc.getErrorDescByCode(
						result.result_code); 
				result.result_detail = "call service["+sServiceName+"] fail:"
					+result.result_desc;
				dtEnd = new Date();
				aTimes[0] = String.valueOf(dtEnd.getTime()-dtStart.getTime());
				result.aObject = aTimes;
				return false;
			}
			if (mLogger.isInfoLevel()){
				dtBegin = new Date();
			}
			//调用接口
			Result recData = callExternService(aSend);
			if (mLogger.isInfoLevel()){
				dtEnd = new Date();
				aTimes[2] = String.valueOf(dtEnd.getTime()-dtBegin.getTime());
				mLogger.warn("call Service["+sServiceName+"] use time(ms):"
						+aTimes[2]);
			}
			
			
			// The code and detail set by callExternService are not carried over; this path reports
			// ERROR_CODE_8 instead.
			if(recData == null || recData.aObject == null 
					|| recData.aObject[0] == null) {
				mLogger.error("call service ["+sServiceName+"] fail:return null");
				result = new Result();
				result.result_code = Error_desc.ERROR_CODE_8;
				result.result_desc = Error_desc.getErrorDescByCode(
						result.result_code); 
				result.result_detail = "call service["+sServiceName+"] fail:retrun null";
				dtEnd = new Date();
				aTimes[0] = String.valueOf(dtEnd.getTime()-dtStart.getTime());
				result.aObject = aTimes;
				return false;
			}
			byte[] aRecv = (byte[])recData.aObject[0];
			if(mLogger.isDebugLevel()){
				String sTemp = "call service["+sServiceName+"] \r\nreturn result:["+new String(aRecv)+"]"; 
				
				mLogger.debug(sTemp);
			}
			//解析接口报的返回信息
			if (mLogger.isInfoLevel()){
				dtBegin = new Date();
			}
			// The converter's Result replaces the field, and its aObject is overwritten by the
			// timings below; with the BSSP converter the response XML stays reachable in aaRecord.
			result = convert.convertExternToInnerData(sServiceName,aRecv);
			if (mLogger.isInfoLevel()){
				dtEnd = new Date();
				aTimes[3] = String.valueOf(dtEnd.getTime()-dtBegin.getTime());
				mLogger.warn("Convert XML to Result ["+sServiceName+"] use time(ms): "+aTimes[3]);
			}
			if(result != null && result.result_code != 0){
				mLogger.error("call service["+sServiceName+"] fail:"+result.result_detail);
			}
			dtEnd = new Date();
			aTimes[0] = String.valueOf(dtEnd.getTime()-dtStart.getTime());
			result.aObject = aTimes;
			return true;
		}catch(Exception ex){
			// On exception, result is left as it was and false is returned.
			mLogger.error("call service["+sServiceName+"] fail:",ex);
			return false;
			
		}
	}	
}
