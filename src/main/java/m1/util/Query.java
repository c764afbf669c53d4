package m1.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Simple query builder helper methods
 */
public abstract class Query {
	/**
	 * Maximum terms to be included in a single query clause.
	 */
	public static final int MAX_TERMS = 100_000;

	/**
	 * Create an OR-ed together query for a map of type property -> value|terms.
	 */
	public static String or(Map<String, Object> m) {
		return conjunct(m, " OR ");
	}

	/**
	 * Create an AND-ed together query for a map of type property -> value|terms.
	 */
	public static String and(Map<String, Object> m) {
		return conjunct(m, " AND ");
	}

	/**
	 * Create a query clause for a single property and value/values.
	 * Null values are dropped; returns null when nothing remains.
	 */
	public static String clause(String property, Object values) {
		if (values instanceof Collection) {
			// Elements must be Strings; queryValue casts them.
			Collection<String> nonNullValues = ((Collection<String>) values).stream().filter(v -> v != null).toList();

			return nonNullValues.isEmpty() ? null : valuesTerm(property, nonNullValues);
		}

		// A non-collection value must be a String, or the cast throws ClassCastException.
		return values == null ? null : String.format("%s:%s", property, queryValue((String) values));
	}

	/**
	 * Create an OR'd query term for a set of values.
	 */
	public static String valuesTerm(String property, Collection<String> values) {
		// Large value sets are split into pages of at most MAX_TERMS, each as "prop:(...)" and
		// joined by OR. For 250,000 values that gives three clauses.
		return "(" + Transform.page(values, MAX_TERMS).stream()
				.map(valuesPage -> String.format("%s:(%s)", property, orValues(valuesPage)))
				.collect(Collectors.joining(" OR ")) + ")";
	}

	/**
	 * Create the term for the OR'd set of value/terms for a query property
	 */
	private static String orValues(Collection<String> values) {
		return values.stream().map(v -> queryValue(v)).collect(Collectors.joining("||"));
	}

	/**
	 * These are the characters that must be escaped in a query.  Taken from the documents section of:
	 * https://www.elastic.co/guide/en/elasticsearch/reference/current/query-dsl-query-string-query.html#_reserved_characters
	 */
	protected static final Set<Character> CHARS_TO_ESCAPE = new TreeSet<Character>() {{
		add('+'); add('&'); add('|'); add('!'); add('('); add(')'); add('[');
		add(']'); add('{'); add('}'); add('^'); add('"'); add('~'); add('*');
		add('?'); add(':'); add('/'); add('\\');
	}};

	/**
	 * Process the value so that it can be used as part of an expression literal in an m1 query
	 * @param val The value to escape/process
	 * @return A string suitable for inclusion as part of a query expression literal
	 */
	public static String queryValue(String val) {
		if (val == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append('"');
		for (int i = 0; i < val.length(); i++) {
			// Reserved characters get a backslash, and '+', '%' and '&' are then percent-encoded.
			// For example "a+b" becomes "a\%2Bb", quoted.
			if (CHARS_TO_ESCAPE.contains(val.charAt(i))) {
				sb.append('\\');
			}
			// URL encode the plus, percent and ampersand characters
			if ('+' == val.charAt(i)) {
				sb.append("%2B");
			} else if ('%' == val.charAt(i)) {
				sb.append("%25");
			} else if ('&' == val.charAt(i)) {
				sb.append("%26");
			}
			else {
				sb.append(val.charAt(i));
			}
		}
		sb.append('"');
		return sb.toString();
	}

	/**
	 * Combine OR/AND query clauses
	 */
	private static String conjunct(Map<String, Object> m, String conjunction) {
		return m.entrySet().stream()
				.map(es -> clause(es.getKey(), es.getValue()))
				.filter(clause -> clause != null)
				.collect(Collectors.joining(conjunction));
	}
}
