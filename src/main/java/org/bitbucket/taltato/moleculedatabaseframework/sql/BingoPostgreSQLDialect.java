/*
 * Extends Hibernate's PostgreSQL 8.2 dialect with named functions that render to Bingo SQL, so HQL
 * queries can call them. Each function returns a boolean and places its arguments by position into
 * an SQL template.
 */
package org.bitbucket.taltato.moleculedatabaseframework.sql;

import org.hibernate.dialect.PostgreSQL82Dialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

/**
 * Support for BingoPostgreSql. This will add the Bingo specific operations to the standard PostgreSQL dialect.
 */
public class BingoPostgreSQLDialect extends PostgreSQL82Dialect {

  public BingoPostgreSQLDialect() {
    super();
    
    // Renders as ?1 tested with the @ operator against the pair (?2, ?3) cast to bingo.sub. The
    // next three functions have the same shape with other Bingo types.
    registerFunction("issubstructure",
                     new SQLFunctionTemplate(StandardBasicTypes.BOOLEAN,
                     "?1  @ (?2, ?3)::bingo.sub"));
    registerFunction("isexactstructure",
                     new SQLFunctionTemplate(StandardBasicTypes.BOOLEAN,
                     "?1  @ (?2, ?3)::bingo.exact"));
    registerFunction("matchessmarts",
                     new SQLFunctionTemplate(StandardBasicTypes.BOOLEAN,
                     "?1  @ (?2, ?3)::bingo.smarts"));
    registerFunction("matchesformula",
                     new SQLFunctionTemplate(StandardBasicTypes.BOOLEAN,
                     "?1  @ (?2, ?3)::bingo.gross"));
    // Takes five arguments. ?2 to ?5 form a four-element tuple cast to bingo.sim.
    registerFunction("issimilarstructure", new SQLFunctionTemplate(StandardBasicTypes.BOOLEAN,
                     "?1  @ (?2, ?3, ?4, ?5)::bingo.sim"));
    // Repeats ?1, so hasmassbetween(m, 100, 200) becomes m > 100::bingo.mass AND m <
    // 200::bingo.mass, which excludes both bounds.
    registerFunction("hasmassbetween", new SQLFunctionTemplate(StandardBasicTypes.BOOLEAN,
                     "?1 > ?2::bingo.mass AND ?1 < ?3::bingo.mass"));
    // These three call Bingo functions directly rather than the @ operator, passing ?2 and ?3
    // together as one row value.
    registerFunction("matchsub",
                     new SQLFunctionTemplate(StandardBasicTypes.BOOLEAN, "bingo.matchSub(?1, (?2, ?3))"));
    registerFunction("matchsmarts",
                     new SQLFunctionTemplate(StandardBasicTypes.BOOLEAN,
                                             "bingo.matchSmarts(?1, (?2, ?3))"));
    registerFunction("matchgross",
                     new SQLFunctionTemplate(StandardBasicTypes.BOOLEAN,
                                             "bingo.matchGross(?1, (?2, ?3))"));
  }
}
