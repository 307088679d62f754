/*
 * Converts between internal requests and the BSSP XML protocol, and converts replies from that
 * protocol back into a Result. On the request side, convertInnerToExternData writes a fixed header
 * from the service info and the OperDealEnv in the Head. It then calls setInputParam, which
 * recursively writes the content element from Body rows and attached Bodies. On the reply side,
 * convertExternToInnerData parses the bytes and reads the response fields into aRecord. It then
 * calls setResult, which recursively fills aaRecord and child Results. Both sides follow the
 * per-service configs from mgr, and setResult moves the shared XmlParse cursor before each
 * recursive call.
 */
package business.extern_poolimp.fj_mobile.test;

import base.logger.SimpleLogger;
import base.pool.extern_pool.ProtocolConvert;
import base.service_config.Bean_cc_service_info;
import base.service_config.Bean_cc_service_input;
import base.service_config.Bean_cc_service_result;
import base.service_config.ServiceDescMgr;
import base.util.Body;
import base.util.DateTime;
import base.util.Head;
import base.util.Result;
import base.util.XmlParse;

import business.extern_poolimp.Error_desc;
import business.sys.OperDealEnv;

import java.util.Arrays;
import java.util.Date;

public class BsspProtocolConvertImp extends ProtocolConvert {
	private static final String ROOT = "operation_in";
    private static final String VERIFY_CODE = "verify_code";
    private static final String SYS_FUNC_ID = "sysfunc_id";
    private static final String PROCESS_CODE = "process_code";
    private static final String ACCEPT_INFO = "accept_info";
    private static final String ACCEPT_CITY = "accept_city";
    private static final String ACCEPT_ORG_ID = "accept_org_id";
    private static final String ACCEPT_PROVINCE = "accept_province";
    /**
     * Sent as accept_province whenever an OperDealEnv is found in the header.
     */
    private static final String ACCEPT_PROVINCE_ID = "5910";
    private static final String REQUEST_SOURCE = "request_source";
    /**
     * Sent as request_source on every request.
     */
    private static final String CCMS_SYS_ID = "103000";
    private static final String REQUEST_TIME = "request_time";
    private static final String SERVICE_CONTENT = "content";

    /**
     * Looked up by service name for input configs, result configs and service info (extern_key,
     * extern_name).
     */
    private ServiceDescMgr mgr = ServiceDescMgr.create();

    protected static SimpleLogger mLogger =
            SimpleLogger.getInitLogger(
                    BsspProtocolConvertImp.class);

    public BsspProtocolConvertImp() {
    }

    /**
     * 解析外部返回报文
     */
    public Result convertExternToInnerData(String sServiceName,
    		Object obj) {
    	
    	// Every outcome is reported through the returned Result; parse failures and any exception
    	// give ERROR_CODE_6, and a non-zero resp_code is copied into result_code.
    	mLogger.debug("begin calling convertExternToInnerData().....");

        Result result = new Result();

        try {
            // A non-byte[] obj throws ClassCastException here, which the catch below reports as
            // ERROR_CODE_6.
            byte[] aRecv = (byte[]) obj;

            Bean_cc_service_result[] aServiceResult =
                    mgr.getServiceResult(sServiceName);

            // Only returns early when there is neither a result config nor data; null data with a
            // config present fails on aRecv.length and is reported as ERROR_CODE_6.
            if (aServiceResult == null && (null==aRecv || aRecv.length==0)) {
            	return result;
            }

            // 将报文的 XML 声明替换为 gb2312 编码声明
            String sXml = "<?xml version=\"1.0\" encoding=\"gb2312\"?>";
            // Drops everything up to and including the first '>' (byte 62), which is taken to be
            // the end of the XML declaration, and puts the gb2312 declaration in its place. For
            // example, "<?xml version='1.0'?><a/>" becomes the gb2312 declaration followed by
            // "<a/>". The remaining bytes are decoded as GB2312. If no '>' is found, only the
            // declaration is left.
            for (int i = 0; i < aRecv.length; i++) {
                if (aRecv[i] == 62) {
                	sXml += new String(aRecv, i + 1,
            				aRecv.length - i - 1, "GB2312");
                	if (mLogger.isDebugLevel())
                	{
                		mLogger.debug("replace <?xml... message to GB2312");
                		mLogger.debug("replaceed msg is["+sXml+"]");
                	}
                   break;
                }
            }

            XmlParse xml = new XmlParse();
            if (!xml.bGetXML(sXml)) {
            	result.result_code = Error_desc.ERROR_CODE_6;
            	result.result_desc = Error_desc.getErrorDescByCode(result.result_code);
            	result.result_detail = result.result_desc + ",详细错误信息:" + xml.ErrMsg;
            	mLogger.error(result.result_detail);
            	return result;
            }

            // Read before the cursor is moved to response.
            String sAcceptId = xml.sGetValueByName("accept_id");

            // Fixed layout: [0] resp_code, [1] resp_desc, [2] resp_result, [3] accept_id.
            result.aRecord = new String[4];

            xml.setCursor("response", 0);

            result.aRecord[0] = xml.sGetValueByName("resp_code");
            if (mLogger.isDebugLevel())
            {
        	    mLogger.debug("get field named [resp_code]'s value=["+result.aRecord[0]+"]");
            }
            result.aRecord[1] = xml.sGetValueByName("resp_desc");
            if (mLogger.isDebugLevel())
            {
        	    mLogger.debug("get field named [resp_desc]'s value=["+result.aRecord[1]+"]");
            }
            result.aRecord[2] = xml.sGetValueByName("resp_result");
            if (mLogger.isDebugLevel())
            {
        	    mLogger.debug("get field named [resp_result]'s value=["+result.aRecord[2]+"]");
            }
            result.aRecord[3] = sAcceptId;

            // Content rows are filled before resp_code is checked, so an error reply still carries
            // whatever content it had; setResult fills nothing unless result_code is still 0.
            xml.setCursor(SERVICE_CONTENT, 0);
            setResult(result, sServiceName, xml, SERVICE_CONTENT, -1);
            
            // A resp_code that is not numeric throws here and is reported as ERROR_CODE_6. Any
            // code other than 0 is copied into result_code with the error detail.
            if ((Integer.parseInt(result.aRecord[0])) != 0)
            {
            	result.result_code = Integer.parseInt(result.aRecord[0]);
            	result.result_desc = result.aRecord[1];
            	result.result_detail="BSSP平台返回错误,错误类型[" + 
            	            result.aRecord[2] + "]:["+result.aRecord[0]+"]"+
            	            result.aRecord[1];
            	mLogger.error(result.result_detail);
            	return result;
            }
            return result;
            
        } catch (Exception ex) {
        	result.result_code = Error_desc.ERROR_CODE_6;
        	result.result_desc = Error_desc.getErrorDescByCode(result.result_code);
        	result.result_detail = result.result_desc + ",详细错误信息:" + ex.toString();
        	mLogger.error("parse recv data fail", ex);
        	return result;
        }
    }

    /**
     * 消息打包
     */
    public Object convertInnerToExternData(String sServiceName,
            Head aHeader,Body body) {
    	
    	// Returns GB2312 bytes of the whole operation_in request, an empty array when there is
    	// neither an input config nor a body, and null on a missing body with a config or on any
    	// failure.
    	mLogger.debug("begin calling convertInnerToExternData().....");

        try {
            Bean_cc_service_input[] aInput = mgr.getServiceInput(
            		sServiceName);

            if (aInput == null)
            {
        	    mLogger.debug("service name ["+sServiceName+"]'s input config is null.");
            }else
            {
        	    mLogger.debug("service name ["+sServiceName+"]'s input config length is "+aInput.length);
            }

            // With no input config but a body present, the code goes on and writes an empty
            // content element, because setInputParam returns at once on a null config.
            if (aInput != null && (body == null || body.getBody() == null))
            {
        	    mLogger.debug("body or body.getBody() is null.");
                return null;
            }else if(aInput == null && (body == null || body.getBody() == null))
            {
        	   
	       String sResult = "";
	       return sResult.getBytes();
	    }

            // If the name has no service info, reading extern_key below throws and the method
            // returns null.
            Bean_cc_service_info serviceInfo = mgr.getServiceInfo(sServiceName);

            OperDealEnv env=null;
            try{
            	// head[0] must be an OperDealEnv. If it is missing or of another type, env becomes
            	// null: verify_code is sent empty and accept_info is left out.
            	env = (OperDealEnv)aHeader.getHead()[0];
            }catch(Exception ex){
            	env=null;
            	mLogger.error("Get the OperDealEnv obj from head exception",ex);
            }

             // Element order: verify_code, sysfunc_id, process_code, optional accept_info,
             // request_source, request_time, content.
             StringBuffer sbInput = new StringBuffer();
             sbInput.append("<?xml version=\"1.0\" encoding=\"GB2312\"?>");
             sbInput.append("<")
                    .append(ROOT)
                    .append(">");
            sbInput.append("<")
            	.append(VERIFY_CODE)
            	.append(">")
            	.append(env == null ? "" : env.getVerifyCode())
            	.append("</")
            	.append(VERIFY_CODE)
            	.append(">");
             sbInput.append("<")
             	.append(SYS_FUNC_ID)
             	.append(">");
             // sysfunc_id carries the service's extern_key and process_code its extern_name.
             sbInput.append(serviceInfo.extern_key);
             sbInput.append("</")
             	.append(SYS_FUNC_ID)
             	.append(">");
             
             sbInput.append("<")
             	.append(PROCESS_CODE)
             	.append(">")
             	.append(serviceInfo.extern_name)
             	.append("</")
             	.append(PROCESS_CODE)
             	.append(">");

             // accept_info, with city, organisation and the fixed province, is written only when
             // an OperDealEnv was found.
             if(env!=null)
             {
            	 sbInput.append("<")
             		.append(ACCEPT_INFO)
             		.append(">");
            	 sbInput.append("<")
             		.append(ACCEPT_CITY)
             		.append(">")
             		.append(env.getHomeCityId())
             		.append("</")
             		.append(ACCEPT_CITY)
             		.append(">");
            	 sbInput.append("<")
         			.append(ACCEPT_ORG_ID)
         			.append(">")
         			.append(env.getOrganId())
         			.append("</")
         			.append(ACCEPT_ORG_ID)
         			.append(">");
            	 sbInput.append("<")
         	    	.append(ACCEPT_PROVINCE)
         	    	.append(">")
         	    	.append(ACCEPT_PROVINCE_ID)
         	    	.append("</")
         	    	.append(ACCEPT_PROVINCE)
         	    	.append(">");
            	 sbInput.append("</")
         			.append(ACCEPT_INFO)
         			.append(">");
             }
             
             sbInput.append("<")
  	    		.append(REQUEST_SOURCE)
  	    		.append(">")
  	    		.append(CCMS_SYS_ID)
  	    		.append("</")
  	    		.append(REQUEST_SOURCE)
  	    		.append(">");
             // Current local time in yyyyMMddHHmmss form, 14 digits.
             sbInput.append("<")
	    		.append(REQUEST_TIME)
	    		.append(">")
	    		.append(DateTime.format("yyyyMMddHHmmss", new Date()))
	    		.append("</")
	    		.append(REQUEST_TIME)
	    		.append(">");
             sbInput.append("<")
	 		.append(SERVICE_CONTENT)
	 		.append(">");
             
             // rowIndex -1 makes setInputParam read row 0 of the top-level body.
             setInputParam(aInput, body, sbInput,-1);
             sbInput.append("</").append(SERVICE_CONTENT).append(">");

            sbInput.append("</").append(ROOT).append(">");
            // Encoded as GB2312 to match the declaration written first.
            return new String(sbInput).getBytes("GB2312");
        } catch (Exception ex) {
            mLogger.error("convertInnerToExternData() Error",ex);
            return null;
        }
    }

    /**
     * Escapes the five XML special characters, so "a<b&c" becomes "a&lt;b&amp;c". Null becomes an
     * empty element body.
     */
    private String formatStr(String value){
    	if(value==null){
    		return "";
    	}
    	StringBuffer sb = new StringBuffer(value.length());
    	for (int i = 0; i < value.length(); i++) {
    		char c = value.charAt(i);
    		switch (c) {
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

    /**
     * 按服务输入配置把请求体数据拼成 XML 节点
     */
    private void setInputParam(Bean_cc_service_input[] aInput,
            Body body, StringBuffer sbInput,int rowIndex) throws Exception {
    	
    	try
    	{
            String[][] arrBody = body.getBody();
            // Counts node-type entries seen so far; the k-th SINGLE_NODE or MULTI_NODE entry uses
            // the k-th attached Body.
            int iAttachBodyNum = 0;

            if (aInput == null || arrBody == null
                    || aInput.length == 0) {
                return;
            }

            // -1 is used for a top-level or single-node call and means row 0.
            if (rowIndex == -1){
            	rowIndex = 0;
            }

            mLogger.debug("input param length:"+ "["+aInput.length+"]");
            // Leaf values are read from column i, the entry's position in the config, so node-type
            // entries also take up a column. For example, with config [a leaf, b MULTI_NODE, c
            // leaf], row ["1", "", "3"] and an attachment with two rows, the output is
            // <a>1</a><b>…</b><b>…</b><c>3</c>.
            for (int i = 0; i < aInput.length; i++) {
            	String input_type = aInput[i].input_type;
                mLogger.debug("input param named:"+ "["+aInput[i].code+"]"+" and input_type="+"["+input_type+"]");
                if (input_type != null
                        && (input_type.equals("SINGLE_NODE") || (input_type
                                .equals("MULTI_NODE"))))
                {
                	String sChildServiceName = aInput[i].child_input;
                    // If there are fewer attachments than node entries, the index below goes out
                    // of range, and the exception is passed on.
                    Object[] aObject = body.getAttachBody();
                    Body[] aBody = new Body[aObject.length];
                    for (int x = 0; x < aBody.length; x++) {
                        aBody[x] = (Body) aObject[x];
                    }

                    Body childBody = null;

                    Bean_cc_service_input[] aChildInput = mgr
                                .getServiceInput(sChildServiceName);
                    mLogger.debug("set input param named:"+aInput[i].code+
                            " and include child input named "+
                            "["+sChildServiceName+"]");
                    // A node is written from an attachment only when a child config name is given
                    // and the attachment in the next position exists.
                    if (sChildServiceName != null
                    		&&sChildServiceName.trim().length() != 0
                            && aBody!=null&&aBody[iAttachBodyNum] != null)
                    {
                        childBody = aBody[iAttachBodyNum];
                        iAttachBodyNum++;
                    	// MULTI_NODE repeats the element once per row of the attached Body and
                    	// fills each copy from that row.
                    	if(input_type.equals("MULTI_NODE"))
                    	{
                                String[][] aaChildData = childBody.getBody();
                            	for(int j=0; j<aaChildData.length; j++)
                            	{
                            		sbInput.append("<").append(aInput[i].code).append(">");
                        			setInputParam(aChildInput,childBody,sbInput, j);
                        			sbInput.append("</").append(aInput[i].code).append(">");
                            	}
            			}
            			// SINGLE_NODE writes one element filled from row 0 of the attached Body.
            			if(input_type.equals("SINGLE_NODE"))
            			{
                			sbInput.append("<").append(aInput[i].code).append(">");
                			setInputParam(aChildInput,childBody, sbInput,-1);
                			sbInput.append("</").append(aInput[i].code).append(">");
            			}
            		}else{
            			// The counter still advances so that later node entries keep their
            			// attachment positions; SINGLE_NODE writes an empty element and MULTI_NODE
            			// writes nothing.
            			iAttachBodyNum++;
                    	if(input_type.equals("SINGLE_NODE"))
            			{
                    		sbInput.append("<").append(aInput[i].code).append(">");
                    		sbInput.append("</").append(aInput[i].code).append(">");
            			}
            		}
                }else{
                	sbInput.append("<").append(aInput[i].code).append(">");
                    // The value from column i of the current row is escaped; null becomes an empty
                    // element.
                    sbInput.append(formatStr(arrBody[rowIndex][i]));
                    sbInput.append("</").append(aInput[i].code).append(">");
                    mLogger.debug("set input param named:"+aInput[i].code+
                    		" and value="+"["+arrBody[rowIndex][i]+"]");
                }
            }
    	}catch(Exception ex)
    	{
            mLogger.error("setInputParam() Error",ex);
            // passed on, so that no partial request is sent
            throw ex;
    	}
    }



    /**
     * 功能:协议返回数据打包
     */
    private void setResult(Result result,
                          String ServiceName, XmlParse xml,String last_node,int curr_row) {
        try {
            // Does nothing on a null Result or once an error code is set; this also stops child
            // filling after an error.
            if (result == null || result.result_code != 0) {
                if (result != null)
                    mLogger.debug("result.result_code=" + result.result_code);
                return;
            }

	        //只获取返回值
	        // Filled row by row, each row's node columns index children of its own, after those
	        // of the rows before.
	        int iChildBase = result.aChildResult == null ? 0 : result.aChildResult.length;
	        // Each node-type column is given the next child index, starting after the children
	        // already stored by earlier rows.
	        int iChildNum = iChildBase;
	        Bean_cc_service_result[] aServiceResult = mgr
	                    .getServiceResult(ServiceName);
	        if (aServiceResult == null || aServiceResult.length == 0) {
                        if(aServiceResult != null)
                        {
                            mLogger.debug(
                            "aServiceResult.length="+aServiceResult.length);
                        }else
                        {
                            mLogger.debug(
                            "Service Named["+ServiceName+"] result param config is==null");
                        }
	                    return;
	        } 

            // The row count is the number of nodes named like the first configured field.
            int iNum = xml.GetNameNum(aServiceResult[0].code);
            // Allocated only on the first call; MULTI_NODE children are preallocated by the parent
            // and then filled one row per call, so later calls keep the existing array.
            if (result.aaRecord == null)
            {
                result.actual_num = iNum;
                result.record_num = iNum;
                result.aaRecord = new String[iNum][aServiceResult.length];
            }

            mLogger.debug("result.aaRecord length="+iNum+ "===" +
            	"Service named ["+ServiceName+"] result param length="+"["+aServiceResult.length+"]");

            for (int i=0; i<aServiceResult.length; i++) {
                String resultType = aServiceResult[i].result_type;
                String code = aServiceResult[i].code;
                if (resultType != null
                  && (resultType.equals("SINGLE_NODE") || (resultType
                     .equals("MULTI_NODE"))))
                {
                      // For example, with two node-type entries at config positions 1 and 3, those
                      // columns hold "0" and "1" in every row; row by row, only in its own row.
                      for (int j = 0; j < result.aaRecord.length; j++)
                          if (curr_row == -1 || j == curr_row)
                              result.aaRecord[j][i] = Integer
                   		.toString(iChildNum);
                      iChildNum++;
            	}else{
                  // With curr_row -1, each row j reads the j-th occurrence of the field; otherwise
                  // only row curr_row is filled, from the element under the current cursor.
                  if(curr_row == -1)
                  {
                      for (int j = 0; j < result.aaRecord.length; j++)
                      {
                          result.aaRecord[j][i] = xml.sGetValueByName(code, j);
                          mLogger.debug("result param ["+code+"]"+
                          " result value="+"["+result.aaRecord[j][i]+"]"+
                          " and result_type="+"["+resultType+"]");
                      }
                  }else{
                      result.aaRecord[curr_row][i] = xml.sGetValueByName(code);
                      mLogger.debug("result param ["+code+"]"+
                      " result value="+"["+result.aaRecord[curr_row][i]+"]"+
                      " and result_type="+"["+resultType+"]");
                  }
            	}
            }

            // Child Results are created only when this call has added node-type columns.
            if (iChildNum > iChildBase) {
                // copyOf keeps the children of earlier rows, so the indices already written into
                // aaRecord stay valid.
                result.aChildResult = iChildBase == 0 ? new Result[iChildNum] : Arrays.copyOf(result.aChildResult, iChildNum);
                for (int i = 0, iChildIndex = iChildBase; i < aServiceResult.length;i++)
                {
                  String resultType = aServiceResult[i].result_type;
                  String code = aServiceResult[i].code;
                  if (resultType != null
            		&& (resultType.equals("SINGLE_NODE") || (resultType
            			.equals("MULTI_NODE"))))
                  {
                      Result childResult = new Result();
                      result.aChildResult[iChildIndex] = childResult;
                      iChildIndex++;
                      String sNewChildName = aServiceResult[i].child_result;
                      if(last_node==null){
                    	  last_node="";
                      }
                      // The cursor path is built by joining node codes with '|', so parent path
                      // "content" and code "items" give "content|items".
                      String newLast_node = aServiceResult[i].code;
                      if(last_node.length()>0){
                    	  newLast_node = last_node+"|"+newLast_node;
                      }

                      if(resultType.equals("SINGLE_NODE")){
                    	  mLogger.debug("result param ["+code+"]"+
                    	    " include child result"+"["+sNewChildName+"]"+
                    	    " and type is SINGLE_NODE");
                    	  // A SINGLE_NODE child reads the first element on that path, with all its
                    	  // rows in one call.
                    	  xml.setCursor(newLast_node,0);
                    	  setResult(childResult, sNewChildName, xml,newLast_node,-1);
                      }
                      if(resultType.equals("MULTI_NODE"))
                      {
                    	  mLogger.debug("result param ["+code+"]"+
                      	    " include child result"+"["+sNewChildName+"]"+
                      	    " and type is MULTI_NODE");

                    	  // The number of occurrences of the node sets how many rows the child
                    	  // gets.
                    	  int iMutiNodeNum = xml.GetNameNum(aServiceResult[i].code);
                    	  
                    	  Bean_cc_service_result[] aChildServiceResult = mgr.getServiceResult(sNewChildName);

                    	  // The child's rows are allocated here when there is at least one
                    	  // occurrence and a non-empty child config; otherwise the child's
                    	  // aaRecord stays null.
                    	  if(iMutiNodeNum>0 && aChildServiceResult != null
                    			  && aChildServiceResult.length > 0)
                    	  {
                              childResult.aaRecord = new String[iMutiNodeNum][aChildServiceResult.length];
                              childResult.actual_num = childResult.record_num = iMutiNodeNum;
                    	  }
                    	  
                    	  for(int j=0; j<iMutiNodeNum; j++)
                    	  {
                    		  // Each occurrence j is read into row j of the same child Result.
                    		  xml.setCursor(newLast_node,j);
                    		  setResult(childResult, sNewChildName, xml,newLast_node,j);
                    	  }
                      }
                  	}
                }
            }
            
       	}catch(Exception ex)
       	{
       		// An exception marks only this Result with ERROR_CODE_6; because it is caught here, a
       		// parent call that recursed into it carries on with its other entries.
       		ex.printStackTrace();
			result.result_code = Error_desc.ERROR_CODE_6;
			result.result_desc = Error_desc
					.getErrorDescByCode(Error_desc.ERROR_CODE_6);

			result.result_detail = result.result_desc + ","+"详细错误信息:"
					+ ex.toString();
			mLogger.error(result.result_desc, ex);
		}
    }
}
