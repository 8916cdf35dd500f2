/*
 * Keeps a map whose iteration order is the order of the most recent put. A HashMap from key to
 * Node gives direct lookup, and each Node is also a link in a circular doubly linked list that
 * starts and ends at a sentinel header. put unlinks an existing node and relinks it at the tail,
 * so putting a key again moves it to the end, while removal drops the node from both the index and
 * the list. The key, value and entry views are live and share one iterator class, which walks the
 * list and checks a counter that every put, successful removal and clear increments. Positional
 * access walks the list from the head, so its cost grows with the position.
 */
package com.melvatro.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * 
 * A {@link java.util.Map} backed by a {@link java.util.HashMap} that keeps its elements in the order in which they were
 * last put. NOT thread safe.
 * 
 */
public class OrderedHashMap implements Map, Cloneable, Externalizable
{

    /**
     * Sentinel of the circular list: header.next is the first entry and header.prev the last, and
     * in an empty map both point back to header itself.
     */
    private Node header;
    /**
     * Maps each key to its Node; every node held here is also linked in the list, so the index
     * size is the map size.
     */
    private HashMap index;

    // note: modCount lets the iterators detect modifications made outside of them and
    // throw ConcurrentModificationException
    private transient long modCount = 0;

    /**
     * Selects what OrderedHashMapIterator.next returns: the key, the value, or the Node itself as
     * a Map.Entry.
     */
    private static final int KEY_KIND = 0;
    private static final int VALUE_KIND = 1;
    private static final int ENTRY_KIND = 2;

    /**
     * Sign bit OR-ed into an iterator's kind while remove() is not allowed; it cannot clash with
     * the kind values 0 to 2.
     */
    private static final int REMOVED_FLAG = 0x80000000;

    /** Create a new sentinel node. */
    private static final Node createSentinel()
    {
        // Linking the sentinel to itself on both sides lets unlink and linkLast work without null
        // checks at the ends of the list.
        Node s = new Node(null, null);
        s.prev = s;
        s.next = s;
        return s;
    }

    public OrderedHashMap()
    {
        header = createSentinel();
        index = new HashMap();
    }

    public OrderedHashMap(int initialCapacity)
    {
        header = createSentinel();
        // The capacity only sizes the hash index; the list grows one node at a time.
        index = new HashMap(initialCapacity);
    }

    public OrderedHashMap(int initialCapacity, float loadFactor)
    {
        header = createSentinel();
        index = new HashMap(initialCapacity, loadFactor);
    }

    public OrderedHashMap(Map map)
    {
        // Entries are appended in the iteration order of the given map, each through put.
        this();
        putAll(map);
    }

    private void unlink(Node n)
    {
        // Splices n out of the list; n keeps its own next and prev, which linkLast overwrites when
        // the node is relinked.
        n.next.prev = n.prev;
        n.prev.next = n.next;
    }

    private void linkLast(Node n)
    {
        // Inserts n between the current last node and the header, making it the new tail; n must
        // not be linked already, or the list breaks.
        n.next = header;
        n.prev = header.prev;
        header.prev.next = n;
        header.prev = n;
    }

    public int size()
    {
        return index.size();
    }

    public boolean isEmpty()
    {
        // Tests the list rather than the index; the two agree because every change updates both.
        return header.next == header;
    }

    public boolean containsKey(Object key)
    {
        return index.containsKey(key);
    }

    public boolean containsValue(Object value)
    {
        if (value == null)
        {
            // Null is matched by identity in a separate loop so that equals is never called on
            // null; both loops stop at the first match in list order.
            for (Node n = header.next; n != header; n = n.next)
            {
                if (n.getValue() == null)
                {
                    return true;
                }
            }
        } else
        {
            for (Node n = header.next; n != header; n = n.next)
            {
                if (value.equals(n.getValue()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public Object get(Object key)
    {
        // Lookup only: unlike put, this leaves the order unchanged. A null result means either a
        // missing key or a key mapped to null.
        Node n = (Node) index.get(key);

        if (n == null)
        {
            return null;
        }

        return n.getValue();
    }

    public Map.Entry firstEntry()
    {
        return isEmpty() ? null : (Map.Entry) header.next;
    }

    public Object firstKey()
    {
        // No emptiness check: on an empty map header.next is the sentinel, whose key is null, so
        // null stands for both an empty map and a null first key.
        return ((Map.Entry) header.next).getKey();
    }

    public Object firstValue()
    {
        return ((Map.Entry) header.next).getValue();
    }

    public Map.Entry lastEntry()
    {
        return isEmpty() ? null : (Map.Entry) header.prev;
    }

    public Object lastKey()
    {
        // As with firstKey, an empty map yields the sentinel's null key.
        return ((Map.Entry) header.prev).getKey();
    }

    public Object lastValue()
    {
        return ((Map.Entry) header.prev).getValue();
    }

    public Object put(Object key, Object value)
    {
        // Counted even when only the value of an existing key changes, because the entry still
        // moves to the tail. Example: put a, put b, put a again leaves the order b, a and returns
        // a's old value; a new key returns null.
        modCount++;

        Object result = null;
        Node n = (Node) index.get(key);
        if (n != null)
        {
            unlink(n);
            result = n.setValue(value);
        } else
        {
            n = new Node(key, value);
            index.put(key, n);
        }

        // Both branches end here: a new node, or an existing node just unlinked, is appended at
        // the tail.
        linkLast(n);

        return result;
    }

    public Object remove(Object key)
    {
        Node n = removeNode(key);
        return n == null ? null : n.getValue();
    }

    private Node removeNode(Object key)
    {
        // The index is checked first; a missing key returns null without incrementing modCount, so
        // a failed removal does not invalidate open iterators.
        Node n = (Node) index.remove(key);

        if (n == null)
        {
            return null;
        }

        modCount++;
        unlink(n);
        return n;
    }

    public final void putAll(Map t)
    {
        for (Iterator i = t.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry) i.next();
            // Each entry goes through put, so a subclass that overrides put, such as LruMap,
            // applies its own rules to every copied entry.
            put(e.getKey(), e.getValue());
        }
    }

    public void clear()
    {
        modCount++;
        index.clear();
        // Resetting the sentinel's links drops all nodes at once; an open iterator still holds
        // stale nodes, but the modCount change makes its next call throw.
        header.next = header.prev = header;
    }

    public boolean equals(Object o)
    {
        if (o == null)
        {
            return false;
        }
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof Map))
        {
            return false;
        }
        Map t = (Map) o;
        // Compares entry sets, which ignores order, so this map equals any Map with the same
        // mappings; hashCode also uses the entry set, keeping the two consistent.
        return entrySet().equals(t.entrySet());
    }

    public int hashCode()
    {
        return entrySet().hashCode();
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        // Output follows list order, for example [a=1,b=2], with no comma after the last entry.
        for (Node n = header.next; n != header; n = n.next)
        {
            sb.append(n.getKey()).append('=').append(n.getValue());

            if (n.next != header)
            {
                sb.append(',');
            }
        }
        sb.append(']');
        return sb.toString();
    }

    /** Implementation of an Iterator over the keys, values or entries of an OrderedHashMap.
     */
    private class OrderedHashMapIterator implements Iterator
    {

        /** Kind of iterator (key, value or entry), combined with the removed flag. */
        private int kind;

        /**
         * The entry returned last; the header before the first call to next().
         */
        private Node lastReturned = header;

        /**
         * Snapshot of the map's counter; any change not made through this iterator makes them
         * differ.
         */
        private transient long expectedModCount = modCount;

        public OrderedHashMapIterator(int kind)
        {
            // Starts with the removed flag set, so calling remove before the first next throws
            // IllegalStateException.
            this.kind = kind | REMOVED_FLAG;
        }

        /** Return true if there is a next object to field. */
        public boolean hasNext()
        {
            return lastReturned.next != header;
        }

        /** The Object to return the next time next is called. */
        public Object next()
        {
            if (modCount != expectedModCount)
            {
                throw new ConcurrentModificationException();
            }
            if (lastReturned.next == header)
            {
                throw new NoSuchElementException();
            }
            // Clearing the flag allows one remove for this element; the switch below then sees
            // only the kind value.
            kind &= ~REMOVED_FLAG;
            lastReturned = lastReturned.next;
            switch (kind)
            {
                case KEY_KIND :
                    return lastReturned.getKey();

                case VALUE_KIND :
                    return lastReturned.getValue();

                default :
                    // Entry kind returns the live Node, so setValue on it writes through to the
                    // map without moving the entry.
                    return lastReturned;
            }
        }

        /** Remove the object returned by the call to next(); */
        public void remove()
        {
            // Enforces one remove per next: the flag is set again after each removal.
            if ((kind & REMOVED_FLAG) != 0)
            {
                throw new IllegalStateException("remove() must follow next()");
            }
            if (modCount != expectedModCount)
            {
                throw new ConcurrentModificationException();
            }
            // The unlinked node keeps its next pointer, so hasNext and the following next still
            // reach the right successor.
            OrderedHashMap.this.removeNode(lastReturned.getKey());

            // removeNode incremented modCount once, so the expected count is raised to match and
            // this iterator stays valid.
            expectedModCount++;
            kind |= REMOVED_FLAG;
        }

    }

    /**
     * Map entry that is also a node of the doubly linked list kept in 'header'.
     */
    private static class Node implements Entry
    {

        /** The key of this entry. */
        private final Object key;

        /** The value of this entry. */
        private Object value;

        /**
         * Changed only by OrderedHashMap's unlink and linkLast; a node that has been unlinked
         * keeps its last neighbours.
         */
        Node next = null;
        Node prev = null;

        /**
         * Creates new entry.
         */
        public Node(Object k, Object v)
        {
            key = k;
            value = v;
        }

        public Object getKey()
        {
            return key;
        }

        public Object getValue()
        {
            return value;
        }

        /**
         * Replaces the value with the specified value.
         * 
         * @param newValue new value to be stored in this entry
         * @return the old value
         */
        public Object setValue(Object newValue)
        {
            Object oldValue = value;
            value = newValue;
            return oldValue;
        }

        public int hashCode()
        {
            // Follows the Map.Entry contract: key hash XOR value hash, with 0 for null, so a Node
            // can equal and hash like any other Map.Entry.
            return (getKey() == null ? 0 : getKey().hashCode()) ^ (getValue() == null ? 0 : getValue().hashCode());
        }

        public boolean equals(Object o)
        {
            if (o == null)
            {
                return false;
            }
            if (o == this)
            {
                return true;
            }
            if (!(o instanceof Map.Entry))
                return false;
            Map.Entry e;
            e = (Map.Entry) o;
            return (getKey() == null ? e.getKey() == null : getKey().equals(e.getKey()))
                    && (getValue() == null ? e.getValue() == null : getValue().equals(e.getValue()));
        }

        public String toString()
        {
            return new StringBuilder().append('[').append(getKey()).append('=').append(getValue()).append(']').toString();
        }

    }

    public Set keySet()
    {
        // Live view: removal through it or its iterator goes to removeNode and updates both the
        // index and the list.
        return new AbstractSet()
        {
            public Iterator iterator()
            {
                return new OrderedHashMapIterator(KEY_KIND);
            }

            public boolean remove(Object o)
            {
                // Returns true only if the key was present.
                return OrderedHashMap.this.removeNode(o) != null;
            }

            public void clear()
            {
                OrderedHashMap.this.clear();
            }

            public int size()
            {
                return OrderedHashMap.this.size();
            }

            public boolean isEmpty()
            {
                return OrderedHashMap.this.isEmpty();
            }

            public boolean contains(Object k)
            {
                return OrderedHashMap.this.containsKey(k);
            }

        };
    }

    public Collection values()
    {
        return new AbstractCollection()
        {
            public Iterator iterator()
            {
                return new OrderedHashMapIterator(VALUE_KIND);
            }

            public boolean remove(Object v)
            {
                // Removes only the first match in list order; example: with a=1 and b=1, removing
                // 1 drops a and keeps b.
                if (v == null)
                {
                    for (Node n = header.next; n != header; n = n.next)
                    {
                        if (n.getValue() == null)
                        {
                            removeNode(n.getKey());
                            return true;
                        }
                    }
                } else
                {
                    for (Node n = header.next; n != header; n = n.next)
                    {
                        if (v.equals(n.getValue()))
                        {
                            removeNode(n.getKey());
                            return true;
                        }
                    }
                }
                return false;
            }

            public void clear()
            {
                OrderedHashMap.this.clear();
            }

            public int size()
            {
                return OrderedHashMap.this.size();
            }

            public boolean isEmpty()
            {
                return OrderedHashMap.this.isEmpty();
            }

            public boolean contains(Object v)
            {
                return OrderedHashMap.this.containsValue(v);
            }

        };
    }

    public Set entrySet()
    {
        return new AbstractSet()
        {
            private Node findEntry(Object o)
            {
                // Matches only when the key is present and the stored value equals the given
                // entry's value, so contains and remove reject an entry whose key matches but
                // whose value differs.
                if (o == null)
                {
                    return null;
                }
                if (!(o instanceof Map.Entry))
                {
                    return null;
                }
                Map.Entry e = (Map.Entry) o;
                Node n = (Node) index.get(e.getKey());
                if (n != null && n.equals(e))
                {
                    return n;
                }
                return null;
            }

            public Iterator iterator()
            {
                return new OrderedHashMapIterator(ENTRY_KIND);
            }

            public boolean remove(Object o)
            {
                Node n = findEntry(o);
                if (n == null)
                {
                    return false;
                }
                return OrderedHashMap.this.removeNode(n.getKey()) != null;
            }

            public void clear()
            {
                OrderedHashMap.this.clear();
            }

            public int size()
            {
                return OrderedHashMap.this.size();
            }

            public boolean isEmpty()
            {
                return OrderedHashMap.this.isEmpty();
            }

            public boolean contains(Object e)
            {
                return findEntry(e) != null;
            }

        };
    }

    public Object clone() throws CloneNotSupportedException
    {
        OrderedHashMap copy;

        // super.clone copies the fields as they are, which would share header and index with this
        // map, so fresh ones are made and the entries put again in order; keys and values
        // themselves are shared.
        copy = (OrderedHashMap) super.clone();
        copy.header = createSentinel();
        copy.index = new HashMap();
        copy.putAll(this);
        return copy;
    }

    private Map.Entry entryAt(int index)
    {
        // Walks forward from the header while i counts the nodes passed. Example with a, b, c:
        // position 2 stops at b and returns c; position 3 stops at c, whose next is the header,
        // and throws "3 >= 3"; an empty map throws "0 >= 0".
        Node n = header;
        if (index < 0)
        {
            throw new ArrayIndexOutOfBoundsException(index + " < 0");
        }
        int i;
        for (i = -1; i < index - 1 && n.next != header; i++, n = n.next)
        {
        }

        if (n.next == header)
        {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + (i + 1));
        }
        return n.next;
    }

    public Object keyAt(int i)
    {
        return entryAt(i).getKey();
    }

    public Object valueAt(int i)
    {
        return entryAt(i).getValue();
    }

    public int indexOf(Object key)
    {
        Node node = (Node) index.get(key);
        int i = 0;
        // Counts predecessors by walking back to the header, so the first entry gives 0; the cost
        // grows with the position.
        for (Node n = node; n.prev != header; n = n.prev)
        {
            i++;
        }

        return i;

    }

    /** Iterator over the keys. */
    public Iterator keyIterator()
    {
        return keySet().iterator();
    }

    /** Same as indexOf(Object) */
    public int indexOfKey(Object key)
    {
        return indexOf(key);
    }

    public List keyList()
    {
        // A copy taken now: it keeps the current order and does not reflect later changes to the
        // map.
        List result = new ArrayList(size());
        for (Object key : keySet())
        {
            result.add(key);
        }
        return Collections.unmodifiableList(result);
    }

    public Object removeAt(int index)
    {
        // Finds the key by position, then removes by key; a bad position throws
        // ArrayIndexOutOfBoundsException from entryAt.
        Object key = keyAt(index);
        return remove(key);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        // Reads the count written by writeExternal, then puts each key and value pair back, which
        // rebuilds the saved order.
        for (int i = input.readInt(); i > 0; i--)
        {
            put(input.readObject(), input.readObject());
        }
    }

    public void writeExternal(ObjectOutput output) throws IOException
    {
        // Writes the size, then alternating key and value in list order, matching what
        // readExternal expects.
        output.writeInt(size());

        Node n;
        for (n = header.next; n != header; n = n.next)
        {
            output.writeObject(n.getKey());
            output.writeObject(n.getValue());
        }

    }

    private static final long serialVersionUID = 3380552487888102930L;

}
