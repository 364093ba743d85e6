package com.zalnoren.mbs.impl.services.metatype.loader;

import com.zalnoren.mbs.services.cm.ExtConfigurationAdmin;
import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Change configuration's bundle location for all configurations provided by MTPs located in
 * resolved fragment bundles. The location is changed to the location of the fragment's host bundle.
 * The configurations subject to location change must be previously created by the metatype loader.
 * </p>
 */
class FragmentConfigsUtil implements SynchronousBundleListener {

  private static Logger logger = LoggerFactory.getLogger(FragmentConfigsUtil.class);

  private BundleContext context;
  private MetaDataManager mdManager;
  private ExtConfigurationAdmin configAdmin;
  private LoaderStorage storage;

  // Flag indicating whether the util is active and listening for bundle events.
  // Access to this must be synchronized.
  private volatile boolean isActive = false;


  FragmentConfigsUtil(BundleContext context, LoaderStorage storage) {
    this.context = context;
    this.storage = storage;
  }

  /**
   * Start the util and perform all the necessary initial changes
   */
  synchronized void activate(MetaDataManager mdManager, ConfigurationAdmin configAdmin) {
    // Without the extension interface the util stays inactive, so every later call does nothing.
    if (!(configAdmin instanceof ExtConfigurationAdmin)) {
      // No support for modifying CM can be done without the extension interface
      return;
    }
    this.mdManager = mdManager;
    this.configAdmin = (ExtConfigurationAdmin) configAdmin;

    // The listener is registered before the initial scan so that a fragment resolving meanwhile is
    // not missed. The synchronized bundleChanged waits until activate returns, and checking the
    // same bundle twice changes nothing.
    context.addBundleListener(this);
    isActive = true;

    checkInstalledBundles();
  }

  /**
   * Deactivate the util and stop listening for bundle events
   */
  synchronized void deactivate() {
    // This returns early on repeated calls and also when activate gave up, since the listener was
    // never added in that case.
    if (!isActive) {
      return;
    }
    context.removeBundleListener(this);
    mdManager = null;
    configAdmin = null;
    isActive = false;
  }

  /**
   * <p>
   * If the provided bundle is a resolved fragment, return the bundle of its first host wire.
   * </p>
   * <p>
   * Otherwise return <code>null</code>.
   * </p>
   */
  private Bundle getAnyFragmentHost(Bundle bundle) {
    // Fragments are never started, so an attached fragment stays RESOLVED. Any other state means
    // there is no host to use.
    if (bundle.getState() != Bundle.RESOLVED) {
      return null;
    }

    BundleRevision rev = bundle.adapt(BundleRevision.class);
    if (rev == null || (rev.getTypes() & BundleRevision.TYPE_FRAGMENT) == 0) {
      // Not a fragment bundle
      return null;
    }

    BundleWiring wiring = bundle.adapt(BundleWiring.class);
    if (wiring == null) {
      return null;
    }

    // Take the first host wire only
    List<BundleWire> hostWires = wiring.getRequiredWires(BundleRevision.HOST_NAMESPACE);
    if (hostWires == null || hostWires.size() == 0) {
      return null;
    }
    // A fragment may attach to several hosts, but configurations follow only the first one.
    BundleRevision host = hostWires.get(0).getProvider();

    return host != null ? host.getBundle() : null;
  }

  /*
   * Change the location of the loader-created configurations provided by the fragment's MTPs from
   * the fragment location to the host location.
   *
   * @param fragment from this fragment the configurations are subject to relocation.
   *
   * @param host these configurations should be moved to this host.
   */
  private void changeConfigurationLocations(Bundle fragment, Bundle host) {
    String fragmentLocation = fragment.getLocation();
    String hostLocation = host.getLocation();

    String[] pids = mdManager.getMetaTypeProvidedPids(fragment.getBundleId());
    if (pids != null) {
      for (String pid : pids) {
        try {
          // A storage read failure is treated as not created by the loader, so the pid is left
          // untouched.
          if (!storage.isCreatedByMetatypeLoader(pid)) {
            continue;
          }
        } catch (IOException ioe) {
          continue;
        }
        Configuration configuration = configAdmin.findConfiguration(pid);
        if (configuration == null) {
          continue;
        }
        try {
          String currentLocation = configuration.getBundleLocation();
          // Only configurations still bound to the fragment move. Unbound ones and ones bound
          // elsewhere are kept as they are.
          if (fragmentLocation.equals(currentLocation)) {
            configuration.setBundleLocation(hostLocation);
            logger.info(NLS.fmt("Configuration {0} location changed from {1} to host bundle location {2}.", pid,
                                currentLocation, hostLocation));
          }
        } catch (Exception e) {
          // A failure for one pid is logged, and the remaining pids are still processed.
          logger.error(NLS.fmt("Error changing configuration {0} location to match the host bundle location.", pid), e);
        }
      }
    }
  }

  private void checkInstalledBundles() {
    Bundle[] bundles = context.getBundles();
    for (Bundle bundle : bundles) {
      checkBundle(bundle);
    }
  }

  private void checkBundle(Bundle bundle) {
    // Both callers hold the monitor, so isActive cannot change during the relocation.
    if (!isActive) {
      return;
    }
    Bundle host = getAnyFragmentHost(bundle);
    if (host != null) {
      changeConfigurationLocations(bundle, host);
    }
  }

  /**
   * <p>
   * If the util is active and the provided bundle is a resolved fragment attached to a host, return
   * the location of that host bundle.
   * </p>
   *
   * @return the host bundle location, or null otherwise.
   */
  synchronized String checkForHostBundleLocation(Bundle bundle) {
    if (!isActive) {
      return null;
    }
    Bundle host = getAnyFragmentHost(bundle);
    return host != null ? host.getLocation() : null;
  }

  public synchronized void bundleChanged(BundleEvent event) {
    if (!isActive) {
      return;
    }
    // Only resolve events trigger relocation. Nothing is moved back when a fragment unresolves.
    if (BundleEvent.RESOLVED == event.getType()) {
      checkBundle(event.getBundle());
    }
  }

}
