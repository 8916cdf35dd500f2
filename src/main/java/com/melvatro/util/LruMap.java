package com.melvatro.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;

/**
 * Map with maximum capacity, removing the least recently used entries as required.
 * 
 */
public class LruMap extends OrderedHashMap implements Externalizable
{

    private int maxSize = 0;

    public LruMap()
    {
        this(100);
    }

    public LruMap(int maxSize)
    {
        super(maxSize);
        this.maxSize = maxSize;
    }

    /**
     * Moves a hit to the end, so the first entry is always the least recently used. The
     * containsKey check stops a miss from inserting a null entry and still moves keys that map to
     * null.
     */
    public Object get(Object key)
    {
        if (!containsKey(key))
        {
            return null;
        }
        // remove the value from it's current position
        Object value = remove(key);
        // re-put to insert it at it's correct location
        super.put(key, value);
        return value;
    }

    public Object put(Object key, Object value)
    {
        // Eviction only happens for a new key, since replacing a value does not grow the map.
        if (size() >= maxSize && !containsKey(key))
        {
            removeEldest();
        }
        return super.put(key, value);
    }

    /**
     * Removes the eldest entry and passes it to {@link #onPurge}. Values that are {@link Base} instances and are not
     * evictable are moved to the end of the order instead.
     */
    protected void removeEldest()
    {
        // Runs size() passes. A pass whose first value is a non-evictable Base moves that entry to
        // the end. Only the last pass decides: if it moved an entry, nothing is evicted.
        Object thekey = null;
        Object thevalue = null;
        int index = size();
        do
        {
            index--;

            thekey = firstKey();
            // An empty map yields the sentinel's null key. A real null first key stops eviction
            // the same way.
            if (thekey == null)
            {
                return;
            }
            // The superclass get leaves the entry where it is.
            thevalue = super.get(thekey); // the superclass version does not move the entry

            if (thevalue instanceof Base)
            {
                if (!((Base) thevalue).isEnabled())
                {
                    // Moves the entry to the end through the superclass put, which cannot trigger
                    // another eviction.
                    super.put(thekey, remove(thekey));
                    thevalue = null;
                }
            }
        } while (index > 0);

        if (thevalue == null)
        {
            return;
        }
        remove(thekey);
        onPurge(thekey, thevalue);
    }

    /**
     * Called after the eldest entry has been evicted. Subclasses may override it to be notified of evictions.
     * <P>
     * This method is not invoked by {@link #remove}, {@link #clear()} nor any other method.
     */
    protected void onPurge(Object key, Object value)
    {
        // do nothing
    }

    private static final long serialVersionUID2 = 2197433140769957051L;

    /**
     * maxSize comes first, matching writeExternal. The entries go through this class's put, so the
     * limit applies while reading.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        maxSize = input.readInt();
        for (int i = input.readInt(); i > 0; i--)
        {
            put(input.readObject(), input.readObject());
        }
    }

    public void writeExternal(ObjectOutput output) throws IOException
    {
        output.writeInt(maxSize);
        output.writeInt(size());
        Object keyItem, valueItem;

        for (Iterator it = keySet().iterator(); it.hasNext();)
        {
            keyItem = it.next();
            // The superclass get avoids reordering during iteration, which would make the iterator
            // throw ConcurrentModificationException.
            valueItem = super.get(keyItem);
            output.writeObject(keyItem);
            output.writeObject(valueItem);
        }
    }

    /**
     * Maximal number of elements to hold in this LRU Map
     */
    public int getMaxSize()
    {
        return maxSize;
    }

    /**
     * Reinitializes this LRU Map to given maxSize
     * 
     * @param maxSize maximal number of elements to hold inside
     */
    public void setMaxSize(int maxSize)
    {
        // we have just to drop eldest elements if we are reducing size of this map
        this.maxSize = maxSize;
        while (size() > maxSize)
        {
            int before = size();
            removeEldest();
            if (size() == before)
            {
                break;
            }
        }
    }
}
