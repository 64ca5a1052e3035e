package com.ca.codesv.protocols.transaction;

import com.broadcom.blazesv.entity.api.dto.TransactionDto;
import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.http.dsl.marshaller.CodeSvTypeFactory;
import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.transaction.Transaction;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.OffsetDateTime;
import java.util.Set;

/**
 * inner wrapper of blaze sv transactions
 */
public class CloudRepoTransaction implements Transaction {
  /**
   * Gson with the CodeSv adapter factory, shared by all instances; Gson instances are thread safe.
   */
  private static final Gson gson = new GsonBuilder()
    .registerTypeAdapterFactory(new CodeSvTypeFactory())
    .create();
  private String rawDsl;
  private CodeSvDsl dsl;
  private Long id;
  private String name;
  private String serviceName;
  private Set<String> tags;
  private OffsetDateTime created;
  private OffsetDateTime updated;
  private String createdBy;
  private String updatedBy;
  private HttpConnection.HttpsConfigurationBuilder httpsConfig;

  /**
   * @return id of blaze sv transaction
   */
  public Long getId() {
    return id;
  }

  /**
   * @return name of blaze sv transaction
   */
  public String getName() {
    return name;
  }

  /**
   * @return name of service to which this blaze sv transaction belongs
   */
  public String getServiceName() {
    return serviceName;
  }

  /**
   * @return set of tags from the blaze sv transaction
   */
  public Set<String> getTags() {
    return tags;
  }

  /**
   * @return string (json) representation of blaze sv transaction
   */
  public String getRawDsl() {
    return rawDsl;
  }

  /**
   * @return deserialized CodeSvDsl
   */
  public CodeSvDsl getDsl() {
    return dsl;
  }

  /**
   * @return timestamp when transaction was created in blaze sv (UTC timezone)
   */
  public OffsetDateTime getCreated() {
    return created;
  }

  /**
   * @return timestamp when transaction was last updated in blaze sv (UTC timezone)
   */
  public OffsetDateTime getUpdated() {
    return updated;
  }

  /**
   * @return user/id who created transaction
   */
  public String getCreatedBy() {
    return createdBy;
  }

  /**
   * @return user/id who last updated transaction
   */
  public String getUpdatedBy() {
    return updatedBy;
  }

  public HttpConnection.HttpsConfigurationBuilder getHttpsConfig() {
    return httpsConfig;
  }

  public CloudRepoTransaction(TransactionDto cloudTransaction, HttpConnection.HttpsConfigurationBuilder httpsConfig, CodeSvDsl dsl) {
    // Calls toString on the dsl, so a transaction without a dsl throws here; rawDsl is what
    // toString falls back to when no parsed dsl exists.
    this.rawDsl = cloudTransaction.getDsl().toString();
    this.httpsConfig = httpsConfig;
    this.id = cloudTransaction.getId();
    this.name = cloudTransaction.getName();
    this.serviceName = cloudTransaction.getServiceName();
    this.created = cloudTransaction.getCreated();
    this.updated = cloudTransaction.getUpdated();
    this.createdBy = cloudTransaction.getCreatedBy();
    this.updatedBy = cloudTransaction.getUpdatedBy();
    // Tags stay null when the source has none; getTags may return null.
    if (cloudTransaction.getTags() != null) {
      this.tags = cloudTransaction.getTags();
    }
    this.dsl = dsl;
  }

  /**
   * invokes the transaction dsl on HTTP or HTTPS protocol
   */
  @Override
  public void virtualize() {
    // Runs the parsed dsl, not rawDsl, using the https config captured at construction, so later
    // changes to the rule do not affect it.
    InvokerFactory.getInstance().invokeWithHttps(dsl, this.httpsConfig);

  }

  @Override
  public String toString() {
    // Without a parsed dsl the summary cannot be built, so the raw json is returned instead.
    if (dsl != null) {
      StringBuilder sb = new StringBuilder("Transaction: ").append(name).append(System.lineSeparator())
          .append("id: ").append(id).append(System.lineSeparator())
          .append("Service name: ").append(serviceName).append(System.lineSeparator());
      if (created != null) {
        sb.append("Created: ").append(created).append(" UTC").append(System.lineSeparator())
            .append("Created by: ").append(createdBy).append(System.lineSeparator());
      }
      if (updated != null) {
        sb.append("Last updated: ").append(updated).append(" UTC").append(System.lineSeparator())
            .append("Last updated by: ").append(updatedBy).append(System.lineSeparator());
      }
      sb.append("Request: ").append(dsl.getMethod()).append(" ").append(dsl.getUrl()).append(System.lineSeparator())
          .append("Response: ");
      if (dsl.getResponse() != null) {
        sb.append(dsl.getResponse().getStatus()).append(" ");
        if (dsl.getResponse().getBody() != null) {
          String responseBody = new String(dsl.getResponse().getBody());
          // Long bodies are cut to 20 characters plus "..."; a 25 character body prints its first
          // 20 followed by "...". Bytes are decoded with the platform default charset.
          if (responseBody.length() > 20) {
            responseBody = responseBody.substring(0, 20) + "...";
          }
          sb.append(responseBody);
        }
      }
      return sb.toString();
    }
    return rawDsl;
  }
}
