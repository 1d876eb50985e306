package oracle.expfil.xpath.types;

import java.math.BigDecimal;

/**
 * The number values found for a tag.
 * The first count entries of the given array are copied.
 */
public class EfXpnumblst {

  private BigDecimal array[];

  public EfXpnumblst( BigDecimal values[], int count ) {
    array = new BigDecimal[count];
    System.arraycopy( values, 0, array, 0, count );
  }

  public BigDecimal[] getArray() {
    return array;
  }
}
