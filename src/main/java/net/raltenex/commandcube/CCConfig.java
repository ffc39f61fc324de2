/*
 * Holds the loaded configuration: a data-file version number and an ordered list of custom
 * commands. Each command has aliases, a permission, message targets, allowed servers, text lines
 * and an exact argument count. CCConfigDeserializer builds it from JSON and CCConfigSerializer
 * writes it back. The getters return the stored lists themselves, so reloadConfiguration can
 * append a sample command in place.
 */
package net.raltenex.commandcube;

import java.util.ArrayList;
import java.util.List;

class CCConfig {

    private int datafile_version = 1;

    private List<CubeCommand> commands = new ArrayList<>();

    /**
     * A command's position in the list is the number the commands listing prints, counting from 0.
     */
    static class CubeCommand {

        private List<String> aliases = new ArrayList<>();

        private String permission = "";

        private List<String> targets = new ArrayList<>();

        private List<String> servers = new ArrayList<>();

        private List<Text> text = new ArrayList<>();

        /**
         * CommandListener requires exactly this many arguments and rejects both fewer and more.
         */
        private int requiredArguments = 0;

        public CubeCommand(List<String> aliases, String permission, List<String> targets, List<String> servers, List<Text> text, int requiredArguments) {
            this.aliases = aliases;
            this.permission = permission;
            this.targets = targets;
            this.servers = servers;
            this.text = text;
            this.requiredArguments = requiredArguments;
        }

        public List<String> getAliases() {
            return aliases;
        }

        public String getPermission() {
            return permission;
        }

        public List<String> getTargets() {
            return targets;
        }

        public List<String> getServers() {
            return servers;
        }

        public List<Text> getText() {
            return text;
        }

        public int getRequiredArguments() {
            return requiredArguments;
        }
    }

    public CCConfig(int datafile_version, List<CubeCommand> commands) {
        this.datafile_version = datafile_version;
        this.commands = commands;
    }

    public int getDatafile_version() {
        return datafile_version;
    }

    public List<CubeCommand> getCommands() {
        return commands;
    }
}
