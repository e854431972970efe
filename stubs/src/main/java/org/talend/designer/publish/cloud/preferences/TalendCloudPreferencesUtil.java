package org.talend.designer.publish.cloud.preferences;

import java.io.IOException;

import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.talend.designer.publish.cloud.PluginActivator;

/**
 * Stand-in for the host IDE's reader of the cloud settings, all kept in PluginActivator's store: the
 * service URL and token, and those of a cloud login.
 */
public final class TalendCloudPreferencesUtil {

    private static final TalendCloudPreferencesUtil INSTANCE = new TalendCloudPreferencesUtil();

    private TalendCloudPreferencesUtil() {
    }

    public static TalendCloudPreferencesUtil getInstance() throws StorageException, IOException {
        return INSTANCE;
    }

    private static IPreferenceStore store() {
        return PluginActivator.getDefault().getPreferenceStore();
    }

    public boolean isCloudLogin() {
        return !getServiceTokenWhenCloudLogin().isEmpty();
    }

    public String getInventoryURLWhenCloudLogin() {
        return store().getString("cloud_login_url");
    }

    public String getServiceTokenWhenCloudLogin() {
        return store().getString("cloud_login_token");
    }

    public boolean isDefaultPreference() {
        return store().getString("ipaas_service_url").isEmpty();
    }

    public String getServiceToken() {
        return store().getString("ipaas_service_token");
    }
}
