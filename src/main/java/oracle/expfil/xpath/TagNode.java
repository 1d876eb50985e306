package oracle.expfil.xpath;

/*
 * One tag of a location path, chained to the tags before it.
 */
class TagNode {

  TagNode andTag;           /* Next tag of the path */
  TagPredicate predicate;   /* What the path says of this tag */

  TagNode( String tagName, int tagFlag ) {
    andTag = null;
    predicate = new TagPredicate( tagName, tagFlag );
  }
}
