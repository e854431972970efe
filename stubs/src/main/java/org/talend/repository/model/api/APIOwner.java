package org.talend.repository.model.api;

/**
 * Stand-in for the host IDE's model of an API's owner.
 */
public record APIOwner(String id, String name) {
}
