package org.talend.repository.model.api.exceptions;

/**
 * Stand-in for the host IDE's exception: the service refused the call (401, 403 or 404).
 */
public class LicenceException extends APIDesignerException {

    private static final long serialVersionUID = 1L;

    public LicenceException(String message) {
        super(message);
    }
}
