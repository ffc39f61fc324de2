/*
 * Runs the CommandCube jar from target, and in some cases the CubeCore jar, inside the
 * StandInProxy program as a separate Java process, and checks line by line what players and the
 * console receive. Each test opens a Proxy on a fresh temporary plugins folder, with a config.json
 * written beforehand when one is given. It feeds console and player lines through send, which
 * returns everything printed until a marker line comes back. The process's standard error goes to
 * log.txt in that folder, which log reads for the plugin's messages. Closing the Proxy ends its
 * input and waits for the process to exit.
 */
package net.raltenex.commandcube;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The plug-in's jobs on the built jars, through the stand-in proxy as the README starts it. p1 and
 * p3 are on lobby and p2 on survival; only p1 holds permissions. p3's display name holds '$', '"'
 * and '\'.
 */
class CommandCubeIT {

    /**
     * Ten commands cover each target kind (_self, _server, a named server, *), a permission, a
     * server limit and exact argument counts. Two of them share the alias twin with different
     * counts. The last, place, has a first text line that names the unknown server nope and a
     * second that uses every placeholder checked below.
     */
    private static final String CONFIG = """
            {"datafile_version": 1, "commands": [
             {"aliases": ["self"], "targets": ["_self"], "servers": ["*"], "permission": "", "text": ["to self"], "requiredArguments": 0},
             {"aliases": ["server"], "targets": ["_server"], "servers": ["*"], "permission": "", "text": ["to server"], "requiredArguments": 0},
             {"aliases": ["named"], "targets": ["survival"], "servers": ["*"], "permission": "", "text": ["to survival"], "requiredArguments": 0},
             {"aliases": ["all"], "targets": ["*"], "servers": ["*"], "permission": "", "text": ["to all"], "requiredArguments": 0},
             {"aliases": ["perm"], "targets": ["_self"], "servers": ["*"], "permission": "example.use", "text": ["allowed"], "requiredArguments": 0},
             {"aliases": ["lobbyonly"], "targets": ["_self"], "servers": ["lobby"], "permission": "", "text": ["lobby only"], "requiredArguments": 0},
             {"aliases": ["one"], "targets": ["_self"], "servers": ["*"], "permission": "", "text": ["one %arg0%"], "requiredArguments": 1},
             {"aliases": ["twin"], "targets": ["_self"], "servers": ["*"], "permission": "", "text": ["twin of one"], "requiredArguments": 1},
             {"aliases": ["twin"], "targets": ["_self"], "servers": ["*"], "permission": "", "text": ["twin of two"], "requiredArguments": 2},
             {"aliases": ["place"], "targets": ["nowhere", "_self"], "servers": ["*"], "permission": "", "requiredArguments": 2, "text": [
              "dropped %servercount-lobby,nope% .",
              "%player% %displayname% %ping% %arg0% %arg1% %grammar0-a,an% %grammar1-a,an% %random-x,y% %servername% %servercount% %servercount-lobby,survival% ."]}
            ]}""";

    /**
     * Compared after the proxy's "[pX] " receiver prefix.
     */
    private static final String NO_PERMISSION = "You don't have permission to execute that command!";

    /**
     * Already carries p1's prefix, so it only fits replies sent to p1.
     */
    private static final String INVALID_PARAMETERS = "[p1] [CommandCube] Invalid amount of parameters!";

    /**
     * JUnit gives each test its own empty folder, which Proxy relies on because Files.copy without
     * a replace option fails if CommandCube.jar already exists.
     */
    @TempDir
    Path plugins;

    @Test
    void firstStartWritesTheSampleCommand() throws Exception {
        // With no config file the plugin is expected to create one holding a single sample
        // command. The "&b" in the expected text shows that code reaching the player untranslated.
        try (Proxy proxy = new Proxy(false, null)) {
            assertEquals(List.of("[p1] Line test 1.", "[p1] &bLine test 2."), proxy.send("p1 /test"));
            assertTrue(proxy.log().contains("Loaded 1 commands."));
            JsonObject command = JsonParser.parseString(Files.readString(proxy.configFile())).getAsJsonObject()
                    .getAsJsonArray("commands").get(0).getAsJsonObject();
            assertEquals("[\"test\"]", command.get("aliases").toString());
        }
    }

    @Test
    void helpIsShownForHelpAndForNoSubcommand() throws Exception {
        try (Proxy proxy = new Proxy(false, null)) {
            // Console replies carry the [CONSOLE] prefix, and the header line keeps its leading
            // and trailing space.
            List<String> help = proxy.send("commandcube help");
            assertEquals(List.of(
                    "[CONSOLE]  ========== CommandCube == Command Help ========== ",
                    "[CONSOLE] <> are required, [] are optional",
                    "[CONSOLE] /commandcube help - Print help menu",
                    "[CONSOLE] /commandcube reload - Reload configuration",
                    "[CONSOLE] /commandcube commands - List all commands",
                    "[CONSOLE] /commandcube credits - Print plugin credits"), help);
            assertEquals(help, proxy.send("commandcube"));
        }
    }

    @Test
    void reloadReadsTheEditedConfigAndNeedsItsPermission() throws Exception {
        try (Proxy proxy = new Proxy(false, null)) {
            // Sending no lines only waits for the marker, so the plugin has finished enabling,
            // including writing its sample config, before the file is replaced.
            proxy.send();
            Files.writeString(proxy.configFile(), """
                    {"datafile_version": 1, "commands": [{"aliases": ["hello"], "targets": ["_self"], "servers": ["*"],
                     "permission": "", "text": ["Hi %player% !", {"text": "Json", "color": "gold"}], "requiredArguments": 0}]}""");

            // The edited file is not read until a reload. p2 lacks commandcube.reload, and p1's
            // /hello still matches no loaded alias, so the chat goes on to lobby.
            assertEquals(List.of("[p2] " + NO_PERMISSION), proxy.send("p2 /commandcube reload"));
            assertEquals(List.of("(went on to server lobby: /hello)"), proxy.send("p1 /hello"));

            assertEquals(List.of("[CONSOLE] [CommandCube] Configuration reloaded!"), proxy.send("commandcube reload"));
            // The JSON text line reaches p1 as its plain text, Json.
            assertEquals(List.of("[p1] Hi p1 !", "[p1] Json"), proxy.send("p1 /hello"));
            // The test expects the reload to write the file back pretty-printed with two-space
            // indents, keeping the JSON line as an object. On failure the whole file is the
            // assertion message.
            String written = Files.readString(proxy.configFile());
            assertTrue(written.contains("\n      \"text\": [\n        \"Hi %player% !\",\n        {\n          \"text\": \"Json\",\n          \"color\": \"gold\"\n        }\n      ],"), written);
        }
    }

    @Test
    void commandsListsEachCommandAndNeedsItsPermission() throws Exception {
        try (Proxy proxy = new Proxy(false, null)) {
            // Lists the sample command from the first start: its alias, target, server lobby,
            // empty permission and zero arguments.
            assertEquals(List.of(
                    "[CONSOLE]  ========== CommandCube == Commands ========== ",
                    "[CONSOLE] [CommandCube] CubeCommand #0",
                    "[CONSOLE]     Aliases: test",
                    "[CONSOLE]     Targets: _self",
                    "[CONSOLE]     Servers: lobby",
                    "[CONSOLE]     Permission: ",
                    "[CONSOLE]     Required arguments: 0"), proxy.send("commandcube commands"));
            // p2 holds no permissions, so it lacks commandcube.commands.
            assertEquals(List.of("[p2] " + NO_PERMISSION), proxy.send("p2 /commandcube commands"));
        }
    }

    @Test
    void creditsShowTheVersionFromTheDescriptor() throws Exception {
        try (Proxy proxy = new Proxy(false, null)) {
            assertEquals(List.of(
                    "[CONSOLE]  ========== CommandCube == Plugin Credits ========== ",
                    "[CONSOLE] [CommandCube] Plugin: CommandCube",
                    "[CONSOLE] [CommandCube] Version: 1.0",
                    "[CONSOLE] [CommandCube] Made by: Example Network (network.example)",
                    "[CONSOLE] [CommandCube] This plugin is completely free and open source at: https://code.example/example-network/plugin"),
                    proxy.send("commandcube credits"));
        }
    }

    @Test
    void unknownSubcommandIsReported() throws Exception {
        try (Proxy proxy = new Proxy(false, null)) {
            assertEquals(List.of("[CONSOLE] [CommandCube] Invalid command! Please do /commandcube help for more information."),
                    proxy.send("commandcube nonsense"));
        }
    }

    /**
     * Runs twice, with and without the CubeCore jar in the plugins folder. The printed output must
     * be the same both times; only the log line differs.
     */
    @ParameterizedTest(name = "with CubeCore: {0}")
    @ValueSource(booleans = { false, true })
    void commandReachesEachKindOfTarget(boolean cubeCore) throws Exception {
        try (Proxy proxy = new Proxy(cubeCore, CONFIG)) {
            assertEquals(List.of("[p1] to self"), proxy.send("p1 /self"));
            // _server reaches every player on the sender's server, and lobby holds p1 and p3.
            assertEquals(List.of("[p1] to server", "[p3] to server"), proxy.send("p1 /server"));
            // A named target reaches the players on that server, so p1's command lands only with
            // p2 on survival.
            assertEquals(List.of("[p2] to survival"), proxy.send("p1 /named"));
            // * reaches the console and every player, in the order they were passed at start.
            assertEquals(List.of("[CONSOLE] to all", "[p1] to all", "[p2] to all", "[p3] to all"), proxy.send("p1 /all"));
            assertTrue(proxy.log().contains(cubeCore ? "CubeCoreAPI successfully fetched!" : "CubeCore isn't loaded."));
        }
    }

    @Test
    void argumentCountMustMatchExactly() throws Exception {
        try (Proxy proxy = new Proxy(false, CONFIG)) {
            // /one needs exactly one argument, so zero or two get the invalid-parameters reply.
            // The next line shows that a doubled space adds no empty argument.
            assertEquals(List.of(INVALID_PARAMETERS), proxy.send("p1 /one"));
            assertEquals(List.of(INVALID_PARAMETERS), proxy.send("p1 /one a b"));
            assertEquals(List.of("[p1] one a"), proxy.send("p1 /one  a"));
            // Two commands share the alias: the one that fits answers, and a miss stays silent.
            assertEquals(List.of("[p1] twin of one"), proxy.send("p1 /twin a"));
            assertEquals(List.of(), proxy.send("p1 /twin"));
        }
    }

    @Test
    void permissionServersAndAliasDecideWhoMayUseACommand() throws Exception {
        try (Proxy proxy = new Proxy(false, CONFIG)) {
            // p2 holds no permissions, while p1 holds example.use.
            assertEquals(List.of("[p2] " + NO_PERMISSION), proxy.send("p2 /perm"));
            assertEquals(List.of("[p1] allowed"), proxy.send("p1 /perm"));
            // lobbyonly lists only lobby and p2 is on survival, so the chat is not taken and goes
            // on to the server as ordinary text.
            assertEquals(List.of("(went on to server survival: /lobbyonly)"), proxy.send("p2 /lobbyonly"));
            // Aliases match regardless of case.
            assertEquals(List.of("[p3] lobby only"), proxy.send("p3 /LobbyOnly"));
            // /selfish only begins with the alias self, yet it gets the invalid-parameters reply
            // instead of going on to the server.
            assertEquals(List.of(INVALID_PARAMETERS), proxy.send("p1 /selfish"));
        }
    }

    @Test
    void placeholdersAreFilledAndUnknownServersAreLogged() throws Exception {
        try (Proxy proxy = new Proxy(false, CONFIG)) {
            // Two arguments are sent: apple, then a double quote, q and a backslash, which must
            // reach the output unchanged.
            List<String> printed = proxy.send("p3 /place apple \"q\\");
            // Only the second text line may print. The first, whose servercount placeholder names
            // the unknown server nope, is expected to be left out, and the unknown target nowhere
            // adds no output while _self still receives.
            assertEquals(1, printed.size(), printed::toString);
            // Worked through: %player% gives p3 and %displayname% gives Say "$1\. %ping% gives 0,
            // then the two arguments follow. %grammar0-a,an% gives an for apple and
            // %grammar1-a,an% gives a for the quote. [xy] accepts either choice of %random-x,y%.
            // %servername% gives lobby, %servercount% gives 2 (p1 and p3 on lobby) and
            // %servercount-lobby,survival% gives 3.
            assertTrue(printed.get(0).matches("\\[p3] p3 Say \"\\$1\\\\ 0 apple \"q\\\\ an a [xy] lobby 2 3 \\."), printed.get(0));
            String log = proxy.log();
            // Only the start of each log message is matched, up to the unknown name.
            assertTrue(log.contains("Unknown server 'nope"), log);
            assertTrue(log.contains("Unknown server 'nowhere"), log);
        }
    }

    /**
     * The stand-in proxy as a process on the plugins folder, with the CommandCube jar, the CubeCore
     * replacement's jar when asked, and a config.json when one is given.
     */
    private final class Proxy implements AutoCloseable {

        private final Process process;
        /**
         * Writes here reach the process only after a flush.
         */
        private final Writer in;
        private final BufferedReader out;

        Proxy(boolean cubeCore, String config) throws IOException {
            // The paths are relative to the working directory, so the jars must already be built
            // under target/ and the tests run from the directory holding target/ and stubs/.
            Files.copy(Path.of("target/CommandCube-1.0.jar"), plugins.resolve("CommandCube.jar"));
            if (cubeCore) {
                // Copied only for the cubeCore runs. commandReachesEachKindOfTarget reads the log
                // to see which case the plugin detected.
                Files.copy(Path.of("target/CommandCube-1.0-cubecore.jar"), plugins.resolve("CubeCore.jar"));
            }
            if (config != null) {
                // The fresh folder has no CommandCube directory yet, so it is created before the
                // file is written.
                Files.createDirectories(configFile().getParent());
                Files.writeString(configFile(), config);
            }
            // Starts StandInProxy.java with the current JVM in source-file mode, with servers
            // lobby and survival. p1 is on lobby with three permissions, p2 on survival with none,
            // and p3 on lobby with display name Say "$1\. Standard error goes to log.txt.
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", "target/lib/*", "stubs/StandInProxy.java", plugins.toString(), "lobby", "survival",
                    "p1@lobby:commandcube.reload,commandcube.commands,example.use", "p2@survival", "p3=Say \"$1\\@lobby")
                    .redirectError(plugins.resolve("log.txt").toFile()).start();
            in = new OutputStreamWriter(process.getOutputStream(), UTF_8);
            out = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
        }

        Path configFile() {
            // The plugin's config sits in its own folder under plugins.
            return plugins.resolve("CommandCube/config.json");
        }

        String log() throws IOException {
            // log.txt collects the process's standard error.
            return Files.readString(plugins.resolve("log.txt"));
        }

        /**
         * What the lines make the proxy print, up to an unknown console line sent after them.
         */
        List<String> send(String... lines) throws IOException {
            for (String line : lines) {
                in.write(line + "\n");
            }
            // The proxy handles input lines in order, and no player or command takes end-of-step.
            // Its "(no command took: end-of-step)" answer therefore arrives only after every
            // earlier line has been handled and its output printed.
            in.write("end-of-step\n");
            in.flush();
            List<String> printed = new ArrayList<>();
            // If the process exits, readLine returns null, which fails the assertion instead of
            // looping forever.
            for (String line = out.readLine(); !"(no command took: end-of-step)".equals(line); line = out.readLine()) {
                assertNotNull(line, "the proxy ended");
                printed.add(line);
            }
            return printed;
        }

        @Override
        public void close() throws Exception {
            // Closing standard input ends the proxy's read loop, and waitFor then blocks until the
            // process exits.
            in.close();
            process.waitFor();
        }
    }
}
