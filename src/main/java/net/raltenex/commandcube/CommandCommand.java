/*
 * Handles the /commandcube admin command and picks a subcommand from the first argument, in any
 * case. Help lists the entries of the commands map, reload rereads the config file, commands
 * prints every configured custom command, and credits prints plugin information. Only reload and
 * commands check a permission, each its own. Every reply goes through the plugin's Msg helper.
 */
package net.raltenex.commandcube;

import java.util.LinkedHashMap;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

import org.apache.commons.lang3.StringUtils;

public class CommandCommand extends Command {

    /**
     * Insertion order decides the order in which help prints the entries; these entries are only
     * shown by help and do not route anything.
     */
    private final LinkedHashMap<String, String> commands = new LinkedHashMap<>();

    private final CommandCubePlugin plugin;

    public CommandCommand(CommandCubePlugin plugin) {
        super("commandcube");
        this.plugin = plugin;

        commands.put("help", "Print help menu");
        commands.put("reload", "Reload configuration");
        commands.put("commands", "List all commands");
        commands.put("credits", "Print plugin credits");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // No arguments counts as help; the length check comes first so that args[0] is only read
        // when it exists.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            plugin.getMsg().send(sender, Msg.Success.HELP_TITLE);

            commands.forEach((name, description) -> {
                plugin.getMsg().send(sender, Msg.Success.HELP_COMMAND, name, description);
            });
        } else if (args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("commandcube.reload")) {
                plugin.getMsg().send(sender, Msg.Error.NO_PERMISSION);
                return;
            }

            // Replaces the plugin's config object, which CommandListener reads on each chat
            // command, so edits take effect at once.
            plugin.reloadConfiguration();

            plugin.getMsg().send(sender, Msg.Success.CONFIG_RELOADED);
        } else if (args[0].equalsIgnoreCase("commands")) {
            if (!sender.hasPermission("commandcube.commands")) {
                plugin.getMsg().send(sender, Msg.Error.NO_PERMISSION);
                return;
            }

            plugin.getMsg().send(sender, Msg.Success.COMMANDS_TITLE);

            // Numbers start at 0 and follow list order; list fields are joined with ", " and an
            // empty list prints as an empty string.
            for (int i = 0; i < plugin.getConfig().getCommands().size(); i++) {
                CCConfig.CubeCommand c = plugin.getConfig().getCommands().get(i);
                plugin.getMsg().send(
                        sender, Msg.Success.COMMAND,

                        Integer.toString(i),
                        StringUtils.join(c.getAliases(), ", "),
                        StringUtils.join(c.getTargets(), ", "),
                        StringUtils.join(c.getServers(), ", "),
                        c.getPermission(),
                        Integer.toString(c.getRequiredArguments())
                );
            }
        } else if (args[0].equalsIgnoreCase("credits")) {
            plugin.getMsg().send(sender, Msg.Success.CREDITS_TITLE);

            plugin.getMsg().send(sender, Msg.Success.CREDITS, "Plugin", "CommandCube");
            plugin.getMsg().send(sender, Msg.Success.CREDITS, "Version", plugin.getDescription().getVersion());
            plugin.getMsg().send(sender, Msg.Success.CREDITS, "Made by", "Example Network (network.example)");

            plugin.getMsg().send(
                    sender, Msg.Success.CREDITS,
                    "This plugin is completely free and open source at",

                    "https://code.example/example-network/plugin"
            );
        } else {
            // Any other first argument, including a misspelt one, gets the invalid-command error.
            plugin.getMsg().send(sender, Msg.Error.INVALID_COMMAND);
        }
    }

    public LinkedHashMap<String, String> getCommands() {
        return commands;
    }
}
