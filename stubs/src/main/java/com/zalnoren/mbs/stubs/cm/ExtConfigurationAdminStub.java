/*
 * Stand-in for the platform's own Configuration Admin, which is not part of this project: it registers
 * Felix's ConfigurationAdmin again, as ExtConfigurationAdmin too.
 */
package com.zalnoren.mbs.stubs.cm;

import com.zalnoren.mbs.services.cm.ExtConfigurationAdmin;

import java.lang.reflect.Proxy;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class ExtConfigurationAdminStub implements BundleActivator {

  public void start(BundleContext context) {
    new ServiceTracker<>(context, ConfigurationAdmin.class, null) {
      public ConfigurationAdmin addingService(ServiceReference<ConfigurationAdmin> reference) {
        if (reference.getBundle() == context.getBundle()) {
          return null;
        }
        ConfigurationAdmin configAdmin = context.getService(reference);
        context.registerService(new String[] {ConfigurationAdmin.class.getName(), ExtConfigurationAdmin.class.getName()},
            Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ExtConfigurationAdmin.class},
                (proxy, method, args) -> {
                  if (method.getName().equals("findConfiguration")) {
                    Configuration[] found = configAdmin.listConfigurations("(service.pid=" + args[0] + ")");
                    return found != null ? found[0] : null;
                  }
                  // Errors from Felix reach callers wrapped in UndeclaredThrowableException,
                  // because method.invoke wraps them in InvocationTargetException. A real
                  // ConfigurationAdmin throws its IOException or runtime exception directly.
                  return method.invoke(configAdmin, args);
                }), null);
        return configAdmin;
      }
    }.open();
  }

  public void stop(BundleContext context) {
    // The framework unregisters the service and drops the tracker's listener
  }

}
