package com.melvatro.html.doc.bidi;

import java.util.Arrays;

/**
 * Chained hash map from int keys to int values. A missing key reads as 0, so get cannot tell an
 * absent key from a stored 0. It is not synchronized.
 */
public class IntIntHashMap
{

	private Entry[] table;


	private int size;


	private int threshold;


	private float loadFactor;


	public IntIntHashMap( int initialCapacity, float loadFactor )
	{
		if ( (initialCapacity <= 0) || (loadFactor <= 0.0) )
		{
			throw new IllegalArgumentException();
		}
		this.loadFactor = loadFactor;
		table = new Entry[initialCapacity];
		// For example, capacity 101 with load factor 0.75 gives a threshold of 75.
		threshold = (int) (initialCapacity * loadFactor);
	}


	public IntIntHashMap( int initialCapacity )
	{
		this( initialCapacity, 0.75f );
	}


	public IntIntHashMap()
	{
		this( 101, 0.75f );
	}


	public int size()
	{
		return size;
	}


	public boolean isEmpty()
	{
		return size == 0;
	}


	/**
	 * Tests if some key maps into the specified value in this table. This
	 * operation is more expensive than the <code>containsKey</code>
	 * method.
	 * 
	 * @param value
	 *           a value to search for.
	 * @return <code>true</code> if and only if some key maps to the
	 *         <code>value</code> argument in this table;
	 *         <code>false</code> otherwise.
	 */
	public boolean containsValue( int value )
	{
		Entry[] tab = table;

		for ( int i = tab.length ; i-- > 0 ; )
		{
			for ( Entry e = tab[i] ; e != null ; e = e.next )
			{
				if ( e.value == value )
				{
					return true;
				}
			}
		}

		return false;
	}


	/**
	 * Tests if the specified value is a key in this table.
	 * 
	 * @param key
	 *           possible key.
	 * @return <code>true</code> if and only if the specified value
	 * 	is a key in this table; <code>false</code> otherwise.
	 */
	public boolean containsKey( int key )
	{
		Entry[] tab = table;
		int hash = key;
		// The key is its own hash. The sign bit is masked off so that negative keys still give a
		// non-negative bucket index.
		int index = ( hash & 0x7FFFFFFF ) % tab.length;

		for ( Entry e = tab[index] ; e != null ; e = e.next )
		{
			if ( (e.hash == hash) && (e.key == key) )
			{
				return true;
			}
		}

		return false;
	}


	/**
	 * Returns the value to which the specified key is mapped in this
	 * table.
	 * @param key
	 *           a key in the table.
	 * @return the value to which the key is mapped in this table;
	 * 	<code>0</code> if the key is not mapped to any value in
	 *         this table.
	 */
	public int get( int key )
	{
		Entry[] tab = table;

		int hash = key;
		int index = ( hash & 0x7FFFFFFF ) % tab.length;
		for ( Entry e = tab[index] ; e != null ; e = e.next )
		{
			if ( (e.hash == hash) && (e.key == key) )
			{
				return e.value;
			}
		}

		return 0;
	}

	/**
	 * Increases the capacity of and internally reorganizes this table, in
	 * order to accommodate and access its entries more efficiently.  This
	 * method is called automatically when the number of keys in the table
	 * reaches the threshold given by its capacity and load factor.
	 */
	protected void rehash()
	{
		int oldCapacity = table.length;
		Entry[] oldTable = table;

		// The capacity grows as 2n+1, for example 101, 203, 407. Entries are relinked into the new
		// table rather than copied.
		int newCapacity = oldCapacity * 2 + 1;


		Entry[] newTable = new Entry[newCapacity];

		threshold = (int) (newCapacity * loadFactor);
		table = newTable;



		for ( int i = oldCapacity ; i-- > 0 ; )
		{
			for ( Entry old = oldTable[i] ; old != null ; )
			{
				Entry e = old;
				old = old.next;

				// Each entry is re-bucketed against the new length, because index = hash mod
				// capacity changes when the capacity changes.
				int index = ( e.hash & 0x7FFFFFFF ) % newCapacity;
				e.next = newTable[index];
				newTable[index] = e;
			}
		}
	}

	public int put( int key, int value )
	{
		// Replaces the value if the key is already in the table.
		Entry[] tab = table;
		int hash = key;
		int index = ( hash & 0x7FFFFFFF ) % tab.length;
		Entry e;
		for ( e = tab[index] ; e != null ; e = e.next )
		{

			if ( (e.hash == hash) && (e.key == key) )
			{
				int old = e.value;
				e.value = value;
				return old;
			}
		}

		// The check runs only for new keys, after the replace loop has failed. It uses the old
		// table's tab and index.
		if ( size >= threshold )
		{
			// Rehash the table if the threshold is exceeded
			rehash();

			// Retried after the rehash because tab and index above refer to the discarded table.
			return put( key, value );
		}

		// Creates the new entry.
		Entry entry = new Entry();

		entry.hash = hash;
		entry.key = key;
		entry.value = value;
		entry.next = tab[index];
		tab[index] = entry;
		size++;
		// A new key returns 0, the same as replacing a key whose old value was 0.
		return 0;
	}


	public int remove( int key )
	{
		Entry[] tab = table;
		int hash = key;
		int index = ( hash & 0x7FFFFFFF ) % tab.length;

		Entry e = tab[index];
		for ( Entry prev = null ; e != null ; prev = e, e = e.next )
		{
			if ( (e.hash == hash) && (e.key == key) )
			{
				if ( prev != null )
				{
					prev.next = e.next;
				}
				else
				{
					tab[index] = e.next;
				}

				size--;
				return e.value;
			}
		}

		// An absent key returns 0, the same as removing an entry whose value was 0.
		return 0;
	}

	/**
	 * Clears this table so that it contains no keys.
	 */
	public void clear()
	{
		Entry tab[] = table;
		for ( int index = tab.length ; --index >= 0 ; )
		{
			tab[index] = null;
		}
		size = 0;
	}


	public int[] sortedKeys()
	{
		int[] keys = keys();
		Arrays.sort( keys );
		return keys;
	}


	/**
	 * Walks the buckets from the last to the first, so the order follows the table layout, not
	 * insertion order. The array length equals size.
	 */
	public int[] keys()
	{

		int[] keys = new int[size];
		int j = 0;
		int i = table.length;
		Entry entry = null;

		while ( true )
		{
			if ( entry == null )
			{
				while ( (i-- > 0) && ( (entry = table[i]) == null) )
				{
					continue;
				}
			}

			if ( entry == null )
			{
				return keys;
			}

			Entry current = entry;
			entry = entry.next;
			keys[j++] = current.key;
		}
	}

	/**
	 * Returns the head key of the highest non-empty bucket, not the smallest key. An empty map
	 * returns 0, which is also a valid key.
	 */
	public int firstKey()
	{
		if ( size == 0 )
		{
			return 0;
		}

		int i = table.length;
		Entry entry = null;
		while ( (i-- > 0) && ( (entry = table[i]) == null) )
		{
			continue;
		}

		if ( entry == null )
		{
			return 0;
		}
		return entry.key;
	}

	static class Entry
	{


		int hash;


		int key;


		int value;


		Entry next;
	}

}
