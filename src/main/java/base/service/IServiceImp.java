package base.service;

import base.util.Body;
import base.util.Head;
import base.util.Result;

/**
 * A service that a BaseService declares.
 */
public interface IServiceImp {
	/**
	 * Run from BaseService.call and also directly by ServiceAgent.
	 */
	public Result doCall(Head head, Body body);
}
