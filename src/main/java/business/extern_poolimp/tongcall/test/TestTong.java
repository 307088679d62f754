/*
 * Runs two "ModifySimInfo" service calls through ServiceAgent under one TongTrans transaction,
 * using one head that carries the operator environment and the transaction, prints both result
 * codes, then commits.
 */
package business.extern_poolimp.tongcall.test;

import base.service_agent.ServiceAgent;
import base.util.Body;
import base.util.Head;
import base.util.Result;

import business.extern_poolimp.tongcall.TongTrans;
import business.sys.OperDealEnv;

public class TestTong {
	public static void main(String args[]) {

		TongTrans tong = TongTrans.createTrans("ModifySimInfo"); // 创建一个事务

		OperDealEnv operDealEnv = new OperDealEnv();
		operDealEnv.setVerifyCode("VerifyCode");
		operDealEnv.setOperId("9999902");
		operDealEnv.setOrganId("9999999");
		operDealEnv.setHomeCityId("591");
		operDealEnv.setHomeCountyId("0");
		operDealEnv.setOrganLevel("1");
		operDealEnv.setHomeArea("0");
		operDealEnv.setFunctionId("13012113");

		//构造head
		Head head = new Head();
		// Both calls reuse this head, so both carry the same operator environment and the same
		// transaction object.
		Object[] aObj = new Object[] { operDealEnv, tong };
		head.setHead(aObj);

		Body body = new Body();
		String[][] aaBody = new String[][] { {
				"591", "59860060130806000017", null, "88", null, null, null,
				null } };
		body.setBody(aaBody);

		//调用
		Result rs = ServiceAgent.create().call("ModifySimInfo", head, body);

		// The second row matches the first except in its second and fourth fields.
		Body body1 = new Body();
		String[][] aaBody1 = new String[][] { {
				"591", "59860060130806000018", null, "99", null, null, null,
				null } };
		body1.setBody(aaBody1);

		//调用
		Result rs1 = ServiceAgent.create().call("ModifySimInfo", head, body1);

		System.out.println("rs=======" + rs.result_code);
		System.out.println("rs1=======" + rs1.result_code);

		// The commit comes only after both calls have returned.
		tong.commitTrans();
	}

}
