/*
 * Adds a volume limit and a counter to LruMap. Nothing here compares currentVolume with maxVolume
 * or changes the count; both are the owner's work.
 */
package com.melvatro.util;

/**
 * LRU map bounded by the number of entries and by a data volume. The map keeps the limit and the
 * running volume; the owner adds the sizes of what it stores, subtracts them in
 * {@link #onPurge(Object, Object)} and calls {@link #removeEldest()} while the volume is over the
 * limit.
 */
public class SizeBoundedCache extends LruMap
{
    /**
     * Volume limit, -1 when the volume is not tracked.
     */
    protected long maxVolume;
    protected long currentVolume;

    public SizeBoundedCache(int maxSize, long maxVolume)
    {
        super(maxSize);
        this.maxVolume = maxVolume;
    }

    /**
     * Overwrites the running total rather than adding to it; passing 0 restarts the count.
     */
    public void setCurrentVolume(long volume)
    {
        this.currentVolume = volume;
    }
}
