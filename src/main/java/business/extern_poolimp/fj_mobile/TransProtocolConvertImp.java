/*
 * Converts between the external side's GB2312 XML byte messages and the internal Result and Body
 * structures. Inbound bytes get a fresh GB2312 declaration, are checked by XmlParse, and are
 * returned as one text cell. Outbound requests are built under an operation_in root from the
 * service's input definitions, which come from the shared ServiceDescMgr. Nested SINGLE_NODE and
 * MULTI_NODE parameters recurse through setInputParam, which takes child Bodies from the attach
 * body list in definition order.
 */
package business.extern_poolimp.fj_mobile;

import base.logger.SimpleLogger;
import base.pool.extern_pool.ProtocolConvert;
import base.service_config.Bean_cc_service_input;
import base.service_config.ServiceDescMgr;
import base.util.Body;
import base.util.Head;
import base.util.Result;
import base.util.XmlParse;

import business.extern_poolimp.Error_desc;

/**
 *		对外连接池     <br>     
 *		协议转换处理类<br>
 */

public class TransProtocolConvertImp extends ProtocolConvert {
	private static final String ROOT="operation_in";
	 protected static SimpleLogger mLogger = SimpleLogger.getInitLogger(TransProtocolConvertImp.class);

     //从后台配置服务中取出内部服务对应的对外服务所需的参数
	 private ServiceDescMgr mgr = ServiceDescMgr.create(); 
	 
     /**
      * On success, aaRecord holds the normalised XML text, not a parsed tree. A parse failure or
      * any exception gives ERROR_CODE_6, with the detail text added to result_detail.
      */
     @Override
     public Result convertExternToInnerData(String sServiceName, Object resultObj) {
     	Result result = new Result();
     	try {
     		//接收到的是XML数据流
     		byte [] aRecv = (byte[])resultObj;
     		
     		//去掉第一个'>'之前的内容，换成gb2312编码的XML声明
     		String sXml = "<?xml version=\"1.0\" encoding=\"gb2312\"?>";
     		// Drops everything up to and including the first '>'. For "<?xml version='1.0'
     		// encoding='utf-8'?><a/>" only "<a/>" remains, and it follows the GB2312 declaration.
     		// If no '>' is found, sXml stays as the bare declaration and the parse check decides.
     		for(int i = 0; i < aRecv.length; i ++)
     		{
     			if(aRecv[i] == '>')
     			{
     				sXml = sXml + new String(aRecv,i + 1,aRecv.length - i - 1,"GB2312");
     				
     				if (mLogger.isDebugLevel()){
     					mLogger.debug("replace <?xml... message to GB2312");
     					mLogger.debug("replaceed msg is["+sXml+"]");
     				}
     				break;
     			}
     		}
     		
     		XmlParse xml = new XmlParse();
			// The parse only validates the text here; the parsed object is dropped.
			if(xml.bGetXML(sXml) == false)
			{
		     	result.result_code = Error_desc.ERROR_CODE_6;
		     	result.result_desc = Error_desc.getErrorDescByCode(result.result_code);
		     	result.result_detail=result.result_desc+",详细错误信息:"+xml.ErrMsg;
		     	mLogger.error(result.result_detail);
				return result;
			}

			// One row and one column, so callers read the whole message from aaRecord[0][0].
			result.aaRecord = new String[1][1];

			result.aaRecord[0][0] = sXml;
			
			return result;
         }catch (Exception e) {
         	result.result_code = Error_desc.ERROR_CODE_6;
        	result.result_desc = Error_desc.getErrorDescByCode(result.result_code);
        	result.result_detail=result.result_desc+",详细错误信息:"+e.toString();
        	mLogger.error("parse recv data fail",e);
         }
         return result;
     }


     /**
      * Returns the GB2312 bytes of the request, or null if input is missing or an exception
      * occurs.
      */
     @Override
     public Object convertInnerToExternData(String sServiceName, Head head, Body body) {
     	try{
     		Bean_cc_service_input[] aInput;
 			aInput = mgr.getServiceInput(sServiceName);
     		// A service with input definitions but no body data returns null. A service with no
     		// definitions and no data returns an empty byte array.
     		if(aInput != null &&  (body == null || body.getBody() == null) )
     		{
     			//需要输入参数的服务
     			return null;
     		}
 			if(aInput == null &&  (body == null || body.getBody() == null) )
     		{
     			//不需要输入参数的服务
     			String sResult = "";
     			return sResult.getBytes();
     		}

     		StringBuffer sbInput = new StringBuffer();
     		sbInput.append("<?xml version=\"1.0\" encoding=\"GB2312\"?>");
     		sbInput.append("<"+ROOT+">");
 			// Passing -1 makes the top level read row 0 of the body data. If aInput is null while
 			// body data exists, only the empty root element is produced.
 			setInputParam(aInput,body,sbInput,-1);
 			sbInput.append("</"+ROOT+">");

     		return new String(sbInput).getBytes("GB2312");
     	}catch (Exception e) {
     		mLogger.error("convertInnerToExternData() Error",e);	            
         }
     	return null;  
     }

     /**
      * Appends one element per input definition to sbInput. Plain fields take column i of row po,
      * so the definition order must match the data columns. Node types consume the next attach
      * body and recurse with the child service's definitions.
      */
     private void setInputParam(Bean_cc_service_input[] aInput,Body body,StringBuffer sbInput,int po) throws Exception
     {
     	try{
     		String[][] aaData = body.getBody();
     		//记录当前使用的附加对象的下标
     		int iAttachBodyNum = 0;
     		//没有参数定义或没有入参数据的情况
     		if(aInput == null ||aaData == null ||
 					aInput.length == 0 )
     			return;

     		//生成XML过程中需要用到po
     		if(po == -1)
     			po = 0;

     		mLogger.debug("input param length:["+aInput.length+"]");

     		for(int i = 0; i < aInput.length; i++)
     		{
     			String input_type=aInput[i].input_type;

     			mLogger.debug("input param named:["+aInput[i].code+"] and input_type=["+input_type+"]");

     			if(input_type != null && (input_type.equals("SINGLE_NODE") || input_type.equals("MULTI_NODE")))
     			{
     				//入参中有对外协议参数
     				String sChildServiceName = aInput[i].child_input;

     				//取出附加对象Object[]
     				Object[] aObject = body.getAttachBody();

     				//将对外协议参数先恢复为Body[]
     				Body[] aBody = new Body[aObject.length];
     				for(int x = 0;x < aBody.length; x++)
     					aBody[x] =(Body) aObject[x];

     				Body childBody = null;
     				Bean_cc_service_input[] aChildInput = mgr.getServiceInput(sChildServiceName);

     				mLogger.debug("set input param named:"+aInput[i].code+" and include child input named "+"["+sChildServiceName+"]");

     				// iAttachBodyNum counts only node-type definitions at this level. For example,
     				// the second node definition uses attach body 1, whatever plain fields come
     				// between.
     				if(sChildServiceName != null && !sChildServiceName.trim().equals("") && aBody != null && aBody[iAttachBodyNum] != null)
     				{
     					childBody = aBody[iAttachBodyNum];
     					iAttachBodyNum = iAttachBodyNum +1;
     				if(input_type.equals("MULTI_NODE"))
     				{
     					String[][] aaChildData =childBody.getBody();
     					// MULTI_NODE writes one wrapper element per child data row and passes j so
     					// the recursion reads that row.
     					for(int j = 0; j < aaChildData.length; j++)
     					{
     						sbInput.append("<"+aInput[i].code+">");
     						setInputParam(aChildInput,childBody,sbInput,j);
     						sbInput.append("</"+aInput[i].code+">");
     					}
     				}

     				if(input_type.equals("SINGLE_NODE"))
     				{
     					sbInput.append("<"+aInput[i].code+">");
     					setInputParam(aChildInput,childBody,sbInput,-1);
     					sbInput.append("</"+aInput[i].code+">");
     				}
     				}
     				else
     				{
     	                // 部分传入参数未设置值，导致为null。调用时不传入参数。
     	                iAttachBodyNum = iAttachBodyNum +1;
     					// With no child name or a null attach body, the slot is still used up so
     					// later nodes stay aligned. SINGLE_NODE then gets an empty element, and
     					// MULTI_NODE gets nothing.
     					if(input_type.equals("SINGLE_NODE"))
         				{
         					sbInput.append("<"+aInput[i].code+">");						
         					sbInput.append("</"+aInput[i].code+">");
         				}
     				}

     			}
     			else
     			{
     				sbInput.append("<"+aInput[i].code+">");					
     				// Values are escaped so characters like '<' or '&' in data cannot change the
     				// element structure.
     				sbInput.append(escapeXml(aaData[po][i]));
     				sbInput.append("</"+aInput[i].code+">");

     				mLogger.debug("set input param named:"+aInput[i].code+" and value=["+aaData[po][i]+"]");
     			}
     		}

     		return;
     	}catch(Exception e){
     		// Passed on, so the caller sends no half-built XML.
     		mLogger.error("setInputParam() Error",e);	            
     		throw e;
 		}
     }

     /**
      * Replaces the five XML-reserved characters so a value cannot break the surrounding element.
      * For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null input gives an empty value.
      */
     static String escapeXml(String s)
     {
     	if(s == null)
     		return "";
     	StringBuffer sb = new StringBuffer(s.length());
     	for(int k = 0; k < s.length(); k++)
     	{
     		char c = s.charAt(k);
     		switch(c)
     		{
     			case '&': sb.append("&amp;"); break;
     			case '<': sb.append("&lt;"); break;
     			case '>': sb.append("&gt;"); break;
     			case '"': sb.append("&quot;"); break;
     			case '\'': sb.append("&apos;"); break;
     			default: sb.append(c);
     		}
     	}
     	return sb.toString();
     }
}
