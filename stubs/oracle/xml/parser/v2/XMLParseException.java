/*
 * Stand-in for the host database's XML parser error: a document that is not well-formed.
 */
package oracle.xml.parser.v2;

import org.xml.sax.SAXException;

public class XMLParseException extends SAXException {

  public XMLParseException( String message ) {
    super( message );
  }
}
