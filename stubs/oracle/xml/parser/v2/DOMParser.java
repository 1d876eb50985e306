/*
 * Stand-in for the host database's XML parser, which can't be had here: the members TagsLocator
 * calls, handing the parsing on to the JDK's DOM parser (javax.xml.parsers).
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMParser {

  private boolean preserveWhitespace = true;
  private XMLDocument document;

  public void parse( InputStream in ) throws IOException, SAXException, XMLParseException {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setIgnoringElementContentWhitespace( !preserveWhitespace );
    try {
      document = new XMLDocument( dbf.newDocumentBuilder().parse( in ) );
    } catch ( SAXParseException spe ) {
      throw new XMLParseException( spe.getMessage() );
    } catch ( ParserConfigurationException pce ) {
      throw new XMLParseException( pce.getMessage() );
    }
  }

  /* applies to the documents parsed after the call */
  public void setPreserveWhitespace( boolean flag ) {
    preserveWhitespace = flag;
  }

  public XMLDocument getDocument() {
    return document;
  }
}
