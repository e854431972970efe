/*
 * Implements the API designer service by passing every call to the shared DefinitionAPIFactory
 * instance. The slow downloads run as forked, cancelable operations inside a wizard container or
 * runnable context, so the UI shows progress. Results leave the worker thread through a list or
 * AtomicReference that is filled inside the runnable and read after run returns. Failures come
 * back wrapped in InvocationTargetException and are unwrapped into APIDesignerException. The URL
 * lookups and contract conversion call the factory directly, with no progress dialog.
 */
package org.talend.resources.apidesigner.services;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardContainer;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.repository.model.api.APIDefinition;
import org.talend.repository.model.api.CatalogContract;
import org.talend.repository.model.api.CatalogPublication;
import org.talend.repository.model.api.IAPIDesignerService;
import org.talend.repository.model.api.RepositoryDefinition;
import org.talend.repository.model.api.exceptions.APIDesignerException;
import org.talend.resources.apidesigner.Messages;

public class APIDesignerService implements IAPIDesignerService {

    @Override
    public List<APIDefinition> getAPIList(String repoId, IWizardContainer container) throws APIDesignerException {
        List<APIDefinition> result = new ArrayList<>();
        try {
            // The arguments are fork and cancelable, so the runnable runs off the UI thread. Run
            // waits until it finishes, which means result is complete when it is returned below.
            container.run(true, true, new IRunnableWithProgress() {

                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    // The first label covers getting the factory, and the second switches to an
                    // indeterminate download task.
                    monitor.beginTask(Messages.APIDesignerService_Connect, 1);
                    DefinitionAPIFactory instance = DefinitionAPIFactory.getInstance();
                    monitor.beginTask(Messages.APIDesignerService_DownloadList, IProgressMonitor.UNKNOWN);
                    // An exception from the factory leaves this run method and reaches the catch
                    // below wrapped in InvocationTargetException.
                    result.addAll(instance.getAPIList(repoId));
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            // An APIDesignerException cause reaches the caller as is, any other cause as an
            // APIDesignerException with its message. An interruption returns the list as collected.
            if (e.getCause() instanceof APIDesignerException) {
                throw (APIDesignerException) e.getCause();
            }
            throw new APIDesignerException(e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
        } catch (InterruptedException e) {
            // ExceptionHandler reports the interruption, but the thread's interrupt flag is not
            // restored here, unlike in the run helper.
            ExceptionHandler.process(e);
        }
        return result;
    }

    @Override
    public Path getAPIFromId(final String id, IWizardContainer container) throws APIDesignerException {
        try {
            // AtomicReference carries the path out of the anonymous runnable, which can only
            // capture effectively final locals and runs on another thread.
            final AtomicReference<Path> result = new AtomicReference<>();
            container.run(true, true, new IRunnableWithProgress() {

                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask(Messages.APIDesignerService_Connect, 1);
                    DefinitionAPIFactory instance = DefinitionAPIFactory.getInstance();
                    monitor.beginTask(Messages.APIDesignerService_DownloadAPI, IProgressMonitor.UNKNOWN);
                    result.set(instance.getAPIFromId(id));
                    monitor.done();
                }
            });
            return result.get();
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof APIDesignerException) {
                throw (APIDesignerException) e.getCause();
            }
            throw new APIDesignerException(e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
        } catch (InterruptedException e) {
            ExceptionHandler.process(e);
        }
        // Reached only after an interruption.
        return null;
    }

    @Override
    public String getAPIDesignerURLFromId(String id) throws APIDesignerException {
        // There is no runnable context here, so the factory is called directly on the caller's
        // thread.
        return DefinitionAPIFactory.getInstance().getAPIDesignerURLFromId(id);
    }

    @Override
    public String getAPIDocumentationURLFromId(String id) throws APIDesignerException {
        return DefinitionAPIFactory.getInstance().getAPIDocumentationURLFromId(id);
    }

    @Override
    public String getAPITesterURLFromId(String id, String url) throws APIDesignerException {
        return DefinitionAPIFactory.getInstance().getAPITesterURLFromId(id, url);
    }

    @Override
    public List<RepositoryDefinition> getRepositoryList(IWizardContainer container) throws APIDesignerException {
        List<RepositoryDefinition> result = new ArrayList<>();
        try {
            container.run(true, true, new IRunnableWithProgress() {

                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    // Uses the same two-step progress as getAPIList, but the factory lookup shows
                    // the repository-fetch label.
                    monitor.beginTask(Messages.APIDesignerService_FetchingRepositories, 1);
                    DefinitionAPIFactory instance = DefinitionAPIFactory.getInstance();
                    monitor.beginTask(Messages.APIDesignerService_DownloadList, IProgressMonitor.UNKNOWN);
                    result.addAll(instance.getRepositoryList());
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof APIDesignerException) {
                throw (APIDesignerException) e.getCause();
            }
            throw new APIDesignerException(e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
        } catch (InterruptedException e) {
            // An interruption ends with the list as filled so far, and that list is returned
            // below.
            ExceptionHandler.process(e);
        }
        return result;
    }

    @Override
    public List<CatalogPublication> getCatalogPublications(IRunnableContext context) throws APIDesignerException {
        List<CatalogPublication> result = new ArrayList<>();
        // Only the download task label is shown, and the factory is looked up inside the
        // operation, on the worker thread.
        run(context, Messages.APIDesignerService_DownloadCatalogList,
                () -> result.addAll(DefinitionAPIFactory.getInstance().getCatalogPublications()));
        return result;
    }

    @Override
    public CatalogPublication getCatalogPublication(String publicationId, IRunnableContext context) throws APIDesignerException {
        AtomicReference<CatalogPublication> result = new AtomicReference<>();
        // Both catalog lookups share the contract-download label.
        run(context, Messages.APIDesignerService_DownloadCatalogContract,
                () -> result.set(DefinitionAPIFactory.getInstance().getCatalogPublication(publicationId)));
        // This is null only if the factory returned null, because every failure throws out of run.
        return result.get();
    }

    @Override
    public CatalogContract getCatalogContract(String publicationId, IRunnableContext context) throws APIDesignerException {
        AtomicReference<CatalogContract> result = new AtomicReference<>();
        run(context, Messages.APIDesignerService_DownloadCatalogContract,
                () -> result.set(DefinitionAPIFactory.getInstance().getCatalogContract(publicationId)));
        return result.get();
    }

    @Override
    public Path convertCatalogContract(CatalogContract contract) throws APIDesignerException {
        // Runs directly, like the URL lookups.
        return DefinitionAPIFactory.getInstance().convertCatalogContract(contract);
    }

    /**
     * Shared wrapper for the catalog calls: it runs one indeterminate task, forked and cancelable,
     * and turns failures into APIDesignerException. That exception is unchecked, since this method
     * throws it without declaring it, which also lets it escape the Runnable.
     */
    private void run(IRunnableContext context, String task, Runnable operation) {
        try {
            context.run(true, true, monitor -> {
                // UNKNOWN gives an indeterminate bar, since the operation reports no steps.
                monitor.beginTask(task, IProgressMonitor.UNKNOWN);
                operation.run();
                monitor.done();
            });
        } catch (InvocationTargetException e) {
            // The context wraps the factory's exception, so it is unwrapped to give callers the
            // original type and message.
            if (e.getCause() instanceof APIDesignerException) {
                throw (APIDesignerException) e.getCause();
            }
            // Any other cause becomes an APIDesignerException with that cause's message, or with
            // the wrapper's message when there is no cause.
            throw new APIDesignerException(e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before failing, so callers further up this thread can
            // still see the interruption. Unlike in the wizard methods above, an interruption here
            // is an error rather than a partial result.
            Thread.currentThread().interrupt();
            throw new APIDesignerException(e.getMessage());
        }
    }

}
