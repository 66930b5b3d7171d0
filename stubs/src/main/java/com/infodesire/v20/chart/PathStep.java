// Stand-in for the host framework's PathStep: the steps a chart's data path may take from one
// document type to another. Coded steps (SpecialPathStep) are registered by name; load reads the
// configured steps of a chart configuration file.
package com.infodesire.v20.chart;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PathStep {

  private static final Map<String, SpecialPathStep> special = new ConcurrentHashMap<String, SpecialPathStep>();
  private static final Map<String, Document> configurations = new ConcurrentHashMap<String, Document>();

  /** Registers a coded step from a document type under a name. */
  public static void register( String documentType, String name, SpecialPathStep step ) {
    special.put( documentType + "." + name, step );
  }

  /** The coded step of the document type with the name, or null. */
  public static SpecialPathStep getSpecialPathStep( String documentType, String name ) {
    return special.get( documentType + "." + name );
  }

  /** Reads a chart configuration (XML) file; a missing file is an error. */
  public static void load( String filename ) throws DocumentException {
    File file = new File( filename );
    if( !file.isFile() ) throw new DocumentException( "chart configuration not found: " + filename );
    configurations.put( file.getPath(), new SAXReader().read( file ) );
  }

}
