// Stand-in for the Bukkit server, not the real one: the server, its plugin and services managers and
// its scheduler, on one thread. main is the start: it enables the plug-in jar given, with Vault, then
// ticks 20 times a second and reads "op NAME", "NAME /command args", "/command args" and "stop".
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

	final Map<String, Player> online = new LinkedHashMap<>();
	private final Map<String, Object> plugins = new HashMap<>();
	private final Map<Class<?>, Object> services = new HashMap<>();
	private final Map<String, Command> commands = new HashMap<>();
	private final Map<Integer, Map.Entry<Long, Runnable>> tasks = new TreeMap<>();
	private final File pluginsFolder;
	private long tick;
	private int lastTaskId;

	public Server(File pluginsFolder, boolean vault) {
		this.pluginsFolder = pluginsFolder;
		Bukkit.server = this;
		if (vault) {
			Economy economy = new Economy();
			plugins.put("Vault", economy);
			services.put(Economy.class, economy);
		}
	}

	// Reads plugin.yml through the plug-in's class loader, creates its main class and enables it.
	@SuppressWarnings("unchecked")
	public JavaPlugin load(ClassLoader loader) throws Exception {
		Map<String, Object> description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		for (String command : ((Map<String, ?>) description.get("commands")).keySet()) commands.put(command, new Command(command));
		String name = (String) description.get("name");
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(pluginsFolder, name));
		plugins.put(name, plugin);
		plugin.onEnable();
		return plugin;
	}

	public Server getPluginManager() {
		return this;
	}

	public Server getServicesManager() {
		return this;
	}

	public Server getScheduler() {
		return this;
	}

	public Object getPlugin(String name) {
		return plugins.get(name);
	}

	/**
	 * Only drops it from the list; Bukkit also calls the plug-in's onDisable.
	 */
	public void disablePlugin(JavaPlugin plugin) {
		plugins.values().remove(plugin);
	}

	public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
		return services.containsKey(service) ? new RegisteredServiceProvider<>(service.cast(services.get(service))) : null;
	}

	public Command getCommand(String name) {
		return commands.get(name);
	}

	public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
		tasks.put(++lastTaskId, new AbstractMap.SimpleEntry<>(tick + delay, task));
		return lastTaskId;
	}

	/**
	 * Returns nothing here, unlike Bukkit's BukkitTask, and every repeat gets a fresh task id.
	 */
	public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
		scheduleSyncDelayedTask(plugin, () -> {
			runTaskTimer(plugin, task, period, period);
			task.run();
		}, delay);
	}

	public void cancelTask(int id) {
		tasks.remove(id);
	}

	// Runs the tasks due in the next tick, in the order they were scheduled, unless one cancels another.
	public void tick() {
		tick++;
		for (Map.Entry<Integer, Map.Entry<Long, Runnable>> task : new TreeMap<>(tasks).entrySet()) {
			if (task.getValue().getKey() <= tick && tasks.remove(task.getKey(), task.getValue())) task.getValue().getValue().run();
		}
	}

	// A player comes online when first named.
	public Player getPlayer(String name) {
		return online.computeIfAbsent(name, Player::new);
	}

	// Runs a line such as "/lottery 5" for the sender and returns what the executor returned.
	public boolean dispatch(CommandSender sender, String line) {
		String[] words = line.substring(1).split(" +");
		Command command = commands.get(words[0]);
		if (command == null || command.executor == null) {
			sender.sendMessage("Unknown command.");
			return false;
		}
		return command.executor.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
		Server server = new Server(new File("plugins"), true);
		server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader()));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		CommandSender console = new CommandSender("CONSOLE");
		while (true) {
			try {
				while (in.ready()) {
					String line = in.readLine().trim();
					String[] words = line.split(" ", 2);
					if (line.equals("stop")) return;
					else if (line.startsWith("/")) server.dispatch(console, line);
					else if (words[0].equals("op") && words.length == 2) server.getPlayer(words[1]).setOp(true);
					else if (words.length == 2 && words[1].startsWith("/")) server.dispatch(server.getPlayer(words[0]), words[1]);
					else System.out.println("Type: op NAME | NAME /lottery ARGS | /lottery ARGS | stop");
				}
				server.tick();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			Thread.sleep(50);
		}
	}
}
