/*
 * Tests the rule-manager functions for ORDER BY aliasing, EQUAL specifications and hash keys, over
 * the events FLT, CAR and HOTEL of rule class TRAVEL. Results are read from call values, from
 * RLM$ORDERCLSALS and RLM$EQUALSPEC, and from EXF$JAVAMSG when a call fails.
 */
package oracle.expfil.rlmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.Arrays;

import oracle.expfil.StandinDb;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class RLMPropertiesParserTest
{
  @Rule
  public StandinDb db = new StandinDb();

  @Before
  public void setUp() throws Exception
  {
    // Events are numbered 1 to 3 in this order, which fixes their slot in EQUALATTRS and their bit
    // in EQSPECFLG.
    db.run("INSERT INTO EXFSYS.RLM$RSPRIMEVENTS VALUES ('SCOTT','TRAVEL','FLT',1,'RLM$TAASET_1')," +
           " ('SCOTT','TRAVEL','CAR',2,'RLM$TAASET_2'), ('SCOTT','TRAVEL','HOTEL',3,'HOTELRES')");
  }

  /**
   * Passes only if the call raises a SQLException whose message contains the given text.
   */
  private void assertCallFails(String call, String message) throws Exception
  {
    try
    {
      db.call(call);
      fail(call);
    }
    catch (SQLException se)
    {
      assertEquals(true, se.getMessage().contains(message));
    }
  }

  @Test
  public void parseOrderClsAliasesEventColumns() throws Exception
  {
    // FLT and CAR columns become RLM$OBCOL_n in order of appearance, keeping expressions and
    // directions; HOTEL.X stays as written, upper-cased.
    assertEquals("RLM$EVENT.RLM$OBCOL_0 desc ,RLM$EVENT.RLM$OBCOL_1,RLM$EVENT.RLM$OBCOL_2*2 asc ,HOTEL.X",
                 db.call("PARSEORDERCLS('SCOTT', 'TRAVEL', " +
                         "'flt.rlm$crttime desc, car.custid, \"CAR\".rate * 2 asc, hotel.x')"));
    // The quoted "CAR" is recorded as a prefix separate from CAR.
    assertEquals(Arrays.asList("\"CAR\"|RLM$OBCOL_2|\"CAR\".RATE", "CAR|RLM$OBCOL_1|CAR.CUSTID",
                               "FLT|RLM$OBCOL_0|FLT.RLM$CRTTIME"),
                 db.rows("SELECT ORDRKEYPFX, ORDRKEYALS, ORDRKEY FROM RLM$ORDERCLSALS ORDER BY ORDRKEYPFX"));
    // With only a HOTEL column and an ordinal, the call returns null.
    assertNull(db.call("PARSEORDERCLS('SCOTT', 'TRAVEL', 'hotel.x desc, 2')"));
  }

  @Test
  public void parseOrderClsErrors() throws Exception
  {
    // The raised error mentions RLM$ERRCODE, while the code and its argument are written to
    // EXF$JAVAMSG.
    assertCallFails("PARSEORDERCLS('SCOTT', 'TRAVEL', 'flt.rlm$crttime sideways')", "RLM$ERRCODE");
    assertEquals(Arrays.asList("ERRCODE|41621", "ERRCODEARG1|sideways"),
                 db.rows("SELECT * FROM EXF$JAVAMSG ORDER BY CODE"));
    assertCallFails("PARSEORDERCLS('SCOTT', 'TRAVEL', 'flt.x, ;')", "RLM$ERRCODE");
    assertEquals(Arrays.asList("ERRCODE|41621", "ERRCODEARG1|invalid character -;"),
                 db.rows("SELECT * FROM EXF$JAVAMSG ORDER BY CODE"));
  }

  private void assertEqualSpec(String spec, String result, String[] rows) throws Exception
  {
    // Earlier rows are cleared so each specification is checked alone.
    db.run("DELETE FROM RLM$EQUALSPEC");
    assertEquals(result, db.call("OPTIMIZEEQUALSPEC('SCOTT', 'TRAVEL', '" + spec + "')"));
    assertEquals(spec, Arrays.asList(rows),
                 db.rows("SELECT OPCODE_ID, EQSPECFLG, EQUALATTRS FROM RLM$EQUALSPEC ORDER BY OPCODE_ID DESC"));
  }

  @Test
  public void optimizeEqualSpecRecordsOpcodes() throws Exception
  {
    // EQSPECFLG is a bitmask of the events involved, with FLT 1, CAR 2 and HOTEL 4: flt+car gives
    // 3, all three give 7, flt+hotel 5 and car+hotel 6. A single list returns OPTIM.
    assertEqualSpec("flt.custid, car.custid", "OPTIM", new String[] { "1|3|[CUSTID, CUSTID, null]" });
    assertEqualSpec("flt.custid, car.custid, hotel.\"Cid\"", "OPTIM",
                    new String[] { "0|7|[CUSTID, CUSTID, \"Cid\"]" });
    // Comma-separated groups get opcodes 1, 2 and so on. '|' alternatives get -1, -2 and so on.
    // Mixing the two gives -(100 × alternative + group), as in -201 for the first group of the
    // second alternative.
    assertEqualSpec("(flt.custid, car.custid), (flt.dest, hotel.city)", null,
                    new String[] { "2|5|[DEST, null, CITY]", "1|3|[CUSTID, CUSTID, null]" });
    assertEqualSpec("(flt.custid, car.custid) | (flt.dest, hotel.city)", null,
                    new String[] { "-1|3|[CUSTID, CUSTID, null]", "-2|5|[DEST, null, CITY]" });
    assertEqualSpec("(flt.custid, car.custid), (flt.dest, hotel.city) | (car.x, hotel.y)", null,
                    new String[] { "-101|3|[CUSTID, CUSTID, null]", "-102|5|[DEST, null, CITY]",
                                   "-201|6|[null, X, Y]" });
    assertEqualSpec("(flt.custid, car.custid) | (flt.dest, hotel.city), (car.x, hotel.y)", null,
                    new String[] { "-101|3|[CUSTID, CUSTID, null]", "-201|5|[DEST, null, CITY]",
                                   "-202|6|[null, X, Y]" });
    // Two paths on the same event produce no rows and a null result.
    assertEqualSpec("flt.custid, flt.dest", null, new String[0]);
  }

  @Test
  public void getPosEqlLstBuildsTheCheckAndHashKey() throws Exception
  {
    // Each group becomes one rlm$eqlchk test, and the tests are joined with AND.
    assertEquals(" exfsys.rlm$eqlchk(exfsys.rlm$keyval(FLT.CUSTID,CAR.CUSTID))=1 " +
                 " AND exfsys.rlm$eqlchk(exfsys.rlm$keyval(FLT.DEST,HOTEL.CITY))=1 ",
                 db.call("GETPOSEQLLST('(flt.custid, car.custid), (flt.dest, hotel.city)', " +
                         "'RLM$HKDLMZZ.QRLM$HKDLM')"));
    // paths of events placed after RLM$RCND_NOTBY stay out of the check, not out of the key
    db.run("INSERT INTO EXFSYS.RLM$PARSEDCOND VALUES ('FLT',1), ('RLM$RCND_NOTBY',2), ('HOTEL',3)");
    assertEquals(" exfsys.rlm$eqlchk(exfsys.rlm$keyval(FLT.CUSTID,CAR.CUSTID))=1 ",
                 db.call("GETPOSEQLLST('flt.custid, car.custid, hotel.custid', '')"));
    // The hash key is written to EXF$JAVAMSG under RLM$EQLHASHKEY rather than returned.
    assertEquals(Arrays.asList("RLM$EQLHASHKEY|CAR.CUSTID#FLT.CUSTID#ZZ.Q"),
                 db.rows("SELECT * FROM EXF$JAVAMSG"));
  }

  @Test
  public void getRuleOptEqualHashKeyJoinsSortedParts() throws Exception
  {
    // The key starts with the group count. Each group is its sorted paths joined by '#' plus the
    // text between the RLM$HKDLM markers, and groups are joined by '+'.
    assertEquals("2CAR.CUSTID#FLT.CUSTID#ZZ.Q+FLT.DEST#HOTEL.CITY#ZZ.Q",
                 db.call("GETRULEOPTEQUALHASHKEY('(flt.custid, car.custid), (flt.dest, hotel.city)', " +
                         "'RLM$HKDLMZZ.QRLM$HKDLM')"));
    // A stray token after a group fails the call, and the message is also stored under ERROR.
    assertCallFails("GETRULEOPTEQUALHASHKEY('(flt.custid, car.custid) x', '')",
                    "Incorrect EQUAL specification");
    assertEquals(Arrays.asList("ERROR|Incorrect EQUAL specification"), db.rows("SELECT * FROM EXF$JAVAMSG"));
  }

  @Test
  public void getHashKey4EqlClsSortsOneList() throws Exception
  {
    // Paths are sorted and upper-cased, except that a quoted name keeps its case and loses its
    // quotes.
    assertEquals("CAR.CUSTID#FLT.CUSTID#Hotel.ID",
                 db.call("GETHASHKEY4EQLCLS('flt.custid, \"Hotel\".id, car.custid')"));
    // A parenthesized list gives null.
    assertNull(db.call("GETHASHKEY4EQLCLS('(flt.custid, car.custid)')"));
  }
}
