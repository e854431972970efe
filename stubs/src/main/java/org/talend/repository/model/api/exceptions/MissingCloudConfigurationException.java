package org.talend.repository.model.api.exceptions;

/**
 * Stand-in for the host IDE's exception: no connection to the service is configured.
 */
public class MissingCloudConfigurationException extends APIDesignerException {

    private static final long serialVersionUID = 1L;

    public MissingCloudConfigurationException(String message) {
        super(message);
    }
}
