package com.ca.codesv.example;

import com.ca.codesv.protocols.transaction.CloudRepoTransaction;
import com.ca.codesv.protocols.transaction.TxnRepoStore;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import repository.TransactionRepositoryServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;

/**
 * Starts the stand-in transaction repository on a free loopback port, virtualizes its transaction
 * "get-greeting" and calls it with a plain HttpURLConnection: the host has no DNS entry and
 * nothing listens on it, the answer comes from inside this JVM.
 *
 * @see "mvn -Pexample"
 */
public class CloudRepositoryExample {

    public static void main(String[] args) throws Exception {
        // The data file comes from the first argument if given, otherwise from a path relative to
        // the working directory.
        String dataFile = args.length > 0 ? args[0] : "example/repository.json";
        // Port 0 lets the server pick a free port, so its address must be read back through getUri
        // and not assumed.
        TransactionRepositoryServer repository =
                new TransactionRepositoryServer(0, Paths.get(dataFile), "example-key", "example-secret").start();
        try {
            CloudRepositoryConfig config = new CloudRepositoryConfig.ConfigBuilder()
                    .withUri(repository.getUri())
                    .withApiKey("example-key")
                    .withApiSecret("example-secret")
                    .build();
            TxnRepoStore store = new TxnRepoStore(config, new CloudRepositoryExample());
            // This must run before the connection below is opened, because the host has no DNS
            // entry and only the virtualized transaction answers it.
            store.useTransaction("get-greeting");

            HttpURLConnection connection =
                    (HttpURLConnection) new URL("http://greetings.example.test/hello").openConnection();
            try (InputStream in = connection.getInputStream()) {
                // getInputStream has already sent the request and read the status line, so the
                // code is known here.
                System.out.println("Status: " + connection.getResponseCode());
                System.out.println("Body: " + IOUtils.toString(in, StandardCharsets.UTF_8));
            }
            for (CloudRepoTransaction transaction : TxnRepoStore.getVirtualizedCloudTransactions()) {
                System.out.println(transaction);
            }
        } finally {
            // Stopped in finally so the server does not outlive a failed call.
            repository.stop();
        }
    }
}
