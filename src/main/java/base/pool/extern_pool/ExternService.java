package base.pool.extern_pool;

import base.pool.IPool;
import base.pool.imp.ServiceObject;
import base.util.Body;
import base.util.Head;
import base.util.IService;
import base.util.Result;

/**
 * A pooled service that calls an extern system through the ProtocolConvert its pool names.
 */
public abstract class ExternService extends ServiceObject {
	protected ProtocolConvert convert;
	protected String sServiceName;
	protected Head head;
	protected Body body;
	protected Result result;

	public IService doCreate(IPool pool) {
		try {
			// Each service object gets its own convert, made with the no-argument constructor of
			// the class named by the pool's convert setting.
			convert = (ProtocolConvert) Class.forName(pool.getConvert()).getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			throw new IllegalStateException("cannot make convert [" + pool.getConvert() + "]", ex);
		}
		return super.doCreate(pool);
	}

	/**
	 * Calls the extern system for sServiceName with head and body, leaving its answer in result.
	 */
	protected abstract boolean doCall();

	public Result call(String sServiceName, Head head, Body body) {
		this.sServiceName = sServiceName;
		this.head = head;
		this.body = body;
		result = new Result();
		// A false doCall that left a nonzero result_code keeps its result; only a null result or
		// code 0 is replaced by a generic -1. A true doCall returns result as it is.
		if (!doCall() && (result == null || result.result_code == 0)) {
			result = new Result();
			result.result_code = -1;
			result.result_desc = "call fail";
			result.result_detail = "call service [" + sServiceName + "] fail";
		}
		return result;
	}
}
