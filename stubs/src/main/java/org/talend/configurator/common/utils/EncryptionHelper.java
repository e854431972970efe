package org.talend.configurator.common.utils;

import java.util.Base64;

/**
 * Stand-in for the host IDE's encoding helper.
 */
public final class EncryptionHelper {

    private EncryptionHelper() {
    }

    public static String encode64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
