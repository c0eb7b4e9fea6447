package ru.welneno.rbcn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;

import standin.Console;

/**
 * Starts the plugin on the server stand-in as a server does (plugin.yml, enable), drives it with
 * console lines and collects what they print.
 */
final class Harness {
    final Server server;
    final RBCNPlugin plugin;
    final Console console;
    /** What loading and enabling printed. */
    final List<String> started;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int mark;

    Harness(Path folder) throws Exception {
        server = new Server(folder.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        plugin = (RBCNPlugin) server.loadPlugin();
        server.enablePlugin(plugin);
        console = new Console(server, plugin);
        started = take();
    }

    /** Runs the lines; returns the lines they printed. */
    List<String> run(String... lines) { for (String line : lines) console.run(line); return take(); }
    /** The same, as one text. */
    String text(String... lines) { return String.join("\n", run(lines)); }
    Player player(String name) { return server.getPlayerExact(name); }
    PlayerData data(String name) { return plugin.data(player(name)); }
    /** Disables the plugin as a server stops; returns what that printed. */
    List<String> stop() { console.stop(); return take(); }

    private List<String> take() {
        String all = out.toString(StandardCharsets.UTF_8);
        String fresh = all.substring(mark);
        mark = all.length();
        return fresh.lines().toList();
    }
}
