/*
 * Key of an indirect object: the number and generation parsed from a file, plus a separate
 * assigned pair used when the object is renumbered for output. equals and hashCode use only the
 * parsed pair, so a key keeps its place in a map after assign is called. marked is set during a
 * visit pass so that an object is loaded only once. owner points back to the cross-reference table
 * the key belongs to.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.CrossRefTable;

/**
 * Identifies an indirect object by number and generation. The assigned pair is its number in the
 * output.
 */
public final class ObjectId extends PdfObject implements Comparable {
    public CrossRefTable owner;
    public int number;
	public final int generation;
	public int assignedNumber;
	public int assignedGeneration;
	
    public boolean marked = false;

    /**
     * Set for objects created by addNewObject rather than read from a file.
     */
    public boolean fresh;

	/**
	 * The assigned pair once assignedNumber is above 0, otherwise the parsed pair.
	 */
	@Override
	public String toString() {
		if (assignedNumber > 0) {
			return assignedNumber + " " + assignedGeneration;
		} else {
			return number + " " + generation;
		}
	}

	/**
	 * Always the parsed pair.
	 */
	public String toRefString() {
	    return number + " " + generation;
	}
	
	public ObjectId(int number, int generation, CrossRefTable owner) {
		this.number = number;
		this.generation = generation;
		this.owner=owner;
	}
	/**
	 * Sets only the output pair; the parsed pair, and with it equals and hashCode, stays as it
	 * was.
	 */
	public void assign(int assignedNumber, int assignedGeneration) {
		this.assignedNumber = assignedNumber;
		this.assignedGeneration = assignedGeneration;
	}
	
    public void setMarked(boolean marked) {
        this.marked = marked;
    }

	/**
	 * The assigned pair and reader are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (! (obj instanceof ObjectId))
            return false;
		return this.number == ((ObjectId)obj).number &&
		 this.generation == ((ObjectId)obj).generation;
	}

    /**
     * Zero means not yet computed. Example: key 12 0 gives 1200000.
     */
    private transient int hash;

    @Override
    public int hashCode() {
    	if (hash==0) {
            // With a factor of 100000 per number, keys whose generations are below 100000 never
            // share a hash with a different key.
            hash = number * 100000 + generation ;
    	}
        return hash;
    }

    /**
     * Gives 0 only for equal keys and -1 otherwise, so it tests equality and does not define an
     * order.
     */
    @Override
    public int compareTo(Object obj) {
        if (obj instanceof ObjectId) {
        	if (this.number != ((ObjectId)obj).number) {
        		return -1;
        	}
        	if (this.generation != ((ObjectId)obj).generation) {
        		return -1;
        	}
        	return 0;
        } else {
    		return -1;
        }
    }

	@Override
	public int getType() {
		return TYPE_OBJECT_KEY;
	}
}
