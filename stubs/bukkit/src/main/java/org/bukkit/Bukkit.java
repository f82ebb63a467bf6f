// Stand-in for the Bukkit API (not the real one): the static door to the one server.
package org.bukkit;

public class Bukkit {
	static Server server;

	public static Server getServer() {
		return server;
	}

	public static void broadcastMessage(String message) {
		System.out.println("[Broadcast] " + message);
	}
}
