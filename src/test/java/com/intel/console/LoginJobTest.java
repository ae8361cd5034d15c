package com.intel.console;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class LoginJobTest {
    @Test
    void adminLogsInAndGetsTheAdminRole() throws Exception {
        TestConsole console = TestConsole.get();
        TestConsole.Session s = console.session();
        JsonNode r = s.login(TestConsole.ADMIN, console.adminPassword);
        assertEquals("dcm_admin", r.path("responseObj").path("role").asText(), r.toString());
    }
}
