package org.talend.repository.model.api.exceptions;

/**
 * Stand-in for the host IDE's unchecked exception of the API designer calls.
 */
public class APIDesignerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public APIDesignerException(String message) {
        super(message);
    }
}
