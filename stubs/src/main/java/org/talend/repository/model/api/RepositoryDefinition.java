package org.talend.repository.model.api;

/**
 * Stand-in for the host IDE's model of a repository of the cloud API design service.
 */
public record RepositoryDefinition(String uuid, String name, String description, String creator, String tenantId) {

    public String getUuid() {
        return uuid;
    }
}
