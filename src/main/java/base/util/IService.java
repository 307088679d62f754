package base.util;

import java.rmi.RemoteException;

/**
 * The one call every service offers: the bean and each pooled service object.
 */
public interface IService {
	/**
	 * ServiceAgent turns a RemoteException into result_code -1.
	 */
	public Result call(String sServiceName, Head head, Body body) throws RemoteException;
}
