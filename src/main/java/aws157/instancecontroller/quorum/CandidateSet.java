package aws157.instancecontroller.quorum;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.framework.recipes.cache.CuratorCacheAccessor;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.framework.recipes.nodes.PersistentNode;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZooKeeper group membership: each candidate keeps an ephemeral node "path/myId" holding its data
 * for as long as its session lives, and every candidate watches the children of path. This is
 * Curator's GroupMember recipe with one cache that serves both getCurrentCandidates and the
 * callback, so the map a callback receives is the one getCurrentCandidates returns at that moment.
 */
public class CandidateSet implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(CandidateSet.class);

    private final String path;
    private final String myId;
    private final PersistentNode myNode;
    private final CuratorCache cache;
    private volatile byte[] myData;
    private volatile CandidateSetCallback callback;

    public CandidateSet(CuratorFramework curator, String path, String myId, byte[] myData) {
        this.path = path;
        this.myId = myId;
        this.myData = myData;
        this.myNode = new PersistentNode(curator, CreateMode.EPHEMERAL, false, ZKPaths.makePath(path, myId), myData);
        this.cache = CuratorCache.build(curator, path);
        PathChildrenCacheListener childrenListener = new PathChildrenCacheListener() {
            @Override
            public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) {
                onChildEvent(event);
            }
        };
        cache.listenable().addListener(
            CuratorCacheListener.builder().forPathChildrenCache(path, curator, childrenListener).build());
    }

    public void start() {
        myNode.start();
        cache.start();
    }

    @Override
    public void close() throws IOException {
        cache.close();
        myNode.close();
    }

    /**
     * Replaces any callback set before. It is called on Curator's event thread each time a
     * candidate joins, leaves or changes its data, including the candidates found at start.
     */
    public void setCallback(CandidateSetCallback callback) {
        this.callback = callback;
    }

    public void clearCallback() {
        this.callback = null;
    }

    /**
     * Writes the data to this candidate's node; the node is re-created with it if it was lost.
     */
    public void setMyData(byte[] data) throws Exception {
        myNode.setData(data);
        myData = data;
    }

    public byte[] getMyData() {
        return myData;
    }

    /**
     * Candidate id to data, as last seen from ZooKeeper. This candidate is always included, with
     * its own data until its node shows up in the cache.
     */
    public Map<String, byte[]> getCurrentCandidates() {
        Map<String, byte[]> candidates = new HashMap<String, byte[]>();
        Iterator<ChildData> children = cache.stream().filter(CuratorCacheAccessor.parentPathFilter(path)).iterator();
        while (children.hasNext()) {
            ChildData child = children.next();
            candidates.put(ZKPaths.getNodeFromPath(child.getPath()), child.getData());
        }
        if (!candidates.containsKey(myId)) {
            candidates.put(myId, myData);
        }
        return candidates;
    }

    private void onChildEvent(PathChildrenCacheEvent event) {
        switch (event.getType()) {
            case CHILD_ADDED:
            case CHILD_UPDATED:
            case CHILD_REMOVED:
                LOG.debug("Candidate set {} changed: {} {}", path, event.getType(), event.getData().getPath());
                CandidateSetCallback current = callback;
                if (current != null) {
                    current.onUpdate(getCurrentCandidates());
                }
                break;
            default:
                break;
        }
    }
}
