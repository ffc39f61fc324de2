// Stand-in for the BungeeCord proxy program, which is not served: it loads the plug-in jars of a
// folder through the API's own PluginManager and plays the console and the players from standard
// input. Run it with only the API's jars on the class path (see README.md):
//   java -cp 'target/lib/*' stubs/StandInProxy.java <plugins folder> <server>... <player>[=<display name>]@<server>[:<permission>,...]...
// Every message that a player or the console receives is printed as "[<receiver>] <plain text>";
// the log goes to standard error.

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

@SuppressWarnings("deprecation")
public class StandInProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("StandInProxy");
    private final File pluginsFolder;
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final CommandSender console = sender(CommandSender.class, "CONSOLE", "CONSOLE", null, null);
    private PluginManager pluginManager;

    StandInProxy(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
        StandInProxy proxy = new StandInProxy(new File(args[0]));
        for (String arg : Arrays.asList(args).subList(1, args.length)) {
            // "name=display name@server:perm1,perm2" is a player, anything else a server.
            String[] player = arg.split("[@:]", 3);
            if (player.length == 1) {
                proxy.server(arg);
            } else {
                Set<String> permissions = new HashSet<>(Arrays.asList(player.length == 3 ? player[2].split(",") : new String[0]));
                String[] names = player[0].split("=", 2);
                proxy.players.put(names[0], proxy.sender(ProxiedPlayer.class, names[0], names[names.length - 1], proxy.server(player[1]), permissions));
            }
        }

        ProxyServer.setInstance(proxy);
        PluginManager pm = proxy.pluginManager = new PluginManager(proxy);
        pm.detectPlugins(proxy.pluginsFolder);
        pm.loadPlugins();
        pm.enablePlugins();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] chat = line.split(" ", 2);
            ProxiedPlayer player = proxy.players.get(chat[0]);
            if (player == null) {
                if (!pm.dispatchCommand(proxy.console, line)) {
                    System.out.println("(no command took: " + line + ")");
                }
                continue;
            }
            String message = chat.length == 2 ? chat[1] : "";
            ChatEvent event = pm.callEvent(new ChatEvent(player, player.getServer(), message));
            if (event.isCancelled() || event.isCommand() && pm.dispatchCommand(player, message.substring(1))) {
                continue;
            }
            System.out.println("(went on to server " + player.getServer().getInfo().getName() + ": " + message + ")");
        }
    }

    private ServerInfo server(String name) {
        return servers.computeIfAbsent(name, n -> stub(ServerInfo.class, n, (p, m, a) -> {
            if (m.getName().equals("getPlayers")) {
                return players.values().stream().filter(pp -> pp.getServer().getInfo().getName().equals(n)).collect(Collectors.toList());
            }
            // Apart from getName and getPlayers, every ServerInfo call throws here, whereas
            // BungeeCord's ServerInfo also answers with the server's address, MOTD and more.
            throw new UnsupportedOperationException(m.getName());
        }));
    }

    /**
     * The console (no server or permissions: it holds every permission) or a player on the given
     * server.
     */
    private <T extends CommandSender> T sender(Class<T> type, String name, String displayName, ServerInfo server, Set<String> permissions) {
        Server connection = server == null ? null : stub(Server.class, name + "@" + server.getName(), (p, m, a) -> {
            if (m.getName().equals("getInfo")) {
                return server;
            }
            // This connection answers only getInfo and getName, and any other call throws.
            // BungeeCord's Server can also, for example, send plugin messages to the backend
            // server.
            throw new UnsupportedOperationException(m.getName());
        });
        return stub(type, name, (p, m, a) -> {
            switch (m.getName()) {
                case "getDisplayName":
                    return displayName;
                case "getPing":
                    // Every player reports a ping of 0, whereas BungeeCord's getPing gives the
                    // player's measured latency in milliseconds.
                    return 0;
                case "getServer":
                    return connection;
                case "hasPermission":
                    return permissions == null || permissions.contains(a[0]);
                case "sendMessage":
                    Object message = a[a.length - 1];
                    System.out.println("[" + name + "] " + (message instanceof BaseComponent[] ? BaseComponent.toPlainText((BaseComponent[]) message)
                            : message instanceof BaseComponent ? ((BaseComponent) message).toPlainText() : ChatColor.stripColor((String) message)));
                    return null;
                default:
                    throw new UnsupportedOperationException(m.getName());
            }
        });
    }

    /**
     * An object of the interface type, named name, whose other methods go to handler.
     */
    private static <T> T stub(Class<T> type, String name, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            switch (m.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "hashCode":
                    return System.identityHashCode(p);
                case "equals":
                    return p == a[0];
                default:
                    return handler.invoke(p, m, a);
            }
        }));
    }

    @Override
    public String getName() {
        return "StandInProxy";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return Collections.unmodifiableMap(servers);
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public void broadcast(String message) {
        broadcast(TextComponent.fromLegacyText(message));
    }

    @Override
    public void broadcast(BaseComponent... message) {
        console.sendMessage(message);
        players.values().forEach(pp -> pp.sendMessage(message));
    }

    @Override
    public void broadcast(BaseComponent message) {
        broadcast(new BaseComponent[] { message });
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // No command is ever disabled here, whereas BungeeCord returns the disabled_commands list
        // from its config.yml.
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        // Builds a new object on each call that answers only isLogCommands, always false, and
        // throws on every other getter. BungeeCord's config answers all of them from config.yml,
        // with log_commands as set there.
        return stub(ProxyConfig.class, "config", (p, m, a) -> {
            if (m.getName().equals("isLogCommands")) {
                return false;
            }
            throw new UnsupportedOperationException(m.getName());
        });
    }

    // The rest of the proxy is not stood in for.

    @Override
    public String getTranslation(String name, Object... args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        // Throws instead of looking up an online player by name, as BungeeCord does, returning
        // null when none matches.
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TaskScheduler getScheduler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount() {
        // Throws, whereas BungeeCord returns the number of connected players.
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
