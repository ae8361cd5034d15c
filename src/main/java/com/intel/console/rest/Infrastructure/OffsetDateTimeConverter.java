/*
 * Spring Converter that parses request strings as ISO date-times with an offset such as +01:00;
 * null or empty input gives null, and other unparseable text throws DateTimeParseException.
 */
package com.intel.console.rest.Infrastructure;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.core.convert.converter.Converter;

public class OffsetDateTimeConverter implements Converter<String, OffsetDateTime> {
    @Override
    public OffsetDateTime convert(String source) {
        if (source == null || source.isEmpty()) {
            return null;
        }

        return OffsetDateTime.parse(source, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }
}
