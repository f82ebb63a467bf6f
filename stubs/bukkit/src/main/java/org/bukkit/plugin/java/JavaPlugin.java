// Stand-in for the Bukkit API (not the real one): the base of a plug-in; its log lines show on the console.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class JavaPlugin {
	private final Logger logger = new Logger(getClass().getSimpleName(), null) {
		@Override
		public void info(String message) {
			System.out.println("[" + getName() + "] " + message);
		}
	};

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public Logger getLogger() {
		return logger;
	}

	public Server getServer() {
		return Bukkit.getServer();
	}
}
