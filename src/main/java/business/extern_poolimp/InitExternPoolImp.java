/*
 * Service that restarts every pool of the ExternPoolMgr singleton and reloads all service
 * descriptions. Each constructor call runs init, which stores the manager in a static field the
 * first time.
 */
package business.extern_poolimp;

import base.logger.SimpleLogger;
import base.pool.IPoolMgr;
import base.service.IServiceImp;
import base.service_config.ServiceDescMgr;
import base.util.Body;
import base.util.Head;
import base.util.Result;

public class InitExternPoolImp implements IServiceImp 
{
	/******************************************************
	 * variable section
	 *******************************************************/
	private static SimpleLogger mLogger=SimpleLogger.getInitLogger(InitExternPoolImp.class);
	private static IPoolMgr mgr=null;
	
	public InitExternPoolImp()
	{
		super();
		init();
	}
	/******************************************************
	 * Main section for do work
	 *******************************************************/
	 
	public Result doCall(Head head,Body body)
	{
		Result res=new Result(); 
		if(mgr!=null)
		{
			mgr.restartAllPool();
			ServiceDescMgr svc=ServiceDescMgr.create();
			svc.reloadAllServiceDesc();			
		}
		else
		{
			// Reached when init could not obtain the manager; a successful call returns the Result
			// as it was constructed.
			res.result_code=-1;
			res.result_desc="无法获取池管理器句柄";
			res.result_detail="无法获取池管理器句柄，句柄在初始化的时候为空";			
		}
		
		return res;
	}	


	/*
	*	初始化 业务逻辑层 的 POOL
	*/
	public void init()
	{
		try
		{
			//初始化默认POOL管理器
			mLogger.debug("init ExternPoolMgr....");
			if(mgr==null)
			{
				mLogger.debug("business.extern_poolimp.ExternPoolMgr.create()");
				mgr=ExternPoolMgr.create();
			}
		}
		catch(Exception e)
		{
			// Exceptions are only printed, which leaves mgr null, so later doCall requests report
			// code -1.
			e.printStackTrace();
		}
		
	}	
 
}
