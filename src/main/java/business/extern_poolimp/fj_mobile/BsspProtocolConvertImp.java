/*
 * Converts between internal Head/Body data and the GB2312 XML messages of an external platform,
 * using per-service input and result definitions fetched from the service config manager. On the
 * way out, convertInnerToExternData writes a fixed header (verify code, function id, process code,
 * accept info, source, time). setInputParam then walks the input definitions to emit the content,
 * after setObjHomeCity may fill a blank home city, and recurses into attached bodies for nested
 * nodes. On the way back, convertExternToInnerData swaps the reply's declaration for a GB2312 one
 * and reads the response status, and setResult walks the result definitions to fill row data and a
 * tree of child results. Outbound failures yield null, while inbound parse or runtime failures set
 * ERROR_CODE_6 on the returned Result.
 */
package business.extern_poolimp.fj_mobile;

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
import business.extern_poolimp.HlrInfoImp;
import business.sys.OperDealEnv;

import java.util.Arrays;
import java.util.Date;

public class BsspProtocolConvertImp extends ProtocolConvert {
	/**
	 * Sent as the value of request_source in every request.
	 */
	protected static final String CCMS_SYS_ID = "201028";

	/**
	 * From here to SERVICE_CONTENT these are element names of the request document, except
	 * ACCEPT_PROVINCE_ID, which is written as the accept_province value.
	 */
	protected static final String ROOT = "operation_in";

	protected static final String VERIFY_CODE = "verify_code";

	protected static final String SYS_FUNC_ID = "sysfunc_id";

	protected static final String PROCESS_CODE = "process_code";

	protected static final String ACCEPT_INFO = "accept_info";

	protected static final String ACCEPT_CITY = "accept_city";

	protected static final String ACCEPT_ORG_ID = "accept_org_id";

	protected static final String ACCEPT_PROVINCE = "accept_province";

	protected static final String ACCEPT_PROVINCE_ID = "5910";

	protected static final String REQUEST_SOURCE = "request_source";

	protected static final String REQUEST_TIME = "request_time";

	protected static final String SERVICE_CONTENT = "content";

	protected static SimpleLogger mLogger = SimpleLogger.getInitLogger(BsspProtocolConvertImp.class);

	/**
	 * Each conversion looks up a service's input list, result list or service info by service name
	 * through this manager.
	 */
	private ServiceDescMgr mgr = ServiceDescMgr.create();

	/**
	 * resultObj must be a byte[]; any other type throws inside the try and ends as ERROR_CODE_6.
	 * On success aRecord holds [0] resp_code, [1] resp_desc, [2] resp_result, [3] accept_id.
	 */
	public Result convertExternToInnerData(String sServiceName, Object resultObj) {
		mLogger.debug("begin calling convertExternToInnerData().....");
		Result result = new Result();
		try {
			byte[] aRecv = (byte[]) resultObj;
			// 取得服务对应的返回参数列表
			Bean_cc_service_result[] aServiceResult = mgr.getServiceResult(sServiceName);
			if (aServiceResult == null && (aRecv == null || aRecv.length == 0)) {
				// 不需要返回任何结果,接口只有执行结果
				return result;
			}
			// The reply's bytes up to and including the first '>' are dropped and the rest is
			// decoded as GB2312, e.g. "<?xml version=\"1.0\"?><r>..." becomes this declaration
			// followed by "<r>...". If no '>' occurs, sXml stays just the declaration.
			String sXml = "<?xml version=\"1.0\" encoding=\"gb2312\"?>";
			for (int i = 0; i < aRecv.length; i++) {
				if (aRecv[i] == '>') {
					sXml = sXml + new String(aRecv, i + 1, aRecv.length - i - 1, "GB2312");
					if (mLogger.isDebugLevel()) {
						mLogger.debug("replace <?xml... message to GB2312");
						mLogger.debug("replaceed msg is[" + sXml + "]");
					}
					break;
				}
			}
			// 去掉原报文的XML声明，统一换成GB2312的声明
			XmlParse xml = new XmlParse();
			if (!xml.bGetXML(sXml)) {
				result.result_code = Error_desc.ERROR_CODE_6;
				result.result_desc = Error_desc.getErrorDescByCode(result.result_code);
				result.result_detail = result.result_desc + ",详细错误信息:" + xml.ErrMsg;
				mLogger.error(result.result_detail);
				return result;
			}
			// Read before any cursor is set, so it is searched in the whole document rather than
			// under response.
			String sAcceptId = xml.sGetValueByName("accept_id");
			result.aRecord = new String[4];
			xml.setCursor("response", 0);
			result.aRecord[0] = xml.sGetValueByName("resp_code");
			if (mLogger.isDebugLevel()) {
				mLogger.debug("get field named [resp_code]'s value=[" + result.aRecord[0] + "]");
			}
			result.aRecord[1] = xml.sGetValueByName("resp_desc");
			if (mLogger.isDebugLevel()) {
				mLogger.debug("get field named [resp_desc]'s value=[" + result.aRecord[1] + "]");
			}
			result.aRecord[2] = xml.sGetValueByName("resp_result");
			if (mLogger.isDebugLevel()) {
				mLogger.debug("get field named [resp_result]'s value=[" + result.aRecord[2] + "]");
			}
			// A resp_result of "0" with a blank resp_code counts as success, so the parseInt check
			// below sees "0" instead of failing.
			if (result.aRecord[2] != null && result.aRecord[2].equals("0")
					&& (result.aRecord[0] == null || result.aRecord[0].trim().length() == 0)) {
				result.aRecord[0] = "0";
			}
			result.aRecord[3] = sAcceptId;
			xml.setCursor("content", 0);
			// Rows are filled before the status check, so a failed reply still carries whatever
			// data it had; only result_code and the descriptions are set below.
			setResult(result, sServiceName, xml, "content", -1);
			// A null or non-numeric resp_code throws NumberFormatException here, which the catch
			// turns into ERROR_CODE_6.
			if (Integer.parseInt(result.aRecord[0]) != 0) {
				result.result_code = Integer.parseInt(result.aRecord[0]);
				result.result_desc = result.aRecord[1];
				result.result_detail = "BSSP平台返回错误,错误类型[" + result.aRecord[2] + "]:[" + result.aRecord[0] + "]"
						+ result.aRecord[1];
				mLogger.error(result.result_detail);
				return result;
			}
		} catch (Exception ex) {
			result.result_code = Error_desc.ERROR_CODE_6;
			result.result_desc = Error_desc.getErrorDescByCode(result.result_code);
			result.result_detail = result.result_desc + ",详细错误信息:" + ex.toString();
			mLogger.error("parse recv data fail", ex);
		}
		return result;
	}

	/**
	 * Returns the request as GB2312 bytes. It returns null when input definitions exist but the
	 * body has no data, and an empty array when neither exists. With no definitions but a body, it
	 * still builds a request whose content is empty, because setInputParam returns at once on a
	 * null definition list.
	 */
	public Object convertInnerToExternData(String sServiceName, Head head, Body body) {
		mLogger.debug("begin calling convertInnerToExternData().....");
		try {
			Bean_cc_service_input[] aInput = mgr.getServiceInput(sServiceName);
			if (aInput == null) {
				mLogger.debug("service name [" + sServiceName + "]'s input config is null.");
			} else {
				mLogger.debug("service name [" + sServiceName + "]'s input config length is " + aInput.length);
			}
			if (aInput != null && (body == null || body.getBody() == null)) {
				mLogger.debug("body or body.getBody() is null.");
				return null;
			} else if (aInput == null && (body == null || body.getBody() == null)) {
				// 不需要输入参数
				String sResult = "";
				return sResult.getBytes();
			}
			// serviceInfo is dereferenced for process_code on every path, so a missing info ends
			// in the catch with a null return.
			Bean_cc_service_info serviceInfo = mgr.getServiceInfo(sServiceName);
			OperDealEnv env = null;
			// The head's first element must be the OperDealEnv. If it is absent or of another
			// type, env stays null: verify_code is written empty, sysfunc_id falls back to
			// extern_key, and accept_info is omitted.
			try {
				env = (OperDealEnv) head.getHead()[0];// 取得操作员的信息
			} catch (Exception ex) {
				env = null;
				mLogger.error("Get the OperDealEnv obj from head exception", ex);
			}
			StringBuffer sbInput = new StringBuffer();
			sbInput.append("<?xml version=\"1.0\" encoding=\"GB2312\"?>");
			sbInput.append("<" + ROOT + ">");
			sbInput.append("<" + VERIFY_CODE + ">" + formatStr(env == null ? null : env.getVerifyCode()) + "</"
					+ VERIFY_CODE + ">");
			sbInput.append("<" + SYS_FUNC_ID + ">");
			if (env != null && env.getFunctionId() != null && env.getFunctionId().trim().length() > 0) {
				sbInput.append(formatStr(env.getFunctionId()));
			} else {
				sbInput.append(formatStr(serviceInfo.extern_key));
			}
			sbInput.append("</" + SYS_FUNC_ID + ">");
			sbInput.append("<" + PROCESS_CODE + ">" + formatStr(serviceInfo.extern_name) + "</" + PROCESS_CODE + ">");
			if (env != null) {
				sbInput.append("<" + ACCEPT_INFO + ">");
				sbInput.append("<" + ACCEPT_CITY + ">" + formatStr(env.getHomeCityId()) + "</" + ACCEPT_CITY + ">");
				sbInput.append("<" + ACCEPT_ORG_ID + ">" + formatStr(env.getOrganId()) + "</" + ACCEPT_ORG_ID + ">");
				sbInput.append("<" + ACCEPT_PROVINCE + ">" + ACCEPT_PROVINCE_ID + "</" + ACCEPT_PROVINCE + ">");
				sbInput.append("</" + ACCEPT_INFO + ">");
			}
			sbInput.append("<" + REQUEST_SOURCE + ">" + CCMS_SYS_ID + "</" + REQUEST_SOURCE + ">");
			sbInput.append("<" + REQUEST_TIME + ">" + DateTime.format("yyyyMMddHHmmss", new Date()) + "</"
					+ REQUEST_TIME + ">");
			sbInput.append("<" + SERVICE_CONTENT + ">");
			// po -1 makes setInputParam read row 0 of the body. An exception it rethrows lands in
			// the catch below, so a half-built request is never returned.
			setInputParam(aInput, body, sbInput, -1);
			sbInput.append("</" + SERVICE_CONTENT + ">");
			sbInput.append("</" + ROOT + ">");
			return (new String(sbInput)).getBytes("GB2312");
		} catch (Exception ex) {
			mLogger.error("convertInnerToExternData() Error", ex);
			return null;
		}
	}

	/**
	 * null is written as empty element content rather than the text "null".
	 */
	protected String formatStr(String str) {
		if (str == null)
			return "";
		else
			return escapeXml(str);
	}

	/**
	 * Escapes the five XML special characters, e.g. "a<b&'c" becomes "a&lt;b&amp;&apos;c".
	 */
	private static String escapeXml(String str) {
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Appends one element per input definition, in config order, taking plain values from row po
	 * of the body where column i pairs with definition i; po -1 means row 0. Nested node
	 * definitions draw their data from the body's attached bodies and recurse with the child's own
	 * definitions.
	 */
	protected void setInputParam(Bean_cc_service_input[] aInput, Body body, StringBuffer sbInput, int po) throws Exception {
		try {
			String[][] aaData = body.getBody();
			// Advanced once per node definition, even when that node is skipped, so the k-th node
			// definition always takes attachment k. For example, with definitions [a, b(node), c,
			// d(node)], b takes attachment 0 and d takes attachment 1.
			int iAttachBodyNum = 0;
			if (aInput == null || aaData == null || aInput.length == 0)
				return;
			// setObjHomeCity writes into the same aaData row that the loop reads below, so a
			// filled-in home city is emitted.
			if (po == -1)
				po = 0;
			// 自动填入对象的归属地
			setObjHomeCity(aInput, aaData, po);
			mLogger.debug("input param length:[" + aInput.length + "]");
			for (int i = 0; i < aInput.length; i++) {
				String input_type = aInput[i].input_type;
				mLogger.debug("input param named:[" + aInput[i].code + "] and input_type=[" + input_type + "]");
				if (input_type != null && (input_type.equals("SINGLE_NODE")
						|| input_type.equals("MULTI_NODE"))) {
					String sChildServiceName = aInput[i].child_input;
					// 子请求
					Object[] aObject = body.getAttachBody();
					// Every attachment must be a Body; any other object throws a
					// ClassCastException, which is rethrown.
					Body[] aBody = new Body[aObject.length];
					for (int x = 0; x < aBody.length; x++) {
						aBody[x] = (Body) aObject[x];
					}
					Body childBody = null;
					Bean_cc_service_input[] aChildInput = mgr.getServiceInput(sChildServiceName);
					mLogger.debug("set input param named:" + aInput[i].code + " and include child input named [" + sChildServiceName +"]");
					// The attachment slot is still consumed here: SINGLE_NODE writes an empty
					// element and MULTI_NODE writes nothing.
					if (sChildServiceName == null || sChildServiceName.trim().length() == 0 || aBody == null
							|| aBody[iAttachBodyNum] == null) { // 如果配置了子结点，但是没有传入子结点的对象
						iAttachBodyNum++;
						if (input_type.equals("SINGLE_NODE")) {
							sbInput.append("<" + aInput[i].code + ">");
							sbInput.append("</" + aInput[i].code + ">");
						}
						continue;
					}
					childBody = aBody[iAttachBodyNum];
					iAttachBodyNum++;
					// Writes one element per row of the child body, each filled from row j. For
					// example, a child with 2 rows gives <code>row0</code><code>row1</code>; any
					// nodes nested inside use the child body's own attachments.
					if (input_type.equals("MULTI_NODE")) { // 多个节点
						String[][] aaChildData = childBody.getBody();
						for (int j = 0; j < aaChildData.length; j++) {
							sbInput.append("<" + aInput[i].code + ">");
							setInputParam(aChildInput, childBody, sbInput, j);
							sbInput.append("</" + aInput[i].code + ">");
						}
					}
					// Writes a single element filled from row 0 of the child body.
					if (input_type.equals("SINGLE_NODE")) { // 单个节点
						sbInput.append("<" + aInput[i].code + ">");
						setInputParam(aChildInput, childBody, sbInput, -1);
						sbInput.append("</" + aInput[i].code + ">");
					}
				} else {
					// The data row must have a column for every definition index; a shorter row
					// throws, which is rethrown, and the request becomes null.
					sbInput.append("<" + aInput[i].code + ">");
					sbInput.append(formatStr(aaData[po][i]));
					sbInput.append("</" + aInput[i].code + ">");
					mLogger.debug("set input param named:" + aInput[i].code + " and value=[" + aaData[po][i] + "]");
				}
			}

		} catch (Exception ex) {
			// passed on, so that no partial request is sent
			mLogger.error("setInputParam() Error", ex);
			throw ex;
		}
	}

	/**
	 * Sets obj_home_city to the area code that HlrInfoImp gives for obj_id. This happens only when
	 * all three definitions exist (codes matched ignoring case), obj_type is exactly "0", obj_id
	 * is non-blank and obj_home_city is blank. Scanning stops at the first field that fails its
	 * condition, and exceptions are logged and swallowed so the request is still built.
	 */
	private void setObjHomeCity(Bean_cc_service_input[] aInput, String[][] aaData, int po) {
		String NODE_OBJ_TYPE = "obj_type";
		String NODE_OBJ_ID = "obj_id";
		String NODE_OBJ_HOME_CITY = "obj_home_city";
		int iObjType = -1;
		int iObjId = -1;
		int iObjHomeCity = -1;
		try {
			if (aInput == null || aaData == null || aInput.length == 0) {
				mLogger.info("aInput == null || aaData == null || aInput.length == 0");
				return;
			}
			if (po < 0 || po > aaData.length) {
				mLogger.info("po < 0 || po > aaData.length");
				return;
			}
			// Only row 0's shape is checked: its column count must equal the number of
			// definitions.
			if (aaData[0] == null || aaData[0].length != aInput.length) {
				mLogger.info("aaData[0]==null || aaData[0].length!=aInput.length");
				return;
			}
			for (int i = 0; i < aInput.length; i++) {
				if (NODE_OBJ_TYPE.equalsIgnoreCase(aInput[i].code)) {
					iObjType = i;
					if (!"0".equals(aaData[po][i])) {
						return;
					}
				} else if (NODE_OBJ_ID.equalsIgnoreCase(aInput[i].code)) {
					iObjId = i;
					if (aaData[po][i] == null || aaData[po][i].trim().length() == 0) {
						return;
					}
				} else if (NODE_OBJ_HOME_CITY.equalsIgnoreCase(aInput[i].code)) {
					iObjHomeCity = i;
					if (aaData[po][i] != null && aaData[po][i].trim().length() > 0) {
						return;
					}
				}
			}
			if (iObjType == -1 || iObjId == -1 || iObjHomeCity == -1) {
				mLogger.debug("obj_type,obj_id,obj_home_city三个节点中至少有一个不存在");
				return;
			}
			// The value is written in place into the data array, where setInputParam then reads it
			// for the request.
			aaData[po][iObjHomeCity] = HlrInfoImp.create().getAreaCode(aaData[po][iObjId]);
		} catch (Exception ex) {
			mLogger.error("setObjHomeCity() catch Exception", ex);
		}

	}

	/**
	 * Fills result from the XML under the cursor using ServiceName's result definitions. With
	 * curr_row -1 it fills every row, taking the j-th occurrence of each plain field for row j;
	 * otherwise it fills only row curr_row from the cursor the caller set. Node columns get an
	 * index into aChildResult, and child results are filled recursively with last_node extended by
	 * the node's code.
	 */
	protected void setResult(Result result, String ServiceName, XmlParse xml, String last_node, int curr_row) {
		try {
			// A result already in error is left as is, so after one row of a MULTI_NODE child
			// fails, the child's later rows are skipped.
			if (result == null || result.result_code != 0) {
				if (result != null) {
					mLogger.debug("result.result_code=" + result.result_code);
				}
				return;
			}
			// Filled row by row, each row's node columns index children of its own, after those of
			// the rows before.
			int iChildBase = result.aChildResult == null ? 0 : result.aChildResult.length;
			int iChildNum = iChildBase;
			// 获取服务对应的结果返回定义信息
			Bean_cc_service_result[] aServiceResult = mgr.getServiceResult(ServiceName);
			if (aServiceResult == null || aServiceResult.length == 0) {
				if (aServiceResult != null) {
					mLogger.debug("aServiceResult.length=" + aServiceResult.length);
				} else {
					mLogger.debug("Service Named[" + ServiceName + "] result param config is==null");
				}
				return;
			}
			// The row count is the number of occurrences of the first defined field, e.g. three
			// such nodes give three rows. Allocation happens only when aaRecord is null, so
			// per-row calls on a MULTI_NODE child reuse the array its parent preallocated.
			int iNum = xml.GetNameNum(aServiceResult[0].code);
			if (result.aaRecord == null) {
				result.actual_num = iNum;
				result.record_num = iNum;
				result.aaRecord = new String[iNum][aServiceResult.length];
			}
			mLogger.debug("result.aaRecord length=" + iNum + "===Service named [" + ServiceName
					+ "] result param length=[" + aServiceResult.length + "]");
			for (int i = 0; i < aServiceResult.length; i++) {
				String resultType = aServiceResult[i].result_type;
				String code = aServiceResult[i].code;
				if (resultType != null && (resultType.equals("SINGLE_NODE")
						|| resultType.equals("MULTI_NODE"))) {
					for (int j = 0; j < result.aaRecord.length; j++) {
						// Child columns store the index into aChildResult, e.g. the second nested
						// node in the config stores "1"; row by row, only in its own row.
						if (curr_row == -1 || j == curr_row)
							result.aaRecord[j][i] = Integer.toString(iChildNum); // 保存子请求结果的序号
					}
					iChildNum++;
				} else {
					if (curr_row == -1) {
						for (int j = 0; j < result.aaRecord.length; j++) {
							result.aaRecord[j][i] = xml.sGetValueByName(code, j);
							mLogger.debug("result param [" + code + "] result value=[" + result.aaRecord[j][i]
									+ "] and result_type=[" + resultType + "]");
						}
					} else {
						result.aaRecord[curr_row][i] = xml.sGetValueByName(code);
						mLogger.debug("result param [" + code + "] result value=[" + result.aaRecord[curr_row][i]
								+ "] and result_type=[" + resultType + "]");
					}
				}
			}
			if (iChildNum > iChildBase) {
				// Existing children are kept and the array is grown for the new ones. The second
				// pass visits definitions in the same order as the first, so the child created at
				// index k matches the "k" stored above; e.g. with base 2 and two node definitions
				// it creates aChildResult[2] and [3].
				result.aChildResult = iChildBase == 0 ? new Result[iChildNum] : Arrays.copyOf(result.aChildResult, iChildNum);
				iChildNum = iChildBase;
				for (int i = 0; i < aServiceResult.length; i++) {
					String resultType = aServiceResult[i].result_type;
					String code = aServiceResult[i].code;
					if (resultType != null && (resultType.equals("SINGLE_NODE")
							|| resultType.equals("MULTI_NODE"))) {
						Result childResult = new Result();
						result.aChildResult[iChildNum] = childResult;
						iChildNum++;
						String sNewChildName = aServiceResult[i].child_result;
						if (last_node == null)
							last_node = "";
						// The cursor path joins node codes with "|", e.g. "content" plus "items"
						// gives "content|items" for the child call.
						String newLast_node = aServiceResult[i].code;
						if (last_node.length() > 0) {
							newLast_node = last_node + "|" + newLast_node;
						}
						if (resultType.equals("SINGLE_NODE")) {
							mLogger.debug("result param [" + code + "] include child result[" + sNewChildName
									+ "] and type is SINGLE_NODE");
							xml.setCursor(newLast_node, 0);
							setResult(childResult, sNewChildName, xml, newLast_node, -1);
						}
						// 按节点逐个填充子请求结果的每一行
						if (resultType.equals("MULTI_NODE")) {
							mLogger.debug("result param [" + code + "] include child result[" + sNewChildName
									+ "] and type is MULTI_NODE");
							// Occurrences are counted by the node's code alone, not by the joined
							// path. Occurrence j gets cursor (path, j) and fills row j of the same
							// childResult.
							int iMutiNodeNum = xml.GetNameNum(aServiceResult[i].code);
							Bean_cc_service_result[] aChildServiceResult = mgr.getServiceResult(sNewChildName);
							mLogger.debug("iMutiNodeNum=" + iMutiNodeNum + ",aChildServiceResult.length="
									+ (aChildServiceResult == null ? "null" : String.valueOf(aChildServiceResult.length)));
							// Preallocated here so the per-row calls find aaRecord non-null and
							// only fill their row. With no occurrences or no child definitions,
							// aaRecord stays null.
							if (iMutiNodeNum > 0 && aChildServiceResult != null && aChildServiceResult.length > 0) {
								childResult.aaRecord = new String[iMutiNodeNum][aChildServiceResult.length];
								childResult.actual_num = childResult.record_num = iMutiNodeNum;
							}
							for (int j = 0; j < iMutiNodeNum; j++) {
								xml.setCursor(newLast_node, j);
								setResult(childResult, sNewChildName, xml, newLast_node, j);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			// Only this call's result gets the error. An exception in a child call is caught there
			// and marks just the child, leaving the parent's result_code unchanged.
			ex.printStackTrace();
			result.result_code = Error_desc.ERROR_CODE_6;
			result.result_desc = Error_desc.getErrorDescByCode(result.result_code);
			result.result_detail = result.result_desc + ",详细错误信息:" + ex.toString();
			mLogger.error(result.result_desc, ex);
		}
	}

}
