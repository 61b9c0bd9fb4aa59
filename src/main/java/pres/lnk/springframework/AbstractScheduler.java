package pres.lnk.springframework;

/**
 * The backend that the instances of a clustered program share to decide which one runs a
 * scheduled task; each instance has a level, and smaller numbers rank higher.
 */
public abstract class AbstractScheduler
{
    /**
     * Defaults to 0 until setLevel is called, and 0 outranks every positive level.
     */
    private int level;

    /**
     * 返回Id是否可用
     */
    public abstract boolean check(String id);

    public abstract boolean lock(String id, long timeout);

    public abstract void relock(String id, long timeout);

    public abstract long currentTimeMillis();

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    /**
     * Without a shared store, this instance's own level is the only one known to be alive.
     */
    public int getMaxAliveLevel()
    {
        return level;
    }
}
