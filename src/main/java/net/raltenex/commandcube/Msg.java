/*
 * Builds and sends chat messages on a BungeeCord proxy. Each enum constant turns its
 * ComponentBuilder chains into JSON chat strings once, when the constant is created, and keeps
 * them as an ordered list of lines. send replaces the {0}, {1}… placeholders in each stored line
 * with its arguments, parses the text back into components and sends them to the sender. Error
 * lines use the red prefix, Success lines the coloured one, and Success constants given a title
 * start with a banner line.
 */
package net.raltenex.commandcube;

import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.chat.ComponentSerializer;

class Msg {
    private final CommandCubePlugin plugin;

    public Msg(CommandCubePlugin plugin) { this.plugin = plugin; }

    /**
     * Copied into the start of many messages below, so changing it changes every prefixed line.
     */
    private static final ComponentBuilder PREFIX =
                    new ComponentBuilder("[").color(ChatColor.WHITE)
                    .append("Command").color(ChatColor.DARK_AQUA)
                    .append("Cube").color(ChatColor.GOLD)
                    .append("] ").color(ChatColor.WHITE);
    private static final ComponentBuilder PREFIX_ERROR =
                    new ComponentBuilder("[").color(ChatColor.WHITE)
                    .append("Command").color(ChatColor.RED)
                    .append("Cube").color(ChatColor.DARK_RED)
                    .append("] ").color(ChatColor.WHITE);

    /**
     * Arguments are matched to placeholders by position; placeholders with no argument stay in the
     * text as written.
     */
    void send(CommandSender commandSender, Message m, String... args) {
        if (commandSender == null) {
            throw new NullPointerException("commandSender");
        }
        List<String> js = m.getJson();
        js.forEach(j -> {
            String s = j;
            // Replace the {i} placeholders with the given arguments
            for (int i = 0; i != args.length; i++) {
                // The braces are escaped because { is special in a regex, and quoteReplacement
                // keeps $ or \ in an argument literal. Replacement runs in index order, so with
                // args ("{1}", "x") the text "{0}" becomes "{1}" and then "x". Arguments go into
                // the raw JSON text, so a double quote in one can stop the line from parsing.
                s = s.replaceAll("\\{" + i + "\\}", Matcher.quoteReplacement(args[i]));
            }

            try {
                // Each component parsed from the line is sent with its own sendMessage call.
                for (BaseComponent component: ComponentSerializer.parse(s)) {
                    commandSender.sendMessage(component);
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Enum constants get name() from Enum, so they need only supply getJson.
     */
    interface Message {
        List<String> getJson();
        String name();
    }

    enum Error implements Message {
        /**
         * Starts from an empty builder, so this message has no prefix.
         */
        NO_PERMISSION(new ComponentBuilder("")
            .append("You don't have permission to execute that command!")
            .color(ChatColor.RED).create()),

        INVALID_PARAMETERS(new ComponentBuilder(PREFIX_ERROR)
            .append("Invalid amount of parameters!")
            .color(ChatColor.RED).create()),

        INVALID_COMMAND(new ComponentBuilder(PREFIX_ERROR)
            .append("Invalid command! Please do ")
            .color(ChatColor.RED)
            .append("/commandcube help").color(ChatColor.WHITE)
            .event(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/commandcube help"))
            .append(" for more information.").color(ChatColor.RED).create());

        private final List<String> json = new ArrayList<>();

        /**
         * Each varargs array becomes one stored line, kept in argument order.
         */
        Error(BaseComponent[]... components) {
            for (BaseComponent[] bca: components) {
                json.add(ComponentSerializer.toString(bca));
            }
        }

        @Override
        public List<String> getJson() {
            // Returns the stored list itself; send only reads it.
            return json;
        }
    }

    enum Success implements Message {
        COMMANDS_TITLE("Commands"),
        /**
         * Takes six arguments, {0} to {5}, one per line. Passing fewer leaves the later
         * placeholders visible.
         */
        COMMAND(new ComponentBuilder(PREFIX).append("CubeCommand").color(ChatColor.DARK_AQUA).append(" #{0}").color(ChatColor.WHITE).create(),
                new ComponentBuilder("    Aliases: ").color(ChatColor.AQUA).append("{1}").color(ChatColor.WHITE).create(),
                new ComponentBuilder("    Targets: ").color(ChatColor.AQUA).append("{2}").color(ChatColor.WHITE).create(),
                new ComponentBuilder("    Servers: ").color(ChatColor.AQUA).append("{3}").color(ChatColor.WHITE).create(),
                new ComponentBuilder("    Permission: ").color(ChatColor.AQUA).append("{4}").color(ChatColor.WHITE).create(),
                new ComponentBuilder("    Required arguments: ").color(ChatColor.AQUA).append("{5}").color(ChatColor.WHITE).create()),

        CREDITS_TITLE("Plugin Credits"),
        CREDITS(new ComponentBuilder(PREFIX).append("{0}: ").color(ChatColor.AQUA).append("{1}").color(ChatColor.WHITE).create()),
        CONFIG_RELOADED(new ComponentBuilder(PREFIX).append("Configuration reloaded!").color(ChatColor.AQUA).create()),

        HELP_TITLE("Command Help", new ComponentBuilder("<> are required, [] are optional").color(ChatColor.GREEN).create()),
        /**
         * {0} also appears in the click event's suggested command, so one argument fills both the
         * shown text and the suggestion.
         */
        HELP_COMMAND(new ComponentBuilder("/commandcube {0}").color(ChatColor.AQUA)
            .event(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/commandcube {0}"))
            .append(" - ").color(ChatColor.GRAY).append("{1}").color(ChatColor.WHITE).create());

        private final List<String> json = new ArrayList<>();

        Success(BaseComponent[]... components) {
            for (BaseComponent[] bca: components) {
                json.add(ComponentSerializer.toString(bca));
            }
        }

        /**
         * A single String argument picks this constructor with no components, so COMMANDS_TITLE
         * holds only the banner line.
         */
        Success(String title, BaseComponent[]... components) {
            json.add(ComponentSerializer.toString(
                    new ComponentBuilder(" ========== ").color(ChatColor.GRAY)
                    .append("Command").color(ChatColor.DARK_AQUA)
                    .append("Cube").color(ChatColor.GOLD)
                    .append(" == ").color(ChatColor.GRAY)
                    .append(title).color(ChatColor.GOLD)
                    .append(" ========== ").color(ChatColor.GRAY).create()));

            for (BaseComponent[] bca: components) {
                json.add(ComponentSerializer.toString(bca));
            }
        }

        @Override
        public List<String> getJson() {
            return json;
        }
    }
}
