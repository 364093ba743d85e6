/*
 * Formats through MessageFormat, where a single quote escapes text and must be doubled.
 */
package com.zalnoren.util.propertiesfile;

import java.text.MessageFormat;

/** Formats messages with {0}, {1}, ... placeholders. */
public class NLS {

  public static String fmt(String pattern, Object... args) {
    return MessageFormat.format(pattern, args);
  }

}
