/*
 * Converts between Head/Body/Result data and a GB2312 XML message, driven by each service's input
 * and result field lists from ServiceDescMgr. Outbound, the body is wrapped in an Operation_in
 * root, and setInputParam writes one element per input, recursing into attached bodies for node
 * fields. Inbound, the XML declaration is replaced, the message is parsed, and setResult fills the
 * record table. For node fields it recurses into child Results, moving the parser cursor along a
 * "|"-joined path.
 */
package business.extern_poolimp.fj_mobile;

import base.logger.SimpleLogger;
import base.pool.extern_pool.ProtocolConvert;
import base.service_config.Bean_cc_service_input;
import base.service_config.Bean_cc_service_result;
import base.service_config.ServiceDescMgr;
import base.util.Body;
import base.util.Head;
import base.util.Result;
import base.util.XmlParse;

import business.extern_poolimp.Error_desc;

import java.util.Arrays;

public class BossSystemProtocolConvertImp extends ProtocolConvert{
    private static final String ROOT = "Operation_in";
    protected static SimpleLogger mLogger=SimpleLogger.getInitLogger(BossSystemProtocolConvertImp.class);
    /**
     * The array order of each field list sets both the XML element order and the Body/record
     * column order.
     */
    private ServiceDescMgr mgr=ServiceDescMgr.create(); 	
	public BossSystemProtocolConvertImp()
	{
	}
    /**
    * 对外数据格式转换为系统数据,检验返回数据正确性<br>
    * Param0（String）服务名<br>
    * Param1（Object）对外数据<br>
    * Return（Result）系统数据<br>
    */	
    public Result convertExternToInnerData(String sServiceName,Object resultObj)
    {
		Result result=new Result();
		try
		{
			// Data that is not a byte array fails this cast and ends in the catch below with
			// ERROR_CODE_6.
			byte[] aRecv=(byte[])resultObj;
			Bean_cc_service_result[] aServiceResult=mgr.getServiceResult(sServiceName);
			// An empty reply counts as success with no records only when the service has no result
			// fields configured.
			if(aServiceResult==null && (aRecv==null || aRecv.length==0) )
			{
				return result;
			}
			//用GB2312声明替换原报文的XML声明
			String sXml="<?xml version=\"1.0\" encoding=\"gb2312\"?>";
			// Everything up to the first '>' byte is dropped as the old declaration, and the rest
			// is decoded as GB2312. For example, "<?xml version="1.0"?><r>1</r>" becomes the
			// gb2312 declaration followed by "<r>1</r>".
			for(int i=0;i<aRecv.length;i++)
			{
			    if(aRecv[i]=='>')
			    {
			    	sXml=sXml+new String(aRecv,i+1,aRecv.length-i-1,"GB2312");
					if(mLogger.isDebugLevel())
					{
						mLogger.debug("replace <?xml... message to GB2312");
						mLogger.debug("replaceed msg is["+sXml+"]");
					}
					break;
			    }
			}
			XmlParse xml=new XmlParse();
			// When parsing fails, ERROR_CODE_6 is returned with the parser's own message, and no
			// record is filled.
			if(!xml.bGetXML(sXml))
			{
				result.result_code=Error_desc.ERROR_CODE_6;
				result.result_desc=Error_desc.getErrorDescByCode(result.result_code);
				result.result_detail=result.result_desc+",详细错误信息:"+xml.ErrMsg;
				mLogger.error(result.result_detail);
				return result;
			}
			// The parsed document is mapped onto result from the root: null last_node and row -1
			// mean record row j gets the j-th occurrence of each top-level value.
			setResult(result,sServiceName,xml,null,-1);
			return result;

		}
		catch(Exception ex)
		{
            result.result_code=Error_desc.ERROR_CODE_6;
            result.result_desc=Error_desc.getErrorDescByCode(result.result_code);
            result.result_detail=result.result_desc+",详细错误信息:"+ex.toString();
            mLogger.error("parse recv data fail",ex);
            return result;
		}

    }
    /**
    * 系统数据格式转换为对外数据<br>
    * Param0（String）服务名<br>
    * Param1（Head）报文头<br>
    * Param2（Body）报文体<br>
    * Return（Object）对外数据<br>
    */	
    public Object convertInnerToExternData(String sServiceName,Head head,Body body)
    {
		try
        {
        	Bean_cc_service_input[] aInput=mgr.getServiceInput(sServiceName);
        	// Configured inputs with no body data give null; a service with neither inputs nor
        	// data gives an empty byte array instead.
        	if(aInput!=null && (body==null||body.getBody()==null) )
        	{
        		return null;
        	}
        	else if(aInput==null && (body==null||body.getBody()==null) )
        	{
				String sResult="";
				return sResult.getBytes();				
        	}
        	StringBuffer sbInput=new StringBuffer();
        	sbInput.append("<?xml version=\"1.0\" encoding=\"GB2312\"?>");
			sbInput.append("<"+ROOT+">");
			setInputParam(aInput,body,sbInput,-1);
			sbInput.append("</"+ROOT+">");
			return (new String(sbInput)).getBytes("GB2312");
			
        }
        catch(Exception ex)
        {
      		mLogger.error("convertInnerToExternData() Error",ex);
      		return null;
        }
    }
    
    /**
     * Writes one element per entry of aInput. Plain values come from row po (-1 means row 0) at
     * column i, so body columns must line up with the input list, node entries included. The k-th
     * node entry uses the k-th attached body. For example, inputs [a, b MULTI_NODE, c SINGLE_NODE]
     * with attached bodies [B0 with two rows, B1] give <a/>, then <b> for B0 row 0, <b> for B0 row
     * 1, then <c> for B1 row 0.
     */
    private void setInputParam(Bean_cc_service_input[] aInput,Body body,StringBuffer sbInput,int po) throws Exception
    {
 		try
        {
			String[][] aaData=body.getBody();
			// This counter is local to each call, so a recursive call counts the child body's own
			// attached bodies from zero.
			int iAttachBodyNum=0;
			if(aInput==null||aaData==null||aInput.length==0)
			{
				return;
			}
			if(po==-1)
			{
				po=0;
			}
			mLogger.debug("input param length:["+aInput.length+"]");
			for(int i=0;i<aInput.length;i++)
			{
				String input_type=aInput[i].input_type;
				mLogger.debug("input param named:["+aInput[i].code+"] and input_type=["+input_type+"]");
				// A null or unknown input_type is written as a plain value element.
				if(input_type==null||(input_type.equals("SINGLE_NODE")==false && input_type.equals("MULTI_NODE")==false) )
				{
					//非节点类型
					sbInput.append("<"+aInput[i].code+">");
					sbInput.append(TransProtocolConvertImp.escapeXml(aaData[po][i]));
					sbInput.append("</"+aInput[i].code+">");
					mLogger.debug("set input param named:"+aInput[i].code+" and value=["+aaData[po][i]+"]");
					continue;
				}
				//节点类型
				String sChildServiceName=aInput[i].child_input;
				Object[] aObject=body.getAttachBody();
				Body[] aBody=new Body[aObject.length];
				for(int x=0;x<aBody.length;x++)
				{
					aBody[x]=(Body)aObject[x];
				}
				Body childBody=null;
		    	Bean_cc_service_input[] aChildInput=mgr.getServiceInput(sChildServiceName);
				mLogger.debug("set input param named:"+aInput[i].code+" and include child input named ["+sChildServiceName+"]");
				// A node entry with no child service or no attached body still uses up its
				// position. This keeps later node entries paired with their own bodies.
				if(sChildServiceName==null||sChildServiceName.trim().length()==0||aBody==null||aBody[iAttachBodyNum]==null)
				{
					//为NODE,但无配置子API
	            	iAttachBodyNum++;
					// Only SINGLE_NODE writes an empty element here; a MULTI_NODE in this case
					// writes nothing.
					if(input_type.equals("SINGLE_NODE")==true)
					{
						sbInput.append("<"+aInput[i].code+">");
						sbInput.append("</"+aInput[i].code+">");
					}
					continue;
				}
				//有子API
				childBody=aBody[iAttachBodyNum];
				iAttachBodyNum++;
				//为多节点类型
				if(input_type.equals("MULTI_NODE")==true)
				{					
					// One wrapping element is written per child row, each filled from that row by
					// passing po = j.
					String[][] aaChildData=childBody.getBody();
					for(int j=0;j<aaChildData.length;j++)
				    {
						sbInput.append("<"+aInput[i].code+">");
				    	setInputParam(aChildInput,childBody,sbInput,j);
				    	sbInput.append("</"+aInput[i].code+">");
				    }

				}
				//为单节点类型
				if(input_type.equals("SINGLE_NODE")==true)
                {
					sbInput.append("<"+aInput[i].code+">");
					setInputParam(aChildInput,childBody,sbInput,-1);	           	
					sbInput.append("</"+aInput[i].code+">");
                }
			}
            return;
        }
        catch(Exception ex)
        {
      		// Errors are logged and passed on, so the caller sends no partial XML.
      		mLogger.error("setInputParam() Error",ex);
      		throw ex;
        }        	
    }

    /**
     * Fills a record column for each result entry, and for each node entry stores the index of a
     * child Result built by recursion. last_node is the path of enclosing node codes. curr_row -1
     * fills every row; any other value fills only that row, reading at the current cursor.
     */
    public void setResult(Result result,String ServiceName,XmlParse xml,String last_node,int curr_row)
    {
    	try
    	{
    		// A result that already carries an error is left unchanged, so a failure stops further
    		// filling of that result.
    		if(result==null||result.result_code!=0)
    		{
    			if(result !=null)
    			{
    				mLogger.debug("result.result_code="+result.result_code);
    			}
    			return;
    		}
	    	// Filled row by row, each row's node columns index children of its own, after those of
	    	// the rows before.
	    	int iChildBase=result.aChildResult==null?0:result.aChildResult.length;
	    	int iChildNum=iChildBase;
    		Bean_cc_service_result[] aServiceResult=mgr.getServiceResult(ServiceName);
			if(aServiceResult==null||aServiceResult.length==0)
			{
				if(aServiceResult!=null)
				{
					mLogger.debug("aServiceResult.length="+aServiceResult.length);	
				}
				else
				{
					mLogger.debug("Service Named["+ServiceName+"] result param config is==null");	
				}
				return;
			}
			//获取值的个数
			int iNum=xml.GetNameNum(aServiceResult[0].code);
			// Row-by-row calls on a child reuse the table the caller sized from the node count.
			if(result.aaRecord==null)
			{
				result.actual_num=iNum;
				result.record_num=iNum;
				result.aaRecord=new String[iNum][aServiceResult.length];
			}
			mLogger.debug("result.aaRecord length="+iNum+"===Service named ["+ServiceName+"] result param length=["+aServiceResult.length+"]");

			for(int i=0;i<aServiceResult.length;i++)
			{

				String resultType=aServiceResult[i].result_type;
		    	String code=aServiceResult[i].code;
				if(resultType==null||(resultType.equals("SINGLE_NODE")==false )&&( resultType.equals("MULTI_NODE")==false))
				{
					//非节点类型
			    	if(curr_row == -1)
			        {
					    for(int j=0;j<result.aaRecord.length;j++)
					    {
						    result.aaRecord[j][i]=xml.sGetValueByName(code,j);
						    mLogger.debug("result param ["+code+"] result value=["+result.aaRecord[j][i]+"] and result_type=["+resultType+"]");
					    }
			        }
			    	else
			        {
			        	// The value is read at the cursor the caller placed with setCursor for
			        	// this row.
			        	result.aaRecord[curr_row][i]=xml.sGetValueByName(code);
		            	mLogger.debug("result param ["+code+"] result value=["+result.aaRecord[curr_row][i]+"] and result_type=["+resultType+"]");
			        }
				}
				else
				{
					//为节点类型
		        	for(int j=0;j<result.aaRecord.length;j++)
				    {
				    	// Node columns hold the index into aChildResult, e.g. with node fields at
				    	// columns 2 and 5 every row stores "0" and "1"; row by row, only its own row.
				    	if(curr_row==-1||j==curr_row)
				    		result.aaRecord[j][i]=Integer.toString(iChildNum);
				    }
		        	iChildNum++;
		        	
				}
			}
			if(iChildNum<=iChildBase)
			{
				return;
			}
			// The child array grows while keeping children added for earlier rows. For example, a
			// row call with one node column and base 1 copies to length 2, and the new child gets
			// index 1, the number written to that row.
			result.aChildResult=iChildBase==0?new Result[iChildNum]:Arrays.copyOf(result.aChildResult,iChildNum);
			// Restarting at the base makes this pass assign the same indices, in the same order,
			// as the numbers stored above.
			iChildNum=iChildBase;
			//为节点类型
			for(int i=0;i<aServiceResult.length;i++)
			{
				String resultType=aServiceResult[i].result_type;
		    	String code=aServiceResult[i].code;
		    	if(resultType==null||(resultType.equals("SINGLE_NODE")==false )&&( resultType.equals("MULTI_NODE")==false))
		    	{
		    		continue;
		    	}
				Result childResult=new Result();
				result.aChildResult[iChildNum]=childResult ;
				iChildNum++;		    	
		    	String sNewChildName=aServiceResult[i].child_result;
		    	if(last_node==null)
		    	{
		    		last_node="";
		    	}
		    	// For example, code "item" under last_node "order" gives the path "order|item".
		    	String newLast_node=aServiceResult[i].code;
		    	if(last_node.length()>0)
		    	{
		    		newLast_node=last_node+"|"+newLast_node;
		    	}
		    	if(resultType.equals("SINGLE_NODE")==true)
		    	{
		    		mLogger.debug("result param ["+code+"] include child result["+sNewChildName+"] and type is SINGLE_NODE");
		    		xml.setCursor(newLast_node,0);
		    		setResult(childResult,sNewChildName,xml,newLast_node,-1);
		    	}
		    	if(resultType.equals("MULTI_NODE")==true)
		    	{
		    		mLogger.debug("result param ["+code+"] include child result["+sNewChildName+"] and type is MULTI_NODE");
		    		// The row count uses the node's own code, not the full path.
		    		int iMutiNodeNum=xml.GetNameNum(aServiceResult[i].code);
		    		Bean_cc_service_result[] aChildServiceResult=mgr.getServiceResult(sNewChildName);
		    		// Without a child definition the table stays null, and each row call returns
		    		// at the configuration check.
		    		if(iMutiNodeNum>0&&aChildServiceResult!=null&&aChildServiceResult.length>0)
		    		{
		    			childResult.aaRecord=new String[iMutiNodeNum][aChildServiceResult.length];
		    			childResult.actual_num=childResult.record_num=iMutiNodeNum;
		    		}
		    		for(int j=0;j<iMutiNodeNum;j++)
		    		{
		    			xml.setCursor(newLast_node,j);
		    			setResult(childResult,sNewChildName,xml,newLast_node,j);
		    		}
		    	}
		    	
			}
    		
    	}
    	catch(Exception ex)
    	{
      		ex.printStackTrace();
            // The error is recorded on the Result passed in, which may be a child; a parent's
            // result_code is left as it was.
            result.result_code=Error_desc.ERROR_CODE_6;
            result.result_desc=Error_desc.getErrorDescByCode(result.result_code);
            result.result_detail=result.result_desc+",详细错误信息:"+ex.toString();
            mLogger.error(result.result_desc,ex);
    	}
    }    
}
