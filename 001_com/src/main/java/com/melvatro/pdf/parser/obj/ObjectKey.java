package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfReader;

/**
 * Identifies an indirect object by number and generation. The assigned pair is its number in the
 * output.
 */
public final class ObjectKey extends PdfBaseObject implements Comparable {
    // hides the inherited document field
    public PdfReader document;
    public int objectNumber;
	public final int generation;
	public int assignedNumber;
	public int assignedGeneration;
	
    public boolean loaded = false;

	/**
	 * The assigned pair once assignedNumber is above 0, otherwise the parsed pair.
	 */
	@Override
	public String toString() {
		if (assignedNumber > 0) {
			return assignedNumber + " " + assignedGeneration;
		} else {
			return objectNumber + " " + generation;
		}
	}

	/**
	 * Always the parsed pair.
	 */
	public String toRefString() {
	    return objectNumber + " " + generation;
	}
	
	public ObjectKey(int objectNumber, int generation, PdfReader document) {
		this.objectNumber = objectNumber;
		this.generation = generation;
		this.document=document;
	}
	public void setAssigned(int assignedNumber, int assignedGeneration) {
		this.assignedNumber = assignedNumber;
		this.assignedGeneration = assignedGeneration;
	}
	
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

	/**
	 * The assigned pair and reader are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (! (obj instanceof ObjectKey))
            return false;
		return this.objectNumber == ((ObjectKey)obj).objectNumber &&
		 this.generation == ((ObjectKey)obj).generation;
	}

    /**
     * Zero means not yet computed. Example: key 12 0 gives 1200000.
     */
    private transient int hash;

    @Override
    public int hashCode() {
    	if (hash==0) {
            hash = objectNumber * 100000 + generation ;
    	}
        return hash;
    }

    /**
     * Gives 0 only for equal keys and -1 otherwise, so it tests equality and does not define an
     * order.
     */
    @Override
    public int compareTo(Object obj) {
        if (obj instanceof ObjectKey) {
        	if (this.objectNumber != ((ObjectKey)obj).objectNumber) {
        		return -1;
        	}
        	if (this.generation != ((ObjectKey)obj).generation) {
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
