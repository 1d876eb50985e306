/*
 * Tests the parser's SQL-callable entry points through the db rule, then its normal-form rewriting
 * directly through dnf. db.call runs a call as SQL and gives back its result, and db.rows gives
 * back the rows of a query. A rejected input either raises an SQLException or returns null. When
 * it returns null, it also leaves a row in EXF$JAVAMSG, which the test reads back after the call.
 */
package oracle.expfil.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.Arrays;

import oracle.expfil.AttributeSet;
import oracle.expfil.StandinDb;

import org.junit.Rule;
import org.junit.Test;

public class ExpParserTest
{
  @Rule
  public StandinDb db = new StandinDb();

  @Test
  public void validateExpressionFailsTheCallOnAParseError() throws Exception
  {
    // A valid expression comes back as written, with the doubled quotes of the SQL literal read as
    // single ones.
    assertEquals("Model = 'Taurus' and (Price < 1 or Year > 2)",
                 db.call("VALIDATEEXPRESSION('Model = ''Taurus'' and (Price < 1 or Year > 2)')"));
    try
    {
      // The text stops after 'or', so the parse fails at end of input and surfaces as an
      // SQLException rather than a null result.
      db.call("VALIDATEEXPRESSION('Model = ''Taurus'' and (Price < 1 or ')");
      fail();
    }
    catch (SQLException se)
    {
      assertEquals(true, se.getMessage().contains("invalid syntax : premature end of expression"));
    }
  }

  @Test
  public void transformAExpGivesTheCanonicalText() throws Exception
  {
    // Function and unquoted names are upper-cased and the spaces around || dropped, while the
    // quoted "Color" keeps its case.
    assertEquals("UPPER(MODEL)||\"Color\"", db.call("TRANSFORMAEXP('upper(model) || \"Color\"')"));
    assertNull(db.call("TRANSFORMAEXP('upper(model')"));
    assertNull(db.call("TRANSFORMAEXP('a b')"));
    // Each null result left one message. Sorting MESSAGE descending puts the 'upper(model' message
    // first, because 'u' sorts after 'a'.
    assertEquals(Arrays.asList("Invalid subexpression upper(model :Mismatch in parenthesis",
                               "Invalid subexpression a b :missing parenthesis or quotes"),
                 db.rows("SELECT MESSAGE FROM EXF$JAVAMSG ORDER BY MESSAGE DESC"));
  }

  @Test
  public void validateRclsActPrefChecksTheNames() throws Exception
  {
    assertEquals("Cust_id, \"Price\"", db.call("VALIDATERCLSACTPREF('Cust_id, \"Price\"')"));
    // Adding '= 1' turns the name list invalid, so the call returns null and logs one message.
    assertNull(db.call("VALIDATERCLSACTPREF('Cust_id = 1')"));
    assertEquals(Arrays.asList("Invalid action preference specification Cust_id .. :invalid token"),
                 db.rows("SELECT MESSAGE FROM EXF$JAVAMSG"));
  }

  @Test
  public void validateRclsStorageClsTakesFourKeywords() throws Exception
  {
    assertEquals("tablespace users pctfree 40 pctused 20 initrans 2",
                 db.call("VALIDATERCLSSTORAGECLS('tablespace users pctfree 40 pctused 20 initrans 2')"));
    // A clause made only of tablespace, pctfree, pctused and initrans settings is returned as
    // given. LOGGING is outside that set, so the call returns null and the message names the token
    // upper-cased.
    assertNull(db.call("VALIDATERCLSSTORAGECLS('tablespace users logging')"));
    assertEquals(Arrays.asList("Invalid token in the storage clause :LOGGING"),
                 db.rows("SELECT MESSAGE FROM EXF$JAVAMSG"));
  }

  /**
   * Builds a parser on an empty attribute set and returns the text that regenerating the parsed
   * expression gives.
   */
  private static String dnf(String exp)
  {
    ExpParser ep = new ExpParser(new AttributeSet());
    ep.parseExpression(exp);
    return ep.regenExpression();
  }

  @Test
  public void expressionsInDisjunctiveNormalForm()
  {
    // Distributing AND over the two ORs gives 2 x 2 = 4 conjuncts, with a's terms first.
    assertEquals("(( A = 1  AND  C = 3 ) OR ( A = 1  AND  D = 4 ) OR ( B = 2  AND  C = 3 ) OR ( B = 2  AND  D = 4 ))",
                 dnf("(a = 1 or b = 2) and (c = 3 or d = 4)"));
    assertEquals("(( X in ( 1 , 2 )  AND  Y = 1 ) OR  Z IS NULL )", dnf("x in (1,2) and y = 1 or z is null"));
    // NOT on one comparison becomes the opposite operator, so not (a < 1) gives A >= 1. LIKE and
    // BETWEEN keep an explicit NOT.
    assertEquals(" A >= 1 ", dnf("not (a < 1)"));
    assertEquals(" NOT (A LIKE 'x%') ", dnf("a not like 'x%'"));
    assertEquals("  NOT (B BETWEEN 1 AND 2 )  ", dnf("not b between 1 and 2"));
    assertEquals("NVL(A,0) = 0 ", dnf("nvl(a, 0) = 0"));   // one NVL predicate on A
    try
    {
      // NOT over a conjunction is not pushed inward, and the parser throws instead.
      dnf("NOT (a = 1 and b = 2)");
      fail();
    }
    catch (RuntimeException re)
    {
      assertEquals("Cannot handle NOT operator on multiple predicates", re.getMessage());
    }
    // The expected text shows a space inserted after every opening parenthesis, and no attribute
    // set is needed for this step.
    assertEquals("f( ( a),( b)) = g( c)", new ExpParser(null).preProc118("f((a),(b)) = g(c)"));
  }
}
