/*
 * Sends warnings and errors, with their throwable, to one shared slf4j logger named after Log,
 * whoever calls.
 */
package com.zalnoren.util.ref;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reports warnings and errors through slf4j. */
public class Log {

  private static Logger logger = LoggerFactory.getLogger(Log.class);

  public void warning(String message, Throwable t) {
    logger.warn(message, t);
  }

  public void error(String message, Throwable t) {
    logger.error(message, t);
  }

}
