/*
 * Fetches API definitions, repositories and catalog publications from a remote HTTP service
 * through JAX-RS and turns the JSON replies into model objects. It also converts RWADEF content
 * into OpenAPI 3 temporary files. getInstance resets the shared static base URLs from cloud
 * preferences on every call, and each request method builds its URL from apiDesignerBaseUrl, so
 * getInstance must run before any request. Each request gets its Bearer header from
 * createAuthHeader and goes through connectAndGetResponse, which maps HTTP statuses to exceptions.
 * A deserializer matched to the reply's JSON shape then parses the result. getAPIList merges a
 * legacy all-projects listing with per-repository listings to tell default-repository APIs apart
 * from the rest.
 */
package org.talend.resources.apidesigner.services;

import com.restlet.definitions.oas3rwadef4translation.Rwadef4ToOas3Converter;
import com.restlet.definitions.openapi30.deserializer.OpenApi30Mapper;
import com.restlet.definitions.rwadef4.deserializer.Rwadef4Mapper;
import com.restlet.definitions.utils.utilitary.MediaType;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.equinox.security.storage.StorageException;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.configurator.common.utils.EncryptionHelper;
import org.talend.designer.publish.cloud.PluginActivator;
import org.talend.designer.publish.cloud.preferences.TalendCloudPreferencesUtil;
import org.talend.repository.model.api.APIDefinition;
import org.talend.repository.model.api.APIOwner;
import org.talend.repository.model.api.CatalogContract;
import org.talend.repository.model.api.CatalogPublication;
import org.talend.repository.model.api.RepositoryDefinition;
import org.talend.repository.model.api.exceptions.APIDesignerException;
import org.talend.repository.model.api.exceptions.LicenceException;
import org.talend.repository.model.api.exceptions.MissingCloudConfigurationException;
import org.talend.repository.model.api.exceptions.NetworkException;
import org.talend.resources.apidesigner.Messages;
import org.talend.utils.json.JSONArray;
import org.talend.utils.json.JSONException;
import org.talend.utils.json.JSONObject;

/**
 * This class helps to call the available api definition provider. It provides available apis from the TMC/TPS Services catalog. 
 *
 */
public final class DefinitionAPIFactory {

    /**
     * Single shared instance. It holds no state of its own, because every value the requests use
     * lives in the static fields below.
     */
    private static DefinitionAPIFactory instance;

    /**
     * Host part left after rewriteURL strips the scheme, path and a leading "ipaas." or "tmc."
     * label. It is rewritten on every getInstance call.
     */
    static private String baseUrl;
    /**
     * Scheme plus "app." plus baseUrl. Every endpoint URL in this class is appended to it, so it
     * stays null until getInstance has succeeded once.
     */
    static private String apiDesignerBaseUrl;

    private static final String HTTPS_PROTOCOL = "https://";

    private static final String SERVICE_API_BRIDGE = "api-apid-service";

    private static final String NOTPUBLISHED = "NOTPUBLISHED";

    private static final String DOC_PATH_PROD = "api-documentation.com";
    
    private static final String DOC_PATH_DEV = "api-doc";
    
    private static final String TOKEN_AUTH_HEADER = "Bearer ";
    private static final String BASIC_AUTH_HEADER = "Basic ";
    
    /**
     * Request header naming the RWADEF version the caller accepts. Only getCatalogContract and
     * getAPIFromId send it, with different values.
     */
    static final String ACCEPTED_RWADEF_VERSION_HEADER = "Accepted-Rwadef-Version";
    static final String CATALOG_RWADEF_VERSION = "4.0.1";

    static private boolean prod;
    
    /**
     * Repository id that getAPIList treats as the default repository and that the per-repository
     * loop skips.
     */
    private static final String DEFAULT_REPO_UUID = "00000000-0000-0000-0000-000000000000";
    private static final String DEFAULT_REPO_NAME = "Default Repository";

    /**
     * Id of the synthetic first entry that deserializeRepoDefinitionListFromJSON puts in every
     * repository list. getAPIList matches it case-insensitively, but
     * fetchAllTheAPIsfromNonDefaultRepos compares it exactly.
     */
    private static final String ALL_REPOSITORIES_UUID_HOLDER = "ALL";
    private static final String ALL_REPOSITORIES_NAME_HOLDER = "All repositories";

    /**
     * Private, so getInstance is the only way to get an instance and therefore the only path that
     * sets the base URLs.
     */
    private DefinitionAPIFactory() {
    }

    /**
     * If not already instanced, this method instantiates this factory class.
     * 
     * @return
     * @throws MissingCloudConfigurationException 
     */
    public static DefinitionAPIFactory getInstance() throws MissingCloudConfigurationException {
        // The instance is created once, but the URL refresh below runs on every call. A change of
        // login or preference is therefore picked up the next time getInstance is called.
        if (instance == null) {
            instance = new DefinitionAPIFactory();
        }
        // need update URL.
        // Update urls from Talend cloud credentials if it's not default
        try {
            // A cloud login takes priority, then an untouched default preference means nothing is
            // configured, and only otherwise is the stored service URL used.
            if (TalendCloudPreferencesUtil.getInstance().isCloudLogin()) {
                baseUrl = TalendCloudPreferencesUtil.getInstance().getInventoryURLWhenCloudLogin();
                rewriteURL();
            } else if (TalendCloudPreferencesUtil.getInstance().isDefaultPreference()) {
                // Default preferences give no usable URL, so the call fails here instead of
                // letting requests go to an empty base URL.
                throw new MissingCloudConfigurationException(Messages.DefinitionAPIFactory_MissingCloudConfig); //$NON-NLS-1$
            } else {
                // The stored preference must be an absolute URL with a scheme. A plain host name
                // makes URI.toURL throw IllegalArgumentException, which rewriteURL does not catch.
                baseUrl = PluginActivator.getDefault().getPreferenceStore().getString("ipaas_service_url"); //$NON-NLS-1$
                rewriteURL();
            }
        } catch (StorageException | IOException e) {
            // Storage or IO failures from the preference store are logged and reported, then
            // surfaced to callers as a missing-configuration error.
            ExceptionHandler.log(e.getMessage());
            ExceptionHandler.process(e);
            throw new MissingCloudConfigurationException(Messages.DefinitionAPIFactory_MissingCloudConfig); 
        }
        return instance;
    }

    private static void rewriteURL() {
        // prod is reset to true on every call, so a value left over from a previous non-production
        // URL cannot stick.
        prod = true;
        URL cloudStackURLPref;
        try {
            cloudStackURLPref = new URI(baseUrl).toURL();
            if (cloudStackURLPref.getHost().startsWith("ipaas.")) { //$NON-NLS-1$
                // 6 is the length of "ipaas." and 4 the length of "tmc.", so only the first label
                // is removed. For instance "ipaas.qa.example.com" becomes "qa.example.com".
                baseUrl = cloudStackURLPref.getHost().substring(6);
            } else if (cloudStackURLPref.getHost().startsWith("tmc.")) { //$NON-NLS-1$
                baseUrl = cloudStackURLPref.getHost().substring(4);
            } else {
                baseUrl = cloudStackURLPref.getHost();
            }
            // The check runs on the stripped host. "ipaas.qa.example.com" therefore counts as
            // non-production, while "qa" appearing deeper in the host does not.
            if (baseUrl.startsWith("int.") || baseUrl.startsWith("qa.")) { //$NON-NLS-1$ //$NON-NLS-2$
                prod = false;
            }
            // Any port or path from the configured URL is dropped here, because only the host is
            // kept.
            apiDesignerBaseUrl = HTTPS_PROTOCOL + "app." + baseUrl; //$NON-NLS-1$
            
        } catch (MalformedURLException e) {
            ExceptionHandler.log(e.getMessage());
            ExceptionHandler.process(e);
            throw new MissingCloudConfigurationException(Messages.DefinitionAPIFactory_MissingCloudConfig); 
        } catch (URISyntaxException e) {
            ExceptionHandler.log(e.getMessage());
            ExceptionHandler.process(e);
            throw new MissingCloudConfigurationException(Messages.DefinitionAPIFactory_MissingCloudConfig);
        }
    }

    
    /**
     * @param repoId uuid value for the specific repository Id. Will display all apis if repoId == "ALL"
     *
     * @return list of apis belong to given reposId
     * @throws APIDesignerException
     */
    public List<APIDefinition> getAPIList(final String repoId) throws APIDesignerException {
        // Both "ALL" and the default repository id take the merged path, compared
        // case-insensitively. Any other value, null included, asks for that single repository.
        if (ALL_REPOSITORIES_UUID_HOLDER.equalsIgnoreCase(repoId) || DEFAULT_REPO_UUID.equalsIgnoreCase(repoId)) {
            boolean isDefaultOnly = DEFAULT_REPO_UUID.equalsIgnoreCase(repoId);

            // Both lists are always fetched, even for the default-only case, because default APIs
            // can only be found by subtracting the per-repository ones from the legacy full
            // listing.
            final List<APIDefinition> allAPIList = fetchAllAPIListUsingLegacyAPI();
            final List<APIDefinition> onlyNonDefaultAPIList = fetchAllTheAPIsfromNonDefaultRepos();
            // The APIs it returns are the same objects as in allAPIList, with their repository
            // name overwritten in place.
            final List<APIDefinition> onlyDefaultAPIList = filterOnlyDefaultAPIList(allAPIList, onlyNonDefaultAPIList);

            if (isDefaultOnly) {
                return onlyDefaultAPIList;
            }

            // A new list keeps default APIs first, then the per-repository ones in repository
            // order.
            List<APIDefinition> updatedAllAPIList = new ArrayList<>();
            updatedAllAPIList.addAll(onlyDefaultAPIList);
            updatedAllAPIList.addAll(onlyNonDefaultAPIList);
            return updatedAllAPIList;
        } else {
            // Repository ids are passed unchanged into the URL path by MessageFormat.
            return fetchAPIListbyRepoId(repoId);
        }
    }

    /**
     * This costs one repository-list request plus one request per real repository. It skips the
     * "ALL" placeholder that deserializeRepoDefinitionListFromJSON puts first, the default
     * repository id and null ids. APIDesignerException is thrown without a throws clause, so it is
     * unchecked. A failure in any one repository therefore leaves forEach and aborts the whole
     * list.
     */
    private List<APIDefinition> fetchAllTheAPIsfromNonDefaultRepos() {
        List<APIDefinition> nonDefaultAPIList = new ArrayList<>();

        final List<RepositoryDefinition> repoList = getRepositoryList();
        repoList.forEach(repo -> {
            final var repoId = repo.getUuid();
            // The synthetic "ALL" entry and the default repository are skipped, so each real
            // repository is requested once. An entry whose uuid was missing in JSON has "" here,
            // not null, and is not skipped.
            if (repoId != null && !repoId.equals(ALL_REPOSITORIES_UUID_HOLDER) && !repoId.equals(DEFAULT_REPO_UUID)) {
                nonDefaultAPIList.addAll(fetchAPIListbyRepoId(repoId));
            }
        });

        return nonDefaultAPIList;
    }

    private List<APIDefinition> filterOnlyDefaultAPIList(List<APIDefinition> allAPIList, List<APIDefinition> onlyNonDefaultAPIList) {

        // A set of project ids held by non-default APIs. Null lists, null entries and null ids are
        // ignored, so they never match.
        Set<String> nonDefaultIds = onlyNonDefaultAPIList == null ? Collections.emptySet() :
            onlyNonDefaultAPIList.stream()
                .filter(Objects::nonNull)
                .map(APIDefinition::getProjectId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        List<APIDefinition> defaultOnlyAPIList = new ArrayList<>();
        Set<String> seenDefaultIds = new HashSet<>();

        // Keeps legacy entries whose project id appears in no other repository, in their original
        // order. Example: legacy ids A, B, A, C with non-default ids {B} give A and C, with the
        // second A dropped.
        for (APIDefinition api : allAPIList) {
            if (api == null) continue;

            String projectId = api.getProjectId();
            if (projectId == null) continue;

            // Set.add returns false for an id already seen, which is what removes duplicates. The
            // contains check runs first, so an excluded id is never recorded.
            if (!nonDefaultIds.contains(projectId) && seenDefaultIds.add(projectId)) {
                // Mutates the entry from the legacy list, so callers holding that list see the new
                // name too.
                api.setRepositoryName(DEFAULT_REPO_NAME);
                defaultOnlyAPIList.add(api);
            }
        }

        return defaultOnlyAPIList;
    }

    private List<APIDefinition> fetchAllAPIListUsingLegacyAPI() {
        // The legacy endpoint returns a flat JSON array of every project, with no repository
        // grouping.
        final String requestUrl = apiDesignerBaseUrl + "/api-designer/bff/external/projects";
        try {
            MultivaluedMap<String, String> headers = createAuthHeader();

            //No need to specify rwadef version because: deserializeDefinitionListFromJSONLegacy is using createAPIDefinitionLegacy, which does not depend on rwadef version.
            final String response = connectAndGetResponse(requestUrl, headers);
            return deserializeDefinitionListFromJSONLegacy(response);
        } catch (JSONException | StorageException | IOException e) {
            throw new APIDesignerException(e.getMessage());
        }
    }

    private List<APIDefinition> fetchAPIListbyRepoId(final String repoId) {
        // The base URL becomes part of the MessageFormat pattern, so it must not contain single
        // quotes or braces. The same applies to the other MessageFormat URLs below.
        final String requestUrl = MessageFormat.format(apiDesignerBaseUrl + "/api-designer/bff/external/repositories/{0}", new Object[] { repoId });
        try {
            MultivaluedMap<String, String> headers = createAuthHeader();

            //No need to specify rwadef version because: deserializeDefinitionListFromJSON is using createAPIDefinition, which does not depend on rwadef version.
            final String response = connectAndGetResponse(requestUrl, headers);
            return deserializeDefinitionListFromJSON(response);
        } catch (JSONException | StorageException | IOException e) {
            throw new APIDesignerException(e.getMessage());
        }
    }

    /**
     * Retrieve all repositories from a given user/tenant authenticated
     *
     * @return list of repositories for a given user/tenant authenticated
     * @throws APIDesignerException
     */
    public List<RepositoryDefinition> getRepositoryList() throws APIDesignerException {
        // The reply is a JSON array of repositories. The deserializer always prepends the "ALL"
        // placeholder to it.
        final String requestUrl = apiDesignerBaseUrl + "/api-designer/bff/external/repositories";
        try {
            MultivaluedMap<String, String> headers = createAuthHeader();

            final String response = connectAndGetResponse(requestUrl, headers);
            // An empty body still yields a one-element list holding only the placeholder.
            return deserializeRepoDefinitionListFromJSON(response);
        } catch (JSONException | StorageException | IOException e) {
            throw new APIDesignerException(e.getMessage());
        }
    }

    /**
     * Retrieve all catalog API publications from mapple.
     */
    public List<CatalogPublication> getCatalogPublications() throws APIDesignerException {
        try {
            MultivaluedMap<String, String> headers = createAuthHeader();
            // The URL builders are static and take the base URL as an argument, so they can build
            // URLs without an initialised instance.
            final String response = connectAndGetResponse(buildCatalogPublicationsUrl(apiDesignerBaseUrl), headers);
            return deserializeCatalogPublications(response);
        } catch (JSONException | StorageException | IOException e) {
            throw new APIDesignerException(e.getMessage());
        }
    }

    /**
     * Retrieve catalog contract content from mapple.
     */
    public CatalogContract getCatalogContract(final String publicationId) throws APIDesignerException {
        try {
            MultivaluedMap<String, String> headers = createAuthHeader();
            // Adds the version header on top of the auth header. Its value 4.0.1 differs from the
            // 4.1.0 that getAPIFromId sends.
            addCatalogContractHeaders(headers);
            final String response = connectAndGetResponse(buildCatalogContractUrl(apiDesignerBaseUrl, publicationId), headers);
            return deserializeCatalogContract(response);
        } catch (JSONException | StorageException | IOException e) {
            throw new APIDesignerException(e.getMessage());
        }
    }

    /**
     * Retrieve a catalog API publication from mapple.
     */
    public CatalogPublication getCatalogPublication(final String publicationId) throws APIDesignerException {
        try {
            MultivaluedMap<String, String> headers = createAuthHeader();
            final String response = connectAndGetResponse(buildCatalogPublicationUrl(apiDesignerBaseUrl, publicationId), headers);
            return deserializeCatalogPublication(response);
        } catch (JSONException | StorageException | IOException e) {
            throw new APIDesignerException(e.getMessage());
        }
    }

    /**
     * Convert a catalog contract content from RWADEF to an OAS temporary file.
     */
    public Path convertCatalogContract(CatalogContract contract) throws APIDesignerException {
        // Null or blank content is rejected before any temporary file is created.
        if (contract == null || StringUtils.isBlank(contract.getContent())) {
            throw new APIDesignerException(Messages.DefinitionAPIFactory_EmptyCatalogContract);
        }

        // A null apiId yields the prefix "tCatalogAPI_null". The prefix only names the temporary
        // file.
        return convertRwadefToOas(contract.getContent(), "tCatalogAPI_" + contract.getApiId()); //$NON-NLS-1$
    }

    static String buildCatalogPublicationsUrl(final String serviceBaseUrl) {
        return serviceBaseUrl + "/api-designer/bff/mapple/external/publications";
    }

    static String buildCatalogPublicationUrl(final String serviceBaseUrl, final String publicationId) {
        return MessageFormat.format(serviceBaseUrl + "/api-designer/bff/mapple/external/publications/{0}", new Object[] { publicationId });
    }

    static String buildCatalogContractUrl(final String serviceBaseUrl, final String publicationId) {
        return MessageFormat.format(serviceBaseUrl + "/api-designer/bff/mapple/external/publications/{0}/content", new Object[] { publicationId });
    }

    /**
     * Mutates the map the caller passes in. It is meant to be applied after createAuthHeader, so
     * both headers go out together.
     */
    static void addCatalogContractHeaders(final MultivaluedMap<String, String> headers) {
        headers.add(ACCEPTED_RWADEF_VERSION_HEADER, CATALOG_RWADEF_VERSION);
    }

    /**
     * @param id the identifier of an API.
     * @return path of a temporary file holding the OpenAPI content of the API found from given uuid.
     * @throws APIDesignerException
     */
    public Path getAPIFromId(final String id) throws APIDesignerException {
        // The reply is a JSON object whose "content" field holds the RWADEF document as a string.
        final String requestUrl = MessageFormat.format(apiDesignerBaseUrl + "/api-designer/bff/external/projects/{0}", new Object[] { id });
        try {
            MultivaluedMap<String, String> headers = createAuthHeader();
            // Asks for RWADEF 4.1.0 for this project endpoint, unlike the 4.0.1 used for catalog
            // contracts.
            headers.add(ACCEPTED_RWADEF_VERSION_HEADER, "4.1.0");

            String response = connectAndGetResponse(requestUrl, headers);
            //the content here is a rwadef file and we need its equivalent OpenAPI
            response = extractContent(response);
            return convertRwadefToOas(response, "tRawDefAPI_" + id); //$NON-NLS-1$
        } catch (IOException | JSONException | StorageException e) {
            throw new APIDesignerException(e.getMessage());
        }
    }

    @SuppressWarnings("resource")
    private Path convertRwadefToOas(final String rwadef, final String tempfilePrefix) throws APIDesignerException {
        // The RWADEF text is encoded as UTF-8 and read back as JSON by the RWADEF 4 mapper. Its
        // result is converted to OpenAPI 3 and printed as JSON. Closing the byte stream releases
        // nothing, but the try-with-resources keeps the shape simple.
        try (InputStream stream = new ByteArrayInputStream(rwadef.getBytes(StandardCharsets.UTF_8))) {
            // The file is created before the conversion runs, in the default temp directory, named
            // with the prefix, a generated middle part and ".tmp".
            Path tmpPath = Files.createTempFile(tempfilePrefix, ".tmp");//$NON-NLS-1$
            Files.write(
                    tmpPath,
                    OpenApi30Mapper.OPEN_API_30_MAPPER
                            .print(Rwadef4Mapper.RWADEF4_MAPPER.fromStream(stream, MediaType.JSON)
                                    .flatMap(Rwadef4ToOas3Converter::convertRwadef4IntoOAS3).getResult(), MediaType.JSON)
                            .getBytes(StandardCharsets.UTF_8));
            // The file stays on disk for the caller to read and is only removed when the JVM exits
            // normally.
            tmpPath.toFile().deleteOnExit();
            return tmpPath;
        } catch (final IOException e) {
            throw new APIDesignerException(e.getMessage());
        }
    }

    /**
     * @param apiID the identifier of an API.
     * @return a string that identify an api designer url that display an API.
     * @throws APIDesignerException
     */
    public String getAPIDesignerURLFromId(final String apiID) throws APIDesignerException {
        // Builds a browser URL without any request, so it needs only apiDesignerBaseUrl.
        return MessageFormat.format(apiDesignerBaseUrl + "/api-designer/apis/browse/{0}", new Object[] { apiID });
    }

    /**
     * @param apiID the identifier of an API.
     * @return a string including the documentation URI of an API or "NOTPUBLISHED".
     * @throws APIDesignerException
     */
    public String getAPIDocumentationURLFromId(final String apiID) throws APIDesignerException {
        // The reply is a JSON object with an optional "url" field.
        // deserializeAPIDocumentationURLfromJSON turns missing values into NOTPUBLISHED.
        final String requestUrl = MessageFormat.format(apiDesignerBaseUrl + "/api-designer/bff/external/documentation/apis/{0}/url", new Object[] { apiID });
        try {
            MultivaluedMap<String, String> headers = createAuthHeader();
            // rwadef version don't matter
            final String response = connectAndGetResponse(requestUrl, headers);
            return deserializeAPIDocumentationURLfromJSON(response);
        } catch (JSONException | StorageException | IOException e) {
            throw new APIDesignerException(e.getMessage());
        }
    }

    /**
     * @param apiID the identifier of an API.
     * @param url is the url identifying the open api (yaml or json)
     * @return a string that identify an api designer try in url.
     * @throws APIDesignerException
     */
    public String getAPITesterURLFromId(final String apiID, final String url) throws APIDesignerException {
        // url is appended as given, without encoding. Example: apiID "42" and a null url give
        // ".../api-designer/tryIn?apiId=42".
        return MessageFormat.format(apiDesignerBaseUrl + "/api-designer/tryIn?apiId={0}", new Object[] { apiID }) + ((url != null) ? "&url=" + url : "");
    }

    @SuppressWarnings("all")
    private MultivaluedMap<String, String> createAuthHeader() throws StorageException, IOException {
        // A fresh map per request, so headers added by callers such as getCatalogContract do not
        // leak into later requests.
        MultivaluedMap<String, String> result = new MultivaluedHashMap<>();
        // Here getting the service tokens.
        if (TalendCloudPreferencesUtil.getInstance().isCloudLogin()) {
            // Both branches send a Bearer token. Only the preference getter differs, depending on
            // whether the user is logged in to the cloud.
            result.add(HttpHeaders.AUTHORIZATION,
                    TOKEN_AUTH_HEADER + TalendCloudPreferencesUtil.getInstance().getServiceTokenWhenCloudLogin());
        } else {
            result.add(HttpHeaders.AUTHORIZATION,
                    TOKEN_AUTH_HEADER + TalendCloudPreferencesUtil.getInstance().getServiceToken());
        }

        return result;
    }

    private String connectAndGetResponse(final String url, final MultivaluedMap<String, String> headers) throws APIDesignerException {
        try {
            // A new JAX-RS client is built for every request. Nothing is shared between calls.
            final Client client = ClientBuilder.newClient();
            final WebTarget target = client.target(url);

            Invocation.Builder request = target.request();
            // Every value of a multi-valued header is sent as its own header entry.
            headers.forEach((key, values) -> {
                for (String value : values) {
                    request.header(key, value);
                }
            });

            final Response response = request.get();
            // Only 200 counts as success. Any other 2xx status, such as 204, falls through to
            // NetworkException.
            if (response.getStatus() == 200) {
                return read(response.getEntity());
            } else if (response.getStatus() == 404 || response.getStatus() == 401 || response.getStatus() == 403) {
                throw new LicenceException(response.getStatusInfo().getReasonPhrase());
            } else {
                // The message joins the status and the phrase. For instance a 500 reply gives
                // "500: Internal Server Error".
                throw new NetworkException(response.getStatus() + ": " + response.getStatusInfo().getReasonPhrase());
            }
        } catch (WebApplicationException | ConnectException e) {
            throw new NetworkException(e.getMessage());
        } catch (IOException e) {
            throw new APIDesignerException(e.getMessage());
        }
    }

    private String read(final Object responseObject) throws IOException {

        // Only an InputStream entity is read. Any other entity type yields an empty string, which
        // the list deserializers treat as an empty reply.
        if (responseObject instanceof InputStream) {
            try (final BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader((InputStream) responseObject, StandardCharsets.UTF_8))) {
                // Lines are rejoined with "\n", so "\r\n" endings become "\n" and a trailing
                // newline is dropped. The reader, and with it the stream, is closed afterwards.
                return bufferedReader.lines().collect(Collectors.joining("\n"));
            }
        }
        // Parsers that need an object, such as extractContent and deserializeCatalogContract,
        // throw JSONException on this empty string.
        return StringUtils.EMPTY;
    }

    private List<APIDefinition> deserializeDefinitionListFromJSONLegacy(final String responseText) throws JSONException {
        // Only null or an empty string counts as empty here. Whitespace-only text reaches the JSON
        // parser.
        if (responseText == null || responseText.isEmpty()) {
            return Collections.emptyList();
        }
        // The legacy reply must be a top-level array of objects. Any non-object element makes
        // getJSONObject throw.
        final JSONArray array = new JSONArray(responseText);
        final List<APIDefinition> result = new ArrayList<>(array.length());

        for (int i = 0; i < array.length(); i++) {
            result.add(createAPIDefinitionLegacy(array.getJSONObject(i)));
        }
        return result;
    }

    static List<CatalogPublication> deserializeCatalogPublications(final String responseText) throws JSONException {
        // isBlank also treats a whitespace-only reply as an empty list.
        if (StringUtils.isBlank(responseText)) {
            return Collections.emptyList();
        }

        final JSONArray publications = new JSONArray(responseText);
        final List<CatalogPublication> result = new ArrayList<>(publications.length());

        for (int i = 0; i < publications.length(); i++) {
            result.add(createCatalogPublication(publications.getJSONObject(i)));
        }

        return result;
    }

    static CatalogPublication deserializeCatalogPublication(final String responseText) throws JSONException {
        // A single publication reply must be a JSON object, so an empty body throws JSONException
        // here.
        return createCatalogPublication(new JSONObject(responseText));
    }

    private static CatalogPublication createCatalogPublication(final JSONObject publication) {
        return new CatalogPublication(
                nullableString(publication, "publicationId"),
                nullableString(publication, "spaceId"),
                nullableString(publication, "space"),
                nullableString(publication, "name"),
                nullableString(publication, "version"),
                nullableString(publication, "repositoryName"),
                nullableString(publication, "folderPath"),
                parsePublicationDate(nullableString(publication, "publicationDate")),
                nullableString(publication, "publicationComment"),
                nullableString(publication, "publisher"),
                nullableString(publication, "versionId"),
                nullableString(publication, "apiId"));
    }

    private static String nullableString(final JSONObject object, final String key) {
        // isNull is true both for an absent key and for an explicit JSON null, so both map to Java
        // null instead of a string.
        return object.isNull(key) ? null : object.optString(key, null);
    }

    private static LocalDateTime parsePublicationDate(final String publicationDate) {
        if (StringUtils.isBlank(publicationDate)) {
            return null;
        }
        try {
            // A timestamp without an offset is parsed as is.
            return LocalDateTime.parse(publicationDate);
        } catch (final DateTimeParseException e) {
            try {
                // A timestamp with an offset or "Z" keeps its wall-clock time. The zone is
                // dropped, not converted to the local zone.
                return ZonedDateTime.parse(publicationDate).toLocalDateTime();
            } catch (final DateTimeParseException zonedDateException) {
                // An unparseable date is logged and becomes null, so one bad date does not fail
                // the whole publication list.
                ExceptionHandler.log(zonedDateException.getMessage());
                return null;
            }
        }
    }

    static CatalogContract deserializeCatalogContract(final String responseText) throws JSONException {
        // Missing fields become null, and "isPublished" defaults to false. convertCatalogContract
        // later rejects a null or blank content.
        final JSONObject contract = new JSONObject(responseText);
        return new CatalogContract(contract.optString("projectId", null), contract.optString("apiId", null),
                contract.optString("name", null), contract.optBoolean("isPublished", false), contract.optString("content", null));
    }

    private List<APIDefinition> deserializeDefinitionListFromJSON(final String responseText) throws JSONException {

        // Expected shape: an object with "repository.name" and "foldersAndApis" holding "folders"
        // and "apis". A missing repository name becomes "".
        if (responseText == null || responseText.isEmpty()) {
            return Collections.emptyList();
        }

        // Get the root JSON object
        final JSONObject responseObj = new JSONObject(responseText);

        // Extract the repository name
        final String repositoryName = responseObj.optJSONObject("repository") != null ? responseObj.getJSONObject("repository").optString("name", "") : "";

        // Without this object the reply has no APIs, so an empty list is returned instead of
        // failing.
        final JSONObject foldersAndApisObj = responseObj.optJSONObject("foldersAndApis");
        if (foldersAndApisObj == null) {
            // Handle the case where foldersAndApis is missing
            return Collections.emptyList();
        }

        // get the foldersAndApi Folders array
        JSONArray folders = foldersAndApisObj.optJSONArray("folders");
        // Missing folders only cost the folder paths: every path then resolves to "".
        if (folders == null) {
            // Handle the case where folders is missing
            folders = new JSONArray();
        }
        // get the foldersAndApi apis array
        final JSONArray apisArray = foldersAndApisObj.optJSONArray("apis");
        // Missing apis means nothing to list, unlike missing folders, which still allows a result.
        if (apisArray == null) {
            // Handle the case where apis is missing
            return Collections.emptyList();
        }

        final List<APIDefinition> result = new ArrayList<>(apisArray.length());
        for (int i = 0; i < apisArray.length(); i++) {
            // Get the individual API object from the array
            final JSONObject apiObj = apisArray.optJSONObject(i);
            if (apiObj != null) {
                final JSONArray versionsArray = apiObj.optJSONArray("versions");
                // The API-level parentId is the folder that holds the API and is used only to
                // build its path. An API without it gets "", which matches no folder, so its path
                // stays empty.
                String parentId = apiObj.has("parentId") ? apiObj.getString("parentId") : "";
                // Loop through all available versions and create an APIDefinition for each.
                for (int j = 0; versionsArray != null && j < versionsArray.length(); j++) {
                    JSONObject versionObj = versionsArray.optJSONObject(j);
                    // One definition is produced per version. An API with three versions gives
                    // three entries, all sharing the same path and repository name.
                    result.add(createAPIDefinition(repositoryName, parentId, folders, versionObj));
                }
            }
        }

        return result;
    }

    private List<RepositoryDefinition> deserializeRepoDefinitionListFromJSON(final String responseText) throws JSONException {
        // The placeholder carries only an id and a name, with null description, creator and
        // tenant.
        RepositoryDefinition allReposDummyDefinition = new RepositoryDefinition(ALL_REPOSITORIES_UUID_HOLDER, ALL_REPOSITORIES_NAME_HOLDER, null, null, null);

        if (responseText == null || responseText.isEmpty()) {
            final List<RepositoryDefinition> dummyList = new ArrayList<>();
            dummyList.add(allReposDummyDefinition);
            return dummyList;
        }
        final JSONArray array = new JSONArray(responseText);
        // The list is sized for the n repositories plus the placeholder, which always sits at
        // index 0.
        final List<RepositoryDefinition> result = new ArrayList<>(array.length() + 1); // +1 to accommodate the dummy element
        result.add(allReposDummyDefinition);
        for (int i = 0; i < array.length(); i++) {
            result.add(createRepoDefinition(array.getJSONObject(i)));
        }

        return result;
    }

    private RepositoryDefinition createRepoDefinition(final JSONObject object) throws JSONException {
        // Missing fields become "" rather than null. The repository filter therefore sees ""
        // instead of null.
        final String uuid = object.optString("uuid", "");
        final String name = object.optString("name", "");
        final String description = object.optString("description", "");
        final String creator = object.optString("creator", "");
        final String tenantId = object.optString("tenantId", "");
        return new RepositoryDefinition(uuid, name, description, creator, tenantId);
    }

    private APIDefinition createAPIDefinition(final String repositoryName, final String parentId, JSONArray folders, final JSONObject object) throws JSONException {
        // The "owners" object is required. Only its first user is used.
        final APIOwner owner = createOwner(object.getJSONObject("owners"));
        final String path = preparePath(parentId, folders);
        // Example: name "Pets" and version "1.2" give "Pets 1.2".
        final String apiVersionedName = object.getString("name").concat(" ").concat(object.getString("version"));
        // The version object must hold parentId, versionId, name, version and both dates, or
        // getString throws JSONException. Dates need an offset, and a DateTimeParseException
        // passes the callers' JSONException catch unchanged.
        return new APIDefinition(object.getString("parentId"), object.getString("versionId"), repositoryName, apiVersionedName, path,
                ZonedDateTime.parse(object.getString("creationDate")), ZonedDateTime.parse(object.getString("lastUpdatedDate")), owner);
    }

    private APIDefinition createAPIDefinitionLegacy(final JSONObject object) throws JSONException {
        // The legacy format uses a single "owner" object, "apiId" and "lastUpdated", where the
        // per-repository format uses "owners", "versionId" and "lastUpdatedDate".
        final APIOwner owner = createOwnerLegacy(object.getJSONObject("owner"));
        final String path = object.has("path") ? object.getString("path") : "";
        final String projectId = object.has("projectId") ? object.getString("projectId") : "";
        // Path and projectId default to "" when absent. Every legacy entry is tagged with the
        // default repository name.
        return new APIDefinition(object.getString("apiId"), projectId, DEFAULT_REPO_NAME, object.getString("name"), path,
                ZonedDateTime.parse(object.getString("creationDate")), ZonedDateTime.parse(object.getString("lastUpdated")), owner);
    }

    private String preparePath(final String parentId, final JSONArray folders) throws JSONException {

        StringBuilder path = new StringBuilder();
        // buildPath appends to this shared builder, so the finished string is only read once the
        // recursion has fully returned.
        buildPath(parentId, folders, path);

        return path.toString();
    }

    private void buildPath(final String folderId, final JSONArray folders, StringBuilder path) throws JSONException {
        // Finds the folder with this id, first climbs to its ancestors, and only then appends its
        // own name, so the path reads root first. Example: Sub (parentId f1) under Root (f1) gives
        // "Root/Sub". The parent chain must end at a folder without parentId or at an unknown id.
        for (var i = 0; i < folders.length(); i++) {
            var folder = folders.getJSONObject(i);
            // Every folder must have string "id" and "name" fields, or getString throws
            // JSONException.
            if (folder.getString("id").equals(folderId)) {
                String name = folder.getString("name");
                if (folder.has("parentId")) {
                    // recursive call to construct the correct path -> in case of multiple subfolders
                    buildPath(folder.getString("parentId"), folders, path);
                }
                // The separator goes in only after an ancestor has written something, so the path
                // never starts with "/".
                if (path.length() > 0) {
                    path.append("/");
                }
                path.append(name);
                // Only the first folder with a matching id is used. An id that matches nothing
                // leaves the path unchanged.
                break;
            }
        }
    }

    private APIOwner createOwner(final JSONObject jsonObject) throws JSONException {
        // A missing "users" array is treated like an empty one.
        final JSONArray users = jsonObject.has("users") ? jsonObject.getJSONArray("users") : new JSONArray();
        // The first user becomes the owner. With no users the owner is two empty strings, not
        // null.
        if (users.length() > 0 && users.get(0) != null) {
            return new APIOwner(users.getJSONObject(0).getString("id"), users.getJSONObject(0).getString("name"));
        }
        return new APIOwner("", "");
    }

    private APIOwner createOwnerLegacy(final JSONObject jsonObject) throws JSONException {
        // Both "id" and "name" are required. Either one missing throws JSONException.
        return new APIOwner(jsonObject.getString("id"), jsonObject.getString("name"));
    }

    private String encrypt(String parameter) {
        // Uses the platform default charset for the bytes passed to EncryptionHelper.encode64.
        return EncryptionHelper.encode64(parameter.getBytes());
    }

    private String extractContent(String source) throws JSONException {
        // The reply must be a JSON object with a string "content" field, or JSONException is
        // thrown.
        return new JSONObject(source).getString("content");
    }

    private String deserializeAPIDocumentationURLfromJSON(final String responseText) throws JSONException {
        if (responseText == null || responseText.isEmpty()) {
            return NOTPUBLISHED;
        }
        final JSONObject object = new JSONObject(responseText);
        // An absent key yields NOTPUBLISHED through the default. The check below also maps an
        // empty string to it, so callers only have to test one sentinel value.
        String url = object.optString("url", NOTPUBLISHED);
        if (url == null || url.isEmpty() || NOTPUBLISHED.equals(url)) {
            url = NOTPUBLISHED;
        }
        return url;
    }

}
