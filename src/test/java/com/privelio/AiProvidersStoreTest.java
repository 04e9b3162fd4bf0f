/*
 * Checks AiProvidersStore against a fresh config directory. The first load writes a default
 * provider file, and looking up an unknown or null name gives null. save stores valid JSON
 * pretty-printed, while invalid JSON leaves the previous providers in effect.
 */
package com.privelio;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class AiProvidersStoreTest {

    @Test
    void defaultsAreWrittenOnFirstLoadAndSaveKeepsTheFileOnBadJson() throws Exception {
        TestHost.deleteTree(Path.of("config"));
        Path file = Path.of("config", "privelio", "ai_providers.json");
        assertTrue(AiProvidersStore.load().contains("\"siliconflow\""));
        assertTrue(Files.exists(file));
        assertEquals("deepseek-v4-flash", AiProvidersStore.getProvider("deepseek").get("model").getAsString());
        assertNull(AiProvidersStore.getProvider("missing"));
        assertNull(AiProvidersStore.getProvider(null));

        AiProvidersStore.save("{\"mine\":{\"endpoint\":\"http://127.0.0.1:1/x\",\"model\":\"m\"}}");
        assertEquals("{\n  \"mine\": {\n    \"endpoint\": \"http://127.0.0.1:1/x\",\n    \"model\": \"m\"\n  }\n}", Files.readString(file));
        // Malformed input must not replace "mine".
        AiProvidersStore.save("{not json");
        assertEquals("m", AiProvidersStore.getProvider("mine").get("model").getAsString());
    }
}
