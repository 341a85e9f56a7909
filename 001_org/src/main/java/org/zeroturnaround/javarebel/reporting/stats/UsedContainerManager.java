/*
 * Stores the containers the application has run in as one preferences value: '|'-separated
 * entries, each "name" or "name version". The listener from createListener takes "container-inf"
 * items in "name@version" form and merges each into that value inside a preferences operation.
 * getUsedContainers parses the value back into name and version pairs.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesOperation;

/**
 * Manages used containers of the current application.
 */
public class UsedContainerManager {

	private static final Logger log = LoggerFactory.getLogger("Core-Stat");
	private static final String PREF_KEY_USED_CONTAINERS = "used_containers";
	
	private final Preferences prefs;

	public UsedContainerManager(Preferences preferences) {
		this.prefs = preferences;
	}

	/**
	 * Each entry becomes a {name, version} pair, with version null when the entry has no space.
	 * For example, "Tomcat 7|Jetty" yields {"Tomcat","7"} and {"Jetty",null}. An entry with more
	 * than one space is logged but still kept, using its first two tokens.
	 */
	public String[][] getUsedContainers() {
		String containersStr = prefs.get(PREF_KEY_USED_CONTAINERS);
		if (isBlank(containersStr)) {
			return new String[0][2];
		}
		String[] containers = containersStr.trim().split("\\|");
		List<String[]> result = new ArrayList<String[]>();
		for (int i = 0; i < containers.length; i++) {
			String[] nameAndVersion = containers[i].trim().split(" ");
			if (nameAndVersion.length > 2) {
				log.error("Incorrect format of container string '" + containersStr + "': container info has multiple whitespaces");
			} else if (nameAndVersion.length == 0) {
				log.error("Incorrect format of container string '" + containersStr + "': container info is a blank string");
				continue;
			}
			String[] containerInfo = new String[2];
			containerInfo[0] = nameAndVersion[0];
			containerInfo[1] = nameAndVersion.length > 1 ? nameAndVersion[1] : null;
			result.add(containerInfo);
		}
		return result.toArray(new String[result.size()][2]);
	}

	private boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Saves used container information in stats.
	 */
	private void reportUsedContainer(final String name, final String version) {
		// Blank or null names are rejected here, before composeContainerInfoStr calls replaceAll
		// on the name.
		if (isBlank(name)) {
			throw new IllegalArgumentException("Reported container name should bo non-blank string!");
		}
		final String containerInfo = composeContainerInfoStr(name, version);
		// The read, merge and write of the stored string happen together on the map passed to
		// execute.
		PreferencesOperation transaction = new PreferencesOperation() {
			@Override
			public void execute(PreferencesOperation.PreferencesMap currentMap) {
				String usedContainers = currentMap.get(PREF_KEY_USED_CONTAINERS);
				usedContainers = composeContainersStr(containerInfo, usedContainers);
				currentMap.put(PREF_KEY_USED_CONTAINERS, usedContainers);
			}
		}; 
		prefs.run(transaction);
	}

	private String composeContainerInfoStr(String name, String version) {
		// Spaces and '|' become '_' so they cannot be read as the entry or field separators. A
		// blank version leaves just the name.
		name = name.replaceAll("[ |]", "_");
		version = version == null ? null : version.replaceAll("[ |]", "_");
		return isBlank(version) ? name : name + " " + version;
	}

	private String composeContainersStr(String containerInfo, String containersStr) {
		containerInfo = containerInfo.trim();
		if (isBlank(containersStr) || containersStr.equals(containerInfo)) {
			return containerInfo;
		}
		// The new entry goes first, and the LinkedHashSet drops any stored copy of it while
		// keeping the order of the rest. For example, stored "A|B" plus "B" gives "B|A".
		Set<String> containers = new LinkedHashSet<String>();
		containers.add(containerInfo);
		for (String container : containersStr.trim().split("\\|")) {
			containers.add(container.trim());
		}
		StringBuilder sb = new StringBuilder();
		for (String s : containers) {
			sb.append(s).append('|');
		}
		sb.setLength(sb.length() - 1); // Remove trailing '|'
		return sb.toString();
	}

	public StatisticsCollector.ItemAddedListener createListener() {
		return new ContainerIdentifierListener();
	}

	/**
	 * Listens for container identifier messages and adds given identifiers to
	 * list of used containers in stats.
	 */
	private class ContainerIdentifierListener implements StatisticsCollector.ItemAddedListener {
		public void itemAdded(String key, String nameAndVersion) {
			if (!"container-inf".equals(key)) {
				return;
			}
			// Exactly one '@' with text on both sides is required. "Tomcat@7" reports name
			// "Tomcat" and version "7", while "Tomcat@" splits into a single part and throws.
			String[] spl = nameAndVersion.split("@");
			if (spl.length != 2) {
				throw new IllegalArgumentException("Invalid format in ContainerIdentifierListener: " + nameAndVersion);
			}
			reportUsedContainer(spl[0], spl[1]);
		}

		public String getType() {
			return "container-id";
		}
	}
}
