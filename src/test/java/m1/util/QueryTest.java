/*
 * Checks the Query helpers: and/or joins of key clauses, quoting and escaping of values, and
 * OR-joined groups for long value lists.
 */
package m1.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class QueryTest {
	@Test
	void clausesAreJoinedWithoutNulls() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("a", "1");
		m.put("b", Arrays.asList("x", null, "y"));
		m.put("c", null);
		m.put("d", Arrays.asList((String) null));

		// c is null and d holds only null, so both clauses are dropped, and b's null element is
		// dropped too, which leaves "x"||"y".
		assertEquals("a:\"1\" AND (b:(\"x\"||\"y\"))", Query.and(m));
		assertEquals("a:\"1\" OR (b:(\"x\"||\"y\"))", Query.or(m));
	}

	@Test
	void queryValueEscapesReservedCharacters() {
		assertEquals("\"a\\%2Bb\"", Query.queryValue("a+b"));
		assertEquals("\"50%25 \\%26 \\: \\(x\\)\"", Query.queryValue("50% & : (x)"));
	}

	@Test
	void valuesTermPagesOverMaxTerms() {
		List<String> values = IntStream.range(0, 250_000).mapToObj(String::valueOf).toList();
		String term = Query.valuesTerm("id", values);

		// 250,000 values in groups of 100,000 (the first ends at 99999) give three groups:
		// 100,000, 100,000 and 50,000.
		assertEquals(3, term.split(" OR ").length);
		assertTrue(term.startsWith("(id:(\"0\"||"));
		assertTrue(term.contains("||\"99999\") OR id:(\"100000\"||"));
		assertTrue(term.endsWith("||\"249999\"))"));
	}
}
