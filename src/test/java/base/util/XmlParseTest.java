/*
 * Checks that XmlParse counts and reads same-named elements across the whole document after
 * bGetXML, then only inside the subtree that setCursor picks by a pipe-separated path and a
 * zero-based sibling index. It also checks that malformed XML returns false with ErrMsg set.
 */
package base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class XmlParseTest {
	private static final String XML = "<?xml version=\"1.0\" encoding=\"gb2312\"?>"
			+ "<out><list><item><id>1</id></item><item><id>2</id><id>3</id></item></list><id>9</id></out>";

	@Test
	void cursorFollowsPathAndIndexAsSetResultUsesIt() {
		XmlParse xml = new XmlParse();
		assertTrue(xml.bGetXML(XML));
		assertEquals(4, xml.GetNameNum("id"));
		assertEquals("1", xml.sGetValueByName("id"));

		// Index 1 selects the second item, which holds ids 2 and 3, so the first item's 1 and the
		// top-level 9 fall outside the count.
		xml.setCursor("list|item", 1);
		assertEquals(2, xml.GetNameNum("id"));
		assertEquals("2", xml.sGetValueByName("id"));
		assertEquals("3", xml.sGetValueByName("id", 1));
		assertNull(xml.sGetValueByName("id", 2));
		assertNull(xml.sGetValueByName("name"));

		xml.setCursor("list", 0);
		assertEquals("1", xml.sGetValueByName("item", "id"));
		xml.setCursor("list|none", 0);
		assertEquals(0, xml.GetNameNum("id"));
		assertNull(xml.sGetValueByName("id"));
	}

	@Test
	void badXmlGivesFalseWithErrMsg() {
		XmlParse xml = new XmlParse();
		assertFalse(xml.bGetXML("<out><id>1</out>"));
		assertFalse(xml.ErrMsg.isEmpty());
	}
}
