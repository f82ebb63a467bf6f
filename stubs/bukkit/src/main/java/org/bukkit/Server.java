// Stand-in for the Bukkit server (not the real one; no Minecraft, no WorldEdit): loads the jars in plugins/,
// reads each plugin.yml and enables the plug-in, then runs each line typed on standard input as a command
// of one online player, and the scheduler's ticks, 20 a second, on the same thread. `stop` disables them.
package org.bukkit;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final Map<String, Map.Entry<JavaPlugin, Command>> commands = new HashMap<>();
	private final List<JavaPlugin> plugins = new ArrayList<>();

	public Server() {
		// Each new Server replaces the static one, whereas the real Bukkit.setServer throws once a
		// server is set; the test counts on this to build a fresh server per test.
		Bukkit.server = this;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	@SuppressWarnings("unchecked")
	public void load(URL pluginYml, ClassLoader loader) throws Exception {
		Map<String, Object> yml;
		try (InputStream in = pluginYml.openStream()) {
			yml = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getConstructor().newInstance();
		((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((name, command) -> {
			Map.Entry<JavaPlugin, Command> entry = Map.entry(plugin, new Command(name));
			commands.put(name.toLowerCase(), entry);
			if (command != null)
				for (Object alias : (List<Object>) command.getOrDefault("aliases", List.of()))
					commands.put(alias.toString().toLowerCase(), entry);
		});
		plugins.add(plugin);
		plugin.onEnable();
	}

	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.split(" ");
		Map.Entry<JavaPlugin, Command> command = commands.get(words[0].toLowerCase());
		if (command == null) {
			System.out.println(sender.getName() + " issued server command: /" + commandLine);
			return false;
		}
		return command.getKey().onCommand(sender, command.getValue(), words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	public void stop() {
		plugins.forEach(JavaPlugin::onDisable);
	}

	public static void main(String[] args) throws Exception {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
		Server server = new Server();
		File folder = new File("plugins");
		folder.mkdirs();
		for (File jar : folder.listFiles((dir, name) -> name.endsWith(".jar"))) {
			URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader());
			server.load(loader.findResource("plugin.yml"), loader);
		}
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread console = new Thread(() -> {
			Scanner in = new Scanner(System.in, StandardCharsets.UTF_8);
			while (in.hasNextLine())
				lines.add(in.nextLine());
			lines.add("stop");
		});
		console.setDaemon(true);
		console.start();
		Player player = new Player("Steve", new Location(0, 64, 0));
		for (String line; !"stop".equals(line = lines.poll(50, TimeUnit.MILLISECONDS));) {
			// The clock moves only after 50 ms pass with no typed line, so a burst of commands
			// holds ticks back, unlike the real server's steady 20 ticks a second.
			if (line == null)
				server.scheduler.tick();
			else
				server.dispatchCommand(player, line.startsWith("/") ? line.substring(1) : line);
		}
		server.stop();
	}
}
