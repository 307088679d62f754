/*
 * Tests HlrInfoImp, which finds a number's segment row in cc_hlr_info and returns it. Setup seeds
 * 13912340000 and deletes 13000000000, so 13000001234 has no segment.
 */
package business.extern_poolimp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import base.util.Body;
import base.util.Head;
import base.util.Result;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HlrInfoTest {
	@BeforeAll
	static void rows() throws Exception {
		TestRows.hlr("13912340000", "福建", "福州", "0591");
		TestRows.exec("delete from cc_hlr_info where code = ?", "13000000000");
	}

	private static Result call(String number) {
		Body body = new Body();
		body.setBody(new String[][] { { number } });
		return HlrInfoImp.create().doCall(new Head(), body);
	}

	@Test
	void numberGivesTheRowOfItsSegment() {
		Result result = call("13912345678");
		assertEquals(0, result.result_code);
		assertArrayEquals(new String[] { "13912340000", "福建", "福州", "0591", "test" }, result.aaRecord[0]);
	}

	@Test
	void noNumberOrUnknownSegmentGivesItsError() {
		// A null number gives 104009. result_detail is the description plus a trailing space, and
		// aaRecord stays null.
		Result result = call(null);
		assertEquals(104009, result.result_code);
		assertEquals("输入参数错误，没有输入号码(号段查询需要输入号码)", result.result_desc);
		assertEquals("输入参数错误，没有输入号码(号段查询需要输入号码) ", result.result_detail);
		assertNull(result.aaRecord);

		// With no segment row, the result is 104010, and the detail quotes the number.
		result = call("13000001234");
		assertEquals(104010, result.result_code);
		assertEquals("号段表中没有对应的号段信息", result.result_desc);
		assertTrue(result.result_detail.startsWith("输入号码[13000001234]"));
	}

	@Test
	void areaCodeDropsLeadingZeroOrGivesTheNumberBack() {
		// Area code 0591 loses its leading zero to give 591; for an unknown segment the number
		// itself comes back.
		assertEquals("591", HlrInfoImp.create().getAreaCode("13912345678"));
		assertEquals("13000001234", HlrInfoImp.create().getAreaCode("13000001234"));
	}
}
