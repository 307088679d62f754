/*
 * Small HTTP client over java.net.URLConnection with a reachability check. testWebServer parses a
 * URL and, given a positive timeout, opens and closes a TCP socket to its host and port. doAction
 * reuses it with timeout 0 only to validate the URL, then sends an optional body and reads the
 * whole response. Failures come back as null, with the reason appended to the caller's
 * StringBuffer when one is given. iTimeout is per-instance state set by setConnectTimeout and read
 * only by the one-argument testWebServer.
 */
package business.extern_poolimp.fj_mobile;

import base.logger.SimpleLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;

public class HttpAgent {
	
	protected static SimpleLogger mLogger = SimpleLogger.getInitLogger(HttpAgent.class);
	
	public static final String POST_METHOD = "POST"; 
	public static final String GET_METHOD = "GET"; 		
	/**
	 * Size of each read chunk, not a cap on response length; it is static and not final, so
	 * changing it affects every instance.
	 */
	public static int MAX_REC_BUFFER = 50*1024;
	
	/**
	 * Milliseconds; zero or less makes testWebServer only parse the URL.
	 */
	private int iTimeout = 1000;
	
	public HttpAgent(){
	}
	
	/**
	 * 测试Url是否可用，如果设置超时时长大于0,使用Sokcet进行测试
	 * @param sUrl 要测试的Url
	 * @return 测试结果 null:不可用；有指，使用返回的URL)
	 */
	public URL testWebServer(String sUrl,int iTimeout){
		try{
			URL url = new URL(sUrl);
			
			String ipAddr = url.getHost();
			int iPort = url.getPort();
			// A URL without an explicit port is probed on port 80.
			if(iPort == -1)
				iPort = 80;
			if(iTimeout > 0){
				Socket socket = new Socket();
				
				InetSocketAddress address = new InetSocketAddress(ipAddr,iPort);
				socket.connect(address,iTimeout);
				socket.close();
			}
			return url;
			
		}catch(Exception ex){
			return null;
		}
	}
	
	/**
	 * 测试Url是否可用
	 * @param sUrl 要测试的Url
	 * @return 测试是否成功
	 */
	public boolean testWebServer(String sUrl){
		if (testWebServer(sUrl,iTimeout) == null){
			return false;
		}
		else{
			return true;
		}
	}	
	
	/**
	 * 设置超时时长 
	 * @param iTimeout
	 */
	public void setConnectTimeout(int iTimeout){
		this.iTimeout = iTimeout;
	}
	
	
	/**
	 * 将POST方式方式的参数编码
	 * @param aInputName 提交的参数项名 
	 * @param aInputValue 提交的参数值
	 * @return 返回编码结果
	 */
	public static byte[] encodeRequest(String[] aInputName,String[] aInputValue){
		// Builds name=value pairs joined by "&", URL-encoding the values in GB2312 but not the
		// names, and writes "" over null values in the caller's array. Example: names {"a","b"}
		// with values {"x y",null} give "a=x+y&b=". A value array shorter than the name array ends
		// in the catch and returns null. The final bytes use the platform default charset.
		try{
			StringBuffer sbSend = new StringBuffer();
			for(int i=0;i<aInputName.length;i++){
				if(aInputValue[i] == null)
					aInputValue[i] = "";
				sbSend.append(aInputName[i]+"="+
						URLEncoder.encode(aInputValue[i],"GB2312"));
				
				if(i<(aInputName.length-1))
					sbSend.append("&");
			}
			return (new String(sbSend)).getBytes();
		}catch(Exception ex){
			return null;
		}
		
		
	}
	
	/**
	 * 根据输入的方式，URL及请求内容,调用http请求提交
	 * @param sMethod 请求方式
	 * @param sUrl 请求URL
	 * @param aRequestContent 请求参数
	 * @return 返回请求结果
	 */
	public byte[] doAction(String sMethod,String sUrl,byte[] aRequestContent,StringBuffer sbError) {
		return doAction(sMethod,sUrl,aRequestContent,sbError,null);
	
	}
	
	/**
	 * 根据输入的方式，URL及请求内容,调用http请求提交
	 * @param sMethod 请求方式
	 * @param sUrl 请求URL
	 * @param aRequestContent 请求参数
	 * @return 返回请求结果
	 */
	public byte[] doAction(String sMethod,String sUrl,byte[] aRequestContent,StringBuffer sbError,String contentType) {
		
		OutputStream out = null;
		InputStream ins = null;
		
		try{
			//检查URL是否有效
			URL url = testWebServer(sUrl,0);
			if(url == null){
				if(sbError != null){
					sbError.append("URL地址["+sUrl+"]无效");
				}
				return null;
			}
			Date dtBegin = new Date();
			
			//打开连接
			URLConnection urlcon = url.openConnection();
			// This sets a header named "method"; for HTTP, URLConnection picks the verb itself and
			// switches to POST when the output stream is opened.
			urlcon.setRequestProperty("method", sMethod);
			if(contentType != null){
				urlcon.setRequestProperty("Content-type",contentType);
			}
			 
		    //提交请求内容
			urlcon.setDoInput(true);
			if(sMethod.equalsIgnoreCase(POST_METHOD)){
				// A POST with no content writes no body.
				if(aRequestContent != null && aRequestContent.length > 0){
					
					urlcon.setDoOutput(true);
					out = urlcon.getOutputStream();
					out.write(aRequestContent);
					out.flush();
					out.close();
					out = null;
				}
			}else if(sMethod.equalsIgnoreCase(GET_METHOD)){
				out = null;
			}else{
				if(sbError != null){
					sbError.append("设置的提交方法["+sMethod+"]不正确无效");
				}
				return null;
			}
			Date dtEnd = new Date();
			mLogger.warn("Send HTTP Request use time(ms): "+(dtEnd.getTime()-dtBegin.getTime()));
			dtBegin = new Date();
			
			//这里会阻塞等待响应
			ins = urlcon.getInputStream();
			//读取返回信息
			byte[] aResult = null;
			byte[] bContent = new byte[MAX_REC_BUFFER];
			int iReadNum = 0;
			// Each chunk is appended into a new array of the combined length; e.g. reads of 51200
			// and 100 bytes give a 51300-byte result.
			while((iReadNum = ins.read(bContent)) != -1){
				if(aResult == null){
					aResult = new byte[iReadNum];
					System.arraycopy(bContent,0,aResult,0,iReadNum);
				}else{
					byte[] aTmp = new byte[aResult.length + iReadNum];
					System.arraycopy(aResult,0,aTmp,0,aResult.length);
					System.arraycopy(bContent,0,aTmp,aResult.length,iReadNum);
					aResult = aTmp;
				}
			}
			ins.close();
			dtEnd = new Date();
			mLogger.warn("Recv HTTP Response use time(ms): "+(dtEnd.getTime()-dtBegin.getTime()));
			// An empty body returns a zero-length array, which callers can tell apart from the
			// null that marks failure.
			if(aResult == null)
				return "".getBytes();
			else 
				return aResult;
		}catch(Exception ex){
			if(sbError != null){
				sbError.append(ex.toString());
			}
			// Streams still open are closed on failure, and errors from close are ignored.
			try{
				if(out!=null)
					out.close();
			}catch(Exception ex2){
			}
			try{
				if(ins!=null)
					ins.close();
			}catch(Exception ex2){
			}
			return null;
		}
	}
}
