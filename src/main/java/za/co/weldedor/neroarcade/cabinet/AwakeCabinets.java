package za.co.weldedor.neroarcade.cabinet;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.IntSupplier;

import za.co.weldedor.neroarcade.runtime.Budgets;

/**
 * Server-side cap on how many cabinets may be awake at once. A request beyond the cap
 * is queued, and queued keys are promoted in order as awake ones are released.
 */
public final class AwakeCabinets
{
    /** What a session request resolves to. */
    public enum Grant { AWAKE, QUEUED }

    /** The process-wide registry the server consults. */
    public static final AwakeCabinets SERVER = new AwakeCabinets(Budgets::maxAwakeCabinets);

    private final IntSupplier cap;
    private final Set<Object> awake = new LinkedHashSet<>();
    private final Deque<Object> queue = new ArrayDeque<>();

    /**
     * @param cap the live ceiling, re-read on every call; anything below one counts as one.
     */
    public AwakeCabinets(IntSupplier cap)
    {
        this.cap = cap;
    }

    /** Asks for a session. Re-requesting from the queue keeps your place. */
    public Grant request(Object key)
    {
        if (awake.contains(key)) return Grant.AWAKE;
        if (queue.contains(key)) return Grant.QUEUED;
        if (awake.size() < Math.max(1, cap.getAsInt()))
        {
            awake.add(key);
            return Grant.AWAKE;
        }
        queue.addLast(key);
        return Grant.QUEUED;
    }

    /**
     * Ends the session or leaves the queue. Promotes waiters only if this key was
     * actually awake.
     */
    public void release(Object key)
    {
        boolean freed = awake.remove(key);
        queue.remove(key);
        if (freed) promote();
    }

    public boolean isAwake(Object key)
    {
        return awake.contains(key);
    }

    /**
     * @return 1-based position in the queue, or 0 when {@code key} is not waiting.
     */
    public int queuePosition(Object key)
    {
        int i = 1;
        for (Object waiting : queue)
        {
            if (waiting.equals(key)) return i;
            i++;
        }
        return 0;
    }

    public int awakeCount()
    {
        return awake.size();
    }

    public int queued()
    {
        return queue.size();
    }

    /** Forgets every awake and queued key. */
    public void clear()
    {
        awake.clear();
        queue.clear();
    }

    private void promote()
    {
        while (!queue.isEmpty() && awake.size() < Math.max(1, cap.getAsInt()))
            awake.add(queue.removeFirst());
    }
}
