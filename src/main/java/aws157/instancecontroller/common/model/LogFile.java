/*
 * Persists one row per tracked log file, identified by the pair of a type and a local path. Each
 * row also holds its S3 destination, the modified time, MD5 and length recorded at its last
 * upload, a purge flag and a priority. The embedded LogFilePK supplies the composite identity, and
 * LogFile's equals and hashCode defer to it, so two instances with the same type and path are
 * equal whatever their upload fields hold. The static helpers work through a Session the caller
 * passes in and begin no transaction of their own, so commit and rollback stay with the caller.
 */
package aws157.instancecontroller.common.model;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.Session;
import org.hibernate.annotations.Type;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;

@Entity
/**
 * Logfiles to track
 */
public class LogFile {

  /**
   * Criteria property path into the embedded key, so getAll(session, filePath) filters on the path
   * column and returns matches of every type.
   */
  private static final String FILE_PATH_KEY = "logFilePK.path";

  @Id
  private LogFilePK logFilePK;

  @Column(updatable = false, nullable = false, length = 1024)
  private String s3Path;

  @Column(updatable = true, nullable = true)
  @Type(type = "org.joda.time.contrib.hibernate.PersistentDateTime")
  private DateTime lastUploadedModifiedTime;

  @Column(updatable = true, nullable = true, length = 64)
  private String lastUploadedMd5;

  @Column(updatable = true, nullable = true)
  private Long lastUploadedLength;

  @Column(updatable = true, nullable = false)
  private boolean purgeKeys;

  @Column(updatable = true, nullable = false)
  private Integer priority;

  /**
   * No-argument constructor for Hibernate to instantiate rows; application code uses the public
   * constructors.
   */
  private LogFile() {
  }

  public LogFile(String type, String path, String s3Path) {
    // The three-argument form defaults the priority to 2.
    this(type, path, s3Path, 2);
  }

  public LogFile(String type, String path, String s3Path, int priority) {
    this.logFilePK = new LogFilePK(type, path);
    this.s3Path = s3Path;
    // A new entry starts with purgeKeys false and no upload history; the three lastUploaded fields
    // stay null until their setters fill them.
    this.purgeKeys = false;
    this.priority = priority;
  }

  /**
   * Accessors
   */
  public String getType() {
    return this.logFilePK.type;
  }

  public String getTypeShort() {
    // Returns the first three characters of the type, e.g. "hadoop" gives "had"; a type shorter
    // than three characters makes substring throw StringIndexOutOfBoundsException.
    return this.logFilePK.type.substring(0, 3);
  }

  public String getPath() {
    return this.logFilePK.path;
  }

  public String getS3Path() {
    return this.s3Path;
  }

  public DateTime getLastUploadedModifiedTime() {
    return this.lastUploadedModifiedTime;
  }

  public void setLastUploadedModifiedTime(DateTime lastUploadedModifiedTime) {
    this.lastUploadedModifiedTime = lastUploadedModifiedTime;
  }

  public String getLastUploadedMd5() {
    return this.lastUploadedMd5;
  }

  public void setLastUploadedMd5(String lastUploadedMd5) {
    this.lastUploadedMd5 = lastUploadedMd5;
  }

  public Long getLastUploadedLength() {
    return this.lastUploadedLength;
  }

  public void setLastUploadedLength(Long lastUploadedLength) {
    this.lastUploadedLength = lastUploadedLength;
  }

  public boolean getPurgeKeys() {
    return this.purgeKeys;
  }

  public void setPurgeKey(boolean purgeKeys) {
    this.purgeKeys = purgeKeys;
  }

  public int getPriority() {
    return this.priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  /**
   * Overriding equals, hashCode and toString
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof LogFile)) {
      return false;
    } else {
      LogFile other = (LogFile) obj;
      // Equality is by key only; s3Path, the upload fields and priority are ignored.
      return this.logFilePK.equals(other.logFilePK);
    }
  }

  @Override
  public int hashCode() {
    return this.logFilePK.hashCode();
  }

  @Override
  public String toString() {
    return "[type: '" + this.logFilePK.type + "', path: '" + this.logFilePK.path
        + "', s3Path: '" + this.s3Path + "', lastUploadedModifiedTime: '"
        + this.lastUploadedModifiedTime + "', lastUploadedMd5: '" + this.lastUploadedMd5
        + "', lastUploadedLength: '" + this.lastUploadedLength + "', purgeKeys: '"
        + this.purgeKeys + "', priority: '" + this.priority + "' ]";
  }

  /**
   * Primary key
   */
  @Embeddable
  public static class LogFilePK implements Serializable {

    /**
     * Fixed serialVersionUID keeps the serialized key form stable; JPA requires composite
     * identifiers to be Serializable.
     */
    private static final long serialVersionUID = 5686844786347810671L;

    @Column(updatable = false, nullable = false, length = 20)
    private String type;

    @Column(updatable = false, nullable = false, length = 512, columnDefinition = "varchar(512)")
    private String path;

    private LogFilePK() {
    }

    public LogFilePK(String type, String path) {
      this.type = type;
      this.path = path;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof LogFilePK)) {
        return false;
      }
      LogFilePK other = (LogFilePK) obj;

      // Both type and path must match, and hashCode mixes the same two fields, so equal keys
      // always hash alike.
      if (!this.type.equals(other.type)) {
        return false;
      }
      return this.path.equals(other.path);
    }

    @Override
    public int hashCode() {
      // XOR of the two field hashes; keys whose type and path values are swapped also get the same
      // hash.
      return this.type.hashCode() ^ this.path.hashCode();
    }

    @Override
    public String toString() {
      return "[ type: '" + this.type + "', path: '" + this.path + "' ]";
    }
  }

  /**
   * Static methods for querying
   */
  public static LogFile get(Session session, String type, String filePath) {
    // Primary-key lookup that returns null when no row has this type and path.
    return (LogFile) session.get(LogFile.class, new LogFilePK(type, filePath));
  }

  @SuppressWarnings("unchecked")
  public static List<LogFile> getAll(Session session, String filePath) {
    return session.createCriteria(LogFile.class).add(Restrictions.eq(FILE_PATH_KEY, filePath))
        .list();
  }

  @SuppressWarnings("unchecked")
  public static List<LogFile> getAll(Session session) {
    return session.createCriteria(LogFile.class).list();
  }

  public static LogFile addFileForLogging(Session session, String type, String filePath,
      String s3Path) {
    // An existing row is returned as is, even when its s3Path differs from the one passed in. Only
    // new rows take the given s3Path, and they get the default priority 2.
    LogFile result = get(session, type, filePath);
    if (result != null) {
      return result;
    }
    result = new LogFile(type, filePath, s3Path);
    session.save(result);
    return result;
  }

  public static LogFile add(Session session, String type, String filePath, String s3Path,
      int priority) {
    // Saves without looking for an existing row; addIfAbsent performs that lookup first.
    LogFile result = new LogFile(type.toString(), filePath, s3Path, priority);
    session.save(result);
    return result;
  }

  public static int deleteByType(Session session, String type) {
    // Bulk HQL delete that runs directly against the database and returns the number of rows
    // removed; entities already loaded in this session are not changed by it.
    return session.createQuery("delete from " + LogFile.class.getSimpleName() + " where type=:type")
        .setParameter("type", type.toString()).executeUpdate();
  }

  public static int deleteByPath(Session session, String path) {
    return session.createQuery(
        "delete from " + LogFile.class.getSimpleName() + " where path=:path")
        .setParameter("path", path).executeUpdate();
  }

  public static LogFile addIfAbsent(Session session, String type, String path, String s3Path,
      int priority) {
    LogFile result = get(session, type, path);
    if (result == null) {
      // Unlike addFileForLogging, this lets the caller choose the priority; an existing row keeps
      // its own priority and s3Path.
      result = add(session, type, path, s3Path, priority);
    }
    return result;
  }

  public static int count(Session session) {
    // The rowCount projection comes back as a Number and is narrowed here to int.
    return ((Number) session.createCriteria(LogFile.class).setProjection(Projections.rowCount())
        .uniqueResult()).intValue();
  }

  @SuppressWarnings("unchecked")
  public static List<LogFile> getN(Session session, int offset, int n) {
    // Pages with offset and n, e.g. offset 20 and n 10 returns at most rows 21 to 30. The query
    // has no ORDER BY, so which rows fall on a page follows the order the database returns.
    return session.createQuery("FROM " + LogFile.class.getSimpleName()).setFirstResult(offset)
        .setMaxResults(n).list();
  }

}
