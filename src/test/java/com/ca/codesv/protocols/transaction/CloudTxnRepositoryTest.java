/*
 * Runs the cloud repository against a local test server loaded from a JSON file, checking lookup,
 * virtualization, credential checks and error wrapping. The server requires a fixed key and
 * secret, and config lets each test vary the URI and secret. Virtualized hosts are checked through
 * real HTTP calls and SocketRouter lookups.
 */
package com.ca.codesv.protocols.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.codesv.protocols.http.agent.SocketRouter;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.transaction.Transaction;
import com.sun.net.httpserver.HttpServer;
import repository.TransactionRepositoryServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CloudTxnRepositoryTest {

  private static TransactionRepositoryServer server;

  @BeforeAll
  static void startRepository() throws Exception {
    // Port 0 lets the server take any free port.
    server = new TransactionRepositoryServer(0, Paths.get(CloudTxnRepositoryTest.class.getResource("/cloud/repository.json").toURI()), "key", "secret").start();
  }

  @AfterAll
  static void stopRepository() {
    server.stop();
  }

  private static CloudRepositoryConfig config(String uri, String secret) {
    return new CloudRepositoryConfig.ConfigBuilder().withUri(uri).withApiKey("key").withApiSecret(secret).build();
  }

  private static String get(String url) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // getInputStream throws for a 4xx or 5xx status, so a failed call ends the test with an
    // IOException instead of returning a status line.
    try (InputStream in = connection.getInputStream()) {
      return connection.getResponseCode() + " " + IOUtils.toString(in, StandardCharsets.UTF_8);
    }
  }

  @Test
  void useTransactionVirtualizesItInOneServiceOrInEvery() throws Exception {
    TxnRepoStore store = new TxnRepoStore(config(server.getUri(), "secret"), this);

    // Limited to service users: its host answers, while the host of service profiles stays
    // unrouted.
    store.useTransaction("get-user", "users");
    assertEquals("200 {\"id\":1,\"name\":\"Ann\",\"role\":\"admin\"}", get("http://users.example.test/api/users/1"));
    assertNull(SocketRouter.INSTANCE.lookupHost("profiles.example.test"));
    List<CloudRepoTransaction> used = TxnRepoStore.getVirtualizedCloudTransactions();
    assertEquals(1, used.size());
    String nl = System.lineSeparator();
    // Expected description: name, id, service, creation and update times with their authors, the
    // request line, and the response with its body cut after 20 characters followed by "...".
    assertEquals("Transaction: get-user" + nl + "id: 101" + nl + "Service name: users" + nl
        + "Created: 2024-03-01T10:00Z UTC" + nl + "Created by: ann" + nl
        + "Last updated: 2024-03-02T11:30Z UTC" + nl + "Last updated by: bob" + nl
        + "Request: GET http://users.example.test/api/users/1" + nl
        + "Response: 200 {\"id\":1,\"name\":\"Ann\"...", used.get(0).toString());

    // With no service name, every service gets the transaction. The list then reads users, users,
    // profiles: the earlier entry stays and users is added again.
    store.useTransaction("get-user");
    assertEquals("200 {\"id\":1,\"name\":\"Bob\"}", get("http://profiles.example.test/api/users/1"));
    assertEquals("[users, users, profiles]", TxnRepoStore.getVirtualizedCloudTransactions().stream()
        .map(CloudRepoTransaction::getServiceName).collect(Collectors.toList()).toString());
  }

  @Test
  void getTransactionsWithTagsFindsWithoutVirtualizing() throws Exception {
    // Tag filter only, any name, across services.
    UseTransactionRule rule = UseTransactionRule.RuleBuilder.crossServiceBuilder().withTags("smoke").build();
    List<Transaction> found = TxnRepoStore.getTransactions(config(server.getUri(), "secret"), rule);

    assertEquals("[list-users, get-account]", found.stream()
        .map(t -> ((CloudRepoTransaction) t).getName()).collect(Collectors.toList()).toString());
    // getTransactions only finds; the host is not routed until useTransactions runs.
    assertNull(SocketRouter.INSTANCE.lookupHost("accounts.example.test"));
    TxnRepoStore.useTransactions(found);
    assertEquals("200 {\"id\":7}", get("http://accounts.example.test/api/accounts/7"));
  }

  @Test
  void connectionPropertiesAreValidOnlyWithRightSecretAndOpenPort() throws Exception {
    int closedPort;
    // Opening and closing a loopback socket on port 0 yields a port with no listener, so
    // connections there are refused.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = socket.getLocalPort();
    }
    assertTrue(TxnRepoStore.connectionPropertiesAreValid(config(server.getUri(), "secret")));
    // A wrong secret gets a non-200 reply and false; the closed port fails to connect after the
    // configured retries and also gives false.
    assertFalse(TxnRepoStore.connectionPropertiesAreValid(config(server.getUri(), "wrong")));
    assertFalse(TxnRepoStore.connectionPropertiesAreValid(config("http://127.0.0.1:" + closedPort, "secret")));
    // Building a store with a wrong secret is expected to throw rather than return.
    assertThrows(TransactionException.class, () -> new TxnRepoStore(config(server.getUri(), "wrong"), this));
  }

  @Test
  void replyThatIsNotJsonGivesTransactionException() throws Exception {
    HttpServer text = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    text.createContext("/", exchange -> {
      // Status 200 passes the status check, so the 8-byte text body reaches the JSON parser.
      exchange.sendResponseHeaders(200, 8);
      exchange.getResponseBody().write("not json".getBytes(StandardCharsets.UTF_8));
      exchange.close();
    });
    text.start();
    try {
      UseTransactionRule rule = UseTransactionRule.RuleBuilder.crossServiceBuilder().build();
      TransactionException e = assertThrows(TransactionException.class, () -> TxnRepoStore.getTransactions(
          config("http://127.0.0.1:" + text.getAddress().getPort(), "secret"), rule));
      // The org.json parse error is expected as the cause.
      assertTrue(e.getCause() instanceof JSONException);
    } finally {
      // Stopped in finally, so the port is released even when an assertion fails.
      text.stop(0);
    }
  }
}
