package aws157.instancecontroller.coordinator;

import aws157.instancecontroller.quorum.NamespaceUtils;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Provides Curator with Lock Interface
 */
public class CuratorLock implements Lock {

  private static Logger log = LoggerFactory.getLogger(CuratorLock.class);


  private static final String LOCK_PATH_PREFIX = "LOCK";
  private final InterProcessMutex internalLock;
  /**
   * Thread currently holding the mutex, kept so interruptOwner can reach it; read and written only
   * under ownerLock.
   */
  private Thread owner;
  private final Object ownerLock;
  private final CuratorFramework curator;
  private final String namespace;
  private final String name;

  public CuratorLock(CuratorFramework client, String namespace, String name) {
      ownerLock = new Object();
      this.curator = client;
      this.namespace = namespace;
      this.name = name;
      this.owner = null;
      this.internalLock = new InterProcessMutex(curator, buildLockPath(namespace, name));
  }

  protected String buildLockPath(String namespace, String name) {
      // For name "jobs" the relative part is "LOCK/jobs", which is then placed under the
      // namespace.
      return NamespaceUtils.buildPath(namespace, LOCK_PATH_PREFIX + "/" + name);
  }

  public void interruptOwner() {
      synchronized (ownerLock) {
          if (owner != null) {
              log.info("Interrupt CuratorLock {} owner {}", name, owner.getName());
              owner.interrupt();
          }
      }
  }

  /**
   * Acquires the lock for the current thread in order to run some code.
   *
   * From Curator docs:
   *     This lock is reentrant - i.e. if the thread calls the acquire method when it already has the lock then the
   *     call method returns immediately
   * @throws Exception If anything goes wrong
   */
  @Override
  public void acquire() throws Exception {
      // Owner is recorded only after the mutex is held, so a thread still blocked here is never
      // interrupted by interruptOwner.
      internalLock.acquire();
      synchronized (ownerLock) {
          owner = Thread.currentThread();
          log.debug("CuratorLock {} acquired by owner {}", name, owner.getName());
      }
  }

  /**
   * Acquires the lock for the current thread in order to run some code.
   *
   * From Curator docs:
   *     This lock is reentrant - i.e. if the thread calls the acquire method when it already has the lock then the
   *     call method returns immediately
   * @return Did we get the lock
   * @throws Exception If anything goes wrong
   */
  @Override
  public boolean acquire(long time, TimeUnit unit) throws Exception {
      if (internalLock.acquire(time, unit)) {
          synchronized (ownerLock) {
              owner = Thread.currentThread();
              log.debug("CuratorLock {} acquired by owner {}", name, owner.getName());
          }
          return true;
      }
      return false;
  }

  /**
   * Releases the lock for the current thread.
   * @throws Exception If anything goes wrong
   */
  @Override
  public void release() throws Exception {
      // The mutex is released first; if that throws, the recorded owner stays. Only the recorded
      // thread can clear it.
      internalLock.release();
      synchronized (ownerLock) {
          if ((owner != null) && (owner == Thread.currentThread())
                  && !internalLock.isOwnedByCurrentThread()) {
              log.debug("CuratorLock {} released by owner {}", name, owner.getName());
              owner = null;
          }
      }
  }

  /**
   * Answers from Curator's own hold count, not from the owner field.
   */
  public boolean isAcquiredInThisProcess() {
      return internalLock.isAcquiredInThisProcess();
  }
}
