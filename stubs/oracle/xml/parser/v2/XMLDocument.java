/*
 * Stand-in for the host database's parsed XML document: the lookup TagsLocator calls, on a JDK DOM
 * document.
 */
package oracle.xml.parser.v2;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XMLDocument {

  private Document doc;

  XMLDocument( Document doc ) {
    this.doc = doc;
  }

  public NodeList getElementsByTagName( String tagName ) {
    return doc.getElementsByTagName( tagName );
  }
}
