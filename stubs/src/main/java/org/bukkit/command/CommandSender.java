// Stand-in for the Bukkit server API, not the real one: the console, or a player. Every permission
// here defaults to operators, as Lottery.admin does in plugin.yml.
package org.bukkit.command;

public class CommandSender {

	private final String name;
	private boolean op;

	public CommandSender(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void sendMessage(String message) {
		System.out.println(name + ": " + message);
	}

	public boolean isOp() {
		return op;
	}

	public void setOp(boolean op) {
		this.op = op;
	}

	public boolean hasPermission(String permission) {
		return op;
	}
}
