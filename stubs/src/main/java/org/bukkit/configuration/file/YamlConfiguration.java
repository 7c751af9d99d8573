/* Stand-in for the Bukkit server's YamlConfiguration: values on dotted paths, read and written as YAML by SnakeYAML.
   ItemStacks stand in the YAML as maps marked "==: ItemStack", so that they come back as ItemStacks. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration
{
	private Map<?, ?> root=new LinkedHashMap<String, Object>();

	public void load(File file) throws IOException
	{
		loadFromString(Files.readString(file.toPath()));
	}

	public void loadFromString(String contents)
	{
		Object loaded=fromYaml(new Yaml().load(contents));
		// A top level that is not a map silently becomes empty here, whereas Bukkit rejects such
		// input as invalid.
		root=loaded instanceof Map ? (Map<?, ?>) loaded : new LinkedHashMap<String, Object>();
	}

	public String saveToString()
	{
		DumperOptions options=new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		return new Yaml(options).dump(toYaml(root));
	}

	public Object get(String path)
	{
		Object value=root;
		for (String key : path.split("\\."))
		{
			if (!(value instanceof Map)) return null;
			value=((Map<?, ?>) value).get(key);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	public void set(String path, Object value)
	{
		String[] keys=path.split("\\.");
		Map<Object, Object> map=(Map<Object, Object>) root;
		for (int i=0; i<keys.length-1; i++)
		{
			map=(Map<Object, Object>) map.computeIfAbsent(keys[i], key -> new LinkedHashMap<Object, Object>());
		}
		// A null value is stored as null here, where Bukkit removes the key; a non-map value at an
		// inner key makes the cast throw, where Bukkit replaces it with a section.
		map.put(keys[keys.length-1], value);
	}

	public int getInt(String path)
	{
		return getInt(path, 0);
	}

	public int getInt(String path, int def)
	{
		return get(path) instanceof Number number ? number.intValue() : def;
	}

	public double getDouble(String path)
	{
		return getDouble(path, 0);
	}

	public double getDouble(String path, double def)
	{
		return get(path) instanceof Number number ? number.doubleValue() : def;
	}

	public String getString(String path)
	{
		return getString(path, null);
	}

	public String getString(String path, String def)
	{
		Object value=get(path);
		return value!=null ? value.toString() : def;
	}

	public boolean getBoolean(String path, boolean def)
	{
		return get(path) instanceof Boolean bool ? bool : def;
	}

	public List<?> getList(String path, List<?> def)
	{
		return get(path) instanceof List<?> list ? list : def;
	}

	private static Object toYaml(Object value)
	{
		if (value instanceof ItemStack item)
		{
			Map<String, Object> map=new LinkedHashMap<String, Object>();
			map.put("==", "ItemStack");
			// Only type and amount are kept here; Bukkit's serialisation also saves the item's
			// meta.
			map.put("type", item.getType());
			map.put("amount", item.getAmount());
			return map;
		}
		return copy(value, true);
	}

	private static Object fromYaml(Object value)
	{
		if (value instanceof Map<?, ?> map && "ItemStack".equals(map.get("==")))
		{
			return new ItemStack((String) map.get("type"), ((Number) map.get("amount")).intValue());
		}
		return copy(value, false);
	}

	/** Maps and lists copied with each value turned to or from YAML */
	private static Object copy(Object value, boolean toYaml)
	{
		if (value instanceof Map<?, ?> map)
		{
			Map<Object, Object> copy=new LinkedHashMap<Object, Object>();
			map.forEach((key, item) -> copy.put(key, toYaml ? toYaml(item) : fromYaml(item)));
			return copy;
		}
		if (value instanceof List<?> list)
		{
			List<Object> copy=new ArrayList<Object>();
			for (Object item : list) copy.add(toYaml ? toYaml(item) : fromYaml(item));
			return copy;
		}
		return value;
	}
}
