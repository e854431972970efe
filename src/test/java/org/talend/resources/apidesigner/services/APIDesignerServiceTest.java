/*
 * Runs every public call of APIDesignerService against an HTTPS server that CloudService starts
 * once per class on the loopback address, port 443, serving the JSON files under stubs/data to
 * requests that carry the bearer TOKEN. The service is steered through the PluginActivator
 * preference store, which all tests share, so settings() restores the service URL and token and
 * clears any cloud login before each test. reportsFailures stops the shared server, briefly binds
 * a server of its own to the same port, then starts a new shared one so later tests still find it.
 */
package org.talend.resources.apidesigner.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.ResourceBundle;

import javax.net.ssl.SSLContext;

import org.eclipse.jface.preference.IPreferenceStore;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.talend.designer.publish.cloud.PluginActivator;
import org.talend.repository.model.api.APIDefinition;
import org.talend.repository.model.api.CatalogContract;
import org.talend.repository.model.api.CatalogPublication;
import org.talend.repository.model.api.IAPIDesignerService;
import org.talend.repository.model.api.RepositoryDefinition;
import org.talend.repository.model.api.exceptions.APIDesignerException;
import org.talend.repository.model.api.exceptions.LicenceException;
import org.talend.repository.model.api.exceptions.MissingCloudConfigurationException;
import org.talend.repository.model.api.exceptions.NetworkException;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stubs.CloudService;
import stubs.WizardContainer;

/**
 * Calls APIDesignerService as the host does, against the stand-in service over stubs/data.
 */
class APIDesignerServiceTest {

    /**
     * The only Authorization value the server accepts, as "Bearer test-token"; any other value
     * gets 401, which reportsFailures expects to surface as LicenceException.
     */
    private static final String TOKEN = "test-token";

    /**
     * Uuid of the repository listed right after the ALL entry; its APIs carry the repository name
     * "Default Repository".
     */
    private static final String DEFAULT_REPO = "00000000-0000-0000-0000-000000000000";

    /**
     * Expected messages and progress labels come from the service's own bundle, so the assertions
     * follow any change of wording there.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("org.talend.resources.apidesigner.messages");

    /**
     * Shared by all tests; reportsFailures replaces it, so this field may refer to a new server
     * after that test.
     */
    private static HttpsServer cloud;

    private final IAPIDesignerService service = new APIDesignerService();

    private final WizardContainer container = new WizardContainer();

    /**
     * A single store kept in the PluginActivator singleton, so it outlives each test instance and
     * keeps whatever the previous test set until settings() runs.
     */
    private final IPreferenceStore store = PluginActivator.getDefault().getPreferenceStore();

    @BeforeAll
    static void startCloud() throws IOException, NoSuchAlgorithmException {
        // A relative path, so the tests must run from the folder that holds stubs/data.
        cloud = CloudService.start(Path.of("stubs/data"), TOKEN);
    }

    @AfterAll
    static void stopCloud() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        cloud.stop(0);
    }

    @BeforeEach
    void settings() {
        store.setValue("ipaas_service_url", "https://tmc.localhost");
        store.setValue("ipaas_service_token", TOKEN);
        // With the in-memory store's empty default, the cloud login token reads as empty and the
        // service URL and token are used.
        store.setToDefault("cloud_login_url");
        store.setToDefault("cloud_login_token");
    }

    @Test
    void listsRepositoriesAfterAllRepositories() {
        List<RepositoryDefinition> repositories = service.getRepositoryList(container);
        // The first entry is a synthetic ALL repository that has only a uuid and a name.
        assertEquals(new RepositoryDefinition("ALL", "All repositories", null, null, null), repositories.get(0));
        assertEquals(new RepositoryDefinition("repo-payments", "Payments", "Payment APIs", "Alice", "tenant-1"), repositories.get(2));
        // ALL comes first, then the default repository, then the others, so index 2 above is the
        // first non-default repository.
        assertEquals(List.of("ALL", DEFAULT_REPO, "repo-payments", "repo-shipping"),
                repositories.stream().map(RepositoryDefinition::uuid).toList());
    }

    @Test
    void listsTheAPIsOfARepositoryWithTheirFolderPath() {
        APIDefinition api = service.getAPIList("repo-payments", container).get(0);
        // Format from describe: id, project id, name, then folder path and repository name between
        // bars; A/B is the nested folder.
        assertEquals(List.of("api-pay pay-v1 Payments 1.0 | A/B | Payments"), describe(List.of(api)));
    }

    @Test
    void listsTheDefaultRepositoryFirstThenTheOthers() {
        // The empty text between the bars shows that an API at the root has an empty path, not
        // null, which would print "null".
        List<String> defaultAPIs = List.of("api-pets pets-v1 Pets 1.0 | Animals | Default Repository",
                "api-store store-v1 Store 1.0 |  | Default Repository");
        assertEquals(defaultAPIs, describe(service.getAPIList(DEFAULT_REPO, container)));
        // Lowercase "all" yields the APIs of every repository, the default repository's first;
        // api-ship gives one entry per version, ship-v1 and ship-v2.
        assertEquals(List.of(defaultAPIs.get(0), defaultAPIs.get(1), "api-pay pay-v1 Payments 1.0 | A/B | Payments",
                "api-ship ship-v1 Shipping 1.0 |  | Shipping", "api-ship ship-v2 Shipping 2.0 |  | Shipping"),
                describe(service.getAPIList("all", container)));
    }

    @Test
    void downloadsAnAPIAsAnOpenAPIFile() throws IOException {
        // Takes the version id pets-v1, not the API id, and returns a Path to a written file that
        // holds OpenAPI JSON.
        JSONObject openApi = new JSONObject(Files.readString(service.getAPIFromId("pets-v1", container)));
        assertEquals("3.0.3", openApi.getString("openapi"));
        assertEquals("Pets", openApi.getJSONObject("info").getString("title"));
        assertEquals("Read a pet", openApi.getJSONObject("paths").getJSONObject("/pets/{petId}").getJSONObject("get").getString("summary"));
    }

    @Test
    void linksToTheDesignerAndTheTester() {
        assertEquals("https://app.localhost/api-designer/apis/browse/api-pets", service.getAPIDesignerURLFromId("api-pets"));
        // Without a url argument no url parameter is added; with one, it is appended as given, not
        // percent-encoded.
        assertEquals("https://app.localhost/api-designer/tryIn?apiId=api-pets", service.getAPITesterURLFromId("api-pets", null));
        assertEquals("https://app.localhost/api-designer/tryIn?apiId=api-pets&url=https://example.test/pets.json",
                service.getAPITesterURLFromId("api-pets", "https://example.test/pets.json"));
    }

    @Test
    void linksToTheDocumentationOnceItIsPublished() {
        assertEquals("https://api-doc.localhost/pets", service.getAPIDocumentationURLFromId("api-pets"));
        // An API without published documentation gives the marker text NOTPUBLISHED, not an
        // exception.
        assertEquals("NOTPUBLISHED", service.getAPIDocumentationURLFromId("api-store"));
    }

    @Test
    void listsTheCatalogPublications() {
        // The publication date is parsed into a LocalDateTime; a missing folder path or comment
        // comes back as null.
        assertEquals(List.of(
                new CatalogPublication("pub-pets", "space-1", "Partners", "Pets", "1.0", "Default Repository", "Animals",
                        LocalDateTime.of(2026, 3, 1, 12, 0), "First release", "Alice", "pets-v1", "api-pets"),
                new CatalogPublication("pub-store", "space-1", "Partners", "Store", "1.0", "Default Repository", null,
                        LocalDateTime.of(2026, 4, 15, 8, 30), null, "Alice", "store-v1", "api-store")),
                service.getCatalogPublications(container));
    }

    @Test
    void readsOneCatalogPublication() {
        assertEquals(new CatalogPublication("pub-pets", "space-1", "Partners", "Pets", "1.0", "Default Repository", "Animals",
                LocalDateTime.of(2026, 3, 1, 12, 0), "First release", "Alice", "pets-v1", "api-pets"),
                service.getCatalogPublication("pub-pets", container));
    }

    @Test
    void readsACatalogContract() {
        CatalogContract contract = service.getCatalogContract("pub-pets", container);
        assertEquals(List.of("pets-v1", "api-pets", "Pets", true), List.of(contract.projectId(), contract.apiId(), contract.name(), contract.isPublished()));
        // The content is the contract's RWADEF definition as JSON text, whose name matches the
        // contract name.
        assertEquals("Pets", new JSONObject(contract.content()).getString("name"));
    }

    @Test
    void convertsACatalogContractUnlessItIsBlank() throws IOException {
        // The converted file's description comes from the contract's RWADEF description.
        JSONObject openApi = new JSONObject(Files.readString(service.convertCatalogContract(service.getCatalogContract("pub-pets", container))));
        assertEquals("The pets of the store", openApi.getJSONObject("info").getString("description"));
        // The pub-store contract has blank content, so converting it throws the bundle's
        // empty-contract message.
        CatalogContract blank = service.getCatalogContract("pub-store", container);
        assertEquals(BUNDLE.getString("DefinitionAPIFactory_EmptyCatalogContract"),
                assertThrows(APIDesignerException.class, () -> service.convertCatalogContract(blank)).getMessage());
    }

    @Test
    void connectsWithTheUsersSettings() {
        store.setToDefault("ipaas_service_url");
        // With no service URL and no cloud login, even building a link, which needs no request,
        // fails.
        assertEquals(BUNDLE.getString("DefinitionAPIFactory_MissingCloudConfig"),
                assertThrows(MissingCloudConfigurationException.class, () -> service.getAPIDesignerURLFromId("api-pets")).getMessage());
        // A cloud login wins over the service URL and token, and "ipaas." is dropped from its host.
        store.setValue("ipaas_service_url", "https://tmc.elsewhere.test");
        // The service URL and token are set to values this server would reject, so the successful
        // calls below can only have used the login settings.
        store.setValue("ipaas_service_token", "stale-token");
        store.setValue("cloud_login_url", "https://ipaas.localhost");
        store.setValue("cloud_login_token", TOKEN);
        assertEquals("https://app.localhost/api-designer/apis/browse/api-pets", service.getAPIDesignerURLFromId("api-pets"));
        // ALL plus the three repositories the server lists, fetched with the login token.
        assertEquals(4, service.getRepositoryList(container).size());
    }

    @Test
    void reportsFailures() throws Throwable {
        // A version id with no data file gets 404, reported as LicenceException.
        assertThrows(LicenceException.class, () -> service.getAPIFromId("unknown", container));
        store.setValue("ipaas_service_token", "wrong-token");
        assertThrows(LicenceException.class, () -> service.getRepositoryList(container));
        store.setValue("ipaas_service_token", TOKEN);
        // The shared server holds port 443, so it must stop before answering can bind the same
        // address.
        cloud.stop(0);
        try {
            // A 503 with no body is reported as NetworkException.
            answering(503, "", () -> assertThrows(NetworkException.class, () -> service.getCatalogPublications(container)));
            // A 200 whose body is not JSON gives a plain APIDesignerException; assertThrows also
            // accepts subclasses, so comparing getClass rules out LicenceException and
            // NetworkException.
            answering(200, "<html>", () -> assertEquals(APIDesignerException.class,
                    assertThrows(APIDesignerException.class, () -> service.getAPIList("repo-payments", container)).getClass()));
        } finally {
            // Runs even when an assertion fails, so the tests that follow still have a server.
            startCloud();
        }
    }

    @Test
    void showsProgressWithTheBundlesLabels() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output as UTF-8 with auto-flush, so every label printed during the
        // calls is in printed.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            service.getRepositoryList(container);
            service.getAPIFromId("pets-v1", container);
            service.getAPIList("repo-shipping", container);
            service.getCatalogPublications(container);
            service.getCatalogContract("pub-pets", container);
        } finally {
            // Restored before the assertion, so a failure report still reaches the console.
            System.setOut(out);
        }
        // Labels per call in order: repositories print FetchingRepositories then DownloadList,
        // getAPIFromId Connect then DownloadAPI, getAPIList Connect then DownloadList, and each
        // catalog call one label.
        assertEquals(List.of("APIDesignerService_FetchingRepositories", "APIDesignerService_DownloadList", "APIDesignerService_Connect",
                "APIDesignerService_DownloadAPI", "APIDesignerService_Connect", "APIDesignerService_DownloadList",
                "APIDesignerService_DownloadCatalogList", "APIDesignerService_DownloadCatalogContract").stream().map(BUNDLE::getString).toList(),
                printed.toString(StandardCharsets.UTF_8).lines().toList());
    }

    private static List<String> describe(List<APIDefinition> apis) {
        // A null path or repository name would print as "null", so the expected strings also check
        // that those fields are set.
        return apis.stream().map(api -> api.getId() + " " + api.getProjectId() + " " + api.getName() + " | " + api.getPath() + " | "
                + api.getRepositoryName()).toList();
    }

    /** Runs the call against a server of the test's own on the stand-in service's address, answering every request alike. */
    private static void answering(int status, String body, Executable call) throws Throwable {
        // The address CloudService uses, so the service reaches this server with the usual
        // settings; a backlog of 0 leaves the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        // The default SSL context, as in CloudService, so the client's trust setup works alike for
        // both servers.
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Length -1 sends no body for an empty text, since 0 would mean a chunked body;
            // otherwise the exact byte count.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            call.execute();
        } finally {
            // Frees port 443 so startCloud can bind it again afterwards.
            server.stop(0);
        }
    }
}
