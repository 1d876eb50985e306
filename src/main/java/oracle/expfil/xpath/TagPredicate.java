package oracle.expfil.xpath;

/*
 * What a location path says of one tag: its name and namespace, its position (depth) with the
 * position constraint, and the constant it is compared with.
 */
class TagPredicate {

  String tagName;    /* element name, or element@attribute */
  String tagNmSpc;   /* namespace prefix of the name */
  int tagPos;        /* depth: the root element is 1 */
  int posConstr;     /* position constraint: an Attribute.OP_ code */
  String tagConst;   /* constant of an equality on the tag */
  int tagFlag;       /* XPathTag.IS_ELEMENT or IS_ATTRIBUTE */

  TagPredicate( String tagName, int tagFlag ) {
    this.tagName = tagName;
    this.tagFlag = tagFlag;
    tagNmSpc = ""; tagPos = 0; posConstr = 0; tagConst = null;
  }

  /*
   * The name as the tag set holds it
   */
  String getQualName() {
    return qualName( tagNmSpc, tagName );
  }

  static String qualName( String nmSpc, String name ) {
    return ( nmSpc != null && nmSpc.length() > 0 ) ? nmSpc + ":" + name : name;
  }
}
