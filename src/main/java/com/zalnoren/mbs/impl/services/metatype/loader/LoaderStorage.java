package com.zalnoren.mbs.impl.services.metatype.loader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.osgi.framework.BundleContext;

/** The metatype loader's record of the configurations it created: their pids, one a line. */
class LoaderStorage {

  private static final String CREATED_PIDS_FILE = "created_pids.txt";

  private BundleContext context;


  LoaderStorage(BundleContext context) {
    this.context = context;
  }

  boolean isCreatedByMetatypeLoader(String pid) throws IOException {
    File file = context.getDataFile(CREATED_PIDS_FILE);
    // With no data file support or no file yet, this is false. A pid counts only if it equals a
    // whole line, and the file is read again on every call.
    return file != null && file.isFile() && Files.readAllLines(file.toPath()).contains(pid);
  }

}
