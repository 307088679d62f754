package base.pool;

import base.util.IService;

/**
 * A pool of service objects, with the settings of its extern_pool.xml entry; times in ms.
 */
public interface IPool {
	public String getName();

	public String getConvert();

	public String getAddr();

	public int getGetConnectTimeOut();

	public int getCallTimeout();

	/**
	 * May return null; a service taken must go back through releaseService.
	 */
	public IService getService();

	public void releaseService(IService service);
}
