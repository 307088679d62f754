/*
 * Holds the user-facing and technical messages for error codes 104001 to 104010 and keeps the
 * cc_error_info table in step with them. When the class initialises, load_error builds the ten
 * entries in memory. Unless the FRAMEWORK row of cc_params_tab already holds VERSION, it then
 * deletes every cc_error_info row whose code starts with 104, writes the version row and inserts
 * the ten entries. getErrorDescByCode and getErrorDetailByCode answer lookups from the in-memory
 * array only.
 */
package business.extern_poolimp;

import base.db.DBSession;
import base.db.DBSql;
import base.logger.SimpleLogger;
import base.util.Bean_cc_error_info;
import base.util.Result;

/**
 * Every member is static and is set up during class initialisation, which runs field initialisers
 * in textual order. The ERROR_CODE_n values come from Integer.parseInt, so they are not
 * compile-time constants and would still read 0 if bLoad's initialiser sat above them. mLogger
 * must also come first so that load_error's catch can log.
 */
public class Error_desc{

	/*程序生成 的 中间版本*/
	public static final String VERSION="0.0.4";

	/*程序本身的 错误编码前缀*/
	private static final  String ERROR_CODE_PRE="104"; 

	/*程序本身的 错误描述 数量*/
	private static final  int ERROR_NUM=10;

	private static SimpleLogger mLogger=SimpleLogger.getInitLogger(Error_desc.class);


	/**
	 * Built by load_error, and left null if the version query throws before the array is created.
	 * Each code is the prefix times 1000 plus the entry number, for example 104*1000+9 = 104009.
	 */
	static private Bean_cc_error_info aData[]=null;



	/*根据错误编码 返回 面向用户 错误信息*/
	public static String getErrorDescByCode(int result_code){

		// Linear scan over the entries; the codes are distinct, so the first match is the only one
		// and its user-facing text is returned.
		for(int i=0;i<aData.length;i++){
			if(aData[i].error_num==result_code)
				return aData[i].error_for_user;
		}

		// Any code not among the ten, such as -1, gets this fixed unknown-error text.
		return "未知错误";

	}


	/*根据错误编码 返回 技术 错误信息*/
	public static String getErrorDetailByCode(int result_code){

		// Same scan as getErrorDescByCode but returns the technical text; HlrInfoImp.doCall fills
		// result_detail from this method and result_desc from the other.
		for(int i=0;i<aData.length;i++){
			if(aData[i].error_num==result_code)
				return aData[i].error_for_tech;
		}

		return "未知错误";

	}


	/*104001*/
	public static final int ERROR_CODE_1=Integer.parseInt(ERROR_CODE_PRE)*1000+1;

	/*104002*/
	public static final int ERROR_CODE_2=Integer.parseInt(ERROR_CODE_PRE)*1000+2;

	/*104003*/
	public static final int ERROR_CODE_3=Integer.parseInt(ERROR_CODE_PRE)*1000+3;

	/*104004*/
	public static final int ERROR_CODE_4=Integer.parseInt(ERROR_CODE_PRE)*1000+4;

	/*104005*/
	public static final int ERROR_CODE_5=Integer.parseInt(ERROR_CODE_PRE)*1000+5;

	/*104006*/
	public static final int ERROR_CODE_6=Integer.parseInt(ERROR_CODE_PRE)*1000+6;

	/*104007*/
	public static final int ERROR_CODE_7=Integer.parseInt(ERROR_CODE_PRE)*1000+7;

	/*104008*/
	public static final int ERROR_CODE_8=Integer.parseInt(ERROR_CODE_PRE)*1000+8;

	/*104009*/
	public static final int ERROR_CODE_9=Integer.parseInt(ERROR_CODE_PRE)*1000+9;

	/*104010*/
	public static final int ERROR_CODE_10=Integer.parseInt(ERROR_CODE_PRE)*1000+10;

	/*是否加载过错误描述 (须在错误编码初始化之后加载)*/
	static private boolean bLoad=Error_desc.load_error();


	/*初始化 静态错误常量*/
	static private boolean load_error(){
		DBSql dbsql=null; 
		Result rs=null;
		DBSession session=null;
		String pre=Error_desc.ERROR_CODE_PRE;

		try{

			/*判断 版本号*/
			dbsql=new DBSql();
			rs=dbsql.executeSql("select param_value from cc_params_tab where param_code='FRAMEWORK'");
			boolean bHaveVersion=true;
			boolean bNoChange=false;

			// There are three outcomes, comparing only the first column of the first row. A value
			// equal to VERSION sets bNoChange and skips all writes. No row clears bHaveVersion, so
			// the version is inserted. A row with any other value is updated.
			if((rs.aaRecord!=null)&&(VERSION.equals(rs.aaRecord[0][0])))
				bNoChange=true;
			else if(rs.aaRecord==null)
				bHaveVersion=false;


			/*取得 所有 异常*/
			aData=new Bean_cc_error_info[ERROR_NUM];

			// ERROR_NUM must equal the number of entries filled below, or the array overruns and
			// the catch only logs it. VERSION must change as well, or a database that already
			// holds it never receives the new rows.
			for(int i=0;i<aData.length;i++)
				aData[i]=new Bean_cc_error_info();

			int index=0;

			aData[index].error_num=ERROR_CODE_1;
			aData[index].error_cat="business.extern_poolimp";
			aData[index].lang_type="zh_CN";

			aData[index].error_lev="ERROR";

			aData[index].error_for_user="输入参数错误";
			aData[index].error_for_tech="输入参数错误，无法合成合法的请求";
			aData[index].handle_method="输入参数错误，无法合成合法的请求";

			index++;

			aData[index].error_num=ERROR_CODE_2;
			aData[index].error_cat="business.extern_poolimp";
			aData[index].lang_type="zh_CN";

			aData[index].error_lev="ERROR";

			aData[index].error_for_user="BOSS接口服务出现错误";
			aData[index].error_for_tech="BOSS接口服务出现错误，BOSS返回错误信息,或者通讯失败";
			aData[index].handle_method="BOSS接口服务出现错误，BOSS返回错误信息,或者通讯失败.检查到BOSS网关机的网络是否正常。检查BOSS网关机器是否正常";

			index++;

			aData[index].error_num=ERROR_CODE_3;
			aData[index].error_cat="business.extern_poolimp";
			aData[index].lang_type="zh_CN";

			aData[index].error_lev="ERROR";

			aData[index].error_for_user="BOSS接口服务没有返回结果";
			aData[index].error_for_tech="BOSS接口服务没有返回结果";
			aData[index].handle_method="BOSS接口服务没有返回结果,可能是通讯失败.检查到BOSS网关机的网络是否正常。检查BOSS网关机器是否正常";

			index++;

			aData[index].error_num=ERROR_CODE_4;
			aData[index].error_cat="business.extern_poolimp";
			aData[index].lang_type="zh_CN";

			aData[index].error_lev="ERROR";

			aData[index].error_for_user="BOSS接口服务返回非数字的结果码 ";
			aData[index].error_for_tech="BOSS接口服务返回非数字的结果码 ";
			aData[index].handle_method="BOSS接口服务返回非数字的结果码 ";

			index++;

			aData[index].error_num=ERROR_CODE_5;
			aData[index].error_cat="business.extern_poolimp";
			aData[index].lang_type="zh_CN";

			aData[index].error_lev="ERROR";

			aData[index].error_for_user="BOSS接口服务返回错误";
			aData[index].error_for_tech="BOSS接口服务返回错误，具体请查看BOSS错误结果描述 ";
			aData[index].handle_method="BOSS接口服务返回错误，具体请查看BOSS错误结果描述 ";

			index++;

			aData[index].error_num=ERROR_CODE_6;
			aData[index].error_cat="business.extern_poolimp";
			aData[index].lang_type="zh_CN";

			aData[index].error_lev="ERROR";

			aData[index].error_for_user="BOSS服务返回结果解析错误";
			aData[index].error_for_tech="BOSS服务返回结果解析错误 ";
			aData[index].handle_method="BOSS服务返回结果解析错误，可能是BOSS方没有按接口协议传送数据或者本方解释程序有错误 ";

			index++;

			aData[index].error_num=ERROR_CODE_7;
			aData[index].error_cat="business.extern_poolimp";
			aData[index].lang_type="zh_CN";

			aData[index].error_lev="ERROR";

			aData[index].error_for_user="BOSS服务返回结果和配置得结果不一致";
			aData[index].error_for_tech="BOSS服务返回结果和配置得结果不一致 ";
			aData[index].handle_method="BOSS服务返回结果和配置得结果不一致，可能是BOSS方没有按接口协议传送数据或者本方解释程序有错误 ";

			index++;

			aData[index].error_num=ERROR_CODE_8;
			aData[index].error_cat="business.extern_poolimp";
			aData[index].lang_type="zh_CN";

			aData[index].error_lev="ERROR";

			aData[index].error_for_user="BOSS网关无法连接，无响应";
			aData[index].error_for_tech="BOSS网关无法连接，无响应 ";
			aData[index].handle_method="BOSS网关无法连接，无响应.连接BOSS的网络或者BOSS网关机器有问题 ";

			index++;

			aData[index].error_num=ERROR_CODE_9;
			aData[index].error_cat="business.extern_poolimp";
			aData[index].lang_type="zh_CN";

			aData[index].error_lev="ERROR";

			aData[index].error_for_user="输入参数错误，没有输入号码(号段查询需要输入号码)";
			aData[index].error_for_tech="输入参数错误，没有输入号码(号段查询需要输入号码) ";
			aData[index].handle_method="输入参数错误，没有输入号码(号段查询需要输入号码)";

			index++;

			aData[index].error_num=ERROR_CODE_10;
			aData[index].error_cat="business.extern_poolimp";
			aData[index].lang_type="zh_CN";

			aData[index].error_lev="ERROR";

			aData[index].error_for_user="号段表中没有对应的号段信息";
			aData[index].error_for_tech="号段表中没有对应的号段信息";
			aData[index].handle_method="号段表中没有对应的号段信息";

			index++;



			// Runs only when the stored version differs or is absent, so an unchanged VERSION
			// costs a single query per class load.
			if(!bNoChange){

				session=DBSession.openSession();
				// Clears every row whose error_num starts with the prefix, so codes dropped from
				// this class also leave the table before the current ten go in.
				session.delete("delete from cc_error_info where error_num like '"+pre+"%'");

				if(bHaveVersion)
					session.update("update cc_params_tab set param_value='"+VERSION+"' where param_code='FRAMEWORK'");
				else
					session.insert("insert into CC_PARAMS_TAB (GROUP_CODE, PARAM_CODE, GROUP_NAME, PARAM_VALUE, PARAM_NAME, PARAM_MEMO, PARAM_STS, BEGIN_TIME, END_TIME) values ('VERSION', 'FRAMEWORK', '版本信息', '"+VERSION+"', '框架版本', null, 'INUSE', null, to_date('24-06-2004', 'dd-mm-yyyy'))");

				

				for(int i=0;i<aData.length;i++)
					session.insert(aData[i],"cc_error_info");


				// The delete, the version write and the ten inserts are all committed by this one
				// commitSession call.
				rs=session.commitSession(); 
			}


		}catch(Exception e){
			mLogger.error("load error desc fail",e);
		}

		// bLoad takes the value closeSession returns. It is false whenever no session was opened,
		// which covers the unchanged-version case as well as failures before openSession.
		if(session!=null)
			return session.closeSession();
		else return false;

	}


}


/************************ 以 下 是 错 误 编 码*********************************

ERROR_CODE_1	104001		输入参数错误，无法合成合法的请求

ERROR_CODE_2	104002		BOSS接口服务出现错误，BOSS返回错误信息,或者通讯失败

ERROR_CODE_3	104003		BOSS接口服务没有返回结果

ERROR_CODE_4	104004		BOSS接口服务返回非数字的结果码 

ERROR_CODE_5	104005		BOSS接口服务返回错误

ERROR_CODE_6	104006		BOSS服务返回结果解析错误

ERROR_CODE_7	104007		BOSS服务返回结果和配置得结果不一致

ERROR_CODE_8	104008		BOSS网关无法连接，无响应

ERROR_CODE_9	104009		输入参数错误，没有输入号码(号段查询需要输入号码)

ERROR_CODE_10	104010		号段表中没有对应的号段信息


***************************************************************************/
