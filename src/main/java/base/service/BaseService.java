/*
 * Each subclass declares its services as name and IServiceImp pairs; initEvent registers them with
 * ServiceAgent and call dispatches among them by exact name. doDeclareServices runs anew on each
 * call, so it should return the same pairs every time.
 */
package base.service;

import base.logger.SimpleLogger;
import base.service_agent.ServiceAgent;
import base.util.Body;
import base.util.Head;
import base.util.IService;
import base.util.Result;

import javax.ejb.SessionContext;

/**
 * A bean that serves the services it declares as {{name, IServiceImp}, ...}.
 */
public abstract class BaseService implements IService {
	protected static SimpleLogger mLogger = SimpleLogger.getInitLogger(BaseService.class);

	protected abstract Object[][] doDeclareServices();

	protected abstract String doGetJndiName();

	/* 加载错误描述, 由子类实现 */
	protected void load_Error() {
	}

	/**
	 * Registers every declared service with ServiceAgent, then loads the error descriptions.
	 */
	public void initEvent(SessionContext sessionContext) {
		Object[][] aaService = doDeclareServices();
		for (int i = 0; i < aaService.length; i++) {
			// A name registered twice keeps the later service in ServiceAgent's table.
			ServiceAgent.register((String) aaService[i][0], (IServiceImp) aaService[i][1]);
		}
		mLogger.info("init [" + doGetJndiName() + "]: " + aaService.length + " services");
		load_Error();
	}

	public Result call(String sServiceName, Head head, Body body) {
		Object[][] aaService = doDeclareServices();
		for (int i = 0; i < aaService.length; i++) {
			// equals is called on the declared name, so a null sServiceName matches nothing and
			// gets the no service result.
			if (aaService[i][0].equals(sServiceName))
				return ((IServiceImp) aaService[i][1]).doCall(head, body);
		}
		Result result = new Result();
		result.result_code = -1;
		result.result_desc = "no service";
		result.result_detail = "[" + doGetJndiName() + "] has no service [" + sServiceName + "]";
		return result;
	}
}
