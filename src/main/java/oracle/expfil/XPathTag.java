/*
 * Describes one step of an XPath expression as a set of bit flags recording whether the tag is an
 * element or an XML attribute and which filter type applies. The constructor maps the type strings
 * to these flags and rejects unknown filter types with UnrecoverableError.
 */
package oracle.expfil;

import oracle.expfil.exceptions.UnrecoverableError;

/**
 * Description of an element in a path expression. Contains the abbreviated
 * attributeId from the path map and the actual tag name for error messages
 */
public class XPathTag
{
  public int attrId;
  String   tagName;
  int      tagFlag;

  public static final int IS_ELEMENT       = 1;
  public static final int IS_ATTRIBUTE     = 2;
  public static final int FIL_POSITIONAL   = 4;
  public static final int FIL_INT_VALUE    = 8;
  public static final int FIL_CHAR_VALUE   = 16;
  public static final int FIL_DATE_VALUE   = 32;

  String   elemName;
  String   attrName;

  public XPathTag(String tagName, int attrId, String tagType, String filterType)
  {
    this.tagName  = tagName;
    this.attrId   = attrId;
    this.tagFlag  = 0;

    // An attribute tag name is split at '@', so item@id gives elemName item and attrName id.
    if (tagType.equals("XML ATTRIBUTE"))
    {
      setFlag(IS_ATTRIBUTE);
      elemName = tagName.substring(0, tagName.indexOf('@'));
      attrName = tagName.substring(tagName.indexOf('@') + 1);
    }
    else
    {
      setFlag(IS_ELEMENT);
    }

    if (filterType.equals("POSITIONAL"))
    {
      setFlag(FIL_POSITIONAL);
    }
    else if (filterType.equals("CHAR VALUE"))
    {
      setFlag(FIL_CHAR_VALUE);
    }
    else if (filterType.equals("INT VALUE"))
    {
      setFlag(FIL_INT_VALUE);
    }
    else if (filterType.equals("DATE VALUE"))
    {
      setFlag(FIL_DATE_VALUE);
    }
    else
    {
      throw new UnrecoverableError(
                "Invalid filter type for XPath tag -" + tagName);
    }
  }

  public void setFlag(int flag)
  {
    tagFlag |= flag;
  }

  /**
   * Returns true if any bit of flag is set, so a combined mask matches when only one of its bits
   * is present.
   */
  public boolean isFlagSet(int flag)
  {
    return ((tagFlag & flag) > 0);
  }
}
