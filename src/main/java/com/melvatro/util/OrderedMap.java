/*
 * A Map that keeps its entries in order of their last put. A HashMap index finds each key's node,
 * and a circular doubly-linked list through a sentinel node holds the order. Every change updates
 * both structures, so they always hold the same keys. The key, value and entry views, the
 * iterator, toString, positional access and externalization all walk the list from the sentinel. A
 * shared modification counter lets iterators detect changes made behind them.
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

// a map that iterates in the order in which its entries were last put
public class OrderedMap
implements
    java.util.Map,
    Cloneable,
    Externalizable {

    /**
     * Sentinel node: head.next is the first entry and head.prev the last; the map is empty when
     * head links to itself.
     */
    private Node head;
    /**
     * Maps each key to its list Node; size() and key lookups rely on it holding exactly the linked
     * nodes.
     */
    private HashMap index;
    /**
     * Bumped by every put (including value replacement), successful removal and clear; iterators
     * compare it with their snapshot to fail fast.
     */
    private transient long modCount = 0;

    /**
     * Iterator modes that choose what next() returns; they must stay below FLAG_MASK.
     */
    private static final int KEYS = 0x0;
    private static final int VALUES = 0x1;
    private static final int ENTRIES = 0x2;

    // set on an iterator until next() has been called
    private static final int FLAG_MASK = 0x80000000;

    /**
     * A self-linked node with null key and value, so linking code never meets a null neighbour.
     */
    private static final Node createSentinel() {
        Node head = new Node(null, null);
        head.prev = head;
        head.next = head;
        return head;
    }

    public OrderedMap() {
        head = createSentinel();
        index = new HashMap();
    }

    /**
     * The capacity arguments only size the backing HashMap index.
     */
    public OrderedMap(int initialCapacity) {
        head = createSentinel();
        index = new HashMap(initialCapacity);
    }

    public OrderedMap(int initialCapacity, float loadFactor) {
        head = createSentinel();
        index = new HashMap(initialCapacity, loadFactor);
    }

    /**
     * Splices the node out but leaves its own next/prev and the index untouched; callers update
     * the index themselves.
     */
    private void unlink(Node node) {
        node.next.prev = node.prev;
        node.prev.next = node.next;
    }

    /**
     * Inserts just before the sentinel, i.e. at the tail; from empty, linking A gives head.next ==
     * A and head.prev == A.
     */
    private void linkLast(Node node) {
        node.next = head;
        node.prev = head.prev;
        head.prev.next = node;
        head.prev = node;
    }

    /**
     * Size comes from the index while isEmpty uses the list; the two agree only because every
     * mutation updates both.
     */
    public int size() {
        return index.size();
    }


    public boolean isEmpty() {
        return head.next == head;
    }

    public boolean containsKey(Object key) {
        return index.containsKey(key);
    }


    /**
     * Linear scan in list order, with null handled separately so equals is never called on null.
     */
    public boolean containsValue(Object value) {
        if (value == null) {
            for (Node node = head.next; node != head; node = node.next) {
                if (node.getValue() == null)
                    return true;
            }
        } else {
            for (Node node = head.next; node != head; node = node.next) {
                if (value.equals(node.getValue()))
                    return true;
            }
        }
        return false;
    }

    public Object get(Object key) {
        Node node = (Node)index.get(key);
        if (node == null)
            return null;
        return node.getValue();
    }

    /**
     * Returns null when empty, whereas firstKey/firstValue then return the sentinel's null key and
     * value, which cannot be told apart from a real null key or value.
     */
    public Entry firstEntry() {
        return isEmpty() ? null : head.next;
    }

    public Object firstKey() {
        return head.next.getKey();
    }

    public Object firstValue() {
        return head.next.getValue();
    }

    public Entry lastEntry() {
        return isEmpty() ? null : head.prev;
    }

    public Object lastKey() {
        return head.prev.getKey();
    }

    public Object lastValue() {
        return head.prev.getValue();
    }

    /**
     * An existing key is unlinked and relinked at the tail, so order follows the last put: put a,
     * put b, put a yields b, a. The node keeps its first key object; only the value is replaced,
     * and the old value (or null) is returned.
     */
    public Object put(Object key, Object value) {
        modCount++;

        Object oldValue = null;
        Node node = (Node) index.get(key);
        if (node != null) {
            unlink(node);
            oldValue = node.setValue(value);
        } else {
            node = new Node(key, value);
            index.put(key, node);
        }
        // put the node at the end
        linkLast(node);
        return oldValue;
    }


    public Object remove(Object key) {
        Node n = removeNode(key);
        return (n == null ? null : n.getValue());
    }


    /**
     * modCount changes only when the key was present, so removing an absent key leaves open
     * iterators valid.
     */
    private Node removeNode(Object key) {
        Node node = (Node)index.remove(key);
        if (node == null)
            return null;

        modCount++;
        unlink(node);
        return node;
    }


    /**
     * Copies in the source map's iteration order; each entry goes through put, so keys already
     * present move to the tail.
     */
    public final void putAll(Map map) {
        Iterator entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Entry entry = (Entry)entries.next();
            put(entry.getKey(), entry.getValue());
        }
    }


    /**
     * Resetting the sentinel links drops the whole list at once; old nodes become unreachable
     * together with the cleared index.
     */
    public void clear() {
        modCount++;
        //reinitialize
        index.clear();
        head.next = head;
        head.prev = head;
    }


    /**
     * Compares entry sets, so order is ignored and the map equals any Map with the same mappings.
     */
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        if (!(obj instanceof Map)) return false;
        return entrySet().equals(((Map)obj).entrySet());
    }


    /**
     * Sum of Node hash codes through AbstractSet, matching equals and the Map contract.
     */
    public int hashCode() {
        return entrySet().hashCode();
    }


    /**
     * Produces e.g. [a=1,b=2]; the comma is written only when another node follows.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append('[');
        for (Node node = head.next; node != head; node = node.next) {
            buf.append(node.getKey()).append('=');
            buf.append(node.getValue());
            if (node.next != head)
                buf.append(',');
        }
        buf.append(']');
        return buf.toString();
    }

    /**
     * Live view: removals go through removeNode, and AbstractSet's bulk operations reach the map
     * through the iterator.
     */
    public Set keySet() {
        return new AbstractSet() {

            public Iterator iterator() {
                return new OrderedIterator(KEYS);
            }

            public boolean remove(Object obj) {
                return null != removeNode(obj);
            }

            public void clear() {
                OrderedMap.this.clear();
            }

            public int size() {
                return OrderedMap.this.size();
            }

            public boolean isEmpty() {
                return OrderedMap.this.isEmpty();
            }

            public boolean contains(Object obj) {
                return containsKey(obj);
            }
        };
    }

    /**
     * remove drops only the first node in list order whose value matches.
     */
    public Collection values() {
        return new AbstractCollection() {
            public Iterator iterator() {
                return new OrderedIterator(VALUES);
            }

            public boolean remove(Object obj) {
                if (obj == null) {
                    for (Node node = head.next; node != head; node = node.next) {
                        if (node.getValue() == null) {
                            removeNode(node.getKey());
                            return true;
                        }
                    }
                } else {
                    for (Node node = head.next; node != head; node = node.next) {
                        if (obj.equals(node.getValue())) {
                            removeNode(node.getKey());
                            return true;
                        }
                    }
                }
                return false;
            }

            public void clear() {
                OrderedMap.this.clear();
            }

            public int size() {
                return OrderedMap.this.size();
            }

            public boolean isEmpty() {
                return OrderedMap.this.isEmpty();
            }

            public boolean contains(Object obj) {
                return containsValue(obj);
            }
        };
    }

    public Set entrySet() {
        return new AbstractSet() {
            // Matches only when the key's node has an equal key and value, so contains and remove
            // ignore entries whose value differs.
            private Node findNode(Object obj) {
                if (obj == null)
                    return null;

                if (!(obj instanceof Map.Entry))
                    return null;

                Map.Entry entry = (Map.Entry)obj;
                Node node = (Node)index.get(entry.getKey());
                if (node != null && node.equals(entry))
                    return node;
            
                return null;
            }

            public Iterator iterator() {
                return new OrderedIterator(ENTRIES);
            }

            public boolean remove(Object obj) {
                Node node = findNode(obj);
                if (node == null)
                    return false;
                return removeNode(node.getKey()) != null;
            }

            public void clear() {
                OrderedMap.this.clear();
            }

            public int size() {
                return OrderedMap.this.size();
            }

            public boolean isEmpty() {
                return OrderedMap.this.isEmpty();
            }

            public boolean contains(Object obj) {
                return findNode(obj) != null;
            }
        };
    }


    /**
     * super.clone copies the references to head and index, so both are replaced before putAll to
     * keep the copy's list separate; keys and values themselves are shared.
     */
    public Object clone() throws CloneNotSupportedException {
        OrderedMap copy = (OrderedMap)super.clone();
        copy.head = createSentinel();
        copy.index = new HashMap();
        copy.putAll(this);
        return copy;
    }

    /**
     * Walks forward at most position steps, stopping early at the tail, then returns node.next.
     * Position 0 returns head.next. With two entries, position 2 stops on the second node, whose
     * next is head, and throws "2 >= 2"; an empty map throws "0 >= 0".
     */
    private Entry nodeAt(int position) {
        int count;
        Node node = head;
        if (position < 0) {
            throw new ArrayIndexOutOfBoundsException(position + " < 0");
        }
        count = -1;
        while (count < (position-1) && node.next != head) {
            count++;
            node = node.next;
        }
        if (node.next == head) {
            throw new ArrayIndexOutOfBoundsException(position + " >= " + (count+1));
        }
        return node.next;
    }


    public Object keyAt(int position) {
        return nodeAt(position).getKey();
    }


    public Object valueAt(int position) {
        return nodeAt(position).getValue();
    }


    /**
     * Counts predecessors back to the sentinel, so the cost grows with the position; the key must
     * be present, or index.get returns null and node.prev throws NullPointerException.
     */
    public int position(Object key) {
        Node node = (Node)index.get(key);
        int position = 0;
        while (node.prev != head) {
            position++;
            node = node.prev;
        }
        return position;
    }


    public Iterator keyIterator() {
        return keySet().iterator();
    }


    public int indexOf(Object key) {
        return position(key);
    }


    /**
     * A snapshot, not a live view: later map changes do not show in it, and it cannot itself be
     * modified.
     */
    public List keyList() {
        List targetList = new ArrayList(size());
        Iterator keyIterator = keySet().iterator();
        while(keyIterator.hasNext()) {
            targetList.add(keyIterator.next());
        }
        return Collections.unmodifiableList(targetList);
    }


    /**
     * keyAt walks the list and throws for an out-of-range position before remove runs.
     */
    public Object removeAt(int position) {
        return remove(keyAt(position));
    }


    /**
     * Fail-fast cursor that starts at the sentinel; current is the node last returned.
     */
    private class OrderedIterator implements Iterator {
        private int flags;
        private Node current = OrderedMap.this.head;
        private transient long expectedModCount = modCount;
        
        public OrderedIterator(int flags){
            // The high bit marks "next() not yet called"; the mode sits in the low bits.
            this.flags = flags | FLAG_MASK;
        }

        public boolean hasNext() {
            return current.next != OrderedMap.this.head;
        }

        public Object next() {
            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }

            if (current.next == OrderedMap.this.head) {
                throw new NoSuchElementException();
            }

            // The flag must be cleared before the switch so flags equals one of the mode
            // constants.
            flags &= ~FLAG_MASK;
            current = current.next;            

            switch (flags) {

                case KEYS :
                    return current.getKey();
                case VALUES :
                    return current.getValue();
                case ENTRIES :
                    // The node itself is returned, so setValue on it writes straight into the map
                    // without changing modCount.
                    return current; // can be a Map.Entry
                default :
                    return current;
            }
        }

        /**
         * removeNode bumps modCount, so the matching expectedModCount++ keeps this iterator
         * usable. current still links to its old successor because unlink does not clear its
         * pointers, so iteration continues. Setting the flag blocks a second remove before the
         * next next().
         */
        public void remove() {
            if ((flags & FLAG_MASK) != 0) {
                throw new IllegalStateException("remove() must follow next()");
            }

            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }

            removeNode(current.getKey());

            expectedModCount++;
            flags |= FLAG_MASK;
        }
    }

    /**
     * The key is final, and only the value changes; hashCode and equals follow the Map.Entry
     * contract, so nodes compare equal to entries from other maps.
     */
    private static class Node implements Map.Entry {

        private final Object key;
        private Object value;
        Node next = null, prev = null;

        public Node(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        public Object getKey() {
            return key;
        }

    
        public Object getValue() {
            return value;
        }

        public Object setValue(Object newValue) {
            Object oldValue = value;
            value = newValue;
            return oldValue;
        }
    
        public int hashCode() {
            return (getKey() == null ? 0 : getKey().hashCode()) ^
                (getValue() == null ? 0 : getValue().hashCode());
        }

        public boolean equals(Object obj) {
            if (obj == null) return false;
            if (obj == this) return true;
            if (!(obj instanceof Map.Entry)) return false;
            Map.Entry entry = (Map.Entry)obj;
            return (getKey() == null
                        ? entry.getKey() == null 
                        : getKey().equals(entry.getKey())) &&
                    (getValue() == null
                        ? entry.getValue() == null 
                        : getValue().equals(entry.getValue()));
        }

        public String toString() {
            return "["+ getKey() + "=" + getValue() + "]";
        }
    }

    /**
     * Externalization runs the public no-arg constructor first, so head and index exist; pairs are
     * re-put in stream order, which rebuilds the written order.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int size = in.readInt();
        int count = 0;
        while (count < size) {
            put(in.readObject(), in.readObject());
            count++;
        }
    }


    /**
     * Layout is an int count followed by alternating key and value objects in list order;
     * readExternal must read exactly this.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(size());
        for (Node node = head.next; node != head; node = node.next) {
            out.writeObject(node.getKey());
            out.writeObject(node.getValue());
        }
    }

    /**
     * Fixed serialization version of this class.
     */
    private static final long serialVersionUID = 3380552487888102930L;

}
