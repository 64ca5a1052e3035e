package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.sdk.transaction.TransactionRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * rule selecting transactions by name and tags in named services, optionally served over https
 */
public class UseTransactionRule implements TransactionRule {
  private String txnName;
  /**
   * Empty by default, not null, so a rule without withTags has no tags.
   */
  private List<String> tags = new ArrayList<>();
  private List<String> serviceNames;
  private HttpConnection.HttpsConfigurationBuilder httpsConfig;

  private UseTransactionRule(List<String> serviceNames) {
    this.serviceNames = serviceNames;
  }

  @Override
  public String getTxnName() {
    return txnName;
  }

  @Override
  public List<String> getTags() {
    return tags;
  }

  /**
   * @return names of the services to look in; a cross-service rule holds one empty name,
   * which stands for every service
   */
  @Override
  public List<String> getServiceNames() {
    return serviceNames;
  }

  public HttpConnection.HttpsConfigurationBuilder getHttpsConfig() {
    return httpsConfig;
  }

  public static class RuleBuilder {
    private final UseTransactionRule rule;

    public RuleBuilder(String serviceName) {
      // singletonList cannot be changed later, so the service list stays one name.
      rule = new UseTransactionRule(Collections.singletonList(serviceName));
    }

    /**
     * @return builder of a rule for every service
     */
    public static RuleBuilder crossServiceBuilder() {
      return new RuleBuilder("");
    }

    public RuleBuilder forTransaction(String txnName) {
      rule.txnName = txnName;
      return this;
    }

    public RuleBuilder withTags(String... tags) {
      // The varargs are copied into a new mutable list. Each call replaces earlier tags instead of
      // adding to them.
      rule.tags = new ArrayList<>(Arrays.asList(tags));
      return this;
    }

    public RuleBuilder withHttps(HttpConnection.HttpsConfigurationBuilder httpsConfig) {
      rule.httpsConfig = httpsConfig;
      return this;
    }

    public UseTransactionRule build() {
      // Returns the builder's single rule, so builder calls made after build still change that
      // rule.
      return rule;
    }
  }
}
