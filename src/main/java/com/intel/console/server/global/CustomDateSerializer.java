package com.intel.console.server.global;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes dates in the pattern the servlets read request dates with (BaseServlet, JsonUtil), so a
 * date sent out can be sent back as it is, e.g. "2024-03-15 10:30:00CET".
 */
public class CustomDateSerializer extends JsonSerializer<Date> {

	/**
	 * The trailing z writes the short zone name of the JVM default zone, with no space before it.
	 * A reader must use exactly this pattern.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ssz";

	@Override
	public void serialize(Date value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		// SimpleDateFormat is not thread-safe, so each call uses its own instance.
		gen.writeString(new SimpleDateFormat(DATE_FORMAT).format(value));
	}
}
