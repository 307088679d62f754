package base.pool.extern_pool;

import base.util.Body;
import base.util.Head;
import base.util.Result;

/**
 * Turns the inner Head/Body into an extern system's request, and its reply into a Result.
 */
public abstract class ProtocolConvert {
	/**
	 * Subclasses need a public no-argument constructor, since ExternService makes them by class
	 * name.
	 */
	public abstract Object convertInnerToExternData(String sServiceName, Head head, Body body);

	public abstract Result convertExternToInnerData(String sServiceName, Object resultObj);
}
