package m1.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Simple helpers for turning data from one form into another
 */
public abstract class Transform {
	/**
	 * Parse a JSON object into a Map
	 */
	public static Map map(String json) throws Exception {
		// Fails unless the JSON is an object. An array, for example, cannot be read as a Map.
		return new ObjectMapper().readValue(json, Map.class);
	}

	/**
	 * Return the value found by following the keys into nested maps, or null where a key is missing
	 */
	public static Object getNestedProperty(Map map, String... keys) {
		Object value = map;
		for (String key : keys) {
			// A missing key or a non-map value ends the walk with null. With no keys, the map
			// itself is returned.
			if (!(value instanceof Map))
				return null;
			value = ((Map) value).get(key);
		}
		return value;
	}

	/**
	 * Split the values, in order, into consecutive pages of at most size values
	 */
	public static <T> List<List<T>> page(Collection<T> values, int size) {
		List<T> all = new ArrayList<>(values);
		List<List<T>> pages = new ArrayList<>();
		// Size must be above zero, or the loop never ends. For example, 5 values at size 2 give
		// pages of 2, 2 and 1.
		for (int i = 0; i < all.size(); i += size)
			pages.add(all.subList(i, Math.min(i + size, all.size())));

		return pages;
	}
}
