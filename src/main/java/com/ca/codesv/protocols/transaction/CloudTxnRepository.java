package com.ca.codesv.protocols.transaction;

import com.broadcom.blazesv.dsl.converter.CodeSvToGenericConverter;
import com.broadcom.blazesv.entity.api.dto.ServiceDto;
import com.broadcom.blazesv.entity.api.dto.TransactionDto;
import com.broadcom.blazesv.entity.api.dto.dsl.GenericDsl;
import com.broadcom.blazesv.entity.api.dto.user.BlazeMeterWorkspaceDto;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.protocols.util.CloudHttpUtils;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.transaction.Transaction;
import com.ca.codesv.sdk.transaction.TransactionRule;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * implementation of {@link com.ca.codesv.sdk.transaction.Repository} for get transactions from Blaze SV.
 */
public class CloudTxnRepository extends TxnRepository {

  private static final Logger logger = LoggerFactory.getLogger(CloudTxnRepository.class);
  private static final ObjectMapper mapper = new ObjectMapper();

  private CloudRepositoryConfig config;
  private BlazeMeterWorkspaceDto workspace;

  public CloudTxnRepository(String virtualServiceName) {
    super(virtualServiceName);
  }

  public CloudTxnRepository(BlazeMeterWorkspaceDto workspace, String uri, String apiKey, String secretKey) {
    // Workspace-based repositories have no single virtual service name; checkVirtualServiceName
    // always returns true for them.
    super("");
    this.config = new CloudRepositoryConfig.ConfigBuilder().withUri(uri).withApiKey(apiKey).withApiSecret(secretKey).build();
    this.workspace = workspace;
  }

  public CloudTxnRepository(BlazeMeterWorkspaceDto workspace, CloudRepositoryConfig config) {
    super("");
    this.config = config;
    this.workspace = workspace;
  }

  /**
   * Provides transactions from different Blaze SV based on provided rules {@link com.ca.codesv.sdk.transaction.TransactionRule}.
   * Method try to send request to BlazeSv and get access to service. Then get the transactions from these services
   * transfer them to {@link CloudRepoTransaction}
   *
   * @param config   service common configuration from which we wants to get transactions
   * @param rule     definition of tags and transaction name to be invoked
   * @return list of transactions from Blaze SV
   */
  public static List<Transaction> getRepositoryTransactions(CloudRepositoryConfig config,
                                                           TransactionRule rule) {
    List<Transaction> transactions = new ArrayList<>();
    try {
      List<ServiceDto> blazeSvServices = CloudHttpUtils.getBlazeSvServices(config);
      List<TransactionDto> cloudTransactions = CloudHttpUtils.getTransactionsFromRepos(config, blazeSvServices, rule);
      for (TransactionDto txn : cloudTransactions) {
        // Jackson first maps the untyped dsl into GenericDsl, which is then converted to the
        // CodeSv form the invoker runs.
        CodeSvDsl dsl = CodeSvToGenericConverter.convertSingleDslToCodeSvPrivateCloudSafe(
            mapper.convertValue(txn.getDsl(), GenericDsl.class));
        // The rule must be a UseTransactionRule, otherwise this cast throws ClassCastException.
        transactions.add(new CloudRepoTransaction(txn, ((UseTransactionRule) rule).getHttpsConfig(), dsl));
      }
      return transactions;
    } catch (JSONException e) {
      logger.error("Problem with parsing transactions from the Blaze SV {}", e);
      throw new TransactionException("Problem with parsing transactions from the Blaze SV, check your Blaze SV connection configuration and ensure that there are transaction in Blaze SV" +
          " that match your rule.", e);
    }
  }

  /**
   * Method try to send request to BlazeSv and get the services of this workspace. Then get the transactions
   * from these services that match the rule.
   *
   * @param rule             definition of tags and transaction name to be invoked
   * @return                 list of transactions from Blaze SV
   */
  private List<TransactionDto> getTransactionsFromRepos(TransactionRule rule) {
    // Unlike the static lookup, this asks only for services of this repository's workspace and
    // filters by that workspace name.
    List<ServiceDto> services = CloudHttpUtils.getBlazeSvWorkspaceServices(config, workspace);
    return CloudHttpUtils.getTransactionsFromRepos(config, workspace.getName(), services, rule);
  }

  @Override
  public boolean checkVirtualServiceName(String virtualServiceName) {
    // Every service name is accepted, so applyUseTransactionRule calls invokeTransactions once per
    // service name in the rule for this workspace.
    return true;
  }

  @Override
  public List<Transaction> invokeTransactions(TransactionRule rule) {
    List<TransactionDto> cloudTransactions = getTransactionsFromRepos(rule);

    // A null result means nothing was fetched, so nothing is invoked.
    if (cloudTransactions == null) {
      return Collections.emptyList();
    }

    List<Transaction> transactions = cloudTransactions.stream().map(txn -> {
      CodeSvDsl dsl = CodeSvToGenericConverter.convertSingleDslToCodeSvPrivateCloudSafe(
          mapper.convertValue(txn.getDsl(), GenericDsl.class));
      return new CloudRepoTransaction(txn, ((UseTransactionRule) rule).getHttpsConfig(), dsl);
    }).collect(Collectors.toList());
    // All dsl conversions finish before any invocation, so a conversion failure invokes nothing.
    for (Transaction txn : transactions)
      InvokerFactory.getInstance().invokeWithHttps(((CloudRepoTransaction) txn).getDsl(),
          ((UseTransactionRule) rule).getHttpsConfig());

    return transactions;
  }

  @Override
  public void invokeDefaultInitTransaction(String className, String method, String url) {
    InvokerFactory.getInstance().invokeDefault(className, method, url);
  }

  public CloudRepositoryConfig getConfig() {
    return config;
  }

  public BlazeMeterWorkspaceDto getWorkspace() {
    return workspace;
  }
}
