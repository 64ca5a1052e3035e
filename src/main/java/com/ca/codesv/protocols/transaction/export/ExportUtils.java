package com.ca.codesv.protocols.transaction.export;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * file helpers of the dsl export
 */
public class ExportUtils {

  private static final Logger logger = LoggerFactory.getLogger(ExportUtils.class);

  /**
   * @param paths parts of the path, separators included or not
   * @return the parts joined into one path
   */
  public static String combinePaths(String... paths) {
    // At least one part is required. Paths.get adds separators only where they are missing: ("a",
    // "b/", "c") gives a/b/c on Unix.
    return Paths.get(paths[0], Arrays.copyOfRange(paths, 1, paths.length)).toString();
  }

  /**
   * creates the directory with its parents
   *
   * @param path  directory to create
   * @param clean true to delete what the directory already holds
   * @return path of the directory
   */
  public static String createStubDirectory(String path, boolean clean) {
    File directory = new File(path);
    try {
      // forceMkdir also creates parents and fails if a file stands at the path.
      FileUtils.forceMkdir(directory);
      if (clean) {
        // cleanDirectory empties the directory but keeps it.
        FileUtils.cleanDirectory(directory);
      }
    } catch (IOException e) {
      throw new RuntimeException("Failed to create stub directory " + path, e);
    }
    return directory.getAbsolutePath();
  }

  /**
   * deletes the files in the directory whose content equals the given content
   *
   * @param directory directory with exported stubs
   * @param content   content of the stub about to be written
   */
  public static void deleteDuplicateStubs(String directory, String content) {
    // Only plain files are checked, not subdirectories. listFiles gives null for a missing or
    // unreadable directory, which ends the method here.
    File[] files = new File(directory).listFiles(File::isFile);
    if (files == null) {
      return;
    }
    for (File file : files) {
      try {
        // Contents are compared as UTF-8 text; the debug line appears only when the delete
        // succeeded. An unreadable file is logged and skipped.
        if (content.equals(FileUtils.readFileToString(file, StandardCharsets.UTF_8)) && file.delete()) {
          logger.debug("Deleted duplicate stub {}", file);
        }
      } catch (IOException e) {
        logger.warn("Cannot read stub {}", file, e);
      }
    }
  }
}
