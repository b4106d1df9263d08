// Stand-in for the Bukkit server API, not the real one: an online player.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public class Player extends CommandSender {

	public Player(String name) {
		super(name);
	}

	public Player getPlayer() {
		return this;
	}
}
