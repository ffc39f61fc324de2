/*
 * Parses a config holding one command with plain, colour-coded, bold and JSON text lines. It
 * writes the config back through the serializer, parses that again and requires both parses to
 * give the same field values.
 */
package net.raltenex.commandcube;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CCConfigRoundTripTest {

    @Test
    void configWrittenBySerializerReadsBackTheSame() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(CCConfig.class, new CCConfigDeserializer())
                .registerTypeAdapter(CCConfig.class, new CCConfigSerializer())
                .create();
        CCConfig config = gson.fromJson("""
                {"datafile_version": 1, "commands": [{"aliases": ["a", "b"], "targets": ["_self", "lobby"], "servers": ["*"],
                 "permission": "p", "text": ["plain", "§bcoloured", "§lbold", {"text": "json", "color": "gold"}], "requiredArguments": 2}]}""",
                CCConfig.class);

        // The first parse is the reference. A difference in any compared field or text line
        // between it and the re-read copy fails the test.
        assertEquals(fields(config), fields(gson.fromJson(gson.toJson(config), CCConfig.class)));
    }

    /**
     * Flattens the config into one list: the version first, then for each command its aliases,
     * targets, servers, permission and required-argument count. Each text line follows as its JSON
     * flag and its text joined by a space, so the order and kind of every line count too.
     */
    private static List<Object> fields(CCConfig config) {
        List<Object> fields = new ArrayList<>(List.of(config.getDatafile_version()));
        config.getCommands().forEach(c -> {
            // List.of rejects null elements, so a null field ends the test with an exception
            // rather than a mismatch.
            fields.addAll(List.of(c.getAliases(), c.getTargets(), c.getServers(), c.getPermission(), c.getRequiredArguments()));
            c.getText().forEach(t -> fields.add(t.isJson() + " " + t.getText()));
        });
        return fields;
    }
}
