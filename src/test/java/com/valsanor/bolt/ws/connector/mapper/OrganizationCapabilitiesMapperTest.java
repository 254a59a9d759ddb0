package com.valsanor.bolt.ws.connector.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.junit.jupiter.api.Test;

class OrganizationCapabilitiesMapperTest {
    @Test
    void mapsListedCapabilitiesToTheirTextAndDropsTheOthers() throws Exception {
        ObjectMapper json = new ObjectMapper();
        OrganizationCapabilitiesMapper mapper = new OrganizationCapabilitiesMapper();

        Map<String, String> capabilities = mapper.getModel(json.readTree("{\"capabilities\": {\"multiProductSupport\": true,"
                + " \"reachabilityLanguages\": [\"java\", \"go\"], \"preferredScanEngine\": \"v2\", \"codeTraining\": null, \"unknown\": 1}}"))
                .getCapabilities();

        assertEquals("true", capabilities.get("multiProductSupport"));
        assertEquals("[\"java\",\"go\"]", capabilities.get("reachabilityLanguages"));
        assertEquals("v2", capabilities.get("preferredScanEngine"));
        assertEquals(null, capabilities.get("codeTraining"));
        assertEquals(19, capabilities.size());
        assertTrue(mapper.getModel(json.readTree("{\"other\": {}}")).getCapabilities().isEmpty());
    }
}
