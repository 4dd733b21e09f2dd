/*
 * Stand-in for the host daemon's JsonGenerator (oracle.cha.json), which is not available outside
 * the host. It hands the map on to Gson (com.google.code.gson): one JSON object, UTF-8, nulls
 * kept, no HTML escaping. Values Gson cannot write as JSON (NaN, infinities) or a failing stream
 * give JsonGenerationException.
 */
package oracle.cha.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Writes a map as JSON<br/>
 */
public class JsonGenerator {

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

	private final Map<?, ?> map;

	public JsonGenerator(Map<?, ?> map) {
		this.map = map;
	}

	/**
	 * Writes the map to {@code out} (which is flushed, not closed)
	 */
	public void generate(OutputStream out) throws JsonGenerationException {
		try {
			Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
			GSON.toJson(map, writer);
			writer.flush();
		} catch (IOException | RuntimeException ex) {
			throw new JsonGenerationException("Cannot write map as JSON: " + ex.getMessage(), ex);
		}
	}
}
