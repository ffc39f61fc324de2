/*
 * Runs configured commands when a player sends a chat command. Each configured command whose alias
 * prefixes the typed text is checked in turn for allowed server, exact argument count and
 * permission. A failed server check leaves the event untouched, and a wrong count or missing
 * permission cancels it. A full pass cancels the event and calls executeCommand, so several
 * configured commands can run for one input.
 */
package net.raltenex.commandcube;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class CommandListener implements Listener {

    private final CommandCubePlugin plugin;

    CommandListener(CommandCubePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onChat(ChatEvent e) {
        if (e.isCancelled()) {
            return;
        }

        if (!e.isCommand()) {
            return;
        }

        if (!(e.getSender() instanceof ProxiedPlayer)) {
            return;
        }
        ProxiedPlayer pp = (ProxiedPlayer) e.getSender();

        String cmd = e.getMessage().substring(1);

        plugin.getConfig().getCommands().forEach(cc -> {
            String matchedAlias = null;
            for (String alias : cc.getAliases()) {
                // Aliases match as prefixes of the lowercased input, and the last matching alias
                // wins; with alias "test", the input "testing x" matches too and yields args
                // ["ing", "x"].
                if (cmd.toLowerCase().startsWith(alias)) {
                    matchedAlias = alias;
                }
            }

            if (matchedAlias == null) {
                return;
            }

            String command = cmd.substring(0, matchedAlias.length()).toLowerCase();
            List<String> parts = Arrays.asList(cmd.substring(matchedAlias.length()).split(" "));
            ArrayList<String> args = new ArrayList<>();
            parts.forEach(part -> {
                if (!part.trim().isEmpty()) {
                    args.add(part);
                }
            });

            if (!cc.getServers().contains("*") && !cc.getServers().contains(pp.getServer().getInfo().getName())) {
                return;
            }

            // Counts the commands that list this exact alias. When more than one shares it, a
            // wrong argument count sends no error message but still cancels the event.
            int occurrences = 0;
            for (CCConfig.CubeCommand loopc : plugin.getConfig().getCommands()) {
                if (loopc.getAliases().contains(command)) {
                    occurrences++;
                }
            }

            if (args.size() != cc.getRequiredArguments()) {
                if (occurrences == 1) {
                    plugin.getMsg().send(pp, Msg.Error.INVALID_PARAMETERS);
                }

                e.setCancelled(true);
                return;
            }

            if (!cc.getPermission().isEmpty() && !pp.hasPermission(cc.getPermission())) {
                plugin.getMsg().send(pp, Msg.Error.NO_PERMISSION);

                e.setCancelled(true);
                return;
            }

            e.setCancelled(true);
            plugin.executeCommand(pp, cc, args);
        });
    }
}
