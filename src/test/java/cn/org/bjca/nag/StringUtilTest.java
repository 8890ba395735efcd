/*
 * Checks that only null and the empty string count as null, that whitespace does not, and that
 * isNotNull always gives the opposite.
 */
package cn.org.bjca.nag;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {
	@Test
	public void onlyNullAndEmptyAreNull() {
		for (String empty : new String[] { null, "" }) {
			assertTrue(StringUtil.isNull(empty));
			assertFalse(StringUtil.isNotNull(empty));
		}
		for (String text : new String[] { "  ", "a" }) {
			assertFalse(StringUtil.isNull(text));
			assertTrue(StringUtil.isNotNull(text));
		}
	}
}
