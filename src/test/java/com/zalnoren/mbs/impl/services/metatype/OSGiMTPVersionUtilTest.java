/*
 * Checks that load reads the properties file named by the mbs.metatype.mtp.versions system
 * property, and clears the versions once that file is gone. It also checks that load warns only
 * after the property is unset.
 */
package com.zalnoren.mbs.impl.services.metatype;

import com.zalnoren.util.ref.Log;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

public class OSGiMTPVersionUtilTest {

  @Test
  public void loadsNamedFileClearsWhenGoneAndWarnsOnlyForMissingDefault() throws Exception {
    File file = File.createTempFile("mtp_versions", ".properties");
    Files.writeString(file.toPath(), "mtp.a=2.1");
    System.setProperty("mbs.metatype.mtp.versions", file.getPath());
    Log log = mock(Log.class);
    OSGiMTPVersionUtil.load(log);
    assertEquals("2.1", OSGiMTPVersionUtil.getMTPVersion("mtp.a"));

    file.delete();
    OSGiMTPVersionUtil.load(log);
    assertNull(OSGiMTPVersionUtil.getMTPVersion("mtp.a"));
    // Up to here the mock has seen no call, so a deleted named file clears the versions silently.
    verifyNoInteractions(log);

    System.clearProperty("mbs.metatype.mtp.versions");
    OSGiMTPVersionUtil.load(log);
    verify(log).warning(anyString(), isNull());
  }

}
