/*
 * Looks first in a static table filled by BaseService.initEvent; a miss goes through PoolMap to a
 * pool name, PoolMgr.findPool to the pool, and getService to a lent object.
 */
package base.service_agent;

import base.name_map.PoolMap;
import base.pool.IPool;
import base.pool.imp.PoolMgr;
import base.service.IServiceImp;
import base.util.Body;
import base.util.Head;
import base.util.IService;
import base.util.Result;

import java.rmi.RemoteException;
import java.util.Hashtable;

/**
 * Calls a service by name: one registered by a BaseService directly, else through a service lent
 * by the pool that PoolMap names.
 */
public class ServiceAgent {
	private static ServiceAgent instance = new ServiceAgent();

	/**
	 * Hashtable synchronizes each get and put; a later register for the same name replaces the
	 * earlier service.
	 */
	private static Hashtable htService = new Hashtable();

	public static ServiceAgent create() {
		return instance;
	}

	public static void register(String sServiceName, IServiceImp service) {
		htService.put(sServiceName, service);
	}

	public Result call(String sServiceName, Head head, Body body) {
		IServiceImp imp = (IServiceImp) htService.get(sServiceName);
		if (imp != null)
			return imp.doCall(head, body);
		String sPoolName = PoolMap.create().mapToName(sServiceName);
		IPool pool = sPoolName == null ? null : PoolMgr.findPool(sPoolName);
		// No pool name, no pool, or no service free within the call timeout all end in the same no
		// service result.
		IService service = pool == null ? null : pool.getService();
		if (service != null) {
			try {
				return service.call(sServiceName, head, body);
			} catch (RemoteException ex) {
				Result result = new Result();
				result.result_code = -1;
				result.result_desc = "call fail";
				result.result_detail = "call service [" + sServiceName + "] fail: " + ex;
				return result;
			} finally {
				// Runs after a normal return, a RemoteException or any other exception, so the
				// lent service is handed back whatever call does.
				pool.releaseService(service);
			}
		}
		Result result = new Result();
		result.result_code = -1;
		result.result_desc = "no service";
		result.result_detail = "no service [" + sServiceName + "]";
		return result;
	}
}
