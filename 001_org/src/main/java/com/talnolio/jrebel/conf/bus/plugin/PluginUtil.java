/*
 * Reads plugin metadata out of a jar file, which has an optional plugins/plugin.properties and
 * nested plugin jars under plugins/. Each nested jar is opened through a ZipClassLoader. Its
 * manifest names a Plugin class, which is instantiated, and its getters are copied into a
 * PluginInfoImpl. readAllInfos then adjusts those infos with flags from plugin.properties, keyed
 * by plugin id. Validation failures in readInfo surface as IllegalArgumentException, which
 * readAllInfos and isJRebelPlugin catch and treat as "not a plugin".
 */
package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.bus.Item;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.zip.ZipEntryCallback;
import org.zeroturnaround.zip.ZipUtil;

public class PluginUtil {

	/**
	 * Main manifest attribute whose value is the fully qualified plugin class name.
	 */
	private static final String MANIFEST_ATTRIBUTE_PLUGIN = "JavaRebel-Plugin";

	
	public static Properties readPluginProperties(final File rebelJar) {
		if (rebelJar == null) {
			throw new IllegalArgumentException("jrebel.jar must be provided");
		}
		// ZipUtil returns null when the entry is absent, giving an empty Properties; a load
		// failure inside loadProperties instead yields null.
		byte[] pluginPropertiesBytes = ZipUtil.unpackEntry(rebelJar, "plugins/plugin.properties");
		Properties result;
		if (pluginPropertiesBytes == null) {
			result = new Properties();
		} else {
			InputStream inStream = null;
			try {
				inStream = new ByteArrayInputStream(pluginPropertiesBytes);
				result = loadProperties(inStream);
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		}
		return result;
	}


	public static Collection<PluginInfo> readAllInfos(File rebelJar) {
		if (rebelJar == null) {
			throw new IllegalArgumentException("jrebel.jar must be provided");
		}
		final Collection<PluginInfo> result = new ArrayList<PluginInfo>();
		// A one-element array lets the anonymous callback assign the properties. Because
		// postProcess runs only after iteration ends, plugin.properties may appear before or after
		// the jars in the archive.
		final Properties[] props = new Properties[1];
		ZipUtil.iterate(rebelJar, new ZipEntryCallback() {

			public void process(InputStream in, ZipEntry entry) throws IOException {

				String name = entry.getName();
				if (name.startsWith("plugins/")) {
					if ("plugins/plugin.properties".equals(name)) {
						props[0] = loadProperties(in);
					} else if (name.endsWith(".jar")) {
						// For example, "plugins/foo.jar" becomes "foo.jar"; deeper entries keep
						// their subpath, so "plugins/a/b.jar" becomes "a/b.jar".
						String jarName = name.substring("plugins/".length());
						try {
							// A null result (class version rejected) and any thrown error both
							// leave the plugin out without stopping the iteration.
							PluginInfo info = readInfo(in, jarName);
							if (info != null) {
								result.add(info);
							}
						} catch (Throwable e) {
							// error, skip plugin
						}
					}
				}
			}
		});
		postProcess(result, props[0]);
		return result;
	}

	/**
	 * Returns true whenever readInfo finishes without throwing, including when it returns null for
	 * a class file the running JVM rejects.
	 */
	public static boolean isJRebelPlugin(File file) throws Exception {
		if (file != null && file.isFile() && file.canRead()) {

			InputStream in = null;
			try  {
				in = new BufferedInputStream(new FileInputStream(file));
				readInfo(in, file.getName());
				return true;
			} catch (IllegalArgumentException e) {
				// invalid jar
				return false;
			} catch (Throwable t) {
				// error, skip plugin
				return false;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}
		return false;
	}

	public static PluginInfo readInfo(InputStream in, String jarName) {
		// PluginUtil's own class loader is the parent; the stream is consumed here, so callers
		// cannot reuse it.
		ZipClassLoader cl = new ZipClassLoader(in, PluginUtil.class.getClassLoader());

		InputStream manifest = cl.findResourceAsStream(JarFile.MANIFEST_NAME);
		if (manifest == null) {
			throw new IllegalArgumentException("Could not find manifest");
		}
		String pluginClassName = getPluginClassNameFromManifest(manifest);

		Class<Plugin> klass;
		try {
			// The cast is unchecked, so the isAssignableFrom test below is what actually enforces
			// the Plugin type.
			klass = (Class<Plugin>) cl.findClass(pluginClassName);
		} catch (UnsupportedClassVersionError e) {
			// running Java version too old for the plugin
			if (e.getMessage().contains("Unsupported major.minor version 51.0")) {
				return null;
			}
			throw new IllegalArgumentException("Could not load plugin class '" + pluginClassName + "'", e);
		} catch (Throwable e) {
			throw new IllegalArgumentException("Could not load plugin class '" + pluginClassName + "'", e);
		}
		if (!Plugin.class.isAssignableFrom(klass)) {
			throw new IllegalArgumentException("Plugin class '" + pluginClassName + "' does not implement " + Plugin.class);
		}
		Plugin plugin;
		try {
			plugin = klass.newInstance();
		} catch (Throwable e) {
			throw new IllegalArgumentException("Could not create instance of plugin class '" + pluginClassName + "'", e);
		}
		PluginInfoImpl info = new PluginInfoImpl();
		info.setJarName(jarName);
		info.setClassName(pluginClassName);
		readInfo(plugin, info);
		return info;
	}

	/**
	 * A jar whose Implementation-Title is "JRebel" is rejected before the plugin attribute is
	 * looked up.
	 */
	private static String getPluginClassNameFromManifest(InputStream in) {
		Manifest mf = readManifest(in);
		Attributes attrs = mf.getMainAttributes();
		if (attrs == null) {
			throw new IllegalArgumentException("Main attributes not found in manifest");
		}
		String implementationTitle = attrs.getValue(Name.IMPLEMENTATION_TITLE);
		if ("JRebel".equals(implementationTitle)) {
			throw new IllegalArgumentException("JRebel agent provided instead of plugin");
		}
		String pluginClassName = attrs.getValue(MANIFEST_ATTRIBUTE_PLUGIN);
		if (pluginClassName == null) {
			throw new IllegalArgumentException("Attribute '" + MANIFEST_ATTRIBUTE_PLUGIN + "' not found in manifest");
		}
		return pluginClassName;
	}

	/**
	 * The stream is closed in every case, including the resource stream obtained from the class
	 * loader.
	 */
	private static Manifest readManifest(InputStream in) {
		try {
			return new Manifest(in);
		} catch (IOException e) {
			throw new IllegalArgumentException("Could not read manifest from", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * AbstractMethodError arises when the plugin class lacks an implementation of a Plugin method.
	 * A missing or null id is fatal; the other fields are optional and stay unset.
	 */
	private static void readInfo(Plugin plugin, PluginInfoImpl info) {
		try {
			String id = plugin.getId();
			if (id == null) {
				throw new IllegalArgumentException("Plugin have no ID");
			}
			info.setId(id);
		} catch (AbstractMethodError e) {
			throw new IllegalArgumentException("Plugin class does not have a getId() method");
		}
		try {
			info.setName(plugin.getName());
		} catch (AbstractMethodError e) {
			// not implemented
		}
		try {
			info.setDescription(plugin.getDescription());
		} catch (AbstractMethodError e) {
			// not implemented
		}
		try {
			info.setAuthor(plugin.getAuthor());
		} catch (AbstractMethodError e) {
			// not implemented
		}
		try {
			info.setWebsite(plugin.getWebsite());
		} catch (AbstractMethodError e) {
			// not implemented
		}
		try {
			info.setSupportedVersions(plugin.getSupportedVersions());
		} catch (AbstractMethodError e) {
			// not implemented
		}
		try {
			info.setTestedVersions(plugin.getTestedVersions());
		} catch (AbstractMethodError e) {
			// not implemented
		}
	}

	/**
	 * Each property value is a space-separated token list. For example, "false core web" sets
	 * enabledByDefault=false and corePlugin=true, then looks up "web" as a category. If both
	 * "true" and "false" are present, "false" wins because it is applied second. When several
	 * unknown tokens remain, the HashSet picks one arbitrarily. "lr-only" removes the plugin after
	 * its category has been set. Any exception silently stops processing of the remaining infos.
	 */
	private static void postProcess(Collection<PluginInfo> infos, Properties props) {
		if (props == null) {
			return;
		}
		try {
			Iterator<PluginInfo> it = infos.iterator();
			while (it.hasNext()) {
				PluginInfoImpl info = (PluginInfoImpl) it.next();
				String value = props.getProperty(info.getId());
				if (value != null) {
					String[] tokens = value.split(" ");
					Set<String> values = new HashSet<String>(Arrays.asList(tokens));
					values.remove("lr-disable");
					values.remove("lr-disabled");
					if (values.remove("true")) {
						info.setEnabledByDefault(true);
					}
					if (values.remove("false")) {
						info.setEnabledByDefault(false);
					}
					if (values.remove("core")) {
						info.setCorePlugin(true);
					}
					boolean lrOnly = values.remove("lr-only");
					if (values.size() > 0) {
						String s = values.iterator().next();
						Item category = parseCategory(s);
						if (category != null) {
							info.setCategory(category);
						} else {
							System.out.println("WARNING: got unknown category for " + info.getJarName() + " plugin. Category=" + s);
						}
					}
					if (lrOnly) {
						// really skip it
						it.remove();
					}
				}
			}
		} catch (Throwable e) {
			// ignore
		}
	}

	/**
	 * Matches on exact, case-sensitive id against PluginCategory.ALL; null means unknown.
	 */
	private static Item parseCategory(String str) {
		for (Item item : PluginCategory.ALL) {
			if (item.getId().equals(str)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Returns null rather than an empty Properties on any failure, so callers must null-check.
	 */
	private static Properties loadProperties(InputStream is) {
		Properties result = null;
		try {
			Properties props = new Properties();
			props.load(is);
			result = props;
		} catch (Throwable e) {
			// ignore
		}
		return result;
	}

}
