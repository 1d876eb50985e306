/*
 * Defines a node that is linked to others through orPred and andPred. FOR_PRED nodes own a fresh
 * Predicate, while AND_HEAD and OR_HEAD nodes carry only their type and links.
 */
package oracle.expfil.sql;

public class PredicateNode {

/*
 * Data Member Variables
 */

  PredicateNode orPred = null;
  PredicateNode andPred = null;
  Predicate predicate;
  int type;

  /*
   * The different node types
   */  
  static final int FOR_PRED = 1;
  static final int AND_HEAD = 2;
  static final int OR_HEAD = 3;

  /*
   *   Constructor 
   */
  public PredicateNode(int type) {
    this.type = type;
    if (type == FOR_PRED) {
       predicate = new Predicate();
    }
  }

  /*
   * Cloning
   */
  public PredicateNode getClone() {
    PredicateNode pn = new PredicateNode(type);
    // The clone shares the same Predicate object and leaves both links null.
    pn.predicate = predicate;
    return pn;
  }

}
