package base.util;

import java.io.Serializable;

/**
 * Request body: rows of plain inputs, and one child Body per SINGLE_NODE/MULTI_NODE input, in order.
 */
public class Body implements Serializable {
	/**
	 * The arrays are stored and returned as they are, not copied. Body is Serializable because it
	 * is passed to remote bean calls.
	 */
	private String[][] aaBody;
	private Object[] aAttachBody;

	public String[][] getBody() {
		return aaBody;
	}

	public void setBody(String[][] aaBody) {
		this.aaBody = aaBody;
	}

	public Object[] getAttachBody() {
		return aAttachBody;
	}

	public void setAttachBody(Object[] aAttachBody) {
		this.aAttachBody = aAttachBody;
	}
}
