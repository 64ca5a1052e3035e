package com.ca.codesv.protocols.transaction;

import com.broadcom.blazesv.entity.api.dto.user.BlazeMeterWorkspaceDto;
import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.transaction.export.ExportUtils;
import com.ca.codesv.protocols.util.CloudHttpUtils;
import com.ca.codesv.sdk.ClassRepositoryConfig;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.RepositoryConfig;
import com.ca.codesv.sdk.transaction.Repository;
import com.ca.codesv.sdk.transaction.RepositoryStore;
import com.ca.codesv.sdk.transaction.Transaction;
import com.ca.codesv.sdk.transaction.TransactionRule;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * singleton provider. provides access to all transaction provider Classes and blaze sv services.
 * <br/>
 * all calls to workspaces method {@link RepositoryStore}:
 * <p>
 * -checkVirtualServiceName
 * -invokeTransactions(TransactionRule)
 */
public class TxnRepoStore implements RepositoryStore {

  private static Logger logger = LoggerFactory.getLogger(TxnRepoStore.class);

  private static TxnRepoStore instance;
  private List<Repository> workspaces = new ArrayList<>();
  private boolean enableExportToFile = false, enableUploadToBlazeSv = false;
  private String exportDir, workspaceForUpload, testClassName, serviceForUpload;
  private String[] tagsForUpload;
  private int repeatOnConnectionFail;
  /**
   * cleared by {@link TxnRepoStore#clear()}
   */
  private static List<Transaction> virtualizedTransactions = new ArrayList<>();

  private TxnRepoStore() {
  }

  public TxnRepoStore(CloudRepositoryConfig config, Object testInstance) {
    // Checked before equals to avoid a NullPointerException; non-CLOUD types leave an empty store
    // that is not registered as the instance.
    if (config.getType() == null) {
      throw new IllegalArgumentException("RepositoryConfig of unknown type provider.");
    }
    if (config.getType().equals("CLOUD")) {
      // Resets shared state first, including the static virtualized transaction list used by other
      // instances.
      clear();
      if (testInstance != null) {
        // The simple name is later matched against stack frames to decide whether export and
        // upload stay enabled.
        setTestClassName(testInstance.getClass().getSimpleName());
      }

      setEnableExportToFile(config.isEnableDslExportAsFile());
      setExportDir(config.getDslExportDir());

      setEnableUploadToTransactionRepository(config.isEnableDslUploadToTransactionRepository());
      setServiceForUpload(config.getServiceForUpload());
      setWorkspaceForUpload(config.getWorkspaceForUpload());
      setTagsForUpload(config.getTagsForUpload());

      // One repository is added per workspace that the credentials can see.
      List<BlazeMeterWorkspaceDto> workspaceInformation = CloudHttpUtils.getBlazeSvWorkspaces(config);
      for (BlazeMeterWorkspaceDto workspace : workspaceInformation) {
        workspaces.add(new CloudTxnRepository(workspace, config));
      }
      // The newest cloud store replaces any earlier singleton.
      instance = this;
    }
  }

  /**
   * test connection
   *
   * @param config configuration of Blaze SV
   * @return true if config able to connect to Blaze SV
   */
  public static boolean connectionPropertiesAreValid(CloudRepositoryConfig config) {
    return CloudHttpUtils.connectionPropertiesAreValid(config);
  }


  public boolean connectionPropertiesAreValid() {
    // With no workspaces there is nothing to connect to, so it reports valid.
    if (workspaces.isEmpty()) {
      return true;
    } else {
      for (Repository workspace : workspaces) {
        if (workspace instanceof CloudTxnRepository) {
          // Only the first cloud repository is checked; all of them share the same config here.
          return CloudHttpUtils.connectionPropertiesAreValid(((CloudTxnRepository) workspace).getConfig());
        }
      }
    }
    return false;
  }

  public static TxnRepoStore getInstance() {
    // Lazy creation without synchronization; concurrent first calls may build separate instances.
    if (instance == null) {
      instance = new TxnRepoStore();
    }
    return instance;
  }

  public static void useTransactions(List<Transaction> transactions) {
    if (transactions != null) {
      transactions.forEach(t -> useTransaction(t));
    }
  }

  public static void useTransaction(Transaction transaction) {
    // Recorded before virtualize, so a transaction that throws still counts as virtualized.
    virtualizedTransactions.add(transaction);
    transaction.virtualize();
  }


  /**
   * invoke transaction with name transactionName in all services in all workspaces
   *
   * @param transactionName name of stored expectation
   */
  public void useTransaction(String transactionName) {
    UseTransactionRule rule = UseTransactionRule.RuleBuilder
      .crossServiceBuilder()
      .forTransaction(transactionName).build();
    useTransactionWithRule(rule);
  }

  /**
   * invoke transaction with name transactionName in specific service
   *
   * @param transactionName name of stored expectation
   * @param serviceName     name of service
   */
  public void useTransaction(String transactionName, String serviceName) {
    UseTransactionRule rule = new UseTransactionRule
      .RuleBuilder(serviceName)
      .forTransaction(transactionName).build();
    useTransactionWithRule(rule);
  }

  /**
   * invoke transaction with name transactionName in all services in all workspaces over https
   *
   * @param transactionName name of stored expectation
   * @param httpsConfig     configuration of https connection
   */
  public void useTransaction(String transactionName, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
    UseTransactionRule rule = UseTransactionRule.RuleBuilder
      .crossServiceBuilder()
      .forTransaction(transactionName)
      .withHttps(httpsConfig)
      .build();
    useTransactionWithRule(rule);
  }

  /**
   * invoke transaction with name transactionName in specific service in all workspaces over https
   *
   * @param transactionName name of stored expectation
   * @param serviceName     name of service
   * @param httpsConfig     configuration of https connection
   */
  public void useTransaction(String transactionName, String serviceName, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
    UseTransactionRule rule = new UseTransactionRule.RuleBuilder(serviceName)
      .forTransaction(transactionName)
      .withHttps(httpsConfig)
      .build();
    useTransactionWithRule(rule);
  }

  /**
   * @param config config with source of transactions
   * @param rule   which tags and transactionName has to be invoked
   * @return transactions matching the rule from the configured source
   */
  public static List<Transaction> getTransactions(RepositoryConfig config, TransactionRule rule) {
    if (config.getType() == null) {
      throw new IllegalArgumentException("RepositoryConfig of unknown type provider.");
    }
    if (config.getType().equals("CLOUD")) {
      return CloudTxnRepository.getRepositoryTransactions((CloudRepositoryConfig) config, rule);
    } else if (config.getType().equals("CLASS")) {
      return ClassTxnRepository.getRepositoryTransactions((ClassRepositoryConfig) config, rule);
    } else {
      throw new IllegalArgumentException("Provided configuration not supported.");
    }
  }

  public List<Repository> getWorkspaces() {
    return workspaces;
  }

  @Override
  public void applyUseTransactionRule(TransactionRule rule) {
    for (Repository workspace : workspaces) {
      // The rule's service names are used for matching only; the first match runs
      // invokeTransactions with the whole rule, once per workspace.
      for (String vsName : rule.getServiceNames()) {
        if (workspace.checkVirtualServiceName(vsName)) {
          virtualizedTransactions.addAll(workspace.invokeTransactions(rule));
          break;
        }
      }
    }
  }

  public static List<CloudRepoTransaction> getVirtualizedCloudTransactions() {
    List<CloudRepoTransaction> cloudRepoTransactions = new ArrayList<>();
    for (Transaction transaction : virtualizedTransactions) {
      if (transaction instanceof CloudRepoTransaction) {
        cloudRepoTransactions.add((CloudRepoTransaction) transaction);
      }
    }
    return cloudRepoTransactions;
  }

  public static List<ClassRepoTransaction> getVirtualizedClassTransactions() {
    List<ClassRepoTransaction> classRepoTransactions = new ArrayList<>();
    for (Transaction transaction : virtualizedTransactions) {
      if (transaction instanceof ClassRepoTransaction) {
        classRepoTransactions.add((ClassRepoTransaction) transaction);
      }
    }
    return classRepoTransactions;
  }

  public void clear() {
    workspaces.clear();
    virtualizedTransactions.clear();
    exportDir = null;
    enableExportToFile = false;
    enableUploadToBlazeSv = false;
    workspaceForUpload = null;
    serviceForUpload = null;
    testClassName = null;
  }

  public void useTransactionWithRule(UseTransactionRule rule) {
    logger.info("Invoking transactions from workspaces");
    applyUseTransactionRule(rule);
  }

  /**
   * exports the dsl to a file in the directory from property "file.dsl.export",
   * otherwise in the configured export directory, otherwise in "out" under the working directory
   *
   * @param filename name of the exported file
   * @param dsl      dsl content to write
   */
  public void exportDsl(String filename, String dsl) {
    if (!enableExportToFile) {
      return;
    }
    // The system property overrides both the configured export directory and the default "out"
    // folder under the working directory.
    String exportPath = System.getProperty("file.dsl.export");
    if (exportPath == null) {
      if (exportDir != null) {
        exportPath = exportDir;
      } else {
        exportPath = ExportUtils.combinePaths(System.getProperty("user.dir"), File.separator, "out");
      }
    }
    logger.info("Exporting dsl with name {} to {}", filename, exportPath);

    // Existing stubs with the same dsl content are removed before writing, so a repeated export
    // leaves one copy.
    String stubRootPath = ExportUtils.createStubDirectory(exportPath, false);
    ExportUtils.deleteDuplicateStubs(stubRootPath, dsl);
    Runnable task = new ExportRunnable(ExportUtils.combinePaths(stubRootPath, File.separator, filename), dsl);
    // Runs on the calling thread; a write failure reaches the caller as RuntimeException.
    task.run();
  }

  public String getServiceForUpload() {
    return serviceForUpload;
  }

  public void setServiceForUpload(String serviceForUpload) {
    this.serviceForUpload = serviceForUpload;
  }

  public String[] getTagsForUpload() {
    return tagsForUpload;
  }

  public void setTagsForUpload(String... tagsForUpload) {
    this.tagsForUpload = tagsForUpload;
  }

  public String getWorkspaceForUpload() {
    return workspaceForUpload;
  }

  public void setWorkspaceForUpload(String workspaceForUpload) {
    this.workspaceForUpload = workspaceForUpload;
  }

  public String getTestClassName() {
    return testClassName;
  }

  public void setTestClassName(String testClassName) {
    this.testClassName = testClassName;
  }

  public boolean isEnableExportToFile() {
    // Once the call stack no longer holds the test class, the flag is cleared for good and stays
    // off until set again.
    if (!checkClassNotChanged()) {
      enableExportToFile = false;
    }
    return enableExportToFile;
  }

  public void setEnableExportToFile(boolean enableExportToFile) {
    this.enableExportToFile = enableExportToFile;
  }

  public boolean isEnableUploadToBlazeSv() {
    if (!checkClassNotChanged()) {
      enableUploadToBlazeSv = false;
    }
    return enableUploadToBlazeSv;
  }

  public void setEnableUploadToTransactionRepository(boolean enableUploadToBlazeSv) {
    this.enableUploadToBlazeSv = enableUploadToBlazeSv;
  }

  public void setExportDir(String exportDir) {
    this.exportDir = exportDir;
  }

  public int getRepeatOnConnectionFailCount() {
    return repeatOnConnectionFail;
  }

  public void setRepeatOnConnectionFailCount(int count) {
    this.repeatOnConnectionFail = count;
  }

  /**
   * Checks whether the current call comes from the configured test class or from the cloud bundler.
   *
   * @return true if the caller is still the test class or the bundler, false otherwise
   */
  private boolean checkClassNotChanged() {
    StackTraceElement[] stackTrace = new Throwable().getStackTrace();

    if (testClassName == null) {
      enableExportToFile = false;
    } else {
      for (StackTraceElement stackTraceElement : stackTrace) {
        // A frame matches if its class name contains the test class simple name, so a class whose
        // name includes it also matches.
        if (stackTraceElement != null && stackTraceElement.getClassName().contains(testClassName) || stackTraceElement.getClassName().equals("com.ca.codesv.protocols.transaction.bundler.CloudBundler")) {
          return true;
        }
      }
    }
    // Only logs when export was still on, so the message appears once when export first switches
    // off.
    if (enableExportToFile) {
      logger.info("Disabling dsl export, export for test class complete.");
    }

    return false;
  }

  /**
   * writes the dsl to a file
   */
  static class ExportRunnable implements Runnable {
    private String filename;
    private String dsl;

    public ExportRunnable(String filename, String dsl) {
      this.filename = filename;
      this.dsl = dsl;
    }

    @Override
    public void run() {
      try {
        logger.debug("Exporting stub into " + filename);
        File file = new File(filename);
        Files.write(dsl, file, Charset.forName("UTF-8"));
      } catch (Exception e) {
        // The original exception is not attached, so only the file name survives in the error.
        throw new RuntimeException("Failed to write stub " + filename);
      }
    }
  }
}
