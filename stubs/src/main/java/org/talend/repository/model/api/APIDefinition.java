/*
 * Holds one API version's fields as the constructor gets them; only the repository name can change
 * later, and toString prints every field.
 */
package org.talend.repository.model.api;

import java.time.ZonedDateTime;

/**
 * Stand-in for the host IDE's model of one version of an API of the cloud API design service.
 */
public class APIDefinition {

    private final String id;

    private final String projectId;

    private String repositoryName;

    private final String name;

    private final String path;

    private final ZonedDateTime creationDate;

    private final ZonedDateTime lastUpdated;

    private final APIOwner owner;

    public APIDefinition(String id, String projectId, String repositoryName, String name, String path,
            ZonedDateTime creationDate, ZonedDateTime lastUpdated, APIOwner owner) {
        this.id = id;
        this.projectId = projectId;
        this.repositoryName = repositoryName;
        this.name = name;
        this.path = path;
        this.creationDate = creationDate;
        this.lastUpdated = lastUpdated;
        this.owner = owner;
    }

    public String getId() {
        return id;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "APIDefinition[id=" + id + ", projectId=" + projectId + ", repositoryName=" + repositoryName + ", name=" + name
                + ", path=" + path + ", creationDate=" + creationDate + ", lastUpdated=" + lastUpdated + ", owner=" + owner + "]";
    }
}
