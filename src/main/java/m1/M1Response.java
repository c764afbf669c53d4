package m1;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ClassicHttpResponse;

/**
 * Stores a streaming response from m1 and gives access to it as a stream or a String.
 */
public class M1Response implements AutoCloseable {
	protected InputStream inputStream;
	protected HttpClient httpClient;
	protected ClassicHttpResponse httpResponse;
	protected String responseAsString = null;

	public M1Response(CloseableHttpResponse httpResponse, CloseableHttpClient httpClient) throws Exception {
		// The entity stream is opened at construction; the response owns the client and must be
		// closed to release both.
		this.inputStream = httpResponse.getEntity().getContent();
		this.httpClient = httpClient;
		this.httpResponse = httpResponse;
	}

	@Override
	public void close() throws Exception {
		// Close 1 at a time so we don't avoid closing anything if there is an error
		for (Object closeable : Arrays.asList(this.httpResponse, this.httpClient, this.inputStream)) {
			try {
				((AutoCloseable) closeable).close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Retrieve the response as-is from m1 returned as a UTF-8 String
	 */
	public String getString() throws Exception {
		// The stream can be read only once, so the first read is cached and later calls return the
		// same string. Mixing this with getInputStream reads from the same stream.
		if (responseAsString == null)
			this.responseAsString = new String(this.inputStream.readAllBytes(), StandardCharsets.UTF_8);

		return this.responseAsString;
	}

	/**
	 * Retrieve the raw response from m1
	 */
	public InputStream getInputStream() {
		return this.inputStream;
	}
}
