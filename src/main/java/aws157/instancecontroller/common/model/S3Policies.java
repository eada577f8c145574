/*
 * Caches the current SignedPolicy for each policy type in a static in-memory map, mirrored in the
 * S3Policy table where each row stores one policy's protobuf bytes under its type number.
 * initialize must run first: it stores the HibernateConnector used by every later database call,
 * clears the map and reloads it, deleting rows that have already expired. put changes the map
 * under the class lock and then upserts the whole list. get returns the cached policy, or once it
 * has expired evicts it from map and table and records an S3PolicyExpired error metric. The
 * structure matches S3DebuggingPolicies apart from that metric and the USER_LOG form of the trace
 * string.
 */
package aws157.instancecontroller.common.model;

import amazon.emr.metrics.MetricsSaver;

import aws157.instancecontroller.InstanceControllerProtos.SignedPolicy;
import aws157.instancecontroller.InstanceControllerProtos.SignedPolicy.Type;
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
 * In memory cache of sign policies with utility functions.
 *
 * This class follows convention where lockings are enforced in the methods that
 * access the underlying TreeMap.
 */
public class S3Policies {

  private static Logger log = LoggerFactory.getLogger(S3Policies.class);

  static HibernateConnector hibernateConnector;

  /**
   * Holds at most one policy per type, iterated in enum declaration order, which is the order
   * getAll returns.
   */
  static TreeMap<Type, SignedPolicy> smap = new TreeMap<>();

  /**
   * It must not be called before DB connection is ready. Otherwise, it reads
   * empty data.
   */
  public static void initialize(HibernateConnector hibernateConnector) {
    log.info("initialize S3Policies");
    S3Policies.hibernateConnector = hibernateConnector;
    // Clearing before the reload drops entries that the database no longer has.
    smap.clear();
    loadAllFromDb();
  }

  /**
   * Return the cached SignedPolicy for the given type.
   *
   * Delete ones that have expired.
   *
   */
  public static SignedPolicy get(Type type) {
    synchronized (S3Policies.class) {
      SignedPolicy sp = smap.get(type);

      if (sp == null) {
        return null;
      }

      // A policy ending exactly now still counts as live, since expiry needs the end instant
      // strictly below the current time.
      if (expired(sp)) {
        log.info("remove expired " + getTraceStr(sp));
        smap.remove(type);
        deleteFromDb(sp);
        // Records the expiry under the type's name, after the entry has already left both the map
        // and the table.
        MetricsSaver.addError("S3PolicyExpired", type.name());
        return null;
      } else {
        return sp;
      }
    }
  }

  /**
   * Store the given policies in the in memory map and in the DB.
   *
   * A policy equal to the cached one of its type leaves the map unchanged.
   *
   */
  public static void put(List<SignedPolicy> signedPolicies) {
    synchronized (S3Policies.class) {

      for (SignedPolicy sp : signedPolicies) {
        SignedPolicy spOld = smap.get(sp.getType());
        if (spOld == null) {
          // ok
        } else {
          // With a cached end of 2000 and an incoming end of 1000, the notice is logged and, as
          // the policies differ, the earlier-expiring one replaces the cache.
          if (spOld.getEffectiveEndInstant() > sp.getEffectiveEndInstant()) {
            log.info("Accept policy with older expiration " + getTraceStr(sp));
          }
          // Protobuf equals compares all fields, so only a fully identical re-sign leaves the map
          // untouched.
          if (spOld.equals(sp)) {
            // ignore the idempotent sign on an old policy
            continue;
          }
        }
        log.info((spOld == null ? "add " : "update ") + getTraceStr(sp));
        smap.put(sp.getType(), sp);
      }
    }

    // Runs outside the lock and saves every listed policy, including those skipped above as
    // unchanged.
    saveToDatabase(hibernateConnector, signedPolicies);
  }

  /**
   * Add a single signed policy
   */
  public static void put(SignedPolicy signedPolicy) {
    List<SignedPolicy> policies = new ArrayList<>();
    policies.add(signedPolicy);
    put(policies);
  }

  /**
   * Synchronized static locks the same class object as get and put; the values are copied so the
   * caller's list is independent of the map.
   */
  public static synchronized List<SignedPolicy> getAll() {
    return Lists.newArrayList(smap.values());
  }

  private static S3Policy retrieveFromDb(final SignedPolicy sp) {
    // A single-element array carries the lookup result out of the anonymous WorkUnit.
    final S3Policy[] policies = {null};
    hibernateConnector.performTransaction(new WorkUnit() {
      @Override
      public void run(Session session) {
        policies[0] = (S3Policy) session.get(S3Policy.class, sp.getType().getNumber());
      }
    });
    return policies[0];
  }

  private static void deleteFromDb(SignedPolicy p) {
    // Lookup and delete are two separate transactions; a type with no row is left alone.
    final S3Policy s3p = retrieveFromDb(p);
    if (s3p == null) {
      return;
    }
    log.info("delete policy in db: " + getTraceStr(p));
    hibernateConnector.performTransaction(new WorkUnit() {
      @Override
      public void run(Session session) {
        session.delete(s3p);
      }
    });
  }

  /**
   * Save policies to DB
   */
  public static void saveToDatabase(HibernateConnector hibernateConnector,
      final List<SignedPolicy> signedPolicies) {
    hibernateConnector.performTransaction(new WorkUnit() {
      @Override
      public void run(Session session) {
        for (SignedPolicy p : signedPolicies) {
          log.info("save policy to db: " + getTraceStr(p));
          // Upsert keyed by the enum number: replace the stored bytes of an existing row or save a
          // new one, all in one transaction.
          S3Policy s3p = (S3Policy) session.get(S3Policy.class, p.getType().getNumber());
          if (s3p != null) {
            s3p.setValue(p.toByteArray());
            session.update(s3p);
          } else {
            s3p = new S3Policy(p);
            session.save(s3p);
          }
        }
      }
    });
  }

  /**
   * Fetch all policies from DB
   */
  public static List<SignedPolicy> fetchAll(HibernateConnector hibernateConnector) {
    final List<SignedPolicy> output = new ArrayList<>();
    hibernateConnector.performTransaction(new WorkUnit() {
      @SuppressWarnings("unchecked")
      @Override
      public void run(Session session) {
        List<S3Policy> results = session.createCriteria(S3Policy.class).list();
        if (results != null) {
          for (S3Policy sp : results) {
            SignedPolicy p;
            try {
              // Reads the entity's value field directly; malformed bytes abort the fetch with a
              // RuntimeException wrapping the parse error.
              p = SignedPolicy.newBuilder().mergeFrom(sp.value).build();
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
   * Load all policies from DB;
   *
   * Delete ones that have expired.
   *
   */
  private static void loadAllFromDb() {
    // Expired rows are removed from the table and not cached; the others fill the map by type.
    List<SignedPolicy> policies = fetchAll(hibernateConnector);
    for (SignedPolicy sp : policies) {
      if (expired(sp)) {
        deleteFromDb(sp);
      } else {
        smap.put(sp.getType(), sp);
        log.info("read policy from db: " + getTraceStr(sp));
      }
    }
  }

  private static boolean expired(SignedPolicy sp) {
    return sp.getEffectiveEndInstant() < new DateTime().getMillis();
  }

  public static String getTraceStr(SignedPolicy policy) {
    StringBuilder sb = new StringBuilder(256);

    sb.append("SignedPolicy " + policy.getType());
    // USER_LOG policies are traced with accessKey alone. Other types show accessKeyId plus the
    // first four characters of the secret and token, e.g. "abcdefgh" as "abcd****", or just "****"
    // for four characters or fewer.
    if (policy.getType() == Type.USER_LOG) {
      sb.append(" accessKey: " + policy.getAccessKey());
    } else {
      sb.append(" accessKeyId: " + policy.getAccessKeyId());
      sb.append(" secretAccessKey: " + trimSecret(policy.getSecretAccessKey(), 4));
      sb.append(" sessionToken " + trimSecret(policy.getSessionToken(), 4));
    }

    sb.append(" bucket: " + policy.getBucket());
    sb.append(" prefix: " + policy.getKeyPrefix());
    sb.append(" expiration: " + getTimeStr(policy.getEffectiveEndInstant()));
    return sb.toString();
  }

  private static String trimSecret(String secret, int len) {
    return (secret.length() > len) ? secret.substring(0, len) + "****" : "****";
  }

  public static String getTimeStr(long milliseconds) {
    // 12-hour clock with an AM/PM marker in the JVM's default time zone; a new formatter per call
    // keeps SimpleDateFormat unshared between threads.
    final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS aa");
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(milliseconds);
    Date date = calendar.getTime();
    String time = formatter.format(date);
    return time;
  }
}
