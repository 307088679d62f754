package base.util;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DOM reader with a cursor: look-ups by name search the elements under the cursor, which starts
 * at the document element.
 */
public class XmlParse {
	/**
	 * "" after a successful parse, the exception text after a failed one.
	 */
	public String ErrMsg = "";

	private Document doc;

	private Element cursor;

	/**
	 * A String is parsed through a Reader, so its encoding declaration does not matter.
	 */
	public boolean bGetXML(String sXml) {
		return parse(new InputSource(new StringReader(sXml)));
	}

	public boolean bGetXML(InputStream in) {
		return parse(new InputSource(in));
	}

	private boolean parse(InputSource source) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// DefaultHandler ignores warnings and recoverable errors; fatal errors still throw and
			// land in the catch.
			builder.setErrorHandler(new DefaultHandler());
			doc = builder.parse(source);
			cursor = doc.getDocumentElement();
			ErrMsg = "";
			return true;
		} catch (Exception ex) {
			// After a failed parse every look-up gives null or 0.
			doc = null;
			cursor = null;
			ErrMsg = ex.toString();
			return false;
		}
	}

	/**
	 * Moves the cursor to the index-th element that path ("a|b") reaches from the document
	 * element, each name searched among the descendants of the previous step; none leaves no
	 * cursor. A step that reaches the cursor goes on from the cursor alone, so "a|b" set while on
	 * the second a counts the b of that a.
	 */
	public void setCursor(String path, int index) {
		ArrayList found = new ArrayList();
		// With no document found stays empty and the cursor ends null.
		if (doc != null)
			found.add(doc.getDocumentElement());
		String[] aName = ExtString.split(path, "|", "");
		for (int i = 0; i < aName.length; i++) {
			// Once the cursor is among the matches, the others are dropped and the step goes on
			// from it alone.
			if (found.contains(cursor)) {
				found.clear();
				found.add(cursor);
			}
			ArrayList next = new ArrayList();
			for (int j = 0; j < found.size(); j++) {
				// getElementsByTagName searches all descendants, not only children, in document
				// order.
				NodeList list = ((Element) found.get(j)).getElementsByTagName(aName[i]);
				for (int k = 0; k < list.getLength(); k++) {
					// Keeps an element once when found holds nested elements. In
					// <r><a><a><b/></a></a></r>, path "a|b" reaches that b from both a elements
					// but counts it once, as index 0.
					if (!next.contains(list.item(k)))
						next.add(list.item(k));
				}
			}
			found = next;
		}
		// An index out of range, negative ones included, leaves no cursor.
		cursor = (index >= 0 && index < found.size()) ? (Element) found.get(index) : null;
	}

	/**
	 * Counts every descendant of that name, not only children; 0 without a cursor.
	 */
	public int GetNameNum(String name) {
		return cursor == null ? 0 : cursor.getElementsByTagName(name).getLength();
	}

	public String sGetValueByName(String name) {
		return sGetValueByName(name, 0);
	}

	public String sGetValueByName(String name, int index) {
		if (cursor == null)
			return null;
		NodeList list = cursor.getElementsByTagName(name);
		// getTextContent joins the text of all descendants of the element.
		return index < list.getLength() ? list.item(index).getTextContent() : null;
	}

	/**
	 * The text of child inside the first master under the cursor.
	 */
	public String sGetValueByName(String master, String child) {
		if (cursor == null)
			return null;
		NodeList list = cursor.getElementsByTagName(master);
		// Only the first master is searched; null when there is none, or no such child in it.
		if (list.getLength() == 0)
			return null;
		NodeList children = ((Element) list.item(0)).getElementsByTagName(child);
		return children.getLength() == 0 ? null : children.item(0).getTextContent();
	}
}
