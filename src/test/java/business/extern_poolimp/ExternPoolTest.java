/*
 * Exercises each extern-pool protocol converter end to end. ServiceAgent looks the service name up
 * in cc_service_info to pick a pool. That pool's converter turns the Head and Body into a request,
 * sends it to the BossServer and turns the reply into a Result. Setup inserts T_-prefixed service
 * rows, and their input and result lists fix the field order; MULTI_NODE and SINGLE_NODE rows
 * point at child layouts that are read as child results. The pools and server start once for all
 * tests, and the test that stops the server restarts it before returning.
 */
package business.extern_poolimp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import base.pool.extern_pool.ProtocolConvert;
import base.service_agent.ServiceAgent;
import base.util.Body;
import base.util.Head;
import base.util.Result;
import base.util.XmlParse;

import business.extern_poolimp.fj_mobile.BossGgkProtocolConvertImp;
import business.extern_poolimp.fj_mobile.BossSystemProtocolConvertImp;
import business.extern_poolimp.fj_mobile.BsspProtocolConvertImp;
import business.extern_poolimp.fj_mobile.BsspProtocolTransConvertImp;
import business.extern_poolimp.tongcall.BossResMgrProtocolConvertImp;
import business.extern_poolimp.tongcall.TongAgent;
import business.extern_poolimp.tongcall.TongTrans;
import business.sys.OperDealEnv;

import boss.BossServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calls through ServiceAgent to the pools of extern_pool.xml, against the BOSS stand-in on the
 * port that extern_pool.xml names, with service rows of the tests' own (T_...).
 */
class ExternPoolTest {
	/**
	 * The pools take their address from their own configuration, and only TongAgent is given this
	 * port directly, so changing it here alone breaks every pool call.
	 */
	private static final int BOSS_PORT = 18086;

	/**
	 * stoppedBossGivesNoResponseError replaces this with a new server, so stop must read the field
	 * rather than an earlier copy.
	 */
	private static HttpServer boss;

	/**
	 * Values follow cc_service_info column order: service name, pool, external name, external key,
	 * function id; a null stores NULL.
	 */
	private static void service(String name, String pool, String externName, String externKey, String functionId)
			throws Exception {
		TestRows.exec("insert into cc_service_info values (?, ?, ?, ?, ?)", name, pool, externName, externKey, functionId);
	}

	/**
	 * seq orders the fields. A type of MULTI_NODE or SINGLE_NODE with a child name points at
	 * another service name whose rows describe the nested fields.
	 */
	private static void input(String name, int seq, String code, String type, String child) throws Exception {
		TestRows.exec("insert into cc_service_input values (?, ?, ?, ?, ?)", name, seq, code, type, child);
	}

	/**
	 * Same shape as input, describing the fields read back from the reply in seq order.
	 */
	private static void result(String name, int seq, String code, String type, String child) throws Exception {
		TestRows.exec("insert into cc_service_result values (?, ?, ?, ?, ?)", name, seq, code, type, child);
	}

	@BeforeAll
	static void start() throws Exception {
		// The escaped underscore keeps LIKE from treating it as any single character, so only T_
		// rows go and existing rows such as ModifySimInfo stay.
		for (String table : new String[] { "cc_service_info", "cc_service_input", "cc_service_result" })
			TestRows.exec("delete from " + table + " where service_name like ?", "T\\_%");
		TestRows.hlr("13912340000", "福建", "福州", "0591");

		service("T_Bssp", "bssp", "QueryObj", "K1", null);
		service("T_BsspTrans", "bssp_trans", "QueryObj", "K1", null);
		service("T_BsspTest", "bssp_test", "QueryObj", "K1", null);
		// All three Bssp variants get the same obj_type, obj_id, obj_home_city layout, so their
		// converters are compared on identical rows.
		for (String name : new String[] { "T_Bssp", "T_BsspTrans", "T_BsspTest" }) {
			String[] codes = { "obj_type", "obj_id", "obj_home_city" };
			for (int i = 0; i < codes.length; i++) {
				input(name, i + 1, codes[i], null, null);
				result(name, i + 1, codes[i], null, null);
			}
		}

		service("T_BossSystem", "boss_system", null, null, null);
		input("T_BossSystem", 1, "cust_id", null, null);
		// item repeats and is fed from the first attached Body; addr occurs once and is fed from
		// the second.
		input("T_BossSystem", 2, "item", "MULTI_NODE", "T_Item");
		input("T_BossSystem", 3, "addr", "SINGLE_NODE", "T_Addr");
		result("T_BossSystem", 1, "cust_id", null, null);
		result("T_BossSystem", 2, "item", "MULTI_NODE", "T_Item");
		result("T_BossSystem", 3, "addr", "SINGLE_NODE", "T_Addr");
		input("T_Item", 1, "item_id", null, null);
		input("T_Item", 2, "item_name", null, null);
		result("T_Item", 1, "item_id", null, null);
		result("T_Item", 2, "item_name", null, null);
		input("T_Addr", 1, "city", null, null);
		result("T_Addr", 1, "city", null, null);

		// The function id GgkOperation comes back as operation_name because the server returns the
		// request root's children.
		service("T_Ggk", "boss_ggk", "GgkService", null, "GgkOperation");
		input("T_Ggk", 1, "msisdn", null, null);
		result("T_Ggk", 1, "request_seq", null, null);
		result("T_Ggk", 2, "operation_name", null, null);
		result("T_Ggk", 3, "msisdn", null, null);

		// T_AllTrans has no field rows, so the first body cell is sent whole; T_Trans wraps its
		// single input as an element.
		service("T_AllTrans", "all_trans", null, null, null);
		service("T_Trans", "trans", null, null, null);
		input("T_Trans", 1, "name", null, null);

		service("T_Tong", "tong_resmgr", "RES_Query", null, "F1");
		input("T_Tong", 1, "name", null, null);
		result("T_Tong", 1, "name", null, null);

		// T_Nest has no cc_service_info row; it is only a result layout handed straight to
		// converters, two levels deep: repeated items, each with one detail.
		result("T_Nest", 1, "id", null, null);
		result("T_Nest", 2, "item", "MULTI_NODE", "T_NestItem");
		result("T_NestItem", 1, "item_id", null, null);
		result("T_NestItem", 2, "detail", "SINGLE_NODE", "T_NestDetail");
		result("T_NestDetail", 1, "note", null, null);

		boss = BossServer.start(BOSS_PORT);
		// as the bean's service declaration does: starts the pools of extern_pool.xml
		new InitExternPoolImp();
	}

	@AfterAll
	static void stop() {
		// A delay of 0 stops the server without waiting for exchanges in progress.
		boss.stop(0);
	}

	private static Head head(Object... items) {
		Head head = new Head();
		head.setHead(items);
		return head;
	}

	/**
	 * The Bssp request shows these values as verify_code V1, sysfunc_id F1 and accept_city 591.
	 */
	private static OperDealEnv env() {
		OperDealEnv env = new OperDealEnv();
		env.setVerifyCode("V1");
		env.setFunctionId("F1");
		env.setOperId("9999902");
		env.setOrganId("O1");
		env.setOrganLevel("1");
		env.setHomeCityId("591");
		env.setHomeCountyId("0");
		return env;
	}

	/**
	 * attach supplies the child bodies for MULTI_NODE and SINGLE_NODE inputs in field order.
	 */
	private static Body body(String[][] rows, Body... attach) {
		Body body = new Body();
		body.setBody(rows);
		body.setAttachBody(attach);
		return body;
	}

	private static Result call(String name, Head head, Body body) {
		return ServiceAgent.create().call(name, head, body);
	}

	@Test
	void bsspSendsTheEnvelopeAndReadsResponseAndContent() {
		Body body = body(new String[][] { { "0", "13912345678", null } });
		// aRecord holds resp_code, resp_desc, resp_result and then accept_id. The server numbers
		// accept_id from a counter, so only its digits are checked.
		Result result = call("T_Bssp", head(env()), body);
		assertEquals(0, result.result_code, result.result_detail);
		assertEquals("0", result.aRecord[0]);
		assertEquals("ok", result.aRecord[1]);
		assertEquals("0", result.aRecord[2]);
		assertTrue(result.aRecord[3].matches("\\d+"));
		// obj_home_city is filled from cc_hlr_info when obj_type is 0
		assertArrayEquals(new String[] { "0", "13912345678", "591" }, result.aaRecord[0]);

		// Calling the converter directly exposes the request bytes; with obj_type 1, an empty
		// obj_home_city is sent empty rather than looked up.
		byte[] request = (byte[]) new BsspProtocolConvertImp().convertInnerToExternData("T_Bssp", head(env()),
				body(new String[][] { { "1", "13912345678", "" } }));
		XmlParse xml = new XmlParse();
		assertTrue(xml.bGetXML(new String(request)));
		assertEquals("V1", xml.sGetValueByName("verify_code"));
		assertEquals("F1", xml.sGetValueByName("sysfunc_id"));
		assertEquals("QueryObj", xml.sGetValueByName("process_code"));
		// The two-name form reads accept_city inside accept_info.
		assertEquals("591", xml.sGetValueByName("accept_info", "accept_city"));
		assertEquals("", xml.sGetValueByName("obj_home_city"));

		// GB2312 both ways, as the messages declare
		assertArrayEquals(new String[] { "1", "13912345678", "福州" },
				call("T_Bssp", head(env()), body(new String[][] { { "1", "13912345678", "福州" } })).aaRecord[0]);
	}

	@Test
	void bsspTransGivesStatusAndTheReplyXml() {
		// The trans variant still reads status into aRecord but gives the whole reply XML in one
		// cell instead of splitting fields.
		Result result = call("T_BsspTrans", head(env()), body(new String[][] { { "1", "13912345678", "福州" } }));
		assertEquals(0, result.result_code, result.result_detail);
		assertEquals("0", result.aRecord[0]);
		assertTrue(result.aRecord[3].matches("\\d+"));
		assertTrue(result.aaRecord[0][0].contains("<obj_id>13912345678</obj_id><obj_home_city>福州</obj_home_city>"));
	}

	@Test
	void bossSystemFillsChildResultsOfMultiAndSingleNodes() {
		Body items = body(new String[][] { { "I1", "first" }, { "I2", "second" } });
		Body addr = body(new String[][] { { "福州" } });
		// C<1 must be escaped going out and unescaped coming back. The item and addr cells of the
		// main row come back as indexes 0 and 1 into aChildResult.
		Result result = call("T_BossSystem", head(env()), body(new String[][] { { "C<1", null, null } }, items, addr));
		assertEquals(0, result.result_code, result.result_detail);
		assertArrayEquals(new String[] { "C<1", "0", "1" }, result.aaRecord[0]);
		assertEquals(2, result.aChildResult.length);
		assertEquals(2, result.aChildResult[0].actual_num);
		assertArrayEquals(new String[] { "I1", "first" }, result.aChildResult[0].aaRecord[0]);
		assertArrayEquals(new String[] { "I2", "second" }, result.aChildResult[0].aaRecord[1]);
		assertArrayEquals(new String[] { "福州" }, result.aChildResult[1].aaRecord[0]);
	}

	@Test
	void bossGgkSendsARequestSeqOfTwelveDigits() {
		// The converter generates request_seq, which must be twelve digits, while 福州 travels as
		// msisdn.
		Result result = call("T_Ggk", head(env()), body(new String[][] { { "福州" } }));
		assertEquals(0, result.result_code, result.result_detail);
		assertArrayEquals(new String[] { "0", "ok", "0" }, result.aRecord);
		assertTrue(result.aaRecord[0][0].matches("\\d{12}"), result.aaRecord[0][0]);
		assertEquals("GgkOperation", result.aaRecord[0][1]);
		assertEquals("福州", result.aaRecord[0][2]);
	}

	@Test
	void allTransSendsTheBodyXmlAndGivesTheReply() {
		Result result = call("T_AllTrans", head(env()), body(new String[][] { { "<query><msisdn>福州</msisdn></query>" } }));
		assertEquals(0, result.result_code, result.result_detail);
		assertTrue(result.aaRecord[0][0].contains("<msisdn>福州</msisdn>"));
		assertTrue(result.aaRecord[0][0].contains("<resp_code>0</resp_code>"));
	}

	@Test
	void transSendsEscapedInputsAndGivesTheReply() {
		// < must go out as &lt;, or the server cannot parse the request and returns only the
		// status fields; a null input becomes the empty element <name/>.
		Result result = call("T_Trans", head(env()), body(new String[][] { { "福州a<b" } }));
		assertEquals(0, result.result_code, result.result_detail);
		assertTrue(result.aaRecord[0][0].contains("<name>福州a&lt;b</name>"));
		assertTrue(call("T_Trans", head(env()), body(new String[][] { { null } })).aaRecord[0][0].contains("<name/>"));
	}

	@Test
	void errorsOfInputAndReplyAreReported() {
		// A null body is an input error, ERROR_CODE_1; an unknown name fails earlier with -1
		// because no service row exists.
		assertEquals(Error_desc.ERROR_CODE_1, call("T_Bssp", head(env()), null).result_code);
		assertEquals(-1, call("T_Unknown", head(env()), null).result_code);
		// a row shorter than the inputs makes no request
		for (String name : new String[] { "T_Bssp", "T_BossSystem", "T_Trans", "ModifySimInfo" })
			assertEquals(Error_desc.ERROR_CODE_1, call(name, head(env()), body(new String[][] { {} })).result_code, name);

		// A refusal reply: every Bssp converter must take resp_code 2001 as the result code and
		// resp_desc as result_desc.
		byte[] reply = ("<?xml version=\"1.0\"?><operation_out><response><resp_code>2001</resp_code>"
				+ "<resp_desc>refused</resp_desc><resp_result>1</resp_result></response></operation_out>").getBytes();
		Result result = new BsspProtocolConvertImp().convertExternToInnerData("T_Bssp", reply);
		assertEquals(2001, result.result_code);
		assertEquals("refused", result.result_desc);
		assertEquals(2001, new business.extern_poolimp.fj_mobile.test.BsspProtocolConvertImp()
				.convertExternToInnerData("T_BsspTest", reply).result_code);
		assertEquals(2001, new BsspProtocolTransConvertImp().convertExternToInnerData("T_BsspTrans", reply).result_code);
		// Reply bytes that do not parse give ERROR_CODE_6, apart from a refusal code.
		assertEquals(Error_desc.ERROR_CODE_6,
				new BsspProtocolConvertImp().convertExternToInnerData("T_Bssp", "<a>".getBytes()).result_code);
	}

	@Test
	void testConverterReadsASuccessfulReply() {
		Result result = call("T_BsspTest", head(env()), body(new String[][] { { "0", "13912345678", "福州" } }));
		assertEquals(0, result.result_code, result.result_detail);
		assertEquals("0", result.aRecord[0]);
		assertArrayEquals(new String[] { "0", "13912345678", "福州" }, result.aaRecord[0]);
	}

	@Test
	void everyRowAndItsNestedChildrenAreRead() {
		// Each repeated obj_type/obj_id pair forms its own row, so row 1 is 1, b; obj_home_city is
		// absent and stays null.
		byte[] rows = ("<?xml version=\"1.0\"?><operation_out><response><resp_code>0</resp_code></response><content>"
				+ "<obj_type>0</obj_type><obj_id>a</obj_id><obj_type>1</obj_type><obj_id>b</obj_id></content></operation_out>").getBytes();
		assertArrayEquals(new String[] { "1", "b", null }, new BsspProtocolConvertImp().convertExternToInnerData("T_Bssp", rows).aaRecord[1]);

		byte[] reply = ("<?xml version=\"1.0\"?><operation_out><response><resp_code>0</resp_code></response><return>0</return>"
				+ "<result>0</result><content><id>1</id><item><item_id>i1</item_id><detail><note>d1</note></detail></item>"
				+ "<item><item_id>i2</item_id><detail><note>d2</note></detail></item></content></operation_out>").getBytes();
		// All four converters read nested results the same way. The cell of a MULTI_NODE or
		// SINGLE_NODE field holds the index of its child Result, followed here two levels down.
		for (ProtocolConvert convert : new ProtocolConvert[] { new BossSystemProtocolConvertImp(), new BsspProtocolConvertImp(),
				new BossGgkProtocolConvertImp(), new BossResMgrProtocolConvertImp() }) {
			Result result = convert.convertExternToInnerData("T_Nest", reply);
			assertEquals(0, result.result_code, result.result_detail);
			Result items = result.aChildResult[Integer.parseInt(result.aaRecord[0][1])];
			assertEquals(2, items.actual_num);
			for (int j = 0; j < 2; j++) {
				assertEquals("i" + (j + 1), items.aaRecord[j][0]);
				Result detail = items.aChildResult[Integer.parseInt(items.aaRecord[j][1])];
				assertEquals("d" + (j + 1), detail.aaRecord[0][0], convert.getClass().getName());
			}
		}
	}

	@Test
	void tongServiceRunsInItsOwnCommittedTransaction() {
		// ModifySimInfo uses its existing service row and runs without a TongTrans in the Head.
		// aRecord[2] is the server's accept_id, twelve digits since the counter starts at
		// 300000000000.
		Result result = call("ModifySimInfo", head(env()),
				body(new String[][] { { "591", "59860060130806000017", null, "88", null, null, null, null } }));
		assertEquals(0, result.result_code, result.result_detail);
		assertEquals("0", result.aRecord[0]);
		assertTrue(result.aRecord[2].matches("\\d{12}"), result.aRecord[2]);
		assertEquals("福州", call("T_Tong", head(env()), body(new String[][] { { "福州" } })).aaRecord[0][0]);
	}

	@Test
	void tongCallsShareTheCallersTransaction() {
		// With the TongTrans in the Head, both calls join it: the id stays the same until
		// commitTrans, after which getTEId is 0.
		TongTrans tong = TongTrans.createTrans("ModifySimInfo");
		long id = tong.getTEId();
		assertTrue(id > 0);
		Head head = head(env(), tong);
		assertEquals(0, call("ModifySimInfo", head, body(new String[][] { { "591", "1", null, "88", null, null, null, null } })).result_code);
		assertEquals(0, call("ModifySimInfo", head, body(new String[][] { { "591", "2", null, "99", null, null, null, null } })).result_code);
		assertEquals(id, tong.getTEId());
		assertTrue(tong.isSuccess());
		assertTrue(tong.commitTrans());
		assertEquals(0, tong.getTEId());
	}

	@Test
	void tongAgentCallsTheNodeOfTheAddress() {
		// TongAgent goes straight to host:port with no service row, and the server wraps the
		// request root's children in operation_out.
		byte[] reply = new TongAgent().doAction("127.0.0.1:" + BOSS_PORT, "RES_Query", "<operation_in><a>1</a></operation_in>");
		assertTrue(new String(reply).contains("<operation_out><a>1</a>"));
	}

	@Test
	void stoppedBossGivesNoResponseError() throws Exception {
		// finally restarts the server on the same port and stores it in boss, so later tests and
		// stop find it running.
		boss.stop(0);
		try {
			// A refused connection gives ERROR_CODE_8 on both the HTTP pool and the Tong path, and
			// TongAgent returns null.
			assertEquals(Error_desc.ERROR_CODE_8, call("T_Trans", head(env()), body(new String[][] { { "x" } })).result_code);
			assertEquals(Error_desc.ERROR_CODE_8, call("ModifySimInfo", head(env()),
					body(new String[][] { { "591", "1", null, "88", null, null, null, null } })).result_code);
			assertNull(new TongAgent().doAction("127.0.0.1:" + BOSS_PORT, "RES_Query", "<a/>"));
		} finally {
			boss = BossServer.start(BOSS_PORT);
		}
	}

	@Test
	void externPoolInitRestartsPoolsAndReloadsServiceRows() throws Exception {
		// The second call still succeeds after pool_name becomes none, so the row read earlier is
		// kept. Only doCall on InitExternPoolImp reloads the rows and restarts the pools, after
		// which T_Reload is unknown.
		service("T_Reload", "all_trans", null, null, null);
		Body body = body(new String[][] { { "<q/>" } });
		assertEquals(0, call("T_Reload", head(env()), body).result_code);
		TestRows.exec("update cc_service_info set pool_name = ? where service_name = ?", "none", "T_Reload");
		assertEquals(0, call("T_Reload", head(env()), body).result_code);

		assertEquals(0, new InitExternPoolImp().doCall(new Head(), new Body()).result_code);
		Result result = call("T_Reload", head(env()), body);
		assertEquals(-1, result.result_code);
		assertEquals("no service [T_Reload]", result.result_detail);
		assertEquals(0, call("T_AllTrans", head(env()), body).result_code);
	}
}
