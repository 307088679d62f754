/*
 * Looks up number-segment records. The first seven characters of a phone number plus "0000" form a
 * key, which is checked in ht and otherwise queried from the cc_hlr_info table. doCall turns the
 * record into a one-row, five-column Result or an Error_desc code, and getAreaCode returns only
 * the area code. The one shared instance comes from create.
 */
package business.extern_poolimp;

import base.db.DBMap;
import base.db.DBParam;
import base.logger.SimpleLogger;
import base.service.IServiceImp;
import base.util.Body;
import base.util.Head;
import base.util.Result;

import java.util.Hashtable;

public class HlrInfoImp implements IServiceImp {
	private Hashtable ht=null;
	/**********************************
	* 变量区
	**********************************/
	private static HlrInfoImp instance = null;
	
	protected static SimpleLogger mLogger =SimpleLogger.getInitLogger(HlrInfoImp.class);
	/**********************************
	* 方法区
	**********************************/
	private HlrInfoImp()
	{
		super();
		ht = new Hashtable();
	}
	
	/*
	 * 工厂创造的方法
	 * */
	public static synchronized HlrInfoImp create(){
		if(instance == null){
				instance = new HlrInfoImp();
		}
		return instance;
	}

	private cc_hlr_info getMsg(String number){
		// Blank input or input shorter than seven characters yields null, which doCall reports as
		// ERROR_CODE_10.
		if( (number == null) || (number.trim().length()==0) || (number.length()<7)){
			return null;
		}
		cc_hlr_info msg=null;
		String account = number.substring(0,7);
		// For example, 13912345678 gives 1391234 and then the key 13912340000.
		account=account+"0000";
		msg=(cc_hlr_info)ht.get(account);
		
		if(msg==null){
			DBParam param = new DBParam();
			param.addParam(account,"String");
			cc_hlr_info msgs[]=(cc_hlr_info[])DBMap.query(new cc_hlr_info(),"cc_hlr_info","where code=? ",param);
			if(msgs!=null){
				// Only the first matching row is used.
				msg=msgs[0];
				if(mLogger.isDebugLevel()){
					mLogger.debug("find account["+account+"] msg from cc_hlr_info,area_code=["+msg.area_code+"]");
				}
			}else{
				mLogger.error("not find account["+account+"] msg from cc_hlr_info");
			}
		}else{
			if(mLogger.isDebugLevel()){
				mLogger.debug("find account["+account+"] msg from cc_hlr_info,area_code=["+msg.area_code+"]");
			}
		}
		
		return msg;

	}


	/* 返回 地区编码*/
	public String getAreaCode(String number){
		String strCode=number;
		cc_hlr_info msg=getMsg(number);
		if(msg!=null){
			// A four-character code with a leading zero is trimmed, so 0571 becomes 571; the
			// trimmed value is written back into the record object itself.
			if((msg.area_code!=null)&&(msg.area_code.length()==4)&&(msg.area_code.startsWith("0")))
				msg.area_code=msg.area_code.substring(1);
				
			strCode=msg.area_code;
		}
		// When no record is found, the input number itself is returned.
		return strCode;
	}

	
	public Result doCall(Head head, Body body){
		Result res = new Result();
		
		String number=null;
		
		// A missing body, an empty first row or a null first cell all map to ERROR_CODE_9; only
		// the first cell of the body is read.
		if((body==null)||(body.getBody()==null)|| (body.getBody().length==0) ||(body.getBody()[0].length==0)||(body.getBody()[0][0]==null)){

			res.result_code=Error_desc.ERROR_CODE_9;
			res.result_detail=Error_desc.getErrorDetailByCode(res.result_code);
			res.result_desc=Error_desc.getErrorDescByCode(res.result_code);

			return res;
		}else
			number=body.getBody()[0][0];


		cc_hlr_info msg=getMsg(number);
		
		if(msg==null){
			res.result_code=Error_desc.ERROR_CODE_10;
			res.result_detail="输入号码["+number+"],"+Error_desc.getErrorDetailByCode(res.result_code);
			res.result_desc=Error_desc.getErrorDescByCode(res.result_code);

			//not find
		}else{

			// Columns in order: code, province, area_name, area_code, remark.
			res.aaRecord = new String[1][5];
	
			res.aaRecord[0][0] = msg.code;
			res.aaRecord[0][1] = msg.province;
			res.aaRecord[0][2] = msg.area_name;
			res.aaRecord[0][3] = msg.area_code;
			res.aaRecord[0][4] = msg.remark;
			
		}
		return res;
	}
}
