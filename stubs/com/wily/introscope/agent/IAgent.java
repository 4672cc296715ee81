// Stand-in for the Introscope agent's IAgent, written for this project. It is made from the agent profile, and
// keeps what the real agent would send to the Enterprise Manager in REPORTED, printing each on standard output.
package com.wily.introscope.agent;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.io.ExtendedFile;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.properties.hot.PropertyGroupListner;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class IAgent {
    public static final List<String> REPORTED = new CopyOnWriteArrayList<String>();

    private final Properties profile;
    private final IModuleFeedbackChannel feedback = new IModuleFeedbackChannel();
    private final ExtensionAdministrator extensionAdministrator = new ExtensionAdministrator();
    private final ConfigurationManager configurationManager = new ConfigurationManager();

    public IAgent(Properties profile) {
        this.profile = profile;
    }

    public static void report(String line) {
        System.out.println("[agent] " + line);
        REPORTED.add(line);
    }

    public IModuleFeedbackChannel IAgent_getModuleFeedback() {
        return feedback;
    }

    public IndexedProperties IAgent_getIndexedProperties() {
        return new IndexedProperties(profile);
    }

    public ExtensionAdministrator IAgent_getExtensionAdministrator() {
        return extensionAdministrator;
    }

    public ConfigurationManager IAgent_getConfigurationManager() {
        return configurationManager;
    }

    /** Changes a property of the profile at run time, as an edit of the agent profile would. */
    public void setProperty(String key, String value) {
        profile.setProperty(key, value);
        configurationManager.propertyChanged(key);
    }

    public static class ExtensionAdministrator {
        /** The service parameter that names the extension folder. */
        public static final String DIRECTORY = "extensionDirectory";

        public ExtendedFile getExtensionDirectoryFromServiceParameters(Map parameters) {
            Object path = parameters.get(DIRECTORY);
            ExtendedFile directory = path == null ? null : new ExtendedFile(path.toString());
            return directory != null && directory.isDirectory() ? directory : null;
        }
    }

    public class ConfigurationManager {
        private final List<PropertyGroupListner> listeners = new CopyOnWriteArrayList<PropertyGroupListner>();

        public void registerListener(PropertyGroupListner listener) {
            listeners.add(listener);
        }

        void propertyChanged(String key) {
            for (PropertyGroupListner listener : listeners) {
                if (key.startsWith(listener.getKeyGroupPrefix())) {
                    listener.onChange(IAgent_getIndexedProperties());
                }
            }
        }
    }
}
