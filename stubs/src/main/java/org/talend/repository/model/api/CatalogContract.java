package org.talend.repository.model.api;

/**
 * Stand-in for the host IDE's model of a catalog contract, its content a RWADEF definition.
 */
public record CatalogContract(String projectId, String apiId, String name, boolean isPublished, String content) {

    public String getContent() {
        return content;
    }

    public String getApiId() {
        return apiId;
    }
}
