/*
 * Defines the Jackson ObjectMapper bean. It omits nulls, tolerates unknown input fields and writes
 * dates with a fixed offset pattern. It also attaches mix-in interfaces that rename or hide
 * properties of device data classes without changing those classes.
 */
package com.intel.console.rest.Infrastructure;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.dcm.api.helpers.HealthRawData;
import com.intel.dcm.api.helpers.PduOutletData;
import com.intel.dcm.api.helpers.PduPhaseData;
import com.intel.dcm.api.helpers.PduSensorData;
import com.intel.dcm.api.helpers.RealTimePduData;
import com.intel.dcm.api.helpers.RealTimeUpsData;
import com.intel.dcm.api.helpers.UPSBypassEntry;
import com.intel.dcm.api.helpers.UPSInputEntry;
import com.intel.dcm.api.helpers.UPSOutputEntry;
import com.intel.dcm.intf.plugin.helpers.ComponentFault;
import com.intel.dcm.intf.plugin.helpers.GenericSensorData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ObjectMapperConfiguration {

    @Bean
    public ObjectMapper objectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Dates are written as yyyy-MM-dd'T'HH:mm:ss followed by an offset such as +08:00, and XXX
        // prints Z when the offset is zero.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Unknown JSON fields in input are skipped instead of failing deserialization.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // While a JSON view is active, properties that carry no @JsonView stay included.
        mapper.configure(MapperFeature.DEFAULT_VIEW_INCLUSION, true);
        mapper.setDateFormat(df);
        // Each mix-in's annotations apply to target methods with the same signature; a second
        // registration for the same target class replaces the first.
        mapper.addMixIn(GenericSensorData.class, GenericSensorDataMixin.class);
        mapper.addMixIn(ComponentFault.class, ComponentFaultMixin.class);
        mapper.addMixIn(HealthRawData.class, HealthRawDataMixin.class);
        mapper.addMixIn(RealTimeUpsData.class, RealTimeUpsDataMixin.class);
        mapper.addMixIn(UPSInputEntry.class,UPSInputEntryMixin.class);
        mapper.addMixIn(UPSOutputEntry.class,UPSOutputEntryMixin.class);
        mapper.addMixIn(UPSBypassEntry.class,UPSBypassEntryMixin.class);

        mapper.addMixIn(RealTimePduData.class,RealTimePduDataMixin.class);
        mapper.addMixIn(PduPhaseData.class, PduPhaseDataMixin.class);
        mapper.addMixIn(PduOutletData.class, PduOutletDataMixin.class);
        mapper.addMixIn(PduSensorData.class, PduSensorDataMixin.class);

        return mapper;
    }
}
