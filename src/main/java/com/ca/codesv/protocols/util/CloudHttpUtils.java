package com.ca.codesv.protocols.util;

import com.broadcom.blazesv.entity.api.dto.ServiceDto;
import com.broadcom.blazesv.entity.api.dto.TransactionDto;
import com.broadcom.blazesv.entity.api.dto.user.BlazeMeterWorkspaceDto;
import com.ca.codesv.protocols.transaction.TransactionException;
import com.ca.codesv.protocols.transaction.TxnRepoStore;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.transaction.TransactionRule;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST client of the cloud transaction repository (HTTP Basic auth apiKey:apiSecret). Replies are
 * read with org.json, so a malformed reply surfaces as JSONException; a reply other than 200 or a
 * repository that cannot be reached throws TransactionException.
 */
public final class CloudHttpUtils {

  /**
   * One shared mapper; Jackson allows reuse across threads once it is configured, and it is never
   * configured here.
   */
  private static final Logger logger = LoggerFactory.getLogger(CloudHttpUtils.class);
  private static final ObjectMapper mapper = new ObjectMapper();

  /**
   * Only static helpers, so no instances.
   */
  private CloudHttpUtils() {
  }

  /**
   * @param config configuration of the repository
   * @return true when the repository answers the workspace list to these credentials
   */
  public static boolean connectionPropertiesAreValid(CloudRepositoryConfig config) {
    try {
      HttpURLConnection connection = open(config, "/workspaces");
      try {
        // Only a 200 counts as valid; a wrong secret that gets another status yields false, not an
        // exception.
        return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
      } finally {
        // Released in finally, so a failing status read does not leave the connection open.
        connection.disconnect();
      }
    } catch (IOException e) {
      // An unreachable repository is an ordinary false here; SLF4J logs the trailing exception
      // with its stack trace.
      logger.debug("Transaction repository {} cannot be reached", config.getUri(), e);
      return false;
    }
  }

  /**
   * @return the workspaces these credentials can see
   */
  public static List<BlazeMeterWorkspaceDto> getBlazeSvWorkspaces(CloudRepositoryConfig config) {
    // A missing or non-numeric "id", or a missing "name", throws JSONException.
    List<BlazeMeterWorkspaceDto> workspaces = new ArrayList<>();
    JSONArray array = get(config, "/workspaces");
    for (int i = 0; i < array.length(); i++) {
      JSONObject obj = array.getJSONObject(i);
      BlazeMeterWorkspaceDto workspace = new BlazeMeterWorkspaceDto();
      workspace.setId(obj.getLong("id"));
      workspace.setName(obj.getString("name"));
      workspaces.add(workspace);
    }
    return workspaces;
  }

  /**
   * @return the services of all workspaces
   */
  public static List<ServiceDto> getBlazeSvServices(CloudRepositoryConfig config) {
    List<ServiceDto> services = new ArrayList<>();
    // One request for the workspace list, then one per workspace. Any failing request throws, and
    // the services gathered so far are lost.
    for (BlazeMeterWorkspaceDto workspace : getBlazeSvWorkspaces(config)) {
      services.addAll(getBlazeSvWorkspaceServices(config, workspace));
    }
    return services;
  }

  /**
   * @return the services of one workspace
   */
  public static List<ServiceDto> getBlazeSvWorkspaceServices(CloudRepositoryConfig config, BlazeMeterWorkspaceDto workspace) {
    List<ServiceDto> services = new ArrayList<>();
    JSONArray array = get(config, "/workspaces/" + workspace.getId() + "/services");
    for (int i = 0; i < array.length(); i++) {
      JSONObject obj = array.getJSONObject(i);
      ServiceDto service = new ServiceDto();
      service.setId(obj.getLong("id"));
      service.setName(obj.getString("name"));
      // The id comes from the workspace that was asked for, because the transaction path built
      // from this service needs it.
      service.setWorkspaceId(workspace.getId());
      services.add(service);
    }
    return services;
  }

  /**
   * @param services services to look in
   * @param rule     service names (an empty name for every service), transaction name (null for
   *                 any, case ignored) and tags (all must be present)
   * @return the transactions of the services matching the rule
   */
  public static List<TransactionDto> getTransactionsFromRepos(CloudRepositoryConfig config, List<ServiceDto> services,
                                                             TransactionRule rule) {
    return getTransactionsFromRepos(config, null, services, rule);
  }

  /**
   * @param workspaceName name of the workspace the services belong to, for the log only (null
   *                      when they come from several)
   * @see #getTransactionsFromRepos(CloudRepositoryConfig, List, TransactionRule)
   */
  public static List<TransactionDto> getTransactionsFromRepos(CloudRepositoryConfig config, String workspaceName,
                                                             List<ServiceDto> services, TransactionRule rule) {
    List<TransactionDto> transactions = new ArrayList<>();
    for (ServiceDto service : services) {
      // An empty string among the names selects every service; otherwise the name must match
      // exactly, with case counted.
      if (!rule.getServiceNames().contains("") && !rule.getServiceNames().contains(service.getName())) {
        continue;
      }
      logger.debug("Reading transactions of service {} in workspace {} ({})", service.getName(), workspaceName,
          service.getWorkspaceId());
      JSONArray array = get(config, "/workspaces/" + service.getWorkspaceId() + "/services/" + service.getId()
          + "/transactions");
      for (int i = 0; i < array.length(); i++) {
        TransactionDto transaction = toTransaction(array.getJSONObject(i));
        // An untagged transaction is treated as having no tags, so it passes only a rule with an
        // empty tag list.
        Set<String> tags = transaction.getTags() == null ? new HashSet<>() : transaction.getTags();
        // The name is compared ignoring case, so a rule for "a" also takes "A".
        if ((rule.getTxnName() == null || transaction.getName().equalsIgnoreCase(rule.getTxnName()))
            && rule.getTags() != null && tags.containsAll(rule.getTags())) {
          transactions.add(transaction);
        }
      }
    }
    return transactions;
  }

  private static TransactionDto toTransaction(JSONObject obj) {
    TransactionDto transaction = new TransactionDto();
    transaction.setId(obj.getLong("id"));
    transaction.setName(obj.getString("name"));
    // An absent or JSON-null field becomes null here instead of throwing.
    transaction.setServiceName(obj.optString("serviceName", null));
    JSONArray tags = obj.optJSONArray("tags");
    if (tags != null) {
      Set<String> tagSet = new HashSet<>();
      for (int i = 0; i < tags.length(); i++) {
        tagSet.add(tags.getString(i));
      }
      transaction.setTags(tagSet);
    }
    // An absent time stays null. A present one must be ISO offset form such as 2024-03-01T10:00Z,
    // or parsing throws DateTimeParseException.
    transaction.setCreated(time(obj, "created"));
    transaction.setUpdated(time(obj, "updated"));
    transaction.setCreatedBy(obj.optString("createdBy", null));
    transaction.setUpdatedBy(obj.optString("updatedBy", null));
    try {
      // "dsl" is required: obj.get throws JSONException when it is missing. It is written back to
      // text and read by Jackson into a tree.
      transaction.setDsl(mapper.readTree(obj.get("dsl").toString()));
    } catch (IOException e) {
      throw new TransactionException("Unreadable dsl of transaction " + transaction.getName(), e);
    }
    return transaction;
  }

  private static OffsetDateTime time(JSONObject obj, String key) {
    String value = obj.optString(key, null);
    return value == null ? null : OffsetDateTime.parse(value);
  }

  /**
   * @return the JSON array that the repository answers to a GET of the path
   */
  private static JSONArray get(CloudRepositoryConfig config, String path) {
    try {
      HttpURLConnection connection = open(config, path);
      try {
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
          // No cause is attached; the message carries the status and the path.
          throw new TransactionException("Transaction repository answered " + status + " to " + path, null);
        }
        try (InputStream in = connection.getInputStream()) {
          // The whole body is read as UTF-8 and must be a top-level JSON array; an object reply
          // fails as well.
          return new JSONArray(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      // Covers connect failures left after the retries, as well as read failures.
      throw new TransactionException("Transaction repository " + config.getUri() + " cannot be reached", e);
    }
  }

  /**
   * Opens a GET of the path with Basic auth and connects it, trying again
   * {@link TxnRepoStore#getRepeatOnConnectionFailCount()} more times when it cannot connect.
   */
  private static HttpURLConnection open(CloudRepositoryConfig config, String path) throws IOException {
    // The Basic value is base64 of "apiKey:apiSecret" in UTF-8; key "key" with secret "secret"
    // encodes "key:secret".
    String credentials = Base64.getEncoder().encodeToString(
        (config.getApiKey() + ":" + config.getApiSecret()).getBytes(StandardCharsets.UTF_8));
    URL url = new URL(config.getUri() + path);
    // A count of 2 means up to 3 connect attempts, and 0 means one attempt. There is no pause
    // between attempts.
    int retries = TxnRepoStore.getInstance().getRepeatOnConnectionFailCount();
    for (int attempt = 0; ; attempt++) {
      // A new connection is opened on each attempt. Headers go on before connect() because they
      // cannot be set once connected.
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestProperty("Authorization", "Basic " + credentials);
      connection.setRequestProperty("Accept", "application/json");
      try {
        connection.connect();
        return connection;
      } catch (ConnectException e) {
        if (attempt >= retries) {
          throw e;
        }
        // The log counts retries, for example "1 of 2" on the first failure.
        logger.warn("Cannot connect to {}, trying again ({} of {})", url, attempt + 1, retries);
      }
    }
  }
}
