/*
 * Keeps the current DebuggingSignedPolicy for each policy type in a static in-memory map, backed
 * by the S3DebuggingPolicy table where each row holds one policy's protobuf bytes keyed by its
 * type number. initialize stores the HibernateConnector, clears the map and reloads it from the
 * database, dropping expired rows. Every later database call goes through that stored connector,
 * so initialize must come first. put updates the map under the class lock and then writes the
 * whole list to the database. get hands back a cached policy, evicting it from both map and
 * database once its effective end instant has passed. get, put and getAll all synchronize on the
 * class object.
 */
package aws157.instancecontroller.common.model;

import aws157.instancecontroller.InstanceControllerProtos.DebuggingSignedPolicy;
import aws157.instancecontroller.InstanceControllerProtos.DebuggingSignedPolicy.Type;
import aws157.instancecontroller.util.HibernateConnector;
import aws157.instancecontroller.util.HibernateConnector.WorkUnit;

import com.google.common.collect.Lists;
import com.google.protobuf.InvalidProtocolBufferException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.hibernate.Session;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In memory cache of debugging sign policies with utility functions.
 *
 * This class follows convention where lockings are enforced in the methods that
 * access the underlying TreeMap.
 */
public class S3DebuggingPolicies {

  static HibernateConnector hibernateConnector;

  /**
   * Holds at most one policy per type; TreeMap orders enum keys by declaration order, so getAll
   * lists policies in that order.
   */
  static TreeMap<Type, DebuggingSignedPolicy> smap = new TreeMap<>();

  private static Logger log = LoggerFactory.getLogger(S3DebuggingPolicies.class);

  /**
   * It must not be called before DB connection is ready. Otherwise, it reads
   * empty data.
   */
  public static void initialize(HibernateConnector hibernateConnector) {
    log.info("initialize S3DebuggingPolicies");
    S3DebuggingPolicies.hibernateConnector = hibernateConnector;
    // Clearing first means entries from an earlier initialize do not survive when the database no
    // longer has them.
    smap.clear();
    loadAllFromDb();
  }

  /**
   * Return the cached policy for the given type.
   *
   * Delete ones that have expired.
   *
   */
  public static DebuggingSignedPolicy get(Type type) {
    synchronized (S3DebuggingPolicies.class) {
      DebuggingSignedPolicy sp = smap.get(type);

      if (sp == null) {
        return null;
      }

      // Expired means the end instant is strictly before now, so a policy ending exactly at the
      // current millisecond is still returned.
      if (expired((DebuggingSignedPolicy) sp)) {
        log.info("remove expired policy:" + getTraceStr(sp));
        smap.remove(type);
        // The database delete runs while the class lock is held, so another get for the same type
        // waits rather than seeing the evicted entry.
        deleteFromDb(sp);
        return null;
      } else {
        return sp;
      }
    }
  }

  /**
   * Store the given debugging policies in the in memory map and in the DB.
   *
   * A policy equal to the cached one of its type leaves the map unchanged.
   *
   */
  public static void put(List<DebuggingSignedPolicy> debuggingSignedPolicies) {
    synchronized (S3DebuggingPolicies.class) {
      for (DebuggingSignedPolicy sp : debuggingSignedPolicies) {
        DebuggingSignedPolicy spOld = smap.get(sp.getType());
        if (spOld == null) {
          // ok
        } else {
          // A new policy is accepted even when it expires earlier. With a cached end of 2000 and
          // an incoming end of 1000, this logs the notice and, the two being unequal, replaces the
          // cached one.
          if (spOld.getEffectiveEndInstant() > sp.getEffectiveEndInstant()) {
            log.info("Accept policy with older expiration " + getTraceStr(sp));
          }
          // Protobuf equals compares all fields, so only a re-sign identical in every field is
          // skipped.
          if (spOld.equals(sp)) {
            // ignore the idempotent sign on an old policy
            continue;
          }
        }
        log.info((spOld == null ? "add " : "update ") + getTraceStr(sp));
        smap.put(sp.getType(), sp);
      }
    }

    // Runs after the lock is released and writes every policy in the list, including ones skipped
    // above as equal to the cache.
    saveToDatabase(hibernateConnector, debuggingSignedPolicies);
  }

  /**
   * Add a single debugging signed policy
   */
  public static void put(DebuggingSignedPolicy debuggingSignedPolicy) {
    List<DebuggingSignedPolicy> policies = new ArrayList<>();
    policies.add(debuggingSignedPolicy);
    put(policies);
  }

  /**
   * Copies the values into a new list, so callers can change it without touching the map.
   */
  public static synchronized List<DebuggingSignedPolicy> getAll() {
    return Lists.newArrayList(smap.values());
  }

  private static S3DebuggingPolicy retrieveFromDb(final DebuggingSignedPolicy sp) {
    // A single-element array carries the result out of the anonymous WorkUnit, whose captured
    // locals must be effectively final.
    final S3DebuggingPolicy[] policies = {null};
    hibernateConnector.performTransaction(new WorkUnit() {
      @Override
      public void run(Session session) {
        // Looks up by the enum's number, matching the int id that S3DebuggingPolicy stores.
        policies[0] = (S3DebuggingPolicy) session.get(S3DebuggingPolicy.class, sp.getType()
            .getNumber());
      }
    });
    return policies[0];
  }

  private static void deleteFromDb(DebuggingSignedPolicy p) {
    // Lookup and delete run as two separate transactions; when no row exists for the type, nothing
    // is deleted.
    final S3DebuggingPolicy s3p = retrieveFromDb(p);
    if (s3p == null) {
      return;
    }
    log.info("delete debugging policy in db: " + getTraceStr(p));
    hibernateConnector.performTransaction(new WorkUnit() {
      @Override
      public void run(Session session) {
        session.delete(s3p);
      }
    });
  }

  /**
   * Save debugging policies to DB
   */
  public static void saveToDatabase(HibernateConnector hibernateConnector,
      final List<DebuggingSignedPolicy> debuggingSignedPolicies) {
    hibernateConnector.performTransaction(new WorkUnit() {
      @Override
      public void run(Session session) {
        for (DebuggingSignedPolicy p : debuggingSignedPolicies) {
          log.info("save debugging policy to db: " + getTraceStr(p));
          // Upserts within one transaction: an existing row for the type has its bytes replaced,
          // otherwise a new row is saved.
          S3DebuggingPolicy s3p = (S3DebuggingPolicy) session.get(S3DebuggingPolicy.class, p
              .getType().getNumber());
          if (s3p != null) {
            s3p.setValue(p.toByteArray());
            session.update(s3p);
          } else {
            s3p = new S3DebuggingPolicy(p);
            session.save(s3p);
          }
        }
      }
    });
  }

  /**
   * Fetch all debugging policies from DB
   */
  public static List<DebuggingSignedPolicy> fetchAll(HibernateConnector hibernateConnector) {
    final List<DebuggingSignedPolicy> output = new ArrayList<>();
    hibernateConnector.performTransaction(new WorkUnit() {
      @SuppressWarnings("unchecked")
      @Override
      public void run(Session session) {
        List<S3DebuggingPolicy> results = session.createCriteria(S3DebuggingPolicy.class).list();
        if (results != null) {
          for (S3DebuggingPolicy sp : results) {
            DebuggingSignedPolicy p;
            try {
              // A row whose bytes fail to parse aborts the fetch with a RuntimeException wrapping
              // the parse error.
              p = DebuggingSignedPolicy.newBuilder().mergeFrom(sp.getValue()).build();
            } catch (InvalidProtocolBufferException e) {
              throw new RuntimeException(e);
            }
            output.add(p);
          }
        }
      }
    });
    return output;
  }

  /**
   * Load all debugging policies from DB;
   *
   * Delete ones that have expired.
   *
   */
  private static void loadAllFromDb() {
    // Expired rows are deleted from the database and left out of the map; the rest are cached by
    // type.
    List<DebuggingSignedPolicy> policies = fetchAll(hibernateConnector);
    for (DebuggingSignedPolicy sp : policies) {
      if (expired((DebuggingSignedPolicy) sp)) {
        deleteFromDb(sp);
      } else {
        smap.put(sp.getType(), sp);
        log.info("read debugging policy from db: " + getTraceStr(sp));
      }
    }
  }

  private static boolean expired(DebuggingSignedPolicy sp) {
    // Compares epoch milliseconds with the current system time.
    return sp.getEffectiveEndInstant() < new DateTime().getMillis();
  }

  public static String getTraceStr(DebuggingSignedPolicy policy) {
    StringBuilder sb = new StringBuilder(256);

    sb.append("DebuggingSignedPolicy " + policy.getType());
    sb.append(" accessKeyId: " + policy.getAccessKeyId());
    // Only the first four characters of the secret and token are logged, e.g. "abcdefgh" logs as
    // "abcd****"; values of four characters or fewer log as just "****".
    sb.append(" secretAccessKey: " + trimSecret(policy.getSecretAccessKey(), 4));
    sb.append(" sessionToken " + trimSecret(policy.getSessionToken(), 4));

    sb.append(" bucket: " + policy.getBucket());
    sb.append(" prefix: " + policy.getKeyPrefix());
    sb.append(" expiration: " + getTimeStr(policy.getEffectiveEndInstant()));
    return sb.toString();
  }

  private static String trimSecret(String secret, int len) {
    return (secret.length() > len) ? secret.substring(0, len) + "****" : "****";
  }

  public static String getTimeStr(long milliseconds) {
    // hh is the 12-hour clock, so the aa marker carries AM or PM, and the time is rendered in the
    // JVM's default time zone; a fresh SimpleDateFormat per call avoids sharing that
    // non-thread-safe class.
    final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS aa");
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(milliseconds);
    Date date = calendar.getTime();
    String time = formatter.format(date);
    return time;
  }
}
