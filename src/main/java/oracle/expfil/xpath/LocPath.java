package oracle.expfil.xpath;

class LocPath {

  /*
   * Data member variables
   */
  
  /*
   * Flags of the location path
   */
  int flags;
  String ctxElem;  /* The XPath context element */
  String ctxNamespc; /* The XPath element namespace */
  /*
   *  Flags
   */
  
  static final int HAS_OR = 0x01;

  /*
   * Implicit location path
   */
  
  static final int AMBIGLOC    = 0x02;

  /*
   * Position value
   */

  int currPosition;          /* Position value */
  int currPosConstr;         /* Position constraint */
  
  
  /*
   * Tag Nodes in the 
   * Location Path
   */
  
  TagNode topTag;            /* Top-most tag node */
  
  LocPath() {
    currPosition = 0;
    // With no explicit constraint, the position constraint defaults to 1.
    currPosConstr = 1;
    ctxElem = ""; ctxNamespc = ""; topTag = null;
  }
  
  LocPath( int pos ) {
    currPosition = pos;
    currPosConstr = 1;
    // ctxNamespc stays null here, while the no-argument constructor sets it to "".
    ctxElem = ""; topTag = null;
  }
  
  LocPath( int pos, int cnstr ) {
    currPosition = pos;
    currPosConstr = cnstr;
    ctxElem = ""; topTag = null;
  }
  
  void setCtxElem( String ctxElem, String ctxNmspc ) {
    this.ctxElem = ctxElem;
    this.ctxNamespc = ctxNmspc;  
  }
  
  String getCtxElem() {
    return ctxElem;
  }

  String getCtxNmspc() {
    return ctxNamespc;
  }

  /*
   * Set/Check the flag for the 
   * particular Location Path
   */
  boolean isFlagSet( int flagVal ) {
    // True when any bit of flagVal is set.
    return ((flags & flagVal) > 0);
  }
  
  /*
   * Set a particular flag 
   */
  void setFlag( int flagVal ) {
    flags |= flagVal;
  }
  
  /*
   * Set the position of the top node
   */
  void setTopTagPos() {
    // Requires at least one inserted tag, because topTag is dereferenced.
    topTag.predicate.tagPos = currPosition;
    topTag.predicate.posConstr = currPosConstr;
  }
  
  /*
   * Append something to the top 
   * tag name 
   */
  void appendTopTagName( String sfxname, boolean afterNS ) {
    // With afterNS, the current name becomes the namespace and sfxname the local name. For
    // example, tagName "ns" and sfxname "item" give namespace "ns" and name "item". Otherwise
    // sfxname is appended to the name.
    if ( afterNS ) {
      topTag.predicate.tagNmSpc = topTag.predicate.tagName;
      topTag.predicate.tagName = sfxname;
    } else {
      topTag.predicate.tagName = topTag.predicate.tagName + sfxname;
    }
  }
  
  /*
   * Pushes any tag node inside
   * the Path
   */
  void insertTag( TagNode tn ) {
    // Pushes onto the front of the chain. The most recently inserted tag is topTag, and earlier
    // tags are reached through andTag.
    if ( topTag == null ) {
      topTag = tn;
      return;
    }
      
    tn.andTag = topTag;
    topTag = tn;
  }
  
  /*
   * Print the path  
   */
  void printPath() {
    TagNode tmpNode = topTag;
    
    // Output runs from the last inserted tag back to the first.
    while ( tmpNode != null ) {
      System.out.println( "   Tag name : " + tmpNode.predicate.tagName );
      System.out.println( "   Tag position : " + tmpNode.predicate.tagPos );
      System.out.println( "   Tag pos cnst : " + tmpNode.predicate.posConstr );
      System.out.println( "   Tag constant : " + tmpNode.predicate.tagConst );
      System.out.println( "   Tag flags : " + tmpNode.predicate.tagFlag );
      System.out.println( " " );
      tmpNode = tmpNode.andTag;
    } 
    
  }
   
}
