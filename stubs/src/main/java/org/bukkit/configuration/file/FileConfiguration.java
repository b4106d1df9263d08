// Stand-in for the Bukkit server API, not the real one: the top-level keys of a YAML file, read with
// SnakeYAML. A missing file gives an empty configuration.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

	private final Map<String, Object> values = new HashMap<>();

	public FileConfiguration(File file) {
		if (!file.exists()) return;
		try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			Map<String, Object> loaded = new Yaml().load(in);
			if (loaded != null) values.putAll(loaded);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String getString(String path) {
		Object value = values.get(path);
		return value == null ? null : value.toString();
	}

	/**
	 * A stored value that is not a number throws ClassCastException in getInt and getDouble here,
	 * while Bukkit returns 0.
	 */
	public int getInt(String path) {
		return ((Number) values.getOrDefault(path, 0)).intValue();
	}

	public double getDouble(String path) {
		return ((Number) values.getOrDefault(path, 0)).doubleValue();
	}

	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<>();
		Object value = values.get(path);
		if (value instanceof List) for (Object item : (List<?>) value) list.add(String.valueOf(item));
		return list;
	}
}
