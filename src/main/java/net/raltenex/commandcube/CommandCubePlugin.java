/*
 * Runs configured chat commands on the proxy by sending their text lines to chosen targets.
 * onEnable hooks into the optional CubeCore plugin, builds a Gson with the config adapters and
 * loads config.json. It then registers CommandListener and CommandCommand, which both read the
 * shared config through getConfig. executeCommand expands placeholders in each line's component
 * JSON, parses it and delivers it. With CubeCore present, server and broadcast targets are handed
 * to CubeCore as data and delivered by the handler registered here; otherwise they are sent
 * directly.
 */
package net.raltenex.commandcube;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import net.raltenex.cubecore.CubeCore;
import net.raltenex.cubecore.CubeCoreAPI;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.chat.ComponentSerializer;

import org.apache.commons.lang3.StringUtils;

public class CommandCubePlugin extends Plugin {

    private CCConfig config = null;
    private Msg msg;
    private Random random;
    private Gson gson;
    /**
     * Null when CubeCore is absent, which makes executeCommand deliver server and broadcast
     * messages itself.
     */
    private CubeCoreAPI ccapi;

    @Override
    public void onEnable() {
        msg = new Msg(this);

        getLogger().info("Hooking into CubeCore...");
        if (getProxy().getPluginManager().getPlugin("CubeCore") == null) {
            getLogger().severe("CubeCore isn't loaded. Please install CubeCore and try again.");
            ccapi = null;

            getLogger().severe("Skipping CubeCore hooking...");
        } else {
            ccapi = ((CubeCore) getProxy().getPluginManager().getPlugin("CubeCore")).getAPI();

            // "target" is "*" for a broadcast or a server name, and "msg" is the expanded
            // component JSON built in executeCommand.
            ccapi.getPluginDataAPI().registerDataHandler("CommandCube", data -> {
                BaseComponent[] bc = ComponentSerializer.parse(data.get("msg").getAsString());

                if (data.get("target").getAsString().equals("*")) {
                    // Each component is broadcast separately.
                    Arrays.asList(bc).forEach(this.getProxy()::broadcast);
                } else {
                    getProxy().getServerInfo(data.get("target").getAsString())
                            .getPlayers().forEach(pp -> pp.sendMessage(bc));
                }
            });

            getLogger().info("CubeCoreAPI successfully fetched!");
        }

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(CCConfig.class, new CCConfigDeserializer());
        gsonBuilder.registerTypeAdapter(CCConfig.class, new CCConfigSerializer());
        gson = gsonBuilder.setPrettyPrinting().create();

        // Used only to pick %random-...% choices.
        random = new Random(System.currentTimeMillis());

        // Must come after the Gson setup, because reading the file goes through gson.
        reloadConfiguration();

        getLogger().info("Loaded " + config.getCommands().size() + " commands.");

        getProxy().getPluginManager().registerListener(this, new CommandListener(this));
        getProxy().getPluginManager().registerCommand(this, new CommandCommand(this));
    }

    @Override
    public void onDisable() {
        config = null;
        random = null;
    }

    /**
     * Creates the CommandCube folder and an empty version-1 config.json when they are missing, so
     * the deserializer finds every key; failures to create them are only logged.
     */
    private File getConfigFile(Logger logger, File folder) throws IOException {
        if (!folder.isDirectory()) {
            if (!folder.mkdir()) {
                logger.severe("Failed creating configuration directory!");
            }
        }

        File configFile = new File(folder, "config.json");
        if (!configFile.isFile()) {
            logger.info("Configuration file did not exist, creating now...");
            if (!configFile.createNewFile()) {
                logger.severe("Failed creating configuration file!");
            }

            saveConfig(configFile, new CCConfig(1, new ArrayList<>()));
        }

        return configFile;
    }

    private CCConfig readConfig(File folder) throws IOException {
        try (FileReader fr = new FileReader(getConfigFile(getLogger(), folder))) {
            return gson.fromJson(new JsonReader(fr), CCConfig.class);
        }
    }

    private void saveConfig(File file, CCConfig config) throws IOException {
        FileWriter fw = new FileWriter(file);
        fw.write(gson.toJson(config));
        fw.flush();
        fw.close();
    }

    // Escapes a player-supplied value for use inside a JSON string literal
    private String escapeJson(String s) {
        // Serializing as a JSON primitive escapes quotes, backslashes and control characters and
        // adds surrounding quotes, which substring then removes; for example a"b becomes a\"b.
        String quoted = new JsonPrimitive(s).toString();
        return quoted.substring(1, quoted.length() - 1);
    }

    void executeCommand(ProxiedPlayer pp, CCConfig.CubeCommand cc, List<String> args) {
        cc.getText().forEach(text -> {
            String t = text.getText();
            // Player-controlled values go through escapeJson so they stay inside the JSON string
            // they replace. They then go through quoteReplacement so replaceAll does not read $
            // and \ as group references.
            t = t.replaceAll("%player%", pp.getName());
            t = t.replaceAll("%displayname%", Matcher.quoteReplacement(escapeJson(pp.getDisplayName())));
            t = t.replaceAll("%ping%", Integer.toString(pp.getPing()));

            // Indexes start at 0: with args [apple], "%grammar0-a,an% %arg0%" becomes "an apple".
            for (int i = 0; i != args.size(); i++) {
                t = t.replaceAll("%arg" + i + "%", Matcher.quoteReplacement(escapeJson(args.get(i))));

                t = t.replaceAll("%grammar" + i + "-a,an%", utilCheckGrammarAAN(args.get(i)));
            }

            // These placeholders are found per space-separated token and must start the token,
            // whose last character is dropped as the closing %. For example "%random-red,blue%"
            // splits into "%random" and "red,blue" and becomes red or blue. A choice containing
            // "-" gives more than two parts and leaves the token unchanged.
            String[] ts = t.split(" ");
            for (int i = 0; i != ts.length; i++) {
                if (ts[i].startsWith("%random-")) {
                    String[] as = ts[i].substring(0, ts[i].length() - 1).split("-");
                    if (as.length == 2) {
                        String[] rs = as[1].split(",");
                        ts[i] = rs[random.nextInt(rs.length)];
                    }
                } else if (ts[i].equalsIgnoreCase("%servername%")) {
                    ts[i] = pp.getServer().getInfo().getName();
                } else if (ts[i].equalsIgnoreCase("%servercount%")) {
                    ts[i] = Integer.toString(pp.getServer().getInfo().getPlayers().size());
                } else if (ts[i].startsWith("%servercount-")) {
                    // Sums the players of the listed servers. An unknown name logs an error, and
                    // the return skips the rest of this text line, so that line is not sent.
                    String[] as = ts[i].substring(0, ts[i].length() - 1).split("-");
                    if (as.length == 2) {
                        String[] servers = as[1].split(",");
                        int count = 0;
                        for (String server : servers) {
                            ServerInfo si = this.getProxy().getServerInfo(server);

                            if (si == null) {
                                getLogger().severe("Unknown server '" + server + "! Failed to send message.");
                                return;
                            }

                            count += si.getPlayers().size();
                        }

                        ts[i] = Integer.toString(count);
                    }
                }
            }

            // Interior spacing survives because split keeps the empty tokens between repeated
            // spaces; trailing spaces are dropped.
            t = StringUtils.join(ts, " ");
            BaseComponent[] bt = ComponentSerializer.parse(t);

            String finalT = t;
            cc.getTargets().forEach(st -> {
                // The keywords _self, _server and * match in any case, but a server name must
                // match the proxy's name exactly; any other target is only logged.
                if (this.getProxy().getServers().keySet().contains(st) || st.equalsIgnoreCase("_self") || st.equalsIgnoreCase("_server") || st.equalsIgnoreCase("*")) {
                    if (st.equalsIgnoreCase("_self")) {
                        pp.sendMessage(bt);
                    } else {
                        if (st.equalsIgnoreCase("*")) {
                            if (ccapi == null) {
                                this.getProxy().broadcast(bt);
                            } else {
                                JsonObject data = new JsonObject();
                                data.add("target", new JsonPrimitive("*"));
                                data.add("msg", new JsonPrimitive(finalT));
                                ccapi.broadcastData("bungee", "CommandCube", data);
                            }

                            // Ends only this target; forEach moves on to the next one.
                            return;
                        }

                        ServerInfo si;
                        if (st.equalsIgnoreCase("_server")) {
                            si = pp.getServer().getInfo();
                        } else {
                            si = this.getProxy().getServerInfo(st);
                        }

                        if (ccapi == null) {
                            si.getPlayers().forEach(tp -> tp.sendMessage(bt));
                        } else {
                            JsonObject data = new JsonObject();
                            data.add("target", new JsonPrimitive(si.getName()));
                            data.add("msg", new JsonPrimitive(finalT));
                            ccapi.broadcastData("bungee", "CommandCube", data);
                        }
                    }
                } else {
                    getLogger().severe("Unknown server '" + st + "! Failed to send message.");
                }
            });
        });
    }

    /**
     * A failed read prints the stack trace and keeps the previous config. An empty command list
     * gets a sample "test" command with one component line and one legacy line. The config is then
     * written back in the serializer's layout.
     */
    void reloadConfiguration() {
        try {
            config = readConfig(new File(getProxy().getPluginsFolder(), "CommandCube"));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        if (config.getCommands().size() == 0) {
            List<Text> text = new ArrayList<>();
            text.add(new Text(
                    true, ComponentSerializer.toString(
                    new ComponentBuilder("Line test 1.")
                            .bold(true)
                            .color(ChatColor.GOLD)
                            .event(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/test"))
                            .event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("This is a test.").create()))
                            .create()
            )
            ));
            text.add(new Text(
                    false, ComponentSerializer.toString(TextComponent.fromLegacyText("&bLine test 2."))
            ));

            // The sample answers only its sender, is allowed only on a server named lobby, needs
            // no permission and takes no arguments.
            config.getCommands().add(new CCConfig.CubeCommand(
                    Collections.singletonList("test"),
                    "",
                    Collections.singletonList("_self"),
                    Collections.singletonList("lobby"),
                    text,
                    0
            ));
        }

        try {
            saveConfig(getConfigFile(getLogger(), new File(getProxy().getPluginsFolder(), "CommandCube")), config);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a lowercase vowel as first letter gives "an", so "apple" gives "an" but "Apple" gives
     * "a". Arguments from CommandListener are never empty, so charAt(0) always has a character for
     * them.
     */
    private String utilCheckGrammarAAN(String s) {
        switch (s.charAt(0)) {
            case 'a':
            case 'e':
            case 'i':
            case 'o':
            case 'u':
                return "an";
            default:
                return "a";
        }
    }

    public CCConfig getConfig() {
        return config;
    }

    public Msg getMsg() {
        return msg;
    }
}
