package org.talend.repository.model.api.exceptions;

/**
 * Stand-in for the host IDE's exception: the service answered with another failure status.
 */
public class NetworkException extends APIDesignerException {

    private static final long serialVersionUID = 1L;

    public NetworkException(String message) {
        super(message);
    }
}
