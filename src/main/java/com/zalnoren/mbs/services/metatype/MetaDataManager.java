package com.zalnoren.mbs.services.metatype;

/** Answers what the MTPs (metatype documents) of the installed bundles provide. */
public interface MetaDataManager {

  /** The pids that the MTPs of the bundle with this id provide, or null. */
  String[] getMetaTypeProvidedPids(long bundleId);

}
