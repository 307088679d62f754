package base.util;

import java.io.Serializable;

/**
 * Request head: [0] is the OperDealEnv, [1] may be a TongTrans shared across calls.
 */
public class Head implements Serializable {
	private Object[] aHead;

	public Object[] getHead() {
		return aHead;
	}

	/**
	 * The array is kept as given, not copied.
	 */
	public void setHead(Object[] aHead) {
		this.aHead = aHead;
	}
}
