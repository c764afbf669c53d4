package m1.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Access to the local file system
 */
public abstract class Local {
	/**
	 * Read the whole file at the given path as UTF-8 text
	 */
	public static String readFile(String path) throws Exception {
		// Throws if the file is missing or is not valid UTF-8.
		return Files.readString(Path.of(path), StandardCharsets.UTF_8);
	}
}
