package base.pool.imp;

import base.pool.IPool;
import base.util.IService;

/**
 * A service object that a pool holds and lends.
 */
public abstract class ServiceObject implements IService {
	protected IPool pool;

	/**
	 * Returns itself, so doCreateService can hand back this call's result.
	 */
	public IService doCreate(IPool pool) {
		this.pool = pool;
		return this;
	}

	/**
	 * A false result only makes Pool.start log a warning.
	 */
	public abstract boolean testService();

	public abstract void free();
}
