/*
 * Pool manager built on PoolMgr whose configuration comes from ExternPoolConfig; create builds the
 * single instance lazily under a class lock.
 */
package business.extern_poolimp;

import base.pool.IConfig;
import base.pool.IPoolMgr;
import base.pool.imp.PoolMgr;

public class ExternPoolMgr  extends PoolMgr{

	/**********************************
	* 变量区
	**********************************/
	protected static IPoolMgr instance = null;

	/**********************************
	* 方法区
	**********************************/
	private ExternPoolMgr()
	{
		super();
	}

	/*
	* 工厂创造的方法
	* */
	public static synchronized IPoolMgr create(){
		if(instance == null){
			instance = new ExternPoolMgr();
		}
		return instance;
	}

	protected IConfig initConfig(){
		return new ExternPoolConfig();
	}
}
