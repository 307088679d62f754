/*
 * Converts one service's messages between raw GB2312 bytes and XML text without reading individual
 * fields. Inbound bytes get their declaration replaced by a GB2312 one, are checked to parse, and
 * are returned whole as the single cell of aaRecord. Outbound, cell [0][0] of the body is sent
 * with a declaration added if absent. The service's input configuration from ServiceDescMgr only
 * decides what is returned when there is no body.
 */
package business.extern_poolimp.fj_mobile;

import base.logger.SimpleLogger;
import base.pool.extern_pool.ProtocolConvert;
import base.service_config.Bean_cc_service_input;
import base.service_config.ServiceDescMgr;
import base.util.Body;
import base.util.Head;
import base.util.Result;
import base.util.XmlParse;

import business.extern_poolimp.Error_desc;

public class AllTransProtocolConvertImp extends ProtocolConvert
{
    protected static SimpleLogger mLogger = SimpleLogger.getInitLogger(AllTransProtocolConvertImp.class);
    private ServiceDescMgr mgr;

    /**
     * <p>Function: AllTransProtocolConvertImp </p>
     *
     * <p>Description: 构造函数 </p>
     */
    public AllTransProtocolConvertImp()
    {
        mgr = ServiceDescMgr.create();
    }
    public Result convertExternToInnerData(String sServiceName, Object resultObj)
    {
        Result result = new Result();
        try
        {
            // A non-byte[] or null argument throws here and is reported as error 6 by the catch
            // below.
            byte[] aRecv = (byte[]) resultObj;
            String sXml = "<?xml version=\"1.0\" encoding=\"gb2312\"?>";
            // Everything up to and including the first '>' byte is dropped and the rest is decoded
            // as GB2312 behind the fixed declaration; with no '>' only the declaration remains.
            for(int i=0; i < aRecv.length; i++)
            {
                if(aRecv[i] == (byte)0x3e ) // '>'
                {
                    sXml = sXml + new String(aRecv, i+1, aRecv.length-i-1, "GB2312");
                    if(mLogger.isDebugLevel()){
                       mLogger.debug("replace <?xml... message to GB2312");
                       mLogger.debug("replaceed msg is["+sXml+"]");
                    }
                    break;
                }
            }

            XmlParse xml = new XmlParse();
            // Parsing only validates the text; on failure the parser's message goes into
            // result_detail.
            if (!xml.bGetXML(sXml))
            {
                result.result_code = Error_desc.ERROR_CODE_6;
                result.result_desc = Error_desc.getErrorDescByCode(
                        result.result_code);
                result.result_detail = result.result_desc +
                                       ",详细错误信息:" + xml.ErrMsg;
                mLogger.error(result.result_detail);
                return result;
            }

              // The whole XML string is the one cell of a 1x1 record.
              result.aaRecord = new String[1][1];
              result.aaRecord[0][0] = sXml;


        }
        catch (Exception ex)
        {
            result.result_code = Error_desc.ERROR_CODE_6;
            result.result_desc = Error_desc.getErrorDescByCode(result.result_code);
            result.result_detail = result.result_desc + ",详细错误信息:" +
                                   ex.toString();
            mLogger.error("parse recv data fail", ex);
        }
        return result;

    }

    public Object convertInnerToExternData(String sServiceName, Head head,
                                           Body body)
    {

     byte[] aSend = null;
        try
        {
            Bean_cc_service_input[] aInput = mgr.getServiceInput(sServiceName);
            // With input configuration but no body data null is returned; with neither, an empty
            // byte array.
            if (aInput != null && (body == null || body.getBody()==null)) return null;
            else if(aInput == null && (body == null || body.getBody()==null))
            {
                String sResult = "";
                aSend = sResult.getBytes();
                return aSend;
            }

            //构造XML格式发送串
            StringBuffer sbInput = new StringBuffer();

            //内容不以XML声明开头时补上声明
            String sContent = body.getBody()[0][0];
            // The body content is sent as-is, with a GB2312 declaration prepended only if it lacks
            // one, and encoded in GB2312.
            if ( !sContent.trim().startsWith("<?xml") )
            {
                sbInput.append("<?xml version=\"1.0\" encoding=\"GB2312\"?>");
            }
            sbInput.append(sContent);
            return new String(sbInput).getBytes("GB2312");
        }
        catch (Exception ex)
        {
            // Any failure, such as a null cell [0][0], also yields null.
            mLogger.error("convertInnerToExternData() Error", ex);
            return null;
        }
    }

}
