/*
 * Stand-in for the host database's XML parser, which can't be had here: the members TagsLocator
 * calls, handing the parsing on to the JDK's DOM parser (javax.xml.parsers).
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMParser {

  private boolean preserveWhitespace = true;
  private XMLDocument document;

  public void parse( InputStream in ) throws IOException, SAXException, XMLParseException {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    try {
      Document doc = dbf.newDocumentBuilder().parse( in );
      if ( !preserveWhitespace )
        dropWhitespace( doc );
      document = new XMLDocument( doc );
    } catch ( SAXParseException spe ) {
      throw new XMLParseException( spe.getMessage() );
    } catch ( ParserConfigurationException pce ) {
      throw new XMLParseException( pce.getMessage() );
    }
  }

  /* removes the text nodes that hold only whitespace */
  private static void dropWhitespace( Node node ) {
    Node child = node.getFirstChild();
    while ( child != null ) {
      Node next = child.getNextSibling();
      if ( child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0 )
        node.removeChild( child );
      else
        dropWhitespace( child );
      child = next;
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
