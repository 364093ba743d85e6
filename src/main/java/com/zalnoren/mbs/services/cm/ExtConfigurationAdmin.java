package com.zalnoren.mbs.services.cm;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/** The platform Configuration Admin's extension interface. */
public interface ExtConfigurationAdmin extends ConfigurationAdmin {

  /** The existing configuration with this pid, or null; it never creates one. */
  Configuration findConfiguration(String pid);

}
