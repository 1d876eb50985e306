/*
 * Counts how many predicates use each operator on one attribute, for expression-set statistics.
 * incrPred maps an operator code inherited from Attribute to its counter.
 */
package oracle.expfil;

/**
 * An attribute with the number of predicates found on it for each operator.
 */
public class AttributeWStats extends Attribute
{
  public int eq_preds = 0;
  public int lt_preds = 0;
  public int gt_preds = 0;
  public int lte_preds = 0;
  public int gte_preds = 0;
  public int neq_preds = 0;
  public int nul_preds = 0;
  public int nnul_preds = 0;
  public int betw_preds = 0;
  public int nvl_preds = 0;
  public int like_preds = 0;

  public AttributeWStats(String name, String type)
  {
    super(name, type);
  }

  /**
   * A code with no case below falls through the switch, so it changes no counter and raises
   * nothing.
   */
  public void incrPred(int operator)
  {
    switch (operator)
    {
      case OP_EQUAL:   eq_preds++; break;
      case OP_LESST:   lt_preds++; break;
      case OP_GREAT:   gt_preds++; break;
      case OP_LESSEQ:  lte_preds++; break;
      case OP_GREATEQ: gte_preds++; break;
      case OP_NOTEQ:   neq_preds++; break;
      case OP_ISNULL:  nul_preds++; break;
      case OP_ISNNULL: nnul_preds++; break;
      case OP_BETWEEN: betw_preds++; break;
      case OP_NVL:     nvl_preds++; break;
      case OP_LIKE:    like_preds++; break;
    }
  }
}
