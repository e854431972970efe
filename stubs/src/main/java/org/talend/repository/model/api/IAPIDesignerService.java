/*
 * Declares the calls made on APIDesignerService; APIDesignerException is unchecked in these stubs,
 * so callers need not catch it.
 */
package org.talend.repository.model.api;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.wizard.IWizardContainer;
import org.talend.repository.model.api.exceptions.APIDesignerException;

/**
 * Stand-in for the host IDE's service interface that its wizards call: the methods APIDesignerService
 * implements.
 */
public interface IAPIDesignerService {

    List<APIDefinition> getAPIList(String repoId, IWizardContainer container) throws APIDesignerException;

    Path getAPIFromId(String id, IWizardContainer container) throws APIDesignerException;

    String getAPIDesignerURLFromId(String id) throws APIDesignerException;

    String getAPIDocumentationURLFromId(String id) throws APIDesignerException;

    String getAPITesterURLFromId(String id, String url) throws APIDesignerException;

    List<RepositoryDefinition> getRepositoryList(IWizardContainer container) throws APIDesignerException;

    List<CatalogPublication> getCatalogPublications(IRunnableContext context) throws APIDesignerException;

    CatalogPublication getCatalogPublication(String publicationId, IRunnableContext context) throws APIDesignerException;

    CatalogContract getCatalogContract(String publicationId, IRunnableContext context) throws APIDesignerException;

    Path convertCatalogContract(CatalogContract contract) throws APIDesignerException;
}
