package business.extern_poolimp.tongcall;

import base.pool.IPool;
import base.pool.imp.Pool;
import base.pool.imp.ServiceObject;
import base.util.IService;

/**
 * 接口池实现类
 */
public class ExternPoolImp extends Pool
{
    /**
     * 默认构造函数
     */
    public ExternPoolImp()
    {
    }

    /**
     * 生成服务
     */
    protected IService doCreateService(IPool pool)
    {
        //生成服务
        ServiceObject serviceObj = new ExternServiceImp();
        
        //服务初始化
        return serviceObj.doCreate(pool);
    }
}
