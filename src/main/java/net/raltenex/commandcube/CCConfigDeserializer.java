/*
 * Turns the configuration JSON into a CCConfig for Gson by walking the top-level "commands" array
 * and building one CubeCommand per entry. Every key is fetched with get, so each one is required
 * for loading to succeed. Text is stored as component JSON in both branches, and executeCommand
 * later fills it in and parses it.
 */
package net.raltenex.commandcube;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

class CCConfigDeserializer implements JsonDeserializer<CCConfig> {

    @Override
    public CCConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject top = json.getAsJsonObject();
        List<CCConfig.CubeCommand> cs = new ArrayList<>();
        JsonArray jcs = top.get("commands").getAsJsonArray();
        jcs.forEach(jce -> {
            JsonObject jc = jce.getAsJsonObject();

            List<Text> text = new ArrayList<>();
            // A string item is legacy colour-coded text; it is converted to component JSON and
            // flagged false, so the serializer turns it back into a string. An object item is kept
            // as its JSON text and flagged true. Arrays and null items match neither branch and
            // are dropped.
            jc.get("text").getAsJsonArray().forEach(t -> {
                if (t.isJsonPrimitive()) {
                    text.add(new Text(false, ComponentSerializer.toString(TextComponent.fromLegacyText(t.getAsString()))));
                } else if (t.isJsonObject()) {
                    text.add(new Text(true, deserializeComponent(t.getAsJsonObject())));
                }
            });

            cs.add(
                    new CCConfig.CubeCommand(
                            toStringList(jc.get("aliases").getAsJsonArray()),
                            jc.get("permission").getAsString(),
                            toStringList(jc.get("targets").getAsJsonArray()),
                            toStringList(jc.get("servers").getAsJsonArray()),
                            text,
                            jc.get("requiredArguments").getAsInt()
                    )
            );
        });

        return new CCConfig(
                top.get("datafile_version").getAsInt(),
                cs
        );
    }

    private String deserializeComponent(JsonObject component) {
        return component.toString();
    }

    private List<String> toStringList(JsonArray array) {
        List<String> list = new ArrayList<>();

        array.forEach(e -> list.add(e.getAsString()));

        return list;
    }
}
