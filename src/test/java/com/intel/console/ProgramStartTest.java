package com.intel.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/** The program as web.xml joins it: every servlet and every REST endpoint answers with the program's own refusal. */
class ProgramStartTest {

    @Test
    void everyServletRefusesARequestWithoutASession() throws Exception {
        TestConsole console = TestConsole.get();
        String webXml = new String(Files.readAllBytes(Paths.get(System.getProperty("console.basedir", "."), "src/main/webapp/WEB-INF/web.xml")));
        Matcher m = Pattern.compile("<url-pattern>/(\\w+)/\\*</url-pattern>").matcher(webXml);
        int servlets = 0;
        while (m.find()) {
            if (m.group(1).equals("goto") || m.group(1).equals("rest")) {
                continue;
            }
            JsonNode r = console.session().call(m.group(1), "getCurrentUserInfo", null);
            assertEquals(-1200, r.path("responseCode").asInt(), m.group(1) + ": " + r);
            servlets++;
        }
        assertEquals(21, servlets);
    }

    @Test
    void everyRestEndpointRefusesARequestWithoutALicenceOrLogin() throws Exception {
        TestConsole console = TestConsole.get();
        HttpClient http = HttpClient.newHttpClient();
        Map<RequestMappingInfo, HandlerMethod> endpoints = console.restContext().getBean(RequestMappingHandlerMapping.class).getHandlerMethods();
        for (RequestMappingInfo info : endpoints.keySet()) {
            String path = info.getPatternsCondition().getPatterns().iterator().next().replaceAll("\\{[^}]+\\}", "1");
            String method = info.getMethodsCondition().getMethods().iterator().next().name();
            HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(console.url("/rest" + path)))
                    .method(method, HttpRequest.BodyPublishers.ofString("{}")).header("Content-Type", "application/json").build(),
                    HttpResponse.BodyHandlers.ofString());
            // the licence check comes first; the one API exempt from it (the PCC export) asks for a login instead
            String refusal = path.equals("/configuration/cpuTelemetry") ? "USER_NAME_IS_REQUIRED" : "INVALID_LICENSE";
            assertTrue(r.statusCode() >= 400 && r.statusCode() <= 403, method + " " + path + ": " + r.statusCode());
            assertTrue(r.body().contains(refusal), method + " " + path + ": " + r.body());
        }
        assertTrue(endpoints.size() >= 151, "endpoints: " + endpoints.size());
    }
}
