/*
 * Runs one instance of a clustered program from the command line: it registers its level with
 * keepAlive, tries each task id once per round, prints whether it ran or was skipped, and sleeps
 * one second between rounds. The client is closed in finally, so the session ends even if a call
 * throws.
 */
package pres.lnk.springframework.scheduler.zookeeper;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * One instance of a clustered program that schedules tasks through ZookeeperSchedulerImpl.
 * Arguments: connectString level rounds taskId...
 */
public class ZookeeperSchedulerExample
{
    public static void main(String[] args) throws Exception
    {
        int level = Integer.parseInt(args[1]);
        int rounds = Integer.parseInt(args[2]);
        CuratorFramework client = CuratorFrameworkFactory.newClient(args[0], new ExponentialBackoffRetry(1000, 3));
        try
        {
            ZookeeperSchedulerImpl scheduler = new ZookeeperSchedulerImpl(client);
            scheduler.setLevel(level);
            scheduler.keepAlive();
            for(int round = 1; round <= rounds; round++)
            {
                // Read once per round, so every task in the round is judged against the same live
                // level.
                int maxAliveLevel = scheduler.getMaxAliveLevel();
                for(int i = 3; i < args.length; i++)
                {
                    String id = args[i];
                    // Smaller levels rank higher, so a level 2 instance runs nothing while a level
                    // 1 instance is alive; lock is only tried on an id that check reports free.
                    if(level <= maxAliveLevel && scheduler.check(id) && scheduler.lock(id, 1000))
                    {
                        System.out.println("round " + round + ": " + id + " ran at level " + level);
                        scheduler.relock(id, 1000);
                    }
                    else
                    {
                        System.out.println("round " + round + ": " + id + " skipped (level " + level
                                + ", max alive level " + maxAliveLevel + ")");
                    }
                }
                Thread.sleep(1000);
            }
        }
        finally
        {
            client.close();
        }
    }
}
