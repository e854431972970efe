package org.talend.repository.model.api;

import java.time.LocalDateTime;

/**
 * Stand-in for the host IDE's model of an API contract published in the catalog.
 */
public record CatalogPublication(String publicationId, String spaceId, String space, String name, String version,
        String repositoryName, String folderPath, LocalDateTime publicationDate, String publicationComment, String publisher,
        String versionId, String apiId) {
}
