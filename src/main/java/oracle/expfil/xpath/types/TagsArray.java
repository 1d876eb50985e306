/*
 * Wraps a caller's array of tag descriptions for one document lookup, giving its length and
 * elements by index.
 */
package oracle.expfil.xpath.types;

/**
 * The tags of one document lookup.
 */
public class TagsArray {

  private EfXptaginfo elements[];

  public TagsArray( EfXptaginfo elements[] ) {
    this.elements = elements;
  }

  public int length() {
    return elements.length;
  }

  public EfXptaginfo getElement( int index ) {
    return elements[index];
  }
}
