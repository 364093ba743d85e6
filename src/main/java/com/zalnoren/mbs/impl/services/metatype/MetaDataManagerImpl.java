/*
 * Lists the pids named by the Designate elements in a bundle's XML documents under
 * OSGI-INF/metatype, reading each document straight from the bundle's entries. It uses the
 * framework through the given BundleContext. The constructor also loads the MTP versions through
 * OSGiMTPVersionUtil.
 */
package com.zalnoren.mbs.impl.services.metatype;

import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.util.ref.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads the MTPs of a bundle or fragment from its entries. Creating it loads the MTP versions. */
public class MetaDataManagerImpl implements MetaDataManager {

  private BundleContext context;
  private Log log;


  public MetaDataManagerImpl(BundleContext context, Log log) {
    this.context = context;
    this.log = log;
    OSGiMTPVersionUtil.load(log);
  }

  public String[] getMetaTypeProvidedPids(long bundleId) {
    Bundle bundle = context.getBundle(bundleId);
    // The search is not recursive, so only XML files directly in OSGI-INF/metatype count. An
    // unknown id gives null, and so does a bundle without such entries, rather than an empty
    // array.
    Enumeration<URL> mtps = bundle != null ? bundle.findEntries("OSGI-INF/metatype", "*.xml", false) : null;
    if (mtps == null) {
      return null;
    }
    List<String> pids = new ArrayList<>();
    while (mtps.hasMoreElements()) {
      URL mtp = mtps.nextElement();
      try (InputStream in = mtp.openStream()) {
        // The parser is not namespace aware, so a prefixed tag such as metatype:Designate does not
        // match.
        NodeList designates = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
            .getElementsByTagName("Designate");
        for (int i = 0; i < designates.getLength(); i++) {
          // Duplicates within a document and across documents are all kept.
          pids.add(((Element) designates.item(i)).getAttribute("pid"));
        }
      } catch (Exception e) {
        // A document that fails to open or parse is logged and skipped, and the remaining
        // documents are still read.
        log.error("Error reading metatype document " + mtp, e);
      }
    }
    return pids.toArray(new String[0]);
  }

}
