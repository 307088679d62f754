/*
 * A pool is made empty by reflection and configured once by start, which creates every service and
 * queues it as free. getService takes from the free queue and releaseService puts back, so a lent
 * service is absent from the queue until returned; stop frees all of them.
 */
package base.pool.imp;

import base.logger.SimpleLogger;
import base.pool.IPool;
import base.util.IService;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Holds size service objects made by doCreateService and lends the free ones.
 */
public abstract class Pool implements IPool {
	protected static SimpleLogger mLogger = SimpleLogger.getInitLogger(Pool.class);

	private String sName;
	private String sConvert;
	private String sAddr;
	private int iConnectTimeOut;
	private int iCallTimeout;

	/**
	 * Every service this pool made, lent or free; releaseService checks it so that only its own
	 * services rejoin the queue.
	 */
	private ArrayList aService = new ArrayList();
	private LinkedBlockingQueue freeService = new LinkedBlockingQueue();

	protected abstract IService doCreateService(IPool pool);

	/**
	 * Makes size services and probes each with testService().
	 */
	void start(String sName, String sConvert, String sAddr, int size, int iConnectTimeOut, int iCallTimeout) {
		this.sName = sName;
		this.sConvert = sConvert;
		this.sAddr = sAddr;
		this.iConnectTimeOut = iConnectTimeOut;
		this.iCallTimeout = iCallTimeout;
		for (int i = 0; i < size; i++) {
			ServiceObject service = (ServiceObject) doCreateService(this);
			// A failed probe is only logged: the service still joins the pool and can be lent.
			if (!service.testService())
				mLogger.warn("pool [" + sName + "]: service " + i + " at [" + sAddr + "] is not available");
			aService.add(service);
			freeService.add(service);
		}
		mLogger.info("pool [" + sName + "] started with " + size + " services");
	}

	void stop() {
		freeService.clear();
		for (int i = 0; i < aService.size(); i++)
			((ServiceObject) aService.get(i)).free();
		aService.clear();
	}

	/**
	 * A free service, waiting up to the call timeout; null when none came free.
	 */
	public IService getService() {
		try {
			// poll waits on the call timeout, not the connect timeout; with 200 ms and every
			// service lent, the caller gets null after about 200 ms.
			return (IService) freeService.poll(iCallTimeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ex) {
			return null;
		}
	}

	public void releaseService(IService service) {
		if (aService.contains(service))
			freeService.add(service);
	}

	public String getName() {
		return sName;
	}

	public String getConvert() {
		return sConvert;
	}

	public String getAddr() {
		return sAddr;
	}

	public int getGetConnectTimeOut() {
		return iConnectTimeOut;
	}

	public int getCallTimeout() {
		return iCallTimeout;
	}
}
