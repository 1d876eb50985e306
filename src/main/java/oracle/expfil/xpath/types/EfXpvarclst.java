package oracle.expfil.xpath.types;

/**
 * The varchar values found for a tag.
 * The first count entries of the given array are copied.
 */
public class EfXpvarclst {

  private String array[];

  public EfXpvarclst( String values[], int count ) {
    array = new String[count];
    System.arraycopy( values, 0, array, 0, count );
  }

  public String[] getArray() {
    return array;
  }
}
