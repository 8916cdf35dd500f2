/*
 * Maps int keys to int values in a chained hash table without boxing. The key itself is the hash,
 * and the bucket index is the key with its sign bit cleared, modulo the table length. put links
 * new entries at the head of a bucket, and once size reaches threshold it first rehashes to twice
 * the capacity plus one. get, put and remove return 0 for an absent key, so only containsKey tells
 * a stored 0 from a missing key.
 */
package com.melvatro.util;

import java.util.Arrays;

public class IntIntHashMap {

    private Entry[] table;

    private int size;

    private int threshold;

    private float loadFactor;

    public IntIntHashMap(int initialCapacity, float loadFactor) {
        // A zero capacity would make the modulo in every lookup divide by zero.
        if (initialCapacity <= 0 || loadFactor <= 0.0) {
            throw new IllegalArgumentException();
        }
        this.loadFactor = loadFactor;
        table = new Entry[initialCapacity];
        // E.g. the defaults 101 and 0.75 give a threshold of 75.
        threshold = (int) (initialCapacity * loadFactor);
    }

    public IntIntHashMap(int initialCapacity) {
        this(initialCapacity, 0.75f);
    }

    public IntIntHashMap() {
        this(101, 0.75f);
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public boolean containsValue(int value) {
        Entry tab[] = table;
        for (int i = tab.length; i-- > 0; ) {
            for (Entry e = tab[i]; e != null; e = e.next) {
                if (e.value == value) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean containsKey(int key) {
        Entry tab[] = table;
        int hash = key;
        // Clearing the sign bit keeps the index non-negative: key -1 becomes 2147483647, which
        // with 101 buckets gives index 33.
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for (Entry e = tab[index]; e != null; e = e.next) {
            if ((e.hash == hash) && (e.key == key)) {
                return true;
            }
        }
        return false;
    }

    public int get(int key) {
        Entry tab[] = table;
        int hash = key;
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for (Entry e = tab[index]; e != null; e = e.next) {
            if ((e.hash == hash) && (e.key == key)) {
                return e.value;
            }
        }
        return 0;
    }

    protected void rehash() {
        int oldCapacity = table.length;
        Entry oldMap[] = table;
        // E.g. 101 buckets become 203 and the threshold becomes 152.
        int newCapacity = (oldCapacity * 2) + 1;
        Entry newMap[] = new Entry[newCapacity];
        threshold = (int) (newCapacity * loadFactor);
        table = newMap;
        for (int i = oldCapacity; i-- > 0; ) {
            for (Entry old = oldMap[i]; old != null; ) {
                Entry e = old;
                old = old.next;

                // Existing entries are relinked at the head of their new bucket rather than
                // copied, so entries that stay together in one chain come out in reverse order.
                int index = (e.hash & 0x7FFFFFFF) % newCapacity;
                e.next = newMap[index];
                newMap[index] = e;
            }
        }
    }

    public int put(int key, int value) {
        Entry tab[] = table;
        int hash = key;
        int index = (hash & 0x7FFFFFFF) % tab.length;
        Entry e = tab[index];
        for (; e != null; e = e.next) {
            if ((e.hash == hash) && (e.key == key)) {
                int old = e.value;
                e.value = value;
                return old;
            }
        }
        // Only reached for a new key, so updating an existing key never rehashes; the recursive
        // call recomputes the index against the enlarged table.
        if (size >= threshold) {
            rehash();
            return put(key, value);
        }
        e = new Entry();
        e.hash = hash;
        e.key = key;
        e.value = value;
        e.next = tab[index];
        tab[index] = e;
        size++;
        return 0;
    }

    public int remove(int key) {
        Entry tab[] = table;
        int hash = key;
        int index = (hash & 0x7FFFFFFF) % tab.length;
        Entry e = tab[index];
        // prev trails e so a match can be unlinked from the middle of a chain, or from the bucket
        // head when prev is null.
        for (Entry prev = null; e != null; prev = e, e = e.next) {
            if ((e.hash == hash) && (e.key == key)) {
                if (prev != null) {
                    prev.next = e.next;
                } else {
                    tab[index] = e.next;
                }
                size--;
                return e.value;
            }
        }
        return 0;
    }

    public void clear() {
        Entry tab[] = table;
        for (int index = tab.length; --index >= 0; ) {
            tab[index] = null;
        }
        size = 0;
    }

    static class Entry {
        int hash;
        int key;
        int value;
        Entry next;
    }

    public int[] sortedKeys() {
        int[] result = keys();
        Arrays.sort(result);
        return result;
    }

    public int[] keys() {
        // Sized from size; the walk below visits each chained entry once, so it fills the array
        // exactly.
        int[] result = new int[size];
        int i = 0;
        Entry[] tab = table;
        int index = tab.length;
        Entry entry = null;
        // Scans buckets from the highest index down and follows each chain before looking for the
        // next non-empty bucket; it stops when no bucket is left.
        while (true) {
            if (entry == null) {
                while (index-- > 0) {
                    if ((entry = tab[index]) != null) {
                        break;
                    }
                }
            }
            if (entry == null) {
                break;
            }
            Entry current = entry;
            entry = current.next;
            result[i++] = current.key;
        }
        return result;
    }

    public int firstKey() {
        if (size == 0) {
            return 0;
        }
        Entry[] tab = table;
        int index = tab.length;
        Entry entry = null;
        while (index-- > 0) {
            if ((entry = tab[index]) != null) {
                break;
            }
        }
        // This is the head key of the highest-index non-empty bucket, not the smallest key; the 0
        // returned for an empty map cannot be told apart from a real key 0.
        return entry == null ? 0 : entry.key;
    }
}
