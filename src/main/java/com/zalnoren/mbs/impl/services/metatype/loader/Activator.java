/*
 * Builds one MetaDataManagerImpl and one FragmentConfigsUtil when the bundle starts, then tracks
 * Configuration Admin services. It activates the util with each service that appears and
 * deactivates it when one goes away. Both objects live only through the tracker's callbacks, and
 * stop closes the tracker, which calls removedService for each tracked service.
 */
package com.zalnoren.mbs.impl.services.metatype.loader;

import com.zalnoren.mbs.impl.services.metatype.MetaDataManagerImpl;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

/** Starts the bundle and hands each Configuration Admin to the {@link FragmentConfigsUtil}. */
public class Activator implements BundleActivator {

  private ServiceTracker<ConfigurationAdmin, ConfigurationAdmin> tracker;


  public void start(BundleContext context) {
    MetaDataManagerImpl mdManager = new MetaDataManagerImpl(context, new Log());
    FragmentConfigsUtil fragmentConfigsUtil = new FragmentConfigsUtil(context, new LoaderStorage(context));
    tracker = new ServiceTracker<>(context, ConfigurationAdmin.class, null) {
      public ConfigurationAdmin addingService(ServiceReference<ConfigurationAdmin> reference) {
        ConfigurationAdmin configAdmin = super.addingService(reference);
        // This runs for every tracked service, so with several Configuration Admins the same util
        // is activated once for each.
        fragmentConfigsUtil.activate(mdManager, configAdmin);
        return configAdmin;
      }

      public void removedService(ServiceReference<ConfigurationAdmin> reference, ConfigurationAdmin configAdmin) {
        // The util is deactivated before super releases the service, so it stops using the service
        // first.
        fragmentConfigsUtil.deactivate();
        super.removedService(reference, configAdmin);
      }
    };
    tracker.open();
  }

  public void stop(BundleContext context) {
    tracker.close();
  }

}
