/*
 * Coordinates scheduled jobs across instances through ZooKeeper, using a Curator client. Each job
 * id maps to a persistent node under /_scheduler that holds an 8-byte expiry timestamp. lock
 * claims the node when it is absent or expired, and relock pushes the expiry forward. Each
 * instance also registers an ephemeral node named by its level under /_scheduler/_level, and a
 * child cache watching those nodes resets the cached lowest live level. The constructor starts a
 * latent client and creates the root node before any other call.
 */
package pres.lnk.springframework.scheduler.zookeeper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pres.lnk.springframework.AbstractScheduler;

public class ZookeeperSchedulerImpl extends AbstractScheduler
{
    private static final Logger logger = LoggerFactory.getLogger(ZookeeperSchedulerImpl.class);
    private static final String ROOT_PATH = "/_scheduler";
    private static final String LEVEL_PATH = ROOT_PATH + "/_level";
    /**
     * Integer.MAX_VALUE means "not computed". The field is volatile so that the unsynchronized
     * read in getMaxAliveLevel sees writes made by the cache listener thread.
     */
    private volatile int maxAliveLevel = Integer.MAX_VALUE;
    private CuratorFramework zkClient;
    private PathChildrenCache levelListenable;

    public ZookeeperSchedulerImpl(CuratorFramework zkClient) throws Exception
    {
        this.zkClient = Objects.requireNonNull(zkClient, "zkClient 不能为空");
        init();
    }

    private void init() throws Exception
    {
        // A client that was passed in already started is used as is; only a latent one is started
        // here.
        if(this.zkClient.getState() == CuratorFrameworkState.LATENT)
        {
            zkClient.start();
        }

        Stat stat = zkClient.checkExists().forPath(ROOT_PATH);
        if(stat == null)
        {
            this.zkClient.create().creatingParentsIfNeeded().forPath(ROOT_PATH);
        }
    }

    /**
     * 返回Id是否可用
     */
    @Override
    public boolean check(String id)
    {
        Long time = getLong(getNodePathById(id));
        // The comparison is strict: with a stored expiry of 1000, a clock reading of 1000 still
        // counts as locked and 1001 counts as free. A missing or unreadable node also counts as
        // free.
        return time == null || currentTimeMillis() > time;
    }

    @Override
    public boolean lock(String id, long timeout)
    {
        String nodePath = getNodePathById(id);
        try
        {
            // The expiry is stored as now + timeout, big-endian; for example now 1000 with timeout
            // 500 stores 1500.
            byte[] array = ByteBuffer.allocate(Long.BYTES).putLong(currentTimeMillis() + timeout).array();
            Stat stat = zkClient.checkExists().forPath(nodePath);
            if(stat != null)
            {
                if(!check(id))
                {
                    return false;
                }
                // If another instance rewrote the node after the exists check, the version no
                // longer matches, ZooKeeper rejects the write and lock returns false.
                zkClient.setData().withVersion(stat.getVersion()).forPath(nodePath, array);
            }
            else
            {
                zkClient.create().withMode(CreateMode.PERSISTENT).forPath(nodePath, array);
            }
            return true;
        }
        catch(Exception e)
        {
            // A version conflict is the normal outcome of losing the race, so only other failures
            // are logged.
            if(!(e instanceof KeeperException.BadVersionException))
            {
                logger.error("lock error", e);
            }
            return false;
        }
    }

    @Override
    public void relock(String id, long timeout)
    {
        String nodePath = getNodePathById(id);
        byte[] array = ByteBuffer.allocate(Long.BYTES).putLong(currentTimeMillis() + timeout).array();
        try
        {
            // This write has no version check and replaces whatever expiry is stored. If the node
            // is missing, the error is only logged.
            zkClient.setData().forPath(nodePath, array);
        }
        catch(Exception e)
        {
            logger.error("relock error", e);
        }
    }

    @Override
    public long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    public void keepAlive()
    {
        try
        {
            // The node name is the decimal level, which getMaxAliveLevel parses back with
            // Integer.parseInt.
            String levelNode = LEVEL_PATH.concat("/").concat(String.valueOf(getLevel()));
            Stat stat = zkClient.checkExists().forPath(levelNode);
            if(stat == null)
            {
                // Ephemeral nodes vanish when their session ends, so the children of the level
                // path list only levels held by live sessions.
                zkClient.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(levelNode);
            }
        }
        catch(Exception e)
        {
            logger.error("keepAlive error", e);
        }
        finally
        {
            // The cache is built once. The field is set only after a successful start, so a failed
            // start is retried on the next keepAlive.
            if(this.levelListenable != null)
            {
                return;
            }
            PathChildrenCache pathChildrenCache = new PathChildrenCache(this.zkClient, LEVEL_PATH, false);
            pathChildrenCache.getListenable().addListener((c, e) ->
            {
                logger.info("change level {}", getLevel());
                // Any child event clears the cached value and recomputes it at once.
                maxAliveLevel = Integer.MAX_VALUE;
                getMaxAliveLevel();
            });
            try
            {
                pathChildrenCache.start();
                this.levelListenable = pathChildrenCache;
            }
            catch(Exception e)
            {
                logger.error("Listenable error", e);
            }
        }
    }

    @Override
    public int getMaxAliveLevel()
    {
        if(maxAliveLevel != Integer.MAX_VALUE)
        {
            return maxAliveLevel;
        }
        synchronized(this)
        {
            // DCL
            if(maxAliveLevel != Integer.MAX_VALUE)
            {
                return maxAliveLevel;
            }
            try
            {
                List<String> nodes = zkClient.getChildren().forPath(LEVEL_PATH);
                int[] levels = nodes.stream().mapToInt(s -> Integer.parseInt(s)).toArray();
                // Re-registers this instance's level if its ephemeral node is missing from the
                // list, and counts it among the live levels.
                if(!ArrayUtils.contains(levels, getLevel()))
                {
                    keepAlive();
                    levels = ArrayUtils.add(levels, getLevel());
                    logger.debug("Registered zookeeper level:{}", getLevel());
                }
                Arrays.sort(levels);
                // For example, children "3" and "1" plus this instance's level 2 sort to [1, 2,
                // 3], so 1 is cached.
                maxAliveLevel = levels[0];
                logger.info("update max alive level to {}", maxAliveLevel);
                return levels[0];
            }
            catch(Exception e)
            {
                logger.error("getMaxAliveLevel error", e);
            }
        }
        // If the level path is missing or a child name is not numeric, the superclass value is
        // returned and the cache stays unset, so the next call retries.
        return super.getMaxAliveLevel();
    }

    private String getNodePathById(String id)
    {
        return ROOT_PATH.concat("/").concat(id);
    }

    private Long getLong(String nodePath)
    {
        try
        {
            Stat stat = zkClient.checkExists().forPath(nodePath);
            if(stat == null)
            {
                return null;
            }

            byte[] bytes = zkClient.getData().forPath(nodePath);
            // Fewer than 8 stored bytes cause an underflow, which is caught and yields null.
            return getByteBufferAndFlip(bytes).getLong();
        }
        catch(Exception e)
        {
            logger.error("getLong error", e);
            return null;
        }
    }

    private ByteBuffer getByteBufferAndFlip(byte[] bytes)
    {
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length).put(bytes);
        // flip moves the position back to 0 so that getLong reads from the first byte.
        buffer.flip();
        return buffer;
    }
}
