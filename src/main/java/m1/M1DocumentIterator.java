package m1;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import m1.util.Transform;

/**
 * Iterates the documents of a jsonl query response, read line by line as they are asked for.
 * Messages from m1 to the client (objects whose only key is "message") are skipped.
 */
public class M1DocumentIterator implements Iterator<Map>, AutoCloseable {
	protected M1Response response;
	protected BufferedReader reader;
	protected Map next = null;

	public M1DocumentIterator(M1Response response) {
		this.response = response;
		this.reader = new BufferedReader(new InputStreamReader(response.getInputStream(), StandardCharsets.UTF_8));
	}

	@Override
	public boolean hasNext() {
		try {
			String line;
			// Lines are read only while no document is buffered, so calling hasNext again never
			// skips a line.
			while (this.next == null && (line = this.reader.readLine()) != null) {
				if (line.isBlank())
					continue;

				Map doc = Transform.map(line);
				// Only an object whose sole key is "message" is dropped; a document with "message"
				// and other keys is kept.
				if (!(doc.size() == 1 && doc.containsKey("message")))
					this.next = doc;
			}
			return this.next != null;
		} catch (Exception e) {
			// I/O and JSON errors are rethrown unchecked because Iterator methods cannot throw
			// checked exceptions.
			throw new RuntimeException(e);
		}
	}

	@Override
	public Map next() {
		if (!hasNext())
			throw new NoSuchElementException();

		Map doc = this.next;
		// Clearing the buffer makes the next hasNext read a fresh line.
		this.next = null;
		return doc;
	}

	@Override
	public void close() throws Exception {
		this.response.close();
	}
}
