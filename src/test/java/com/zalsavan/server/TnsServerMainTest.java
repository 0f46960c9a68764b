/*
 * Exercises TnsServerMain's command-line start and its choice of LLM client. One test starts a
 * real server on a free port and checks the liveness endpoint. Another checks the order of the
 * guards on binding to all interfaces: first the --allow-public flag, then the ZALSAVAN_TOKEN
 * setting. The last checks provider lookup by name and the fallback used when no provider is set.
 * Tests whose outcome depends on environment variables skip themselves through assumptions when
 * those variables are set.
 */
package com.zalsavan.server;

import static com.zalsavan.server.TestSupport.http;
import static com.zalsavan.server.TestSupport.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.zalsavan.config.EnvLoader;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.providers.OllamaClient;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The command-line start: flags, environment, bind posture and the choice of LLM client. */
class TnsServerMainTest {

    @Test
    void mainStartsAServerOnTheGivenPort() {
        TestSupport.startOllamaStandIn();
        // A free port lets this test run beside the other server tests without a bind clash.
        int port = TestSupport.freePort();

        // The server stays up until the test JVM exits.
        TnsServerMain.main(new String[] {"--port", String.valueOf(port)});

        // main returns while the server keeps serving, so the request can be sent at once.
        HttpResponse<String> live = http("GET", "http://127.0.0.1:" + port + "/health/live", null);
        assertEquals(200, live.statusCode());
        assertEquals("UP", json(live).path("status").asText());
    }

    @Test
    void mainRefusesAPublicBindWithoutOptInOrToken() {
        // With either variable set, main might accept the public bind, so neither asserted
        // exception would occur; the test is skipped rather than failed.
        assumeTrue(System.getenv("ZALSAVAN_ALLOW_PUBLIC") == null, "ZALSAVAN_ALLOW_PUBLIC is set");
        assumeTrue(EnvLoader.get("ZALSAVAN_TOKEN") == null, "ZALSAVAN_TOKEN is set");
        String port = String.valueOf(TestSupport.freePort());

        // Each attempt is expected to throw before binding, so the same port can be reused for the
        // second attempt.
        IllegalStateException noOptIn = assertThrows(IllegalStateException.class,
                () -> TnsServerMain.main(new String[] {"--host", "0.0.0.0", "--port", port}));
        assertTrue(noOptIn.getMessage().contains("--allow-public"), noOptIn.getMessage());

        // Adding --allow-public gets past the first guard, so the message now names the missing
        // token, which shows the guards run in that order.
        IllegalStateException noToken = assertThrows(IllegalStateException.class,
                () -> TnsServerMain.main(
                        new String[] {"--host", "0.0.0.0", "--allow-public", "--port", port}));
        assertTrue(noToken.getMessage().contains("ZALSAVAN_TOKEN"), noToken.getMessage());
    }

    @Test
    void llmClientChoice() {
        // The provider name is matched regardless of case, and a null model falls back to
        // "qwen3:8b".
        LLMClient fromEnv = TnsServerMain.createClientFromEnv("OLLAMA", null, "key");
        assertEquals("ollama", fromEnv.getProviderName());
        assertEquals("qwen3:8b", fromEnv.getModel());

        IllegalStateException unknown = assertThrows(IllegalStateException.class,
                () -> TnsServerMain.createClientFromEnv("acme-llm", "m", "key"));
        assertTrue(unknown.getMessage().contains("acme-llm"), unknown.getMessage());

        // discoverLLMClient reads ZALSAVAN_PROVIDER itself; unset, it builds an OllamaClient whose
        // default model, "glm-5:cloud", differs from createClientFromEnv's default.
        assumeTrue(System.getenv("ZALSAVAN_PROVIDER") == null, "ZALSAVAN_PROVIDER is set");
        LLMClient fallback = TnsServerMain.discoverLLMClient();
        assertInstanceOf(OllamaClient.class, fallback);
        String model = System.getenv("ZALSAVAN_MODEL");
        assertEquals(model != null ? model : "glm-5:cloud", fallback.getModel());
    }
}
