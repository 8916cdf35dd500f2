/*
 * Abstract base for PDF dictionaries. Key lookup, update and removal, child listing, traversal and
 * writing are left to subclasses, while a few helpers are built on top of them. getDictionary
 * accepts an entry that is either a direct dictionary or a reference to one. setParentForSiblings
 * follows a chain of Next references and sets Parent on each dictionary it reaches. owner
 * optionally links the dictionary to a RawStream.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.encryption.PdfEncryptionException;
import com.melvatro.pdf.parser.CrossRefTable;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.PdfSerializable;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class PdfDictionary extends PdfObject {

    /**
     * Set only through setOwner(RawStream). hasOwner reports whether it is non-null.
     */
    protected RawStream owner;

    public abstract int getInt(String key);

    public abstract PdfObject getResolved(String key) throws IOException;

    public abstract PdfObject get(String key);

    public abstract PdfObject putString(String key, String value);

    public abstract PdfObject putTyped(String key, String value, String type);

    /**
     * Returns null when the key is missing or the value does not resolve to a dictionary. Any
     * other non-null value is cast to PdfReference before it is resolved.
     */
    public PdfDictionary getDictionary(PdfDocument doc, String key) throws IOException {
        PdfObject obj = get(key);
        if(obj instanceof PdfDictionary) return (PdfDictionary)obj;
        if(obj != null) {
            PdfObject2 resolved = doc.objects.resolve((PdfReference)obj);
            if(resolved instanceof PdfDictionary) return (PdfDictionary)resolved;
        }
        return null;
    }

    public abstract void setValue(String key, PdfObject2 val);

    /**
     * Same effect as setValue.
     */
    public void put(String key, PdfObject2 val) {
        setValue(key, val);
    }

    public abstract void remove(String key);

    public void setOwner(RawStream owner) {
        this.owner = owner;
    }

    public boolean hasOwner() {
        return owner != null;
    }
    
    /**
     * Sets Parent on the kid and on each sibling reached through Next. The walk stops at a missing
     * Next, at a reference that does not resolve, or at a reference already seen.
     */
    public void setParentForSiblings(PdfDictionary kid, PdfReference parentReference, PdfDocument doc) throws PdfEncryptionException, IOException {
        if(kid == null) return;
        kid.setValue("Parent", parentReference);
        Set<Long> seen = new HashSet<Long>();
        for(PdfReference ref = (PdfReference)kid.get("Next"); ref != null; ) {
            // The key is the number shifted into the high 32 bits, XORed with the generation, so a
            // Next cycle ends the loop instead of running forever.
            if(!seen.add(((long) ref.reference.number << 32) ^ ref.reference.generation)) break;
            PdfDictionary param = (PdfDictionary)doc.objects.resolve(ref);
            if(param != null) {
                param.setValue("Parent", parentReference);
                ref = (PdfReference)param.get("Next");
            } else {
                break;
            }
        }
    }

    public abstract boolean containsKey(String key);

    public abstract List<PdfObject> getChildren() throws PdfParseException, PdfEncryptionException, IOException;

    @Override
    public abstract void traverse(HashMap<ObjectId,PdfReference> linkMap) throws IOException;

    @Override
    public abstract void visit() throws IOException;

    @Override
    public abstract void writeTo(PdfSerializable out, PdfDocument doc, HashMap<Integer, Long> xrefOffsets, int num, int gen) throws IOException, PdfEncryptionException;

    public abstract void setOwner(CrossRefTable xref);
}
