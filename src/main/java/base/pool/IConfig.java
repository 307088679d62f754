package base.pool;

/**
 * The configuration a pool manager starts its pools from.
 */
public interface IConfig {
	public String getConfigFileName();

	public String getConfigName();

	/**
	 * getNum("pool") gives the pool count; getValue(item, i) reads that item of the i-th pool.
	 */
	public int getNum(String sConfigItemName);

	public String getValue(String sConfigItemName, int index);

	public String getValue(String sMasterConfigItemName, String sChildConfigItemName);

	/**
	 * When this returns false, PoolMgr starts no pool.
	 */
	public boolean reload();
}
