/*
 * Plain holder of five public string fields; CopySelf returns a new instance whose fields are all
 * null.
 */
package business.extern_poolimp;

import base.db.ICopy;

import java.io.Serializable;

public class cc_hlr_info implements Cloneable, Serializable, ICopy
{
  public String area_code;  
  public String code;  
  public String area_name;  
  public String province;
  public String remark;
  public Object CopySelf(){
       return new cc_hlr_info();
   }
}
