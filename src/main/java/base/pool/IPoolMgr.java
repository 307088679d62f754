/*
 * Restarts every pool of a manager, or finds one by configured name.
 */
package base.pool;

public interface IPoolMgr {
	public void restartAllPool();

	public IPool getPool(String sPoolName);
}
