/*
 * Writes a CCConfig as JSON in the layout CCConfigDeserializer reads, so a file can be loaded and
 * saved repeatedly. Each command's string lists become arrays. Each text entry goes back to the
 * form it was read in, a legacy string or an embedded object, chosen by its JSON flag. Gson calls
 * it when saveConfig runs toJson.
 */
package net.raltenex.commandcube;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

class CCConfigSerializer implements JsonSerializer<CCConfig> {

    @Override
    public JsonElement serialize(CCConfig config, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject top = new JsonObject();

        top.addProperty("datafile_version", config.getDatafile_version());

        JsonArray commands = new JsonArray();

        config.getCommands().forEach(c -> {
            JsonObject command = new JsonObject();

            command.add("aliases", toJsonArray(c.getAliases()));
            command.add("targets", toJsonArray(c.getTargets()));
            command.add("servers", toJsonArray(c.getServers()));

            // An empty permission string is written as is, and CommandListener treats it as no
            // permission check.
            command.add("permission", new JsonPrimitive(c.getPermission()));

            JsonArray texts = new JsonArray();
            c.getText().forEach(text -> {
                if (!text.isJson()) {
                    // Non-JSON text is written back as a legacy string, without the white code that
                    // toLegacyText puts first when the component has no colour of its own
                    BaseComponent bc = ComponentSerializer.parse(text.getText())[0];
                    String s = TextComponent.toLegacyText(new BaseComponent[] { bc } );
                    texts.add(new JsonPrimitive(bc.getColorRaw() == null ? s.substring(2) : s));
                } else {
                    // Parsing into a JsonObject nests the component as an object rather than as an
                    // escaped string. A stored value that is not a JSON object makes
                    // getAsJsonObject throw.
                    texts.add(serializeComponent(text.getText()));
                }
            });
            command.add("text", texts);

            command.addProperty("requiredArguments", c.getRequiredArguments());

            commands.add(command);
        });

        top.add("commands", commands);

        return top;
    }

    private JsonObject serializeComponent(String json) {
        return new JsonParser().parse(json).getAsJsonObject();
    }

    private JsonArray toJsonArray(List<String> list) {
        JsonArray array = new JsonArray();

        // List order is kept.
        list.forEach(e -> array.add(new JsonPrimitive(e)));

        return array;
    }
}
