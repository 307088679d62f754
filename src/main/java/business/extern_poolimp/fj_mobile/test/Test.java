/*
 * Reads element text out of a sample BSSP request by plain string search and prints two values.
 */
package business.extern_poolimp.fj_mobile.test;

public class Test {
	public static void main(String[] args){
		try{
			String sXml="<?xml version='1.0' encoding='GBK' ?><operation_in><verify_code>908997571591277019642542</verify_code><sysfunc_id>20800712</sysfunc_id><process_code>RM_NumberShow</process_code><accept_info><accept_city>591</accept_city><accept_org_id>1010375</accept_org_id><accept_province>5910</accept_province></accept_info><request_source>201028</request_source><request_time>20060915083307</request_time><content><home_city>591</home_city><home_county>101</home_county><home_site>0</home_site><share_type>10</share_type><msisdn_status>4</msisdn_status><msisdn_type>3</msisdn_type><brand_id>1016</brand_id><prepay_fee>9999000</prepay_fee></content><operator_env> <operatorid>1018823</operatorid><orgid>1010375</orgid><orgname>市场部业务测试组</orgname><admin_org_id>1010375</admin_org_id><orgtype>10</orgtype><orgproperty>10</orgproperty><orghometype>1</orghometype><superorgid>1000006</superorgid><superorgname>综合业务室</superorgname><superorglevel>2</superorglevel><operator_home_area></operator_home_area><operator_home_area_name></operator_home_area_name><orglevel>3</orglevel><homecity>591</homecity><homecounty>101</homecounty><operatorname>测试员(县市)</operatorname><logintime>20060915084233</logintime><operatortype>9</operatortype><operatorsubtype>1</operatorsubtype><msisdn></msisdn></operator_env><accept_id>300021650219</accept_id></operation_in>";
			System.out.println(getNodeValue(sXml,"superorgname"));
			// main discards any exception.
			System.out.println(getNodeValue(sXml,"verify_code"));
		}catch(Exception ex){}
	}

    /**
     * Returns the text between the first opening tag and the first closing tag of the name, or an
     * empty string when either input is blank, a tag is missing, or there is no text between the
     * tags. For example, "<a>x</a>" with "a" gives "x". A tag that has attributes is not matched.
     */
    public static String getNodeValue(String sXml, String sNodeName)
        throws Exception {
        try {
            String sNdVal = "";

            if (sXml == null || sXml.trim().length() == 0)
                return sNdVal;
            if (sNodeName == null || sNodeName.trim().length() == 0)
                return sNdVal;
            sNodeName = sNodeName.trim();
            String sBeginTag = "<" + sNodeName + ">";
            String sEndTag = "</" + sNodeName + ">";
            // Matches only the exact form <name>; this is a text search, not XML parsing.
            int iBeginIdx = sXml.indexOf(sBeginTag);
            if (iBeginIdx == -1)
                return sNdVal;
            if (iBeginIdx + sNodeName.length() + 2 > sXml.length())
                return sNdVal;
            int iEndIdx = sXml.indexOf(sEndTag);
            // An empty element, or a closing tag found before the opening tag's text, gives an
            // empty string.
            if (iEndIdx == -1 || iEndIdx <= (iBeginIdx + sNodeName.length() + 2))
                return sNdVal;
            sNdVal = sXml.substring(iBeginIdx + sNodeName.length() + 2,
                                    iEndIdx);

            return sNdVal;
        } catch (Exception ex) {
            // Any runtime failure is replaced by a general Exception without the original cause.
            throw new Exception("获取XML节点内容异常.");
        }
    }
}
