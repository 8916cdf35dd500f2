/*
 * Abstract base for dictionary-like PDF objects: subclasses supply key lookup, mutation, reference
 * remapping, loading and writing, while this class adds shared helpers built on get and put.
 * getDictionary and setParentForSiblings both go through context.reader.resolve to follow indirect
 * entries, and an associated stream can be attached with setXref and tested with hasXref.
 */
package com.melvatro.pdf.parser.obj;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.PdfOutputWrapper;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.PdfReader;
import com.melvatro.pdf.parser.PdfEncryption.Decryptor;

public abstract class PdfDictLike extends PdfBaseObject
{
    /**
     * Set only through setXref; hasXref reports whether it is non-null.
     */
    protected PdfStream xref;

    public abstract PdfBaseObject get(String key);
    
    public abstract PdfBaseObject getChild(String parent, String child);
    
    public abstract PdfBaseObject getGrandchild(String p, String c, String g);
    
    public PdfDictLike getDictionary(PdfContext context, String paramName) throws PdfParseException
    {
        PdfBaseObject r = get(paramName);
        // A direct dictionary value is returned as is, without resolving.
        if (r instanceof PdfDictLike)
            return (PdfDictLike)r;
        if (r != null)
        {
            // Any other non-null value is handled as an indirect reference; the result is null
            // when the key is absent or the resolved target is not dictionary-like.
            PdfObject resolved = context.reader.resolve((PdfObject)(PdfReference)r);
            if (resolved instanceof PdfDictLike)
                return (PdfDictLike)resolved;
        }
        return null;
    }

    public abstract int getInt(String string);

    public abstract PdfBaseObject getObject(String name);

    public abstract void put(String p, PdfObject page);
    
    public abstract void remove(String pages);
    
    public abstract boolean containsKey(String key);

    public abstract void putAll(PdfReader document);

    @Override
    public abstract void remapReferences(HashMap<ObjectKey, PdfReference> cache) throws IOException;

    @Override
    public abstract void loadReferences() throws IOException;
    
    @Override
    public abstract void write(PdfOutputWrapper stream, PdfContext context, HashMap<Integer, Long> offsets, Decryptor decr)
            throws IOException;

    public abstract List<PdfBaseObject> getValues() throws PdfParseException;

    public void setXref(PdfStream xrefDict)
    {
        this.xref = xrefDict;
    }
    
    public boolean hasXref()
    {
        return xref != null;
    }

    /**
     * Iterates thru the 'Next' linked nodes starting at the given node and sets their parent.
     * @param node First node in the linked list
     * @param parent Parent node
     * @param context PdfContext
     * @throws PdfParseException 
     */
    public void setParentForSiblings(PdfDictLike node, PdfReference parent, PdfContext context) throws PdfParseException
    {
        node.put("Parent", parent);
        PdfReference ref = (PdfReference) node.get("Next");
        // Walks the Next chain from the start node, giving every reachable sibling the same
        // Parent; the walk stops when a node has no Next or its reference resolves to null.
        while (ref != null)
        {
            PdfDictLike c = (PdfDictLike) context.reader.resolve(ref);
            if (c != null)
            {
                c.put("Parent", parent);
                ref = (PdfReference) c.get("Next");
            }
            else
                break;
        }
    }
}
