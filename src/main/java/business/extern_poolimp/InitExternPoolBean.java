/*
 * Session bean that declares two named services to BaseService under the JNDI name
 * business.ExternPool: ExternPoolInit restarts pools and HlrInfo looks up number segments.
 */
package business.extern_poolimp;

import base.service.BaseService;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class InitExternPoolBean extends BaseService implements SessionBean {

	 /**
	  * Built once at class load, so the pool manager and the HlrInfoImp singleton exist before any
	  * bean is created.
	  */
	 private static  Object aaService[][] = {
										{ "ExternPoolInit",new InitExternPoolImp()},		
										{ "HlrInfo",HlrInfoImp.create()}		
										};

   private static boolean isInit=false;
	
	 SessionContext sessionContext;

   protected Object[][] doDeclareServices(){
   		return aaService;
   }
   
   protected String doGetJndiName(){
   		return "business.ExternPool";
   }
   /* 初始化本地 错误描述*/
   protected  void load_Error(){
		 // Instantiating the class forces Error_desc's static initialisation, which syncs the
		 // error table on first use.
		 new Error_desc();
  }  
  
  
	
   public void setSessionContext(SessionContext sessionContext) {
   	this.sessionContext=sessionContext;
   }
   
   public void ejbActivate() {
   }        

//This permits a bean to acquire resources        
    public void ejbCreate() throws CreateException {
     // The static flag limits initEvent to the first bean created under this class loader.
     if(!isInit){
    		isInit=true;
    		initEvent(sessionContext);
   	}
    }
   public void ejbPassivate() {
   }       
   
   public void ejbRemove() {
   }       
}
