// Stand-in for the Bukkit server API, not the real one: static access to the running stand-in server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public class Bukkit {

	static Server server;

	public static Server getServer() {
		return server;
	}

	public static Server getScheduler() {
		return server;
	}

	public static Collection<Player> getOnlinePlayers() {
		return server.online.values();
	}
}
