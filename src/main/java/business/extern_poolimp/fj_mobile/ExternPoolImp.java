/*
 * Pool subclass whose factory hook builds each pooled service as an ExternServiceImp created
 * against this pool.
 */
package business.extern_poolimp.fj_mobile;

import base.pool.IPool;
import base.pool.imp.Pool;
import base.pool.imp.ServiceObject;
import base.util.IService;

public class ExternPoolImp extends Pool {
		
		// 创建服务实例
		protected IService doCreateService(IPool pool){
			ServiceObject serviceObj = new ExternServiceImp();
			return serviceObj.doCreate(pool);
		}
		
}
