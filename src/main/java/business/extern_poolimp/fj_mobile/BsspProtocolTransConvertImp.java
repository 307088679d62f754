/*
 * Turns a BSSP response, received as raw bytes, into a Result by decoding it as GB2312 text and
 * pulling a few fields out with plain tag searches. convertExternToInnerData rebuilds the XML
 * string, then calls getNodeValue once per field. It fills aRecord and aaRecord, and for a
 * non-zero response code it also sets the result code and descriptions.
 */
package business.extern_poolimp.fj_mobile;

import base.logger.SimpleLogger;
import base.service_config.Bean_cc_service_result;
import base.service_config.ServiceDescMgr;
import base.util.Result;

import business.extern_poolimp.Error_desc;

public class BsspProtocolTransConvertImp extends BsspProtocolConvertImp{

    protected static SimpleLogger mLogger = SimpleLogger.getInitLogger(BsspProtocolTransConvertImp.class);
    
    /**
     * Configured result lookup; here it only decides the early return for an empty response.
     */
    private ServiceDescMgr mgr = ServiceDescMgr.create();
    
    /**
     * 将指定外部系统的数据转换为内部数据格式
     *
     * @param sServiceName              服务名称
     * @param resultObj                 外部系统返回的报文
     * @return                          转换结果
     */
    public Result convertExternToInnerData(String sServiceName,Object resultObj)
    {
    	mLogger.debug("begin calling convertExternToInnerData()....."); 
        Result result = new Result();
        
        try {
        	
        	byte[] aRecv = (byte[])resultObj;
        	//获取头描述信息
        	Bean_cc_service_result[] aServiceResult = mgr.getServiceResult(sServiceName);
        	
             // The empty Result is returned only when the service has no configured result entries
             // and nothing was received.
             if(aServiceResult == null && (aRecv == null || aRecv.length == 0)){
            	return result;
             }

             int i=0;
             String sXml = "<?xml version=\"1.0\" encoding=\"gb2312\"?>";             
             // Everything up to and including the first '>' byte is dropped, and the rest is
             // decoded as GB2312 behind a fixed gb2312 declaration, so the string and its declared
             // encoding agree. With no '>' at all, sXml stays just the declaration and every field
             // below reads as "".
             for(i=0;i<aRecv.length;i++){
             	if(aRecv[i] == 0x3e){
             		sXml = sXml + new String(aRecv,i+1,aRecv.length-i-1,"GB2312");
             		
             		if (mLogger.isDebugLevel())
             		{
             		    mLogger.debug("replace <?xml... message to GB2312");
             		    mLogger.debug("replaceed msg is["+sXml+"]");
             		}
             		
             		break;
             	}
             }
             
             
             String sAcceptId = getNodeValue(sXml,"accept_id");
             
             // aRecord layout: [0] resp_code, [1] resp_desc, [2] resp_result, [3] accept_id;
             // aaRecord[0][0] carries the whole decoded XML.
             result.aRecord = new String[4];
   	         
             result.aRecord[0] = getNodeValue(sXml,"resp_code");
             if (mLogger.isDebugLevel())
             {
                 mLogger.debug("get field named [resp_code]'s value=["+result.aRecord[0]+"]");
             }
             
             result.aRecord[1] = getNodeValue(sXml,"resp_desc");
             if (mLogger.isDebugLevel())
             {
                 mLogger.debug("get field named [resp_desc]'s value=["+result.aRecord[1]+"]");
             }
             
             result.aRecord[2] = getNodeValue(sXml,"resp_result");
             if (mLogger.isDebugLevel())
             {
                 mLogger.debug("get field named [resp_result]'s value=["+result.aRecord[2]+"]");
             }
             
             // A resp_result of "0" with a blank resp_code is treated as code "0", so the parse
             // below succeeds; e.g. <resp_result>0</resp_result> with no resp_code gives success.
             if(result.aRecord[2] != null  && result.aRecord[2].equals("0")){
            	 if(result.aRecord[0] == null || result.aRecord[0].trim().length() == 0)
            		 result.aRecord[0] = "0";
             }
             
             result.aRecord[3] = sAcceptId;
             result.aaRecord = new String[1][1];
             result.aaRecord[0][0] = sXml;
   	        // A resp_code that is not a number, including an empty one when resp_result is not
   	        // "0", makes parseInt throw and ends in the catch with ERROR_CODE_6. A code such as
   	        // "1001" becomes result_code 1001, with resp_desc as the description.
   	        if(Integer.parseInt(result.aRecord[0]) != 0){
              result.result_code = Integer.parseInt(result.aRecord[0]);
              result.result_desc = result.aRecord[1];
              result.result_detail = "BSSP平台返回错误,错误类型["+result.aRecord[2]+"]:["+result.aRecord[0]+"]"+result.aRecord[1];
              mLogger.error(result.result_detail);
              return result;
            }
            return result;
            
        }
        catch (Exception ex)   {
        	// Any failure while casting, decoding or parsing is reported as ERROR_CODE_6, with the
        	// exception text appended to the detail.
        	result.result_code = Error_desc.ERROR_CODE_6;
        	result.result_desc = Error_desc.getErrorDescByCode(result.result_code);
            result.result_detail = result.result_desc+",详细错误信息:"+ex.toString();
            mLogger.error("parse recv data fail",ex);
            return result;
        }
    }
    
    /**
     * 获取XMLDOCUMENT指定的节点内容
     * @param sXml 要处理的XMLDCOUMENT字符串
     * @param sNodeName 节点名称
     * @return 节点内容
     * @throws Exception
     */
    private String getNodeValue(String sXml,String sNodeName) throws Exception{
        
        // Returns the text between the first <name> and the first </name> by string search, not
        // XML parsing, so tags carrying attributes are not matched and a missing element yields
        // "". Example: for "<resp_code>12</resp_code>" and "resp_code" (9 chars), the start moves
        // past the 11-character tag and the substring is "12".
        try
        {
            String sNdVal = "";
            
            if (sXml == null || sXml.trim().length() == 0)
            {
                return sNdVal;
            }
            
            if (sNodeName == null || sNodeName.trim().length() == 0)
            {
                return sNdVal;
            }
            
            sNodeName = sNodeName.trim();
            
            String sBeginTag = "<" + sNodeName + ">";
            String sEndTag = "</" + sNodeName + ">";
            
            int iBeginIdx = sXml.indexOf(sBeginTag);
            if (iBeginIdx == -1
                || iBeginIdx + sNodeName.length() + 2 > sXml.length())
            {
                return sNdVal;
            }
            
            iBeginIdx = iBeginIdx + sNodeName.length() + 2;
            
            int iEndIdx = sXml.indexOf(sEndTag);
            // An end tag at or before the content start, e.g. "<a></a>", gives "".
            if (iEndIdx == -1
                || iEndIdx <= iBeginIdx)
            {
                return sNdVal;
            }
            
            sNdVal = sXml.substring(iBeginIdx,iEndIdx);
            
            return sNdVal;
            
        } catch (Exception ex)
        {
        	// Any failure is logged and rethrown as a plain Exception, which the caller's catch
        	// turns into ERROR_CODE_6.
        	mLogger.error("获取XML节点内容异常.");
            throw new Exception("获取XML节点内容异常.");
        }
        
    }
  
  
}
