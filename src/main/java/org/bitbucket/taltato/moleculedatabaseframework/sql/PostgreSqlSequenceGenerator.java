/*
 * Hands out formatted string identifiers from a PostgreSQL sequence, fetching numbers in batches
 * so most calls need no database round trip. next draws from a cached iterator and refills it with
 * batchSize nextval results when it runs dry. It then formats the number and wraps it in the
 * prefix and postfix with their delimiters. The iterator is mutable and unsynchronized, and
 * entityManager arrives only through @PersistenceContext injection.
 */
package org.bitbucket.taltato.moleculedatabaseframework.sql;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Iterator;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

public class PostgreSqlSequenceGenerator {

  @PersistenceContext
  private EntityManager entityManager;
  /**
   * Holds the rest of the current batch. It starts empty, so the first call to next runs the
   * query.
   */
  private Iterator<BigInteger> iter;
  private final long batchSize;
  private final String sequenceName;
  private final String prefix;
  private final String prefixDelimiter;
  private final String postFix;
  private final String postFixDelimiter;
  private final String format;

  public PostgreSqlSequenceGenerator(String sequenceName, String format, long batchFetchSize, String prefix, String prefixDelimiter, String postFix, String postFixDelimiter) {
    this.sequenceName = sequenceName;
    // Null affixes become empty strings, so the concatenation in next never prints the text null.
    this.prefix = prefix==null ? "" : prefix;
    this.prefixDelimiter = prefixDelimiter==null ? "" : prefixDelimiter;
    this.postFix = postFix==null ? "" : postFix;
    this.postFixDelimiter = postFixDelimiter==null ? "" : postFixDelimiter;
    batchSize=batchFetchSize;
    iter = Collections.<BigInteger>emptyList().iterator();
    // With an empty format, String.format ignores the number and returns an empty string.
    this.format = format == null ? "" : format;
  }

  public PostgreSqlSequenceGenerator(String sequenceName, String format, long batchFetchSize) {
    this(sequenceName, format, batchFetchSize, "", "", "", "");
  }

  /**
   * This overload and the one below differ only in argument order. This one ends with format then
   * batch size; the postfix one ends with batch size then format.
   */
  public PostgreSqlSequenceGenerator(String sequenceName, String prefix, String prefixDelimiter, String format, long batchFetchSize) {
    this(sequenceName, format, batchFetchSize, prefix, prefixDelimiter, "", "");
  }

  public PostgreSqlSequenceGenerator(String sequenceName, String postFix, String postFixDelimiter, long batchFetchSize, String format) {
    this(sequenceName, format, batchFetchSize, "", "", postFix, postFixDelimiter);
  }

  /**
   * Call this method to request the next string representation of the ID. Note
   * that this will call the underlying database sequence only if needed. 
   */
  public final String next(){
    if(!iter.hasNext()){
      // One query reserves batchSize numbers; for example, 50 gives 50 values in a single round
      // trip. A batch size of zero or less yields no rows, and the iter.next() below then throws
      // NoSuchElementException.
      Query query = entityManager.createNativeQuery("SELECT nextval( '"+sequenceName+"' ) FROM generate_series( 1, " + batchSize  + " )");
      iter = query.getResultList().iterator();
    }

    // Each row is treated as a BigInteger. For example, format %05d with value 42 gives 00042.
    String value = String.format(format,iter.next().longValue());

    // For example, prefix MOL with delimiter - and no postfix gives MOL-00042.
    return prefix+prefixDelimiter+value+postFixDelimiter+postFix;
  }
}
