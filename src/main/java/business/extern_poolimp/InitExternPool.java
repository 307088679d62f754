package business.extern_poolimp;

import base.util.IService;

import javax.ejb.EJBObject;

/** 
 * Remote interface of the extern pool initialization bean.
 */

public interface InitExternPool extends EJBObject, IService{

}
