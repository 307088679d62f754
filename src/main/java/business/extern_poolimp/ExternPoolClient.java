package business.extern_poolimp;

import base.util.Body;
import base.util.Head;
import base.util.Result;

import javax.ejb.embeddable.EJBContainer;

/**
 * Example client: starts the EJB container with this module, then does the caller's part only:
 * looks up the home of business.ExternPool, creates the bean and calls HlrInfo (with the number
 * given on the command line) and ExternPoolInit through the remote interface.
 */
public class ExternPoolClient {
	/**
	 * The portable java:global name: module extern_pool, bean business.ExternPool, then the home
	 * interface after "!". They must match the deployed module and bean.
	 */
	public static final String HOME_JNDI_NAME = "java:global/extern_pool/business.ExternPool!business.extern_poolimp.InitExternPoolHome";

	public static void main(String[] args) throws Exception {
		// With no properties the container deploys the modules it finds on the class path.
		EJBContainer container = EJBContainer.createEJBContainer();
		try {
			InitExternPoolHome home = (InitExternPoolHome) container.getContext().lookup(HOME_JNDI_NAME);
			InitExternPool bean = home.create();

			Body body = new Body();
			// One row of one value, the number; null when no argument is given.
			body.setBody(new String[][] { { args.length > 0 ? args[0] : null } });
			print("HlrInfo", bean.call("HlrInfo", new Head(), body));
			// An empty Body: getBody gives null.
			print("ExternPoolInit", bean.call("ExternPoolInit", new Head(), new Body()));
		} finally {
			// In finally, so the container closes even when the lookup or a call throws.
			container.close();
		}
	}

	private static void print(String sServiceName, Result result) {
		System.out.println(sServiceName + ": code=" + result.result_code + " desc=" + result.result_desc
				+ " detail=" + result.result_detail);
		// aaRecord is null when the query gave no rows; a null value prints as "null".
		for (int i = 0; result.aaRecord != null && i < result.aaRecord.length; i++)
			System.out.println("  record " + i + ": " + String.join(" | ", result.aaRecord[i]));
	}
}
