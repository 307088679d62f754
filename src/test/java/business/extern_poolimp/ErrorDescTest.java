/*
 * Verifies how Error_desc seeds its error table. load_error writes the cc_error_info rows and
 * stores Error_desc.VERSION under the FRAMEWORK parameter, and on later runs it leaves the rows
 * alone while the stored version matches. The tests share the database through TestRows, so the
 * first one clears both tables to start from nothing.
 */
package business.extern_poolimp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * Error_desc loads its table when the class is loaded; the tests run that load again.
 */
class ErrorDescTest {
	private static void loadError() throws Exception {
		// getDeclaredMethod with setAccessible reaches the method even if it is not public, and
		// invoke with a null target requires it to be static.
		Method load = Error_desc.class.getDeclaredMethod("load_error");
		load.setAccessible(true);
		load.invoke(null);
	}

	private static String version() throws Exception {
		return TestRows.value("select param_value from cc_params_tab where param_code = ?", "FRAMEWORK");
	}

	private static String userText(int errorNum) throws Exception {
		return TestRows.value("select error_for_user from cc_error_info where error_num = ?", errorNum);
	}

	@Test
	void freshDatabaseGetsTheRowsAndVersion() throws Exception {
		TestRows.exec("delete from cc_error_info");
		TestRows.exec("delete from cc_params_tab where param_code = ?", "FRAMEWORK");
		loadError();
		assertEquals("10", TestRows.value("select count(*) from cc_error_info where error_num between ? and ?", 104001, 104010));
		assertEquals(Error_desc.VERSION, version());
		assertEquals("BOSS网关无法连接，无响应", userText(104008));
		assertEquals("BOSS网关无法连接，无响应", Error_desc.getErrorDescByCode(104008));
		assertEquals("未知错误", Error_desc.getErrorDetailByCode(1));
	}

	@Test
	void rowsAreRewrittenOnlyWhenTheStoredVersionDiffers() throws Exception {
		loadError();
		TestRows.exec("update cc_error_info set error_for_user = ? where error_num = ?", "changed", 104001);
		loadError();
		assertEquals("changed", userText(104001));

		// Any stored value other than VERSION makes the next load rewrite the rows, undoing
		// "changed", yet it still leaves exactly one FRAMEWORK row and ten error rows.
		TestRows.exec("update cc_params_tab set param_value = ? where param_code = ?", "0.0.3", "FRAMEWORK");
		loadError();
		assertEquals(Error_desc.VERSION, version());
		assertEquals("输入参数错误", userText(104001));
		assertEquals("10", TestRows.value("select count(*) from cc_error_info"));
		assertEquals("1", TestRows.value("select count(*) from cc_params_tab where param_code = ?", "FRAMEWORK"));
	}
}
