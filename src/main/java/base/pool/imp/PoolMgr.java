package base.pool.imp;

import base.logger.SimpleLogger;
import base.pool.IConfig;
import base.pool.IPool;
import base.pool.IPoolMgr;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Starts one pool per <pool> of its configuration (name, class, convert, addr, size,
 * connect_timeout, call_timeout).
 */
public abstract class PoolMgr implements IPoolMgr {
	protected static SimpleLogger mLogger = SimpleLogger.getInitLogger(PoolMgr.class);

	/** every PoolMgr made, so that ServiceAgent finds their pools */
	private static ArrayList aPoolMgr = new ArrayList();

	private IConfig config;

	private HashMap mapPool = new HashMap();

	/**
	 * initConfig runs inside this constructor, before the subclass's own fields are set, so it
	 * must not rely on them. The manager joins aPoolMgr only once its pools are started.
	 */
	protected PoolMgr() {
		config = initConfig();
		startAllPool();
		synchronized (aPoolMgr) {
			aPoolMgr.add(this);
		}
	}

	protected abstract IConfig initConfig();

	private void startAllPool() {
		if (!config.reload()) {
			mLogger.error("load pool config [" + config.getConfigName() + "] fail, no pool started");
			return;
		}
		// A pool whose class, numbers or start fail is logged and skipped; the others still start.
		for (int i = 0; i < config.getNum("pool"); i++) {
			String sName = config.getValue("name", i);
			try {
				Pool pool = (Pool) Class.forName(config.getValue("class", i)).getDeclaredConstructor().newInstance();
				pool.start(sName, config.getValue("convert", i), config.getValue("addr", i),
						Integer.parseInt(config.getValue("size", i)),
						Integer.parseInt(config.getValue("connect_timeout", i)),
						Integer.parseInt(config.getValue("call_timeout", i)));
				// Added only after start returns, so a failed start leaves no entry.
				mapPool.put(sName, pool);
			} catch (Exception ex) {
				mLogger.error("start pool [" + sName + "] fail", ex);
			}
		}
	}

	/**
	 * Frees the services of every pool, reloads the configuration and starts the pools again.
	 */
	public synchronized void restartAllPool() {
		// Copied first, since the map is cleared after every pool is stopped.
		Object[] aPool = mapPool.values().toArray();
		for (int i = 0; i < aPool.length; i++)
			((Pool) aPool[i]).stop();
		mapPool.clear();
		// If the reload fails, no pool is left running.
		startAllPool();
	}

	public synchronized IPool getPool(String sPoolName) {
		return (IPool) mapPool.get(sPoolName);
	}

	/**
	 * The pool of that name among those of every PoolMgr made; null when none.
	 */
	public static IPool findPool(String sPoolName) {
		// Managers are searched in the order made; the first pool of that name wins.
		synchronized (aPoolMgr) {
			for (int i = 0; i < aPoolMgr.size(); i++) {
				IPool pool = ((PoolMgr) aPoolMgr.get(i)).getPool(sPoolName);
				if (pool != null)
					return pool;
			}
		}
		return null;
	}
}
