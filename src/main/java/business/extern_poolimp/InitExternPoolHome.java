/*
 * EJB home interface whose create returns the remote InitExternPool interface.
 */
package business.extern_poolimp;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface InitExternPoolHome extends EJBHome {

  public InitExternPool create()
    throws CreateException, RemoteException;
}
