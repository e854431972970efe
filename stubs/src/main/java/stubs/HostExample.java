/*
 * Copies every key of stubs/cloud.properties into the shared preference store, runs the one
 * service call named by args[0], and prints the result; any RuntimeException, including an unknown
 * job, prints its class and message and exits with status 1.
 */
package stubs;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.jface.preference.IPreferenceStore;
import org.talend.designer.publish.cloud.PluginActivator;
import org.talend.repository.model.api.CatalogContract;
import org.talend.repository.model.api.IAPIDesignerService;
import org.talend.resources.apidesigner.services.APIDesignerService;

/**
 * Stand-in for the host IDE: loads the user's settings from stubs/cloud.properties, then runs the one
 * job its arguments name through APIDesignerService and prints what comes back.
 */
public final class HostExample {

    private HostExample() {
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("stubs/cloud.properties"))) {
            settings.load(reader);
        }
        IPreferenceStore store = PluginActivator.getDefault().getPreferenceStore();
        settings.forEach((key, value) -> store.setValue((String) key, (String) value));

        IAPIDesignerService service = new APIDesignerService();
        WizardContainer container = new WizardContainer();
        try {
            switch (args[0]) {
            case "repositories" -> service.getRepositoryList(container).forEach(System.out::println);
            case "apis" -> service.getAPIList(args[1], container).forEach(System.out::println);
            case "api" -> print(service.getAPIFromId(args[1], container));
            case "designer-url" -> System.out.println(service.getAPIDesignerURLFromId(args[1]));
            case "doc-url" -> System.out.println(service.getAPIDocumentationURLFromId(args[1]));
            case "tester-url" -> System.out.println(service.getAPITesterURLFromId(args[1], args.length > 2 ? args[2] : null));
            case "publications" -> service.getCatalogPublications(container).forEach(System.out::println);
            case "publication" -> System.out.println(service.getCatalogPublication(args[1], container));
            case "contract" -> {
                CatalogContract contract = service.getCatalogContract(args[1], container);
                System.out.println(contract);
                print(service.convertCatalogContract(contract));
            }
            default -> throw new IllegalArgumentException("Unknown job: " + args[0]);
            }
        } catch (RuntimeException e) {
            System.out.println(e.getClass().getName() + ": " + e.getMessage());
            System.exit(1);
        }
    }

    private static void print(Path file) throws IOException {
        System.out.println(file);
        System.out.println(Files.readString(file));
    }
}
