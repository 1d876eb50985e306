package oracle.expfil.xpath.types;

import java.sql.Timestamp;

/**
 * The date values found for a tag.
 * The first count entries of the given array are copied.
 */
public class EfXpdatelst {

  private Timestamp array[];

  public EfXpdatelst( Timestamp values[], int count ) {
    array = new Timestamp[count];
    System.arraycopy( values, 0, array, 0, count );
  }

  public Timestamp[] getArray() {
    return array;
  }
}
