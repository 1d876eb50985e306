/*
 * Fills each tag description in a TagsArray with values read from one parsed XML document.
 * locateTags parses the stream once, then walks the array in order. Each entry's type flags choose
 * between an element name and an element@attribute name, and between collecting tree depths, text,
 * numbers or dates. Results go back into the same entry through its list setters, using shared
 * buffers and a running count iter that is reset after every store.
 */
package oracle.expfil.xpath;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import oracle.expfil.xpath.types.EfXpdatelst;
import oracle.expfil.xpath.types.EfXpnumblst;
import oracle.expfil.xpath.types.EfXpposlst;
import oracle.expfil.xpath.types.EfXptaginfo;
import oracle.expfil.xpath.types.EfXpvarclst;
import oracle.expfil.xpath.types.TagsArray;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TagsLocator {

  /**
   * Bit values tested against each entry's numeric type. Without TAG_ELEMENT the entry is handled
   * as an attribute, and TAG_POSITIONAL, TAG_VVARCHAR and TAG_VNUMBER are checked in that order,
   * with dates as the fallback.
   */
  private static final int TAG_ELEMENT = 0x08;
  private static final int TAG_ATTRIBUTE = 0x10;
  private static final int TAG_POSITIONAL = 0x20;
  private static final int TAG_VVARCHAR = 0x80;
  private static final int TAG_VNUMBER = 0x100;
  private static final int TAG_VDATE = 0x200;

  /**
   * True when any bit of val is set in flags; for example flags 0x28 with val 0x20 gives 0x20 > 0.
   */
  private static boolean isFlagSet(int flags, int val) {
    return ( (flags & val ) > 0 );
  }

  public static void locateTags(InputStream xmlDoc, TagsArray tArray)
    throws IOException, SQLException, SAXException, XMLParseException
  {
    DOMParser parser = new DOMParser();
    int pos = 0;
    // With whitespace not preserved, indentation text is not kept, so getFirstChild below reaches
    // an element's real content instead of layout whitespace.
    parser.setPreserveWhitespace(false);
    parser.parse(xmlDoc);

    XMLDocument prsDoc = parser.getDocument();
    int elemNo = 0;
    // The buffers are reused across entries without clearing, so slots at or past iter can hold
    // earlier values. Each list constructor receives iter as its length, and iter is reset to 0
    // after every setter call.
    int iter = 0;
    int niter;
    int tagType;
    // Buffers for the located values, enlarged to fit the matching nodes
    BigDecimal posArray[] = new BigDecimal[100];
    BigDecimal numArray[] = new BigDecimal[100];
    String varArray[] = new String[100];
    Timestamp dateArray[] = new Timestamp[100];

    // Locate the values for all the tags.
    while( elemNo < tArray.length() )
    {
      EfXptaginfo tagInfo = tArray.getElement(elemNo);
      tagType = tagInfo.getType().intValue();

      if ( isFlagSet( tagType, TAG_ELEMENT ) )
      {
        NodeList nl = prsDoc.getElementsByTagName( tagInfo.getTagName() );
        // Buffers only grow: a list of 250 nodes replaces all four with arrays of size 250, and
        // they stay that size for later entries.
        if ( nl.getLength() > posArray.length )
        {
          posArray = new BigDecimal[nl.getLength()];
          numArray = new BigDecimal[nl.getLength()];
          varArray = new String[nl.getLength()];
          dateArray = new Timestamp[nl.getLength()];
        }
        // Locate the positional tags
        if(isFlagSet(tagType, TAG_POSITIONAL) )
        {
          for( niter = 0; niter < nl.getLength(); niter++ )
          {
            Node node = nl.item(niter);
            Node nodet = node;
            // pos counts ancestors up to the document node. A root element has the document as its
            // parent, so pos ends at 1, and the root's child gets 2.
            pos = 0;
            while( (nodet = nodet.getParentNode()) != null ) pos++;
            posArray[iter++] = new BigDecimal(pos);
          }
          tagInfo.setPoslst( new EfXpposlst( posArray, iter ) );
          iter = 0;
        }
        // Locate the variable varchar tags
        else if( isFlagSet( tagType, TAG_VVARCHAR ) )
        {
          for( niter = 0; niter < nl.getLength(); niter++ )
          { 
            // Only a first child that is a text node is taken. Empty elements, or ones starting
            // with a child element, add nothing, so iter can end smaller than the node count.
            Node node = nl.item(niter).getFirstChild();
            if(node != null)
            {
              if( node.getNodeType() == Node.TEXT_NODE ) 
              {
                varArray[iter++] = node.getNodeValue();
              }
            }
          }
          tagInfo.setVarclst( new EfXpvarclst( varArray, iter ) );
          iter = 0;
        }
        // Locate the variable number tags
        else if ( isFlagSet( tagType, TAG_VNUMBER ) )
        {
          for( niter = 0; niter < nl.getLength(); niter++ )
          {
            Node node = nl.item(niter).getFirstChild();
            if(node != null)
            {
              if( node.getNodeType() == Node.TEXT_NODE )
	      {			
	        try
	        {
                  // The text is trimmed before parsing, so ' 42 ' gives 42.
                  numArray[iter++] = new BigDecimal( 
					node.getNodeValue().trim() );
		}
                catch( NumberFormatException nfe)
	        {
                  // One unparsable value marks the entry with type -1 and discards any numbers
                  // gathered so far, so the list stored below has length 0.
                  tagInfo.setType( new BigDecimal(-1 ) );
                  iter = 0;
                  break;
                }
              }
            }
          }
          tagInfo.setNumblst( new EfXpnumblst( numArray, iter ) );
          iter = 0;
        }
        // Locate the variable date tags
        else
        {
          Date dt;
          // Uses SHORT style in the default locale. parse reads from the start and may ignore
          // trailing text, so a value with extra characters after a valid date can still succeed.
          DateFormat df = 
		DateFormat.getDateInstance( DateFormat.SHORT );
          for( niter = 0; niter < nl.getLength(); niter++ )
          {
            Node node = nl.item(niter).getFirstChild();
            if(node != null)
            {
              if( node.getNodeType() == Node.TEXT_NODE )
	      {			
	        try
	        {
                  dt = df.parse( node.getNodeValue().trim() );
		}
                catch( ParseException pe)
	        {
                  tagInfo.setType( new BigDecimal(-1 ) );
                  iter = 0;
                  break;
                }

              dateArray[iter++] = new Timestamp( dt.getTime() );
              }
            }
          }
          tagInfo.setDatelst( new EfXpdatelst( dateArray, iter ) );
          iter = 0;
        }
      }
      else
      {
        String xpelem_attr = tagInfo.getTagName();
        // The name is split at its first '@', so 'item@id' gives element 'item' and attribute
        // 'id'. A name with no '@' makes indexOf return -1 and substring throw.
        String xpelem = xpelem_attr.substring(0, xpelem_attr.indexOf('@'));
        String xpattr = xpelem_attr.substring(xpelem_attr.indexOf('@')+1);
        NodeList nl = prsDoc.getElementsByTagName( xpelem );
        if ( nl.getLength() > posArray.length )
        {
          posArray = new BigDecimal[nl.getLength()];
          numArray = new BigDecimal[nl.getLength()];
          varArray = new String[nl.getLength()];
          dateArray = new Timestamp[nl.getLength()];
        }

        // Locate the positional attribute
        if(isFlagSet(tagType, TAG_POSITIONAL) )
        {
          for( niter = 0; niter < nl.getLength(); niter++ )
          {
            Node node = nl.item(niter);
            if( node.getAttributes().getNamedItem(xpattr) != null )
            {
              Node nodet = node;
              // Only elements carrying the attribute are counted. pos starts at 1 here, so a root
              // element with the attribute gives 2.
              pos = 1;
              while( (nodet = nodet.getParentNode()) != null ) pos++;
              posArray[iter++] = new BigDecimal(pos);
            }
          }
          tagInfo.setPoslst( new EfXpposlst( posArray, iter ) );
          iter = 0;
        }
        else
        {
          Node attrNode = null;
          // Locate the varchar attribute
          if( isFlagSet( tagType, TAG_VVARCHAR ) )
          {
            for( niter = 0; niter < nl.getLength(); niter++ )
            {
              Node node = nl.item(niter);

              // Elements without the attribute are skipped, so the list holds one value per
              // element that has it.
              if( (attrNode = node.getAttributes().getNamedItem(xpattr)) 
	          					!= null )
                varArray[iter++] = attrNode.getNodeValue();
            }
            tagInfo.setVarclst( new EfXpvarclst( varArray, iter ) );
            iter = 0;
          }
          // Locate the number attribute
          else if ( isFlagSet( tagType, TAG_VNUMBER ) )
          {
            for( niter = 0; niter < nl.getLength(); niter++ )
            {
              Node node = nl.item(niter);

              if( (attrNode = node.getAttributes().getNamedItem(xpattr)) 
						!= null )
              {
                try
                {
                  numArray[iter++] = new BigDecimal(
                                        attrNode.getNodeValue().trim() );
                }
                catch( NumberFormatException nfe)
                {
                  // Same failure rule as for element numbers: the type becomes -1 and the stored
                  // list is empty.
                  tagInfo.setType( new BigDecimal(-1 ) );
                  iter = 0;
                  break;
                }
              }
            }
            tagInfo.setNumblst( new EfXpnumblst( numArray, iter ) );
            iter = 0;
          }
          // Locate the date attribute
          else
          {
            Date dt;
            // Uses the default date style rather than SHORT, and the attribute text is parsed
            // without trimming.
            DateFormat df = 
		DateFormat.getDateInstance( );
            for( niter = 0; niter < nl.getLength(); niter++ )
            {
              Node node = nl.item(niter);

              if( (attrNode = node.getAttributes().getNamedItem(xpattr)) 
						!= null )
              {			
	        try
	        {
                  dt = df.parse( attrNode.getNodeValue() );
		}
                catch( ParseException pe)
	        {
                  tagInfo.setType( new BigDecimal(-1 ) );
                  iter = 0;
                  break;
                }

                dateArray[iter++] = new Timestamp( dt.getTime() );
              }
            }
            tagInfo.setDatelst( new EfXpdatelst( dateArray, iter ) );
            iter = 0;
          }
        }
      }
      // Advance to the next entry; an entry marked -1 keeps that type while the loop continues
      // with the rest.
      elemNo++;
    } // Lookup ends here
  }

}
