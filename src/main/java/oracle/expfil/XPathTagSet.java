package oracle.expfil;

import java.util.Hashtable;

/**
 * The XPath tags configured for one XMLType attribute, by tag name: element, or element@attribute.
 */
public class XPathTagSet
{
  private Hashtable tags = new Hashtable();

  public void addTag(XPathTag tag)
  {
    tags.put(tag.tagName, tag);
  }

  public XPathTag getTag(String tagName)
  {
    return (XPathTag)tags.get(tagName);
  }
}
