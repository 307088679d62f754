/*
 * Converts between the internal Head/Body/Result structures and the GB2312 XML exchanged with the
 * external system, with the service configuration from ServiceDescMgr, looked up by service name,
 * deciding which tags appear and in what column order. convertInnerToExternData writes an
 * operation_in document: fixed header fields, an optional operator_env taken from an OperDealEnv
 * at head.getHead()[0], then one service_content per body row through setInputParam, which
 * recurses into attached child bodies for SINGLE_NODE and MULTI_NODE inputs.
 * convertExternToInnerData re-declares the reply as GB2312 and parses it with XmlParse. It puts
 * result, error_msg and the request sequence into aRecord, then calls setResult, which fills
 * aaRecord and builds nested aChildResult entries by moving the XmlParse cursor.
 */
package business.extern_poolimp.tongcall;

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

/**
 * CCMS系统与BOSS系统之间的协议,用于处理资源上配置
 */
public class BossResMgrProtocolConvertImp extends ProtocolConvert {

	//	日志
	protected static SimpleLogger mLogger = SimpleLogger.getInitLogger(BossResMgrProtocolConvertImp.class);
	/**
	 * 服务配置信息
	 */
	private ServiceDescMgr mgr;

	/**
	 * 系统编号
	 */
	private static final String CCMS_SYS_ID = "103000";	
	
	/**
	 * Tag names of the header and content elements written by convertInnerToExternData.
	 */
	private static final String SERVICE_CONTENT = "service_content";
	private static final String SYS_FUNC_ID		= "sysfunc_id";
	private static final String REQUEST_SOURCE	= "request_source";
	private static final String REQUEST_TIME	= "request_time";
	private static final String PRIORITY		= "priority";
	
	/**
	 * Children of operator_env, written only when an OperDealEnv is available from the head.
	 */
	private static final String OPERATOR_ENV = "operator_env"; //$NON-NLS-1$
	private static final String OPERATOR_ID = "operator_id"; //$NON-NLS-1$
	private static final String OPR_ORGAN_ID = "opr_organ_id"; //$NON-NLS-1$
	private static final String OPR_ORGAN_LEVEL = "opr_organ_level"; //$NON-NLS-1$
	private static final String OPR_HOME_CITY = "opr_home_city"; //$NON-NLS-1$
	private static final String OPR_HOME_COUNTY = "opr_home_county"; //$NON-NLS-1$
	
	private static final String OPR_ORGAN_TYPE = "opr_organ_type"; //$NON-NLS-1$
	private static final String VERIFY_CODE = "verify_code"; //$NON-NLS-1$
	
	private static final String REQUEST_SEQ = "request_seq"; //$NON-NLS-1$
	private static final String SERVICE_NAME = "service_name"; //$NON-NLS-1$
	
	/**
	 * Root element that wraps the whole request.
	 */
	private static final String ROOT = "operation_in"; //$NON-NLS-1$
	

	//==================================================
	
	/**
	 * 默认构造函数
	 */
	public BossResMgrProtocolConvertImp() {
		// The configuration lookup is created once per instance and used by every conversion and
		// by both recursive helpers.
		mgr = ServiceDescMgr.create();
	}
	
	
	/**
	 * On success, aRecord holds [result, error_msg, reqSeq] and aaRecord/aChildResult hold the
	 * parsed service_content data. A parse failure or any exception sets ERROR_CODE_6, and a
	 * result other than "0" sets ERROR_CODE_5.
	 */
	public Result convertExternToInnerData(String sServiceName, Object resultObj, String reqSeq) {
		
		mLogger.debug("begin calling convertExternToInnerData().....");
		
		Result result = new Result();

		try {
			// resultObj must be a byte array; any other type throws here and is reported as
			// ERROR_CODE_6 by the catch below.
			byte[] aRecv = (byte[]) resultObj;

			/**
			 * 取得服务的结果信息
			 */
			Bean_cc_service_result[] aServiceResult = mgr.getServiceResult(sServiceName);
			// Returns early only when both the result config and the reply bytes are missing. With
			// config but a null array, the loop below throws and the catch reports ERROR_CODE_6.
			if (aServiceResult == null && (aRecv == null || aRecv.length == 0)) {
				return result;
			}


			// The replacement declaration; the byte loop appends everything after the reply's
			// first '>' to it.
			String sXml = "<?xml version=\"1.0\" encoding=\"gb2312\"?>";

			/**
			 * 去掉原来返回给调用者的message中的<?xml...?>字符串，更换为GB2312格式,
			 * 由于可能返回message为二进制流，为了兼容中文，故采用取字节流的过滤方法
			 */
			for (int i = 0; i < aRecv.length; i++) {
				// 62 即 '>'
				if (aRecv[i] == 62) {
					// Only the bytes after the first '>' are kept, so the peer's own <?xml ...?>
					// declaration is dropped and the GB2312 declaration above takes its place. The
					// remainder is decoded as GB2312. If no '>' is found,
					// sXml stays as the bare declaration and the parse below decides the outcome.
					sXml = sXml + new String(aRecv, i + 1, aRecv.length - i - 1, "GB2312");

					// The guard avoids building the full message string when debug logging is off.
					if (mLogger.isDebugLevel()) {
						mLogger.debug("replace <?xml... message to GB2312");
						mLogger.debug("replaceed msg is[" + sXml + "]");
					}
					break;
				}
			}
			
			XmlParse xml = new XmlParse();
			// bGetXML returns false when the text cannot be parsed, and xml.ErrMsg then carries
			// the parser's reason into result_detail.
			if(!xml.bGetXML(sXml)){
				result.result_code = Error_desc.ERROR_CODE_6;
	            result.result_desc = Error_desc.getErrorDescByCode(result.result_code);
	            result.result_detail = result.result_desc + ",详细错误信息:" + xml.ErrMsg;
	            mLogger.error(result.result_detail);
	            return result;				
			}

			// Three fixed slots: the external result code, its error message and the caller's
			// request sequence.
			result.aRecord = new String[3];
			
			result.aRecord[0] = xml.sGetValueByName("result");			
            if (mLogger.isDebugLevel()) {
                mLogger.debug("get field named [result]'s value=[" + result.aRecord[0] + "]");              
            }
            
			result.aRecord[1] = xml.sGetValueByName("error_msg");
            if (mLogger.isDebugLevel()) {
                mLogger.debug("get field named [err_msg]'s value=[" + result.aRecord[1] + "]");              
            }
            
            //一定要加上请求的流水号
            result.aRecord[2] = reqSeq;
			
			//需要解析  service_content 里面的数据部分
            setResult(result,sServiceName,xml,null,-1);
			
            //返回结果不为0时表示外部系统处理失败
        	if(!result.aRecord[0].equals("0")){
        		// setResult has already run, so records parsed from a failed reply stay in the
        		// result. For example, result "1" with error_msg "busy" gives result_detail equal
        		// to the ERROR_CODE_5 description plus ":busy".
        		result.result_code = Error_desc.ERROR_CODE_5;
	            result.result_desc = Error_desc.getErrorDescByCode(result.result_code);
	            result.result_detail = result.result_desc + ":" + result.aRecord[1];
	            mLogger.error(result.result_detail);
	            return result;
        	}			

		} catch (Exception ex) {
			// Covers the cast, the GB2312 decoding, the parse and the equals check on a missing
			// result value.
			result.result_code = Error_desc.ERROR_CODE_6;
			result.result_desc = Error_desc.getErrorDescByCode(result.result_code);
			result.result_detail = result.result_desc + ",详细错误信息:" + ex.toString();
			mLogger.error("parse recv data fail", ex);
			return result;
		}

		return result;
	}
	
	/**
	 * Without a sequence, aRecord[2] is null.
	 */
	public Result convertExternToInnerData(String sServiceName, Object resultObj) {
		return convertExternToInnerData(sServiceName, resultObj, null);
	}	
	
	/**
	 * Returns the request as GB2312 bytes, an empty byte array when the service has neither input
	 * config nor data, or null when data is missing for a configured service or any step throws.
	 */
	public Object convertInnerToExternData(String sServiceName, Head head, Body body, String reqSeq) {
			
		mLogger.debug("begin calling convertInnerToExternData().....");

		try {
			/**
			 * 取得服务的输入信息
			 */
			Bean_cc_service_input[] aInput = mgr.getServiceInput(sServiceName);
            if (aInput == null) {
                mLogger.debug("service name [" + sServiceName + "]'s input config is null.");
            } else {
                mLogger.debug("service name [" + sServiceName + "]'s input config length is " + aInput.length);
            }			
            // A configured service with no body data builds no request and returns null.
            if (aInput != null && (body == null || body.getBody() == null)) {            
				mLogger.debug("body or body.getBody() is null.");
				return null;
			}
			// With no config and no data, an empty byte array is returned instead of null. With no
			// config but data present, the request is still built and each service_content stays
			// empty.
			if (aInput == null && (body == null || body.getBody() == null)) {
				String sResult ="";
				return sResult.getBytes();
			}
            
			//取得服务的信息
            Bean_cc_service_info serviceInfo = mgr.getServiceInfo(sServiceName);
			//From Head 
            OperDealEnv env = null;
            // Any failure here, such as a null head, an empty head array or a head element of
            // another type, leaves env null. The header then takes sysfunc_id from the service
            // config and omits operator_env.
            try {
			    env = (OperDealEnv) head.getHead()[0];
            } catch (Exception ex) {
                env = null;
                mLogger.error("Get the OperDealEnv obj from head exception",ex);
            }
			//构造请求报文
			StringBuffer sbInput = new StringBuffer();
			
			// The declared encoding matches the getBytes("GB2312") call at the end.
			sbInput.append("<?xml version=\"1.0\" encoding=\"GB2312\"?>");
			// serviceInfo is dereferenced in the appends that follow; a service without info
			// config throws there, and the outer catch returns null.
			sbInput.append("<").append(ROOT).append(">");

			//服务名称，主要是根据service_name 来获取相应的服务信息
			sbInput.append("<").append(SERVICE_NAME).append(">").append(serviceInfo.extern_name).append("</").append(SERVICE_NAME).append(">");
			//请求的流水号
			sbInput.append("<").append(REQUEST_SEQ).append(">").append(formatStr(reqSeq)).append("</").append(REQUEST_SEQ).append(">");  			
			//	SysFuncId
			sbInput.append("<").append(SYS_FUNC_ID).append(">"); 	
            // The operator's function id takes precedence over the configured extern_function_id.
            if ( env != null )
                sbInput.append(env.getFunctionId());
            else
                sbInput.append(serviceInfo.extern_function_id);
            sbInput.append("</").append(SYS_FUNC_ID).append(">"); 
          
            //	SysClassic
			sbInput.append("<").append(REQUEST_SOURCE).append(">").append(CCMS_SYS_ID).append("</").append(REQUEST_SOURCE).append(">");    

            //	Time
            sbInput.append("<").append(REQUEST_TIME).append(">").append(DateTime.format("yyyyMMddHHmmss", new Date())).append("</").append(REQUEST_TIME).append(">");
          
            
            //	Priority
          	sbInput.append("<").append(PRIORITY).append(">").append("5").append("</").append(PRIORITY).append(">");
          	
          	mLogger.debug("get operator info....");

          	
        	//获取操作用户的环境信息
          	if ( env != null ) {
				// Header and operator values are appended as they are; only service_content leaf
				// values go through escapeXml.
				sbInput.append("<").append(OPERATOR_ENV).append(">"); 
					sbInput.append("<").append(OPERATOR_ID).append(">").append(env.getOperId()).append("</").append(OPERATOR_ID).append(">"); 
					sbInput.append("<").append(OPR_ORGAN_ID).append(">").append(env.getOrganId()).append("</").append(OPR_ORGAN_ID).append(">"); 
					sbInput.append("<").append(OPR_ORGAN_LEVEL).append(">").append(env.getOrganLevel()).append("</").append(OPR_ORGAN_LEVEL).append(">");
					sbInput.append("<").append(OPR_HOME_CITY).append(">").append(env.getHomeCityId()).append("</").append(OPR_HOME_CITY).append(">");
					sbInput.append("<").append(OPR_HOME_COUNTY).append(">").append(env.getHomeCountyId()).append("</").append(OPR_HOME_COUNTY).append(">");
				sbInput.append("</").append(OPERATOR_ENV).append(">"); 
          	}
            
            //每行输入数据生成一个service_content节点
            if ( body.getBody() != null) {
	            // One service_content is written per body row, and the row index tells
	            // setInputParam which row to read. A body with 2 rows gives two service_content
	            // elements.
	            for (int i = 0; i < body.getBody().length; i++ ) {
	            	sbInput.append("<").append(SERVICE_CONTENT).append(">"); 
		            setInputParam(aInput,body,sbInput,i);
					sbInput.append("</").append(SERVICE_CONTENT).append(">"); 
	            }            	
            } else {
            	sbInput.append("<").append(SERVICE_CONTENT).append(">"); 
            	setInputParam(aInput,body,sbInput,-1);
				sbInput.append("</").append(SERVICE_CONTENT).append(">");             	
            }            
            
            sbInput.append("</").append(ROOT).append(">");

			// String.getBytes replaces characters that GB2312 cannot encode with the charset's
			// replacement byte.
			return ((new String(sbInput)).getBytes("GB2312"));

		} catch (Exception ex) {

			// Failures in setInputParam are rethrown to here, so a partly built request is never
			// returned.
			mLogger.error("convertInnerToExternData() Error", ex);
			return null;
		}

	}
	
	/**
	 * A null sequence is written as an empty request_seq element through formatStr.
	 */
	public Object convertInnerToExternData(String sServiceName, Head head, Body body) {
		return convertInnerToExternData(sServiceName, head, body, null);
	}	
    
//	==============================================
	
	/**
	 * Formatter函数,遇到空值返回""
	 */
	private String formatStr(String str) {
		// Lets null values be written as empty element text.
		if (str == null) {
			return "";
		} else {
			return str;
		}
	}
	
	/**
	 * 对节点文本中的XML特殊字符进行转义
	 */
	private String escapeXml(String str) {
		// str must be non-null; the only caller passes formatStr output. For example, "a<b"
		// becomes "a&lt;b".
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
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
	 * 设置输入参数
	 * 注意： node path is not check !!!
	 * @param aInput
	 * @param body
	 * @param sbInput
	 * @param po
	 */
	private void setInputParam(Bean_cc_service_input[] aInput, Body body, StringBuffer sbInput, int po ) throws Exception {
		// Walks the input config in order: leaf inputs write column i of row po, and node inputs
		// take the next attached Body and recurse with the child config.
		try {
			String[][] aaData = body.getBody();

			// Each node-type input uses up exactly one attached body, whether or not it is
			// rendered, so later node inputs stay paired with their bodies.
			int iAttachBodyNum = 0; //必须按照次序取得
			// With no config or no data, nothing is written, which leaves the surrounding element
			// empty.
			if (aInput == null || aaData == null || aInput.length == 0) { //没有配置入参//没有实际传入参数
				return;
			}			
			// -1 means the body has a single row of interest, so row 0 is used.
			if (po == -1)
				po = 0;
			mLogger.debug("input param length:[" + aInput.length + "]");
					
			for (int i = 0; i < aInput.length; i++) {

				String input_type = aInput[i].input_type;

				mLogger.debug("input param named:[" + aInput[i].code+ "] and input_type=["+ input_type +  "]");

				if ( input_type != null && (input_type.equals("SINGLE_NODE") 
					|| input_type.equals("MULTI_NODE"))) {
					//如果是SINGLE_NODE和MULTI_NODE类型,则遍历child_input
					
					String sChildServiceName = aInput[i].child_input;					
					// Every attached object must be a Body; a null attach array or another type
					// throws and propagates to the caller.
					Object[] aObject = body.getAttachBody();
					Body[] aBody = new Body[aObject.length];
					for(int x = 0; x < aBody.length; x++) {
						aBody[x] = (Body)aObject[x];
					}
					
					Body childBody = null;					
					// The child config may be null; the recursive call then writes nothing inside
					// the child element.
					Bean_cc_service_input[] aChildInput = mgr.getServiceInput(sChildServiceName);

					//遍历服务的所有的子节点, 其中包含了子子节点的处理

					mLogger.debug("set input param named:" + aInput[i].code + " and include child input named ["+sChildServiceName+"]");

					// When child_input is empty, no child is rendered. A SINGLE_NODE still gets an
					// empty element below, and the attached-body slot is still used up. Reaching a
					// named child after the attached bodies run out throws an index exception.
					if(sChildServiceName == null || sChildServiceName.trim().length() == 0) {
					} else if(aBody == null || aBody[iAttachBodyNum] == null) { 
					} else {
						childBody = aBody[iAttachBodyNum];
						iAttachBodyNum++;
						
						// MULTI_NODE writes one element per child row, passing row j down. A child
						// body with 3 rows gives three <code> elements.
						if(input_type.equals("MULTI_NODE")) { //如果是多个子节点
							
							String[][] aaChildData = childBody.getBody();							
							for (int j = 0; j < aaChildData.length; j++) {//获取服务的所有子节点数据
								sbInput.append("<").append(aInput[i].code).append(">");
								setInputParam(aChildInput, childBody, sbInput, j);
								sbInput.append("</").append(aInput[i].code).append(">"); 
							}
						} 
						// SINGLE_NODE writes a single element from the child's row 0.
						if(input_type.equals("SINGLE_NODE")) {
							sbInput.append("<").append(aInput[i].code).append(">");
							setInputParam(aChildInput, childBody, sbInput, -1);
							sbInput.append("</").append(aInput[i].code).append(">"); 
						}
					}
					
					// Keeps the attached-body count aligned for a skipped child. Only SINGLE_NODE
					// writes a placeholder element; MULTI_NODE writes nothing.
					if(childBody == null) {
						iAttachBodyNum++;
						if(input_type.equals("SINGLE_NODE")) {
							sbInput.append("<").append(aInput[i].code).append(">");
							sbInput.append("</").append(aInput[i].code).append(">");
						}
					}					
					
				} else {
					// The column index equals the config index, node inputs included, so config
					// [a, SINGLE b, c] reads c from aaData[po][2]. A row shorter than the config
					// throws an index exception.
					sbInput.append("<").append(aInput[i].code).append(">"); 
					sbInput.append(escapeXml(formatStr(aaData[po][i])));
					sbInput.append("</").append(aInput[i].code).append(">"); 
					mLogger.debug("set input param named:" + aInput[i].code + " and value=[" + aaData[po][i] + "]");
				}
	 		}			
		} catch(Exception ex) {
			// Errors are logged and passed on, so the caller sends no truncated message.
			mLogger.error("setInputParam() Error", ex);
			throw ex;
		}		
	}
	
	/**
	 * 解析配置解析报文和返回结果信息
	 * 注意： node path is not check !!!
	 * @param result
	 * @param ServiceName
	 * @param xml
	 * @param last_node
	 * @param curr_row
	 */
	private void setResult(Result result, String ServiceName, XmlParse xml, String last_node, int curr_row) {
		
		// With curr_row -1, every row is filled at once from the j-th occurrence of each code.
		// Otherwise one row is filled from the position the caller set with setCursor. Node
		// columns then recurse into child Results in aChildResult.
		try {
			
			// Once a Result records an error, later calls on it do nothing. This also stops the
			// remaining rows of a MULTI_NODE child that share that Result.
			if(result == null || result.result_code != 0) {
				if(result != null) {
					mLogger.debug("result.result_code=" + result.result_code);
				}
				return;
			}
			
			// Filled row by row, each row's node columns index children of its own, after those of
			// the rows before.
			int iChildBase = result.aChildResult == null ? 0 : result.aChildResult.length;
			int iChildNum = iChildBase;
			// Without result config, aaRecord stays as it is and no children are built.
			Bean_cc_service_result[] aServiceResult = mgr.getServiceResult(ServiceName);
			if(aServiceResult == null || aServiceResult.length == 0) {
				if(aServiceResult != null) {
					mLogger.debug("aServiceResult.length=" + aServiceResult.length);
				} else{
					mLogger.debug("Service Named[" + ServiceName + "] result param config is==null");
				}
				return;
			}
			
			// The number of rows is the number of occurrences of the first configured code. For
			// example, three <a> elements give three rows.
			int iNum = xml.GetNameNum(aServiceResult[0].code);
			// aaRecord is allocated only on the first call. A MULTI_NODE parent preallocates it,
			// so the per-row calls all write into one shared array.
			if(result.aaRecord == null) {
				result.actual_num = iNum;
				result.record_num = iNum;
				result.aaRecord = new String[iNum][aServiceResult.length];
			}
			mLogger.debug("result.aaRecord length=" + iNum + "===Service named [" + ServiceName + "] result param length=["+aServiceResult.length+"]");
			
			for (int i = 0; i<aServiceResult.length; i++) {
				
				String resultType = aServiceResult[i].result_type;
				String code = aServiceResult[i].code;
				
				if(resultType != null && (resultType.equals("SINGLE_NODE") || resultType.equals("MULTI_NODE"))) {									
					
					for(int j = 0; j < result.aaRecord.length; j++) {
						// Node-type columns hold the child's index into aChildResult as a string,
						// not a value. For example, with config [a, SINGLE b, c, MULTI d], every
						// row gets "0" in column b and "1" in column d, and aChildResult has
						// length 2. Row by row, only its own row is written.
						if(curr_row == -1 || j == curr_row)
							result.aaRecord[j][i] = Integer.toString(iChildNum); //子结果的下标
					}
					// Each node column takes the next child index.
					iChildNum++;
				} else {
					if(curr_row == -1) {
						for(int j = 0; j < result.aaRecord.length; j++) {
							// With curr_row -1, row j gets the j-th occurrence under the
							// current cursor.
							result.aaRecord[j][i] = xml.sGetValueByName(code, j);
							mLogger.debug("result param ["+code+"] result value=[" + result.aaRecord[j][i] + "] and result_type=[" + resultType + "]");
						}
					} else {
						// In row mode the first match is read, which relies on the cursor having
						// been moved to this row's occurrence at the setCursor call in the
						// MULTI_NODE branch.
						result.aaRecord[curr_row][i] = xml.sGetValueByName(code);
						mLogger.debug("result param ["+code+"] result value=[" + result.aaRecord[curr_row][i] + "] and result_type=[" + resultType + "]");
					}
				}
			}			
			// No node columns means there are no children to build.
			if(iChildNum <= iChildBase) {
				return;
			}
			
			// Grows the array while keeping earlier rows' children. With child config [x, SINGLE
			// y], the row 0 call stores "0" and creates length 1. The row 1 call starts at base 1,
			// stores "1" and grows to length 2.
			result.aChildResult = iChildBase == 0 ? new Result[iChildNum] : Arrays.copyOf(result.aChildResult, iChildNum);
			// Reset so this second pass assigns children in the same order as the indices written
			// in the first pass.
			iChildNum = iChildBase;
			
			for(int i = 0; i < aServiceResult.length; i++) {
												
				String resultType = aServiceResult[i].result_type;
				String code = aServiceResult[i].code;																						
				if(resultType == null || (!resultType.equals("SINGLE_NODE") && !resultType.equals("MULTI_NODE")) ) {
					continue;
				}									
				
				Result childResult = new Result();
				result.aChildResult[iChildNum] = childResult;
				iChildNum++;

				String sNewChildName = aServiceResult[i].child_result;
                
				// The path of ancestor codes, joined by "|", for example "a|b" for node b inside
				// a; it scopes the cursor for nested lookups.
				if( last_node == null ) {
                    last_node = "";
                }
				String newLast_node = aServiceResult[i].code;
				
				if ( last_node.length() > 0 ) {
					newLast_node = last_node + "|" + newLast_node;
				}
				
				if(resultType.equals("SINGLE_NODE")) {
					mLogger.debug("result param ["+code+"] include child result[" +sNewChildName+"] and type is SINGLE_NODE");							
					// Points at the first occurrence of the path before filling the child in
					// all-rows mode.
					xml.setCursor(newLast_node,0);
					setResult(childResult, sNewChildName, xml, newLast_node, -1);
				}					
				
				if(resultType.equals("MULTI_NODE")) {
					mLogger.debug("result param ["+code+"] include child result[" +sNewChildName+"] and type is MULTI_NODE");
					
					// The child Result is preallocated with one row per occurrence so that each
					// per-row call fills its own row. With no occurrences or no child config,
					// aaRecord stays null.
					int iMutiNodeNum = xml.GetNameNum(aServiceResult[i].code);
					Bean_cc_service_result[] aChildServiceResult = mgr.getServiceResult(sNewChildName);
					
					if(iMutiNodeNum > 0 && aChildServiceResult != null && aChildServiceResult.length >0) {
						childResult.aaRecord = new String[iMutiNodeNum][aChildServiceResult.length];
						childResult.actual_num = childResult.record_num = iMutiNodeNum;
					}
					// Each row moves the cursor to the j-th occurrence, then fills row j in row
					// mode.
					for(int j = 0; j < iMutiNodeNum; j++) {
						xml.setCursor(newLast_node,j);
						setResult(childResult, sNewChildName, xml, newLast_node, j);
					}
				}																
			}		
			
		} catch (Exception ex) {
			// The error is recorded on the Result being filled, which may be a child, and is not
			// rethrown to convertExternToInnerData.
			ex.printStackTrace();
			result.result_code = Error_desc.ERROR_CODE_6;
            result.result_desc = Error_desc.getErrorDescByCode(result.result_code);
            result.result_detail = result.result_desc + ",详细错误信息:" + ex.toString();
            mLogger.error(result.result_desc, ex);
		}
				
	}

} //end class
