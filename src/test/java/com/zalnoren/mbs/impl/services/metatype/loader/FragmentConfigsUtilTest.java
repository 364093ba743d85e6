/*
 * Drives FragmentConfigsUtil through a mocked framework with one resolved fragment, test.xml as
 * its metatype document, a host wire and a record file holding pid.recorded. Every lookup on its
 * ExtConfigurationAdmin returns a configuration bound to the fragment. The test expects that
 * configuration to move to the host location only while the util is active with an
 * ExtConfigurationAdmin.
 */
package com.zalnoren.mbs.impl.services.metatype.loader;

import com.zalnoren.mbs.impl.services.metatype.MetaDataManagerImpl;
import com.zalnoren.mbs.services.cm.ExtConfigurationAdmin;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

public class FragmentConfigsUtilTest {

  @Test
  public void recordedConfigurationsOfResolvedFragmentsMoveToHostWhileActive() throws Exception {
    BundleContext context = mock(BundleContext.class);
    Bundle fragment = mock(Bundle.class);
    BundleRevision revision = mock(BundleRevision.class);
    BundleWiring wiring = mock(BundleWiring.class);
    // Deep stubs let the chain wire.getProvider().getBundle().getLocation() be stubbed in one
    // step.
    BundleWire wire = mock(BundleWire.class, RETURNS_DEEP_STUBS);
    ExtConfigurationAdmin configAdmin = mock(ExtConfigurationAdmin.class);
    Configuration configuration = mock(Configuration.class);
    File record = File.createTempFile("created_pids", ".txt");
    Files.writeString(record.toPath(), "pid.recorded\n");
    // Every data file request returns the temp file, so LoaderStorage reads pid.recorded from it.
    when(context.getDataFile(anyString())).thenReturn(record);
    when(context.getBundles()).thenReturn(new Bundle[] {fragment});
    // Only id 0 is stubbed, so any other id gives null from the mock.
    when(context.getBundle(0)).thenReturn(fragment);
    when(fragment.findEntries("OSGI-INF/metatype", "*.xml", false))
        .thenAnswer(i -> Collections.enumeration(List.of(getClass().getResource("/OSGI-INF/metatype/test.xml"))));
    when(fragment.getState()).thenReturn(Bundle.RESOLVED);
    when(fragment.adapt(BundleRevision.class)).thenReturn(revision);
    when(revision.getTypes()).thenReturn(BundleRevision.TYPE_FRAGMENT);
    when(fragment.adapt(BundleWiring.class)).thenReturn(wiring);
    when(wiring.getRequiredWires("osgi.wiring.host")).thenReturn(List.of(wire));
    when(fragment.getLocation()).thenReturn("fragment");
    when(wire.getProvider().getBundle().getLocation()).thenReturn("host");
    when(configAdmin.findConfiguration(anyString())).thenReturn(configuration);
    when(configuration.getBundleLocation()).thenReturn("fragment");
    MetaDataManagerImpl mdManager = new MetaDataManagerImpl(context, mock(Log.class));
    FragmentConfigsUtil util = new FragmentConfigsUtil(context, new LoaderStorage(context));
    BundleEvent resolved = new BundleEvent(BundleEvent.RESOLVED, fragment);

    // The mocked configuration is reachable only through configAdmin, so the plain mock and the
    // event after it add nothing to the count checked at the end.
    util.activate(mdManager, mock(ConfigurationAdmin.class));
    util.bundleChanged(resolved);
    util.activate(mdManager, configAdmin);
    verify(configuration).setBundleLocation("host");
    assertEquals("host", util.checkForHostBundleLocation(fragment));
    assertNull(util.checkForHostBundleLocation(mock(Bundle.class)));
    // Id 1 is unstubbed, so getBundle gives null and the manager returns null.
    assertNull(mdManager.getMetaTypeProvidedPids(1));

    util.bundleChanged(resolved);
    util.deactivate();
    util.bundleChanged(resolved);
    // Two calls in all: one from the second activate and one from the event while active. The
    // event after deactivate adds none.
    verify(configuration, times(2)).setBundleLocation("host");
  }

}
