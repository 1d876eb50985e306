package oracle.expfil.exceptions;

/**
 * Raised for a predicate whose operator cannot be indexed; subExpr holds the text parsed so far,
 * from which the whole predicate is rebuilt.
 */
public class UnknownOperator extends RuntimeException
{
  private String subExpr;

  public UnknownOperator(String message, String subExpr)
  {
    super(message);
    this.subExpr = subExpr;
  }

  public String getSubExpr()
  {
    return subExpr;
  }
}
