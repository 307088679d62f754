/*
 * Builds GB2312 XML requests rooted at operation_in from an internal Body and turns XML replies
 * into a Result, both driven by per-service configuration from ServiceDescMgr. Outbound, header
 * tags come from the service info plus a 12-digit database sequence, then each body row becomes a
 * service_content element filled by setInputParam, which maps input entries to columns by position
 * and recurses into attached bodies for node entries. Inbound, the reply is normalised and parsed,
 * three fixed tags go into aRecord, and setResult fills aaRecord and nested aChildResult, moving
 * the parser cursor per nested node.
 */
package business.extern_poolimp.fj_mobile;

import base.db.DBSql;
import base.logger.SimpleLogger;
import base.pool.extern_pool.ProtocolConvert;
import base.service_config.Bean_cc_service_info;
import base.service_config.Bean_cc_service_input;
import base.service_config.Bean_cc_service_result;
import base.service_config.ServiceDescMgr;
import base.util.Body;
import base.util.Head;
import base.util.Result;
import base.util.XmlParse;

import business.extern_poolimp.Error_desc;

import java.util.Arrays;

public class BossGgkProtocolConvertImp extends ProtocolConvert
{
   protected static SimpleLogger mLogger =
      SimpleLogger.getInitLogger(BossGgkProtocolConvertImp.class);

   /**
    * Configuration lookup shared by both directions: inputs, results and service info are fetched
    * by service name.
    */
   private ServiceDescMgr mgr;

	//连接协议配置
	private static final String ROOT             = "operation_in";

	/**
	 * Tag names of the request header; each header tag is written once, before the service_content
	 * elements.
	 */
	private static final String EXTERN_SERVICE_NAME = "service_name";
	private static final String EXTERN_FUNCTION_ID = "operation_name";
	private static final String REQUEST_SEQ = "request_seq";
	private static final String REQUEST_SOURCE = "request_source";
	private static final String SERVICE_CONTENT = "service_content";
	/**
	 * Sent as request_source in every request.
	 */
	private static final String CCMS_SYS_ID = "103000";

   public BossGgkProtocolConvertImp()
   {
      mgr = ServiceDescMgr.create();
   }
   public Result convertExternToInnerData(String sServiceName, Object resultObj)
   {
      mLogger.debug("begin calling convertExternToInnerData().....");

      Result result = new Result();

      try
      {
        byte[] aRecv = (byte[]) resultObj;
        //如果业务请求中没有结果集则直接退出
        Bean_cc_service_result[] aServiceResult = mgr.getServiceResult(sServiceName);
        // Only a reply with no result configuration and no data returns an empty Result; a null
        // array with configuration throws in the loop below and becomes error 6.
        if (aServiceResult == null && (aRecv==null || aRecv.length==0)) return result;

        String sXml = "<?xml version=\"1.0\" encoding=\"gb2312\"?>";
        // Everything up to and including the first '>' byte is replaced by a fixed GB2312
        // declaration and the rest is decoded as GB2312.
        for(int i=0; i < aRecv.length; i++)
        {
         if(aRecv[i] == (byte)0x3e ) // '>'
         {
            sXml = sXml + new String(aRecv, i+1, aRecv.length-i-1, "GB2312");
            if(mLogger.isDebugLevel()){
               mLogger.debug("replace <?xml... message to GB2312");
               mLogger.debug("replaceed msg is["+sXml+"]");
            }
            break;
         }
        }

        XmlParse xml = new XmlParse();
        if (!xml.bGetXML(sXml))
        {
          result.result_code = Error_desc.ERROR_CODE_6;
          result.result_desc = Error_desc.getErrorDescByCode(
              result.result_code);
          result.result_detail = result.result_desc +
              ",详细错误信息:" + xml.ErrMsg;
           mLogger.error(result.result_detail);
           return result;
        }

        //处理固定标签的面值
        result.aRecord = new String[3];

        // aRecord keeps the three fixed reply tags: return code, message and sequence, in that
        // order.
        result.aRecord[0] = xml.sGetValueByName("return");
        if(mLogger.isDebugLevel()) mLogger.debug("get field named ["+"result"+"]'s value=["+result.aRecord[0]+"]");

        result.aRecord[1] = xml.sGetValueByName("error_msg");
        if(mLogger.isDebugLevel()) mLogger.debug("get field named ["+"err_msg"+"]'s value=["+result.aRecord[1]+"]");

        result.aRecord[2] = xml.sGetValueByName("error_seq");
        if(mLogger.isDebugLevel()) mLogger.debug("get field named ["+"error_seq"+"]'s value=["+result.aRecord[2]+"]");

        // setResult must run before the return check, because it does nothing once result_code is
        // non-zero, so result data is filled even for a failed return; a null path and row -1 fill
        // every top-level row.
        this.setResult(result, sServiceName, xml,null, -1);


        // Any return other than "0" becomes error 5 with error_msg as detail.
        if(!result.aRecord[0].equals("0"))
        {
           result.result_code = Error_desc.ERROR_CODE_5;
           result.result_desc = Error_desc.getErrorDescByCode(
               result.result_code);
           result.result_detail = result.result_desc+":" +result.aRecord[1];
           mLogger.error(result.result_detail);
           return result;
        }
      }
      catch (Exception ex)
      {
         result.result_code = Error_desc.ERROR_CODE_6;
         result.result_desc = Error_desc.getErrorDescByCode(result.result_code);
         result.result_detail = result.result_desc + ",详细错误信息:" +ex.toString();
         mLogger.error("parse recv data fail", ex);
      }
      return result;
   }

   public Object convertInnerToExternData(String sServiceName, Head head, Body body)
   {
      mLogger.debug("begin calling convertInnerToExternData().....");
	    byte[] aSend = null;
      try
       {
         // Input configuration decides both the tags written per column and how an empty body is
         // handled below.
         Bean_cc_service_input[] aInput = mgr.getServiceInput(sServiceName);

         if(aInput==null)
            mLogger.debug("service name ["+sServiceName +"]'s input config is null.");
         else
         	mLogger.debug("service name ["+sServiceName +"]'s input config length is "+aInput.length);

         // With input configuration but no body data nothing is sent (null); with neither, an
         // empty byte array.
         if (aInput!=null && (body==null || body.getBody()==null))
         {
            mLogger.debug("body or body.getBody() is null.");
            return null;
         }
         else if(aInput==null && (body==null || body.getBody()==null))
         {
            String sResult = "";
            aSend = sResult.getBytes();
            return aSend;
         }

         Bean_cc_service_info serviceInfo = mgr.getServiceInfo(sServiceName);
         //构造XML格式发送串
         StringBuffer sbInput = new StringBuffer();
         sbInput.append("<?xml version=\"1.0\" encoding=\"GB2312\"?>");
         sbInput.append("<"+ROOT+">");
         //构造报头
				sbInput.append("<").append(EXTERN_SERVICE_NAME).append(">")
               .append(serviceInfo.extern_name).append("</").append(EXTERN_SERVICE_NAME).append(">");
				sbInput.append("<").append(EXTERN_FUNCTION_ID).append(">")
               .append(serviceInfo.extern_function_id).append("</").append(EXTERN_FUNCTION_ID).append(">");
            // Each request fetches a fresh sequence value from the database.
            sbInput.append("<").append(REQUEST_SEQ).append(">")
               .append(getRequestSeq()).append("</").append(REQUEST_SEQ).append(">");
            sbInput.append("<").append(REQUEST_SOURCE).append(">")
               .append(BossGgkProtocolConvertImp.CCMS_SYS_ID).append("</").append(REQUEST_SOURCE).append(">");

				if (body.getBody() != null)
         		{
         			// Past the checks above the body array is non-null; each row becomes its own
         			// service_content, so 2 rows give two service_content elements filled from
         			// rows 0 and 1.
         			for(int i=0; i < body.getBody().length; i++)
            		{
         				//构造每笔记录
         				sbInput.append("<").append(SERVICE_CONTENT).append(">");
         				setInputParam(aInput, body, sbInput, i);
         				sbInput.append("</").append(SERVICE_CONTENT).append(">");
         			}
         		}
         else //以小结点的形式出现
               {
         			sbInput.append("<").append(SERVICE_CONTENT).append(">");
         			setInputParam(aInput, body, sbInput, -1);
         			sbInput.append("</").append(SERVICE_CONTENT).append(">");
               }
            sbInput.append("</"+ROOT+">");
            return new String(sbInput).getBytes("GB2312");
      }
      catch (Exception ex)
      {
          // Any exception while building, including one rethrown by setInputParam, makes the whole
          // request null.
          mLogger.error("convertInnerToExternData() Error", ex);
          return null;
      }

   	}

	/**
	 * Null values become empty elements; others go through escapeXml before being written between
	 * tags.
	 */
	private String formatStr(String str)
   {
   	if(str==null) return "";
		else return TransProtocolConvertImp.escapeXml(str);
   }


	/**
	 * <p>Function: getRequestSeq </p>
     *
     * <p>Description: 获取请求序列号</p>
     *
     * <p>Input:   empty</p>
     *
     * <p>Output: 序列号</p>
	 */
	private String getRequestSeq() {
		// Left-pads the sequence value with zeros to 12 characters, e.g. 4711 becomes
		// 000000004711; a longer value is kept whole because the padding loop then runs zero
		// times.
		String prefix = "";
		int length = 12;
		try {
			//获取请求序列号
			String sql = "select SEQ_RESMGR_REQUEST_SEQ.Nextval from dual";
			DBSql dbSql = new DBSql();
			Result rs = dbSql.executeSql(sql);
			// A failed query or empty first cell is thrown and caught below, which returns the
			// fixed fallback sequence.
			if(rs.result_code!=0) {
				throw new Exception("Get request seq value failed:" + rs.result_detail);
			}
			if (rs.aaRecord == null || rs.aaRecord[0][0] ==  null
			|| rs.aaRecord[0][0].trim().length() == 0) {
				throw new Exception("return sequence value is null");
			}
			String sTemp = rs.aaRecord[0][0].trim();
			int iTemp = sTemp.length();
			StringBuffer sbTemp = new StringBuffer(prefix);
			for (int i = 0; i < (length - iTemp); i++) {
				sbTemp.append("0");
			}
			sbTemp.append(sTemp);
			mLogger.debug("Get Request Seq： " + sbTemp);
			return sbTemp.toString();
		} catch (Exception ex) {
			mLogger.error("Get request seq exception.", ex);
			return "999999999999";
		}
	}

   /**
    * po selects the row of body.getBody() whose columns map, by position, onto aInput entries; -1
    * means row 0. Exceptions are logged and passed on, so no partial XML is sent.
    */
   private void setInputParam(Bean_cc_service_input[] aInput, Body body, StringBuffer sbInput, int po) throws Exception {
      try {
         	String[][] aaData = body.getBody();
         	// Counts attached bodies consumed in this call: the k-th node entry reached uses
         	// attached body k, whether or not it produces output, so positions stay aligned;
         	// recursive calls start again at 0 within the child body.
         	int iAttachBodyNum = 0;
         	if (aInput == null || aaData == null || aInput.length == 0) {
          		return;
         	}
         	if (po == -1) {
            	po = 0; //按0初始,消除-1
         	}
         	mLogger.debug("input param length:[" + aInput.length+"]");
         	for (int i = 0; i < aInput.length; i++)
         	{
            String input_type = aInput[i].input_type;
            mLogger.debug("input param named:[" + aInput[i].code+"] and input_type=["+ input_type+"]");
            // Entry i of aInput reads column i of row po, so configuration order must match column
            // order; e.g. inputs a, b (MULTI_NODE), c read columns 0 and 2, leaving column 1
            // unread.
            if (input_type != null && (input_type.equals("SINGLE_NODE") ||
               input_type.equals("MULTI_NODE"))) {
               //构造结点,MULTI_NODE情况需要循环
               String sChildServiceName = aInput[i].child_input;
               // Every attached object must be a Body, otherwise a ClassCastException is logged
               // and rethrown; there must also be at least as many attached bodies as node entries
               // reached.
               Object[] aObject = body.getAttachBody();
               Body[] aBody = new Body[aObject.length];
               for(int x=0; x < aBody.length; x++)
                  aBody[x] = (Body)aObject[x];
               Body childBody = null;
               Bean_cc_service_input[] aChildInput = this.mgr.getServiceInput(sChildServiceName);
               mLogger.debug("set input param named:" + aInput[i].code +
                             " and include child input named [" +sChildServiceName+"]");
               if (sChildServiceName != null && sChildServiceName.trim().length() != 0
                   && aBody != null && aBody[ iAttachBodyNum ] != null)
               {
                     childBody = aBody[ iAttachBodyNum ];
                     iAttachBodyNum ++;
                     // MULTI_NODE writes one element per child row, each filled from row j of the
                     // child body; a child with 3 rows gives three <code> elements.
                     if (input_type.equals("MULTI_NODE"))
                     {
                 	//以复数集合输出
                        String[][] aaChildData = childBody.getBody();
                        
                        for (int j = 0; j < aaChildData.length; j++) 
                     {
                  	//输出开始标记
                  	sbInput.append("<" + aInput[i].code + ">");

                  	setInputParam(aChildInput, childBody, sbInput, j);
                  	//输出结尾标记
                  	sbInput.append("</" + aInput[i].code + ">");

                    	}
            		}
            
                  	// SINGLE_NODE writes one element filled from row 0 of the child body.
                  	if (input_type.equals("SINGLE_NODE"))
                  	{
                  		//输出开始标记
                  		sbInput.append("<" + aInput[i].code + ">");
                
                  		setInputParam(aChildInput, childBody, sbInput, -1);
                  		//输出结尾标记
                  		sbInput.append("</" + aInput[i].code + ">");
                  	}
            		}
            	else
            	{
              		//无子结点配置或数据时跳过该附加体,SINGLE_NODE输出空结点
              		iAttachBodyNum ++;
              
              		if (input_type.equals("SINGLE_NODE")){
              			//输出开始标记
              			sbInput.append("<" + aInput[i].code + ">");
              			//输出结尾标记
              			sbInput.append("</" + aInput[i].code + ">");
              			}
              		}      	
            	}
            else //输出一级
            {
               //输出开始标记
               sbInput.append("<" + aInput[i].code + ">");
               //输出数据
            	   sbInput.append(this.formatStr(aaData[po][i]));
            	   mLogger.debug("set input param named:" + aInput[i].code +
                                 " and value=[" +aaData[po][i]+"]");
               //输出结尾标记
               sbInput.append("</" + aInput[i].code + ">");
            }
         }
      }
      catch (Exception ex) {
         mLogger.error("setInputParam() Error", ex);
         throw ex;
      }
   }



   /**
    * 设置应答的结果
    * @param result Result
    * @param ServiceName String
    * @param xml XmlParse
    * @param last_node String
    */
   private void setResult(Result result, String ServiceName, XmlParse xml, String last_node, int curr_row)
   {
               try
               {
            	   // Returns at once for a failed Result, so callers must run this before setting
            	   // an error code.
            	   if (result==null || result.result_code != 0)
            	   {
            		   if(result!=null)
            		   {
            			   mLogger.debug("result.result_code="+result.result_code);
            		   }
            		   return;
            	   }
            	   // Filled row by row, each row's node columns index children of its own, after
            	   // those of the rows before.
            	   int iChildBase = result.aChildResult == null ? 0 : result.aChildResult.length;
            	   // iChildNum starts at iChildBase; e.g. MULTI_NODE rows 0 and 1 share one child
            	   // Result, and with two node columns row 0 creates children 0 and 1, row 1
            	   // creates 2 and 3.
            	   int iChildNum = iChildBase;
                   //获取配置文件的结果集描述
                   Bean_cc_service_result[] aServiceResult = mgr.getServiceResult(ServiceName);
                   if (aServiceResult == null || aServiceResult.length == 0)
                   {
                	   if(aServiceResult!=null)
                	   {
                		   mLogger.debug("aServiceResult.length="+aServiceResult.length);
                	   }
                	   else
                	   {
                		   mLogger.debug("Service Named["+ServiceName+"] result param config is==null");
                	   }
                	   
                     return;
                  }
                   //处理多纪录(行)的情况,行号取决于结果集的主键(位置为0)
                   int iNum = xml.GetNameNum(aServiceResult[0].code);
                   // Allocated only when absent, so per-row calls on a MULTI_NODE child reuse the
                   // array sized by their caller.
                   if(result.aaRecord == null)
                   {
                      result.actual_num = iNum;
                      result.record_num = iNum;
                      result.aaRecord = new String[iNum][aServiceResult.length];
                   }

                  mLogger.debug("result.aaRecord length="+iNum +
                              "===Service named [" +ServiceName+"] result param length=["+aServiceResult.length+"]");
                     for(int i=0; i < aServiceResult.length; i++)
                    {
                       String resultType = aServiceResult[i].result_type;
                       String code = aServiceResult[i].code;
                       // Node columns hold the index of their child Result in aChildResult as
                       // text; with curr_row -1 every row gets the same index, otherwise only row
                       // curr_row does.
                       if (resultType != null && (resultType.equals(
                          "SINGLE_NODE") ||
                          resultType.equals(
                          "MULTI_NODE")))
                       {
                          //填写相应的子结点信息，以便实现递归处理
                          for(int j=0; j < result.aaRecord.length; j++)
                             if(curr_row == -1 || j == curr_row)
                                result.aaRecord[j][i] = Integer.toString(iChildNum);
                          iChildNum ++;
                       }
                       else
                       {
                    	   if(curr_row==-1)
                    	   {
                    		   // With curr_row -1 row j gets the j-th occurrence under the current
                    		   // cursor.
                    		   for (int j = 0; j < result.aaRecord.length; j++) {
                    			   result.aaRecord[j][i] = xml.sGetValueByName(code, j);
                    			   mLogger.debug("result param [" + code + "] result value=[" +
                    					   result.aaRecord[j][i] + "] and result_type=[" +resultType+"]");
                    		   }
                    	   }
                    	   else{
                    		   // With a given row, the value is read at the cursor the caller set
                    		   // for that row.
                    		   result.aaRecord[curr_row][i] = xml.sGetValueByName(code);
                    		   mLogger.debug("result param [" + code + "] result value=[" +
                    				   result.aaRecord[curr_row][i] + "] and result_type=[" +resultType+"]");
                             }
                    	   }
                       }
                       // Second pass, only when node columns exist: child slots are allocated or,
                       // when earlier rows already made children, extended by Arrays.copyOf so
                       // those stay in place.
                       if (iChildNum > iChildBase)
                       {
                          result.aChildResult = iChildBase == 0 ? new Result[iChildNum] : Arrays.copyOf(result.aChildResult, iChildNum);
                          // Reset so this pass hands out the same indices, in the same order, that
                          // the first pass wrote into aaRecord.
                          iChildNum = iChildBase;
                           for(int i=0; i < aServiceResult.length; i++)
                          {
                             Result childResult = null;
                             String resultType = aServiceResult[i].result_type;
                             String code = aServiceResult[i].code;
                             if (resultType != null && (resultType.equals(
                                "SINGLE_NODE") ||
                                resultType.equals(
                                "MULTI_NODE")))
                             {
                                //构造子结点
                                 childResult = new Result();
                                 result.aChildResult[iChildNum] = childResult;
                                iChildNum ++;
                                String sNewChildName = aServiceResult[i].child_result;
                                // 设置新的last_node信息
                                if (last_node == null)
                                    last_node = "";
                                  // The path joins node codes with '|', e.g. b nested in a gives
                                  // a|b, and setCursor locates the node by it.
                                  String newLast_node = aServiceResult[i].code;
                                if (last_node.length() > 0)
                                    newLast_node = last_node + "|" + newLast_node;
                                // SINGLE_NODE moves the cursor to occurrence 0 and fills the
                                // child's rows from there.
                                if (resultType.equals("SINGLE_NODE"))
                                {
                                	mLogger.debug("result param [" +code+"] include child result["
                                			+sNewChildName+"] and type is SINGLE_NODE");
                                  //非复数,行号为0
                                  xml.setCursor(newLast_node, 0);
                                    setResult(childResult, sNewChildName, xml, newLast_node, -1);
                                }
                                if (resultType.equals("MULTI_NODE"))
                                {
                                	mLogger.debug("result param [" +code+"] include child result["
                                			+sNewChildName+"] and type is MULTI_NODE");
                                      // The child's aaRecord is sized from the occurrence count of
                                      // the node code so that each per-row call below fills one
                                      // row of it.
                                      int iMutiNodeNum = xml.GetNameNum(aServiceResult[i].code);
                                      Bean_cc_service_result[] aChildServiceResult = mgr.getServiceResult(sNewChildName);
                                    // If the count is 0 no rows are filled; if the child has no
                                    // result configuration each per-row call returns before
                                    // touching aaRecord.
                                    if (iMutiNodeNum > 0 && aChildServiceResult != null &&
                                          aChildServiceResult.length > 0)
                                    {
                                       childResult.aaRecord = new String[iMutiNodeNum][aChildServiceResult.length];
                                       childResult.actual_num = childResult.record_num = iMutiNodeNum;
                                    }
                                    // Row j: the cursor moves to the j-th occurrence and the
                                    // recursive call fills only row j.
                                    for(int j=0; j < iMutiNodeNum; j++)
                                    {
                                       xml.setCursor(newLast_node, j);
                                       setResult(childResult, sNewChildName, xml, newLast_node, j);
                                    }
                                 }
                              }
                           }
                       }
                     }
               catch (Exception ex) {
                    // Errors mark only the Result being filled; for a nested call that is the
                    // child, so the parent's result_code stays unchanged.
                    ex.printStackTrace();
                     result.result_code = Error_desc.ERROR_CODE_6;
                     result.result_desc = Error_desc.getErrorDescByCode(result.result_code);
                     result.result_detail = result.result_desc + ",详细错误信息:" + ex.toString();
                     mLogger.error(result.result_desc, ex);
                        }
   }
}
