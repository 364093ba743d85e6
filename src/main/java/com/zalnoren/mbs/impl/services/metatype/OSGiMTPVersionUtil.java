package com.zalnoren.mbs.impl.services.metatype;

import com.zalnoren.util.ref.Log;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * For each MTP, try to read the version of its OSGi model from the mtp_versions.properties file.
 */
class OSGiMTPVersionUtil {

  private static final String MTP_VERSIONS_FILE_PROPERTY = "mbs.metatype.mtp.versions";
  private static final String MTP_VERSIONS_FILE_DEFAULT = "../mtp_versions.properties";

  /**
   * Shared by all callers. Each load call replaces the whole content, so lookups see only the last
   * file read.
   */
  private static Map<String, String> versions = new HashMap<String, String>();


  /**
   * Resolve the metatype versions file location and load its content. This method call clears any
   * previously loaded information.
   *
   * @param log a Log instance for reporting possible errors.
   */
  static void load(Log log) {
    // Reset this state-holding utility class
    versions.clear();

    // Calculate metatype versions file location
    String mtpVersionsFileLocation = System.getProperty(MTP_VERSIONS_FILE_PROPERTY, MTP_VERSIONS_FILE_DEFAULT);
    File file = new File(mtpVersionsFileLocation);
    if (!file.isFile()) {
      if (System.getProperty(MTP_VERSIONS_FILE_PROPERTY) == null) {
        // Only warn when the default location is used and the file is missing there.
        log.warning("Metatype versions file " + mtpVersionsFileLocation + " does not exist", null);
      }
      return;
    }

    // Read and store the versions file contents
    Properties properties = new Properties();
    FileReader reader = null;
    try {
      // The reader is assigned inside the call so that the finally block can close it even when
      // load throws.
      properties.load(reader = new FileReader(file));
      properties.forEach((key, value) -> {
        versions.put((String) key, (String) value);
      });
    } catch (IOException ioe) {
      // Properties.load throws before forEach runs, so after a failure the map stays empty
      // following the earlier clear.
      log.error("Error loading metatype versions from file " + file.getAbsolutePath(), ioe);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          // Ignore
        }
      }
    }
  }

  static String getMTPVersion(String id) {
    // Returns null for an unknown id, and for every id when no file was found.
    return versions.get(id);
  }

}
