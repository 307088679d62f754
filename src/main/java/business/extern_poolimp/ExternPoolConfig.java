/*
 * Supplies pool settings from extern_pool.xml on the classpath: reload parses the file into an
 * XmlParse, and getNum and both getValue overloads read from that parsed tree.
 */
package business.extern_poolimp;

import base.logger.SimpleLogger;
import base.pool.IConfig;
import base.util.XmlParse;

import java.io.InputStream;
import java.io.Serializable;

public class ExternPoolConfig implements IConfig, Cloneable, Serializable{

	/*
	 *变量
	 */ 
	
	/*文件名*/
	private final  String sConfigFileName="extern_pool.xml";

	/**
	 * Full resource URL of the loaded file; it stays empty until reload locates the file.
	 */
	private String sFileName;
	
	private XmlParse xml;
	
	protected static SimpleLogger mLogger =SimpleLogger.getInitLogger(ExternPoolConfig.class);
	
	/*
 	 *方法
	 */
	public ExternPoolConfig(){
		xml = new XmlParse();
		sFileName="";
	}


	/**
	 * return xml 主配置文件的完整路径.
	 */
	public String getConfigFileName(){
		return this.sFileName;
	}

	/** 
	 * return 主配置文件的名字.
	 */
	public String getConfigName(){
		return sConfigFileName;
	}

	public int getNum(String sConfigItemName){
		return xml.GetNameNum(sConfigItemName);
	}

	public String getValue(String sConfigItemName, int index){
		return xml.sGetValueByName(sConfigItemName, index);
	}

	public String getValue(String sMasterConfigItemName,String sChildConfigItemName){
		return xml.sGetValueByName(sMasterConfigItemName,sChildConfigItemName);
	}

	/* private method */
	private boolean readConfig(){

		try{
                      
                        // Looks in the thread's context class loader first and falls back to this
                        // class's loader, so the file resolves under either one.
                        ClassLoader cl=Thread.currentThread().getContextClassLoader();

			InputStream i=cl.getResourceAsStream(sConfigFileName);

			if(i==null){
				cl=this.getClass().getClassLoader();
				i=cl.getResourceAsStream(sConfigFileName);
			}
			
			// Failures while locating or logging the file are swallowed by this inner catch, so
			// parsing below still runs; only a missing stream returns false early.
			try{
			
			if(i==null){
				mLogger.error("\r\n============FIND CONFIG FILE "+sConfigFileName+"FAIL,Not Find!!!!============\r\n");
				return false;
				
			}
			
			sFileName=cl.getResource(sConfigFileName).toString();
			
			mLogger.info("\r\n============LOADING CONFIG FILE "+sConfigFileName+"============\r\n"
			+sFileName+"\r\n"
			+"===========================================================\r\n");
			
			}catch(Exception e){/* NULLPOINT EXCPETION  **/};

			// The parse result becomes the reload result; on failure the parser's ErrMsg is
			// logged.
			boolean bResult=xml.bGetXML(i); 

			if(!bResult)
				mLogger.error("\r\n============LOAD CONFIG FILE "+sConfigFileName+"FAIL,XML ParseFail!!!!============\r\n"+xml.ErrMsg+"=======================================================\r\n");

			return bResult;
		}catch(Exception e){
		}
		// Reached only when an exception escapes the parsing step.
		return false;

	}

	/** 
	 * 重载配置.
	 */
	public boolean reload(){
		return readConfig();
	}

}
