/*
 * Tests how TxnRepoStore exports DSL to files: which directory it writes into and when it writes
 * at all. The store is one shared singleton, so each test turns export on and clears the
 * configured directory first, then clears the system property and turns export off afterward. The
 * tests show the order in which the directory is chosen: the "file.dsl.export" property, then the
 * configured directory, then "out" under the working directory. The last test checks the flag as
 * seen from another thread.
 */
package com.ca.codesv.protocols.transaction;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TxnRepoStoreExportTest {

  /**
   * Singleton shared by every test in the JVM, so anything set here leaks into later tests unless
   * exportOn and exportOff reset it.
   */
  private final TxnRepoStore store = TxnRepoStore.getInstance();

  @BeforeEach
  void exportOn() {
    store.setTestClassName(getClass().getSimpleName());
    store.setEnableExportToFile(true);
    // Null drops any directory a previous test configured, so the directory order starts from the
    // property alone.
    store.setExportDir(null);
  }

  @AfterEach
  void exportOff() {
    // Clearing the property keeps later tests from writing into a temp directory JUnit has already
    // deleted.
    System.clearProperty("file.dsl.export");
    store.setEnableExportToFile(false);
  }

  @Test
  void exportsIntoPropertyThenConfiguredThenDefaultDirectory(@TempDir Path property, @TempDir Path configured) throws Exception {
    System.setProperty("file.dsl.export", property.toString());
    store.setExportDir(configured.toString());
    store.exportDsl("x.json", "{\"a\":1}");
    store.exportDsl("y.json", "{\"a\":1}");
    // Both files went to the property directory, yet the listing holds only y.json, so the second
    // export leaves x.json gone.
    assertArrayEquals(new String[]{"y.json"}, property.toFile().list());
    assertEquals("{\"a\":1}", new String(Files.readAllBytes(property.resolve("y.json")), StandardCharsets.UTF_8));

    System.clearProperty("file.dsl.export");
    store.exportDsl("z.json", "{}");
    // The configured directory was set before the first two exports but stayed empty until now,
    // which shows the property took precedence.
    assertArrayEquals(new String[]{"z.json"}, configured.toFile().list());

    store.setExportDir(null);
    // The default directory lies outside the temp dirs, so the finally block deletes it even when
    // the assertion fails.
    File out = new File(System.getProperty("user.dir"), "out");
    try {
      store.exportDsl("default-export-test.json", "{\"default\":true}");
      assertTrue(new File(out, "default-export-test.json").isFile());
    } finally {
      FileUtils.deleteDirectory(out);
    }
  }

  @Test
  void nothingIsWrittenWhenExportIsOff(@TempDir Path dir) {
    System.setProperty("file.dsl.export", dir.toString());
    // The property points at a real directory, so the empty listing shows that the flag alone
    // stops the write.
    store.setEnableExportToFile(false);
    store.exportDsl("x.json", "{}");
    assertEquals(0, dir.toFile().list().length);
  }

  @Test
  void exportSwitchesOffOutsideTheTestClass() throws Exception {
    assertTrue(store.isEnableExportToFile());
    ExecutorService otherThread = Executors.newSingleThreadExecutor();
    // A fresh executor thread reads the flag as false. The next assertion then finds it false on
    // this thread too, so the read from the other thread switched export off.
    assertFalse(otherThread.submit(store::isEnableExportToFile).get());
    otherThread.shutdown();
    assertFalse(store.isEnableExportToFile());
  }
}
