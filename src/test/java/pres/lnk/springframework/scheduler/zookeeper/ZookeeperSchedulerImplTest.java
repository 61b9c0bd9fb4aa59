/*
 * Runs several ZookeeperSchedulerImpl instances against one in-process TestingServer to test lock
 * expiry and takeover, relock, and the live-level calculation. Each scheduler gets its own Curator
 * client, which is recorded so the After method closes it; the server lives for the whole class.
 */
package pres.lnk.springframework.scheduler.zookeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZookeeperSchedulerImplTest
{
    private static TestingServer server;
    private final List<CuratorFramework> clients = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = new TestingServer();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.close();
    }

    @After
    public void closeClients()
    {
        clients.forEach(CuratorFramework::close);
    }

    private ZookeeperSchedulerImpl newScheduler(int level) throws Exception
    {
        CuratorFramework client = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
        clients.add(client);
        ZookeeperSchedulerImpl scheduler = new ZookeeperSchedulerImpl(client);
        scheduler.setLevel(level);
        return scheduler;
    }

    private static boolean within10s(BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 100 times at 100 ms intervals, about ten seconds, then returns the
        // condition's final value, so a change that never comes yields false.
        for(int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void lockIsHeldUntilItsTimeoutThenTakenOver() throws Exception
    {
        ZookeeperSchedulerImpl a = newScheduler(1);
        ZookeeperSchedulerImpl b = newScheduler(1);
        assertTrue(a.check("report"));
        assertTrue(a.lock("report", 2000));
        assertFalse(a.check("report"));
        assertFalse(b.lock("report", 2000));
        // a's 2000 ms lock has to run out before b sees the id as free, and polling absorbs the
        // timing.
        assertTrue(within10s(() -> b.check("report")));
        assertTrue(b.lock("report", 60000));
        assertFalse(a.check("report"));
        // An id containing a slash is refused by lock.
        assertFalse(a.lock("a/b", 1000));
    }

    @Test
    public void relockSetsANewExpiry() throws Exception
    {
        ZookeeperSchedulerImpl a = newScheduler(1);
        assertTrue(a.lock("cleanup", 60000));
        // relock replaces the 60000 ms expiry rather than adding to it, so a timeout of -1 leaves
        // the id free at once.
        a.relock("cleanup", -1);
        assertTrue(a.check("cleanup"));
    }

    @Test
    public void maxAliveLevelIsTheSmallestLiveLevel() throws Exception
    {
        ZookeeperSchedulerImpl one = newScheduler(1);
        ZookeeperSchedulerImpl two = newScheduler(2);
        one.keepAlive();
        two.keepAlive();
        // A scheduler that never called keepAlive still reports the smallest live level, 1.
        assertEquals(1, newScheduler(3).getMaxAliveLevel());
        assertEquals(1, one.getMaxAliveLevel());
        assertEquals(1, two.getMaxAliveLevel());
        // Closing one's client ends its session; the smallest live level then becomes 2 once that
        // session is no longer counted.
        clients.get(0).close();
        assertTrue(within10s(() -> two.getMaxAliveLevel() == 2));
    }
}
