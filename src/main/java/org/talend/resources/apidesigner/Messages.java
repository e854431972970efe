/*
 * Holds the localized strings for the API designer service. When the class loads, Eclipse NLS
 * fills each public static String field from the properties bundle entry whose key matches the
 * field's name.
 */
package org.talend.resources.apidesigner;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the properties bundle that NLS loads.
     */
    private static final String BUNDLE_NAME = "org.talend.resources.apidesigner.messages"; //$NON-NLS-1$

    public static String APIDesignerService_Connect;

    public static String APIDesignerService_DownloadAPI;

    public static String APIDesignerService_DownloadList;

    public static String DefinitionAPIFactory_MissingCloudConfig;

    public static String APIDesignerService_FetchingRepositories;

    public static String APIDesignerService_DownloadCatalogList;

    public static String APIDesignerService_DownloadCatalogContract;

    public static String DefinitionAPIFactory_EmptyCatalogContract;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }

}
