package org.talend.designer.publish.cloud;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

/**
 * Stand-in for the host IDE's cloud publishing plug-in: holds its preferences in memory, where the
 * host loads the user's settings.
 */
public final class PluginActivator {

    private static final PluginActivator DEFAULT = new PluginActivator();

    private final IPreferenceStore preferenceStore = new PreferenceStore();

    public static PluginActivator getDefault() {
        return DEFAULT;
    }

    public IPreferenceStore getPreferenceStore() {
        return preferenceStore;
    }
}
