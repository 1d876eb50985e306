package oracle.expfil.xpath.types;

import java.math.BigDecimal;

/**
 * One XPath tag to locate in a document: its name, its type bits (element or attribute, and
 * positional, varchar, number or date) and the list of what was found for it.
 */
public class EfXptaginfo {

  private String tagName;
  private BigDecimal type;
  private EfXpposlst poslst;
  private EfXpvarclst varclst;
  private EfXpnumblst numblst;
  private EfXpdatelst datelst;

  public EfXptaginfo( String tagName, BigDecimal type ) {
    this.tagName = tagName;
    this.type = type;
  }

  public String getTagName() { return tagName; }

  public BigDecimal getType() { return type; }

  public void setType( BigDecimal type ) { this.type = type; }

  public EfXpposlst getPoslst() { return poslst; }

  public void setPoslst( EfXpposlst poslst ) { this.poslst = poslst; }

  public EfXpvarclst getVarclst() { return varclst; }

  public void setVarclst( EfXpvarclst varclst ) { this.varclst = varclst; }

  public EfXpnumblst getNumblst() { return numblst; }

  public void setNumblst( EfXpnumblst numblst ) { this.numblst = numblst; }

  public EfXpdatelst getDatelst() { return datelst; }

  public void setDatelst( EfXpdatelst datelst ) { this.datelst = datelst; }
}
