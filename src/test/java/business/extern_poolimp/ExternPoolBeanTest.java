/*
 * Deploys the module in an embedded EJB container, looks up its home under
 * ExternPoolClient.HOME_JNDI_NAME and calls services by name through the remote bean. The error
 * tables are cleared first, so their refill shows that creating the bean loads them. An unknown
 * service name returns -1 with the bean's name in the detail.
 */
package business.extern_poolimp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import base.util.Body;
import base.util.Head;
import base.util.Result;

import javax.ejb.embeddable.EJBContainer;

import org.junit.jupiter.api.Test;

/**
 * The bean business.ExternPool deployed in the EJB container, called through its remote interface.
 */
class ExternPoolBeanTest {
	@Test
	void beanServesItsServicesThroughTheRemoteInterface() throws Exception {
		TestRows.exec("delete from cc_error_info");
		TestRows.exec("delete from cc_params_tab where param_code = ?", "FRAMEWORK");
		// Seeds the segment that 13912345678 is expected to match, so the HlrInfo row carries area
		// name 福州 in column 2.
		TestRows.hlr("13912340000", "福建", "福州", "0591");

		EJBContainer container = EJBContainer.createEJBContainer();
		try {
			InitExternPoolHome home = (InitExternPoolHome) container.getContext().lookup(ExternPoolClient.HOME_JNDI_NAME);
			InitExternPool bean = home.create();
			Body body = new Body();
			body.setBody(new String[][] { { "13912345678" } });
			Result result = bean.call("HlrInfo", new Head(), body);
			assertEquals(0, result.result_code);
			assertEquals("福州", result.aaRecord[0][2]);
			// initEvent loaded the error table
			assertEquals("10", TestRows.value("select count(*) from cc_error_info"));
			assertEquals(Error_desc.VERSION, TestRows.value("select param_value from cc_params_tab where param_code = ?", "FRAMEWORK"));

			assertEquals(0, bean.call("ExternPoolInit", new Head(), new Body()).result_code);
			result = bean.call("NoSuchService", new Head(), new Body());
			assertEquals(-1, result.result_code);
			assertEquals("[business.ExternPool] has no service [NoSuchService]", result.result_detail);
		} finally {
			// Closing in finally keeps a failed assertion from leaving the container running for
			// later tests.
			container.close();
		}
	}
}
