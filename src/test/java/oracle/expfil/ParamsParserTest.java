/*
 * Tests PARSEPARAMS, which reads an attribute-set parameters clause and records its results under
 * the given id in EXF$PREDATTRMAP and EXF$JAVAMSG. An error comes back as the call's string value.
 */
package oracle.expfil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

public class ParamsParserTest
{
  @Rule
  public StandinDb db = new StandinDb();

  @Test
  public void parseParamsRecordsAttributesAndStorage() throws Exception
  {
    // Names are upper-cased and function calls kept whole. The indexed attributes, MODEL and
    // PRICE, get 3, and the stored-only UPPER(COLOR) gets 1.
    assertNull(db.call("PARSEPARAMS(7, 'REPLACE DEFAULTS WITH STOREATTRS (Model, Upper(Color)) " +
                       "INDEXATTRS (Model, Price) PREDSTORAGE (tablespace users storage (initial 64k))')"));
    assertEquals(Arrays.asList("7|MODEL|3|[all]", "7|PRICE|3|[all]", "7|UPPER(COLOR)|1|[all]"),
                 db.rows("SELECT * FROM EXF$PREDATTRMAP ORDER BY PTATTRSEXP"));
    // The storage clause is passed on re-spaced token by token, not verbatim.
    assertEquals(Arrays.asList("DEFAULTS|REPLACE", "PREDSTORAGE| tablespace  users  storage ( initial  64k )"),
                 db.rows("SELECT * FROM EXF$JAVAMSG ORDER BY CODE"));
  }

  @Test
  public void topClauseRecordsCountsOnly() throws Exception
  {
    // With TOP only the two counts are recorded, stored count first, and no attribute rows are
    // written.
    assertNull(db.call("PARSEPARAMS(7, 'ADD TO DEFAULTS STOREATTRS TOP 5 INDEXATTRS TOP 3')"));
    assertEquals(Arrays.asList("DEFAULTS|ADD", "TOP_CLAUSE|5 3"),
                 db.rows("SELECT * FROM EXF$JAVAMSG ORDER BY CODE"));
    assertEquals(0, db.rows("SELECT * FROM EXF$PREDATTRMAP").size());
  }

  @Test
  public void clauseErrors() throws Exception
  {
    // Each case pairs one clause with the message the call returns. The duplicate checks ignore
    // case, as 'a' and 'A' show.
    String[][] cases = {
      { "STOREATTRS (a,,b)", "Invalid parameters clause - comma not expected" },
      { "STOREATTRS (a) )", "Invalid parameters clause - right parenthesis not expected" },
      { "STOREATTRS (a, A)", "Stored attribute already defined - A" },
      { "INDEXATTRS (a, a)", "Indexed attribute already defined - A" },
      { "STOREATTRS (upper(a b))", "Invalid parameter clause :Mismatch in parenthesis" },
      { "STOREATTRS a", "Missing left parenthesis after STOREATTRS" },
      { "STOREATTRS TOP x", "Invalid number for STOREATTRS TOP clause" },
      { "STOREATTRS TOP 5 INDEXATTRS TOP 7",
        "Number of indexed attributed should be fewer than stored attributes" },
      { "STOREATTRS TOP 5 INDEXATTRS (a)", "Missing TOP keyword for INDEXATTRS clause" },
      { "REPLACE WITH STOREATTRS (a)", "Expecting REPLACE DEFAULTS clause" },
      { "ADD DEFAULTS", "Expecting ADD TO DEFAULTS clause" },
      { "STORAGE (a)", "Invalid token or keyword -STORAGE" } };

    for (int i = 0; i < cases.length; i++)
      assertEquals(cases[i][0], cases[i][1], db.call("PARSEPARAMS(1, '" + cases[i][0] + "')"));
    // None of the failing clauses leaves an attribute row behind.
    assertEquals(0, db.rows("SELECT * FROM EXF$PREDATTRMAP").size());
  }
}
