package oracle.expfil.xpath.types;

import java.math.BigDecimal;

/**
 * The positions (depths) found for a positional tag.
 * The first count entries of the given array are copied.
 */
public class EfXpposlst {

  private BigDecimal array[];

  public EfXpposlst( BigDecimal values[], int count ) {
    array = new BigDecimal[count];
    System.arraycopy( values, 0, array, 0, count );
  }

  public BigDecimal[] getArray() {
    return array;
  }
}
