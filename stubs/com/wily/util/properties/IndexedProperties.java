// Stand-in for the Introscope agent's IndexedProperties, written for this project: indexed keys of the agent profile.
package com.wily.util.properties;

import java.util.Properties;

public class IndexedProperties {
    private final Properties properties;

    public IndexedProperties(Properties properties) {
        this.properties = properties;
    }

    /** The trimmed values of key.0 to key.N, N the highest index set, null where one is missing; null if none is set. */
    public String[] getTrimmedIndexedProperties(String key) {
        int highest = -1;
        for (String name : properties.stringPropertyNames()) {
            String index = name.startsWith(key + ".") ? name.substring(key.length() + 1) : "";
            if (index.matches("\\d+")) {
                highest = Math.max(highest, Integer.parseInt(index));
            }
        }
        if (highest < 0) {
            return null;
        }
        String[] values = new String[highest + 1];
        for (int i = 0; i <= highest; i++) {
            String value = properties.getProperty(key + "." + i);
            values[i] = value == null ? null : value.trim();
        }
        return values;
    }
}
