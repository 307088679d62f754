/*
 * Stand-in for the BOSS systems: answers every POST with an XML reply computed from the request,
 * root operation_out holding the request root's child elements plus the status fields that each
 * protocol reads. Bodies are read and written in GB2312, the charset the protocols declare.
 * Run: BossServer <port>
 */
package boss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class BossServer {
	private static final AtomicLong acceptId = new AtomicLong(300000000000L);

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]));
		System.out.println("BOSS stand-in listening on port " + args[0]);
	}

	public static HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", BossServer::answer);
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange) throws java.io.IOException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(request);
		byte[] reply = reply(new String(request.toByteArray(), "GB2312")).getBytes("GB2312");
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	static String reply(String sRequest) {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\"?><operation_out>");
		try {
			Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(sRequest))).getDocumentElement();
			Transformer out = TransformerFactory.newInstance().newTransformer();
			out.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
				StringWriter writer = new StringWriter();
				out.transform(new DOMSource(child), new StreamResult(writer));
				sb.append(writer);
			}
		} catch (Exception ex) {
			// a request that is not XML gets the status fields alone
		}
		sb.append("<response><resp_code>0</resp_code><resp_desc>ok</resp_desc><resp_result>0</resp_result></response>");
		sb.append("<return>0</return><result>0</result><error_msg>ok</error_msg><error_seq>0</error_seq>");
		sb.append("<accept_id>").append(acceptId.incrementAndGet()).append("</accept_id></operation_out>");
		return sb.toString();
	}
}
