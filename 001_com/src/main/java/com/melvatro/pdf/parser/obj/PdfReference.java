package com.melvatro.pdf.parser.obj;

import java.io.IOException;
import java.util.HashMap;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.PdfOutputWrapper;
import com.melvatro.pdf.parser.PdfReader;
import com.melvatro.pdf.parser.PdfEncryption.Decryptor;

/**
 * Class representing PDF reference object.
 */
public final class PdfReference extends PdfBaseObject
{

    /**
     * Object key
     */
    public final ObjectKey reference;

    /**
     * Constructor for PdfReference object from key and document's reader
     * @param key Object key
     * @param doc PdfReader
     */
    public PdfReference(ObjectKey key, PdfReader doc)
    {
        this.reference = key;
        // The owning reader is kept so resolution goes to the document this key belongs to.
        document = doc;
    }

    /**
     * Returns the String representation of the PdfReference instance
     * @return String
     */
    @Override
    public String toString()
    {
        return reference.toString() + " R";
    }

    /**
     * Checks, if the object is PdfReference and contains the same object number and generation
     * @param o Object
     * @return true if PdfReference and object number are the same
     */
    @Override
    public boolean equals(Object o)
    {
        // Only object number and generation are compared; references from different readers with
        // the same numbers are equal.
        if (!(o instanceof PdfReference))
            return false;
        else
            return reference.objectNumber == ((PdfReference)o).reference.objectNumber &&
                   reference.generation == ((PdfReference)o).reference.generation;
    }

    /**
     * Re-maps references after resolving
     * and loads all referenced objects in the current PdfReader
     * @param cache Map of remapped PdfReference objects
     * @throws IOException 
     */
    @Override
    public void remapReferences(HashMap cache) throws IOException
    {
        // Each reference is followed at most once while visited stays set; this stops cycles.
        if (!visited)
        {
            reference.setLoaded(true);
            // visited is set before recursing so a cycle leading back here ends at the check
            // above.
            visited = true;
            PdfBaseObject el = (PdfBaseObject)document.resolveIndirect(this);
            // Only objects from this same reader are walked; objects from another document keep
            // their references.
            if (el != null && el.document == document)
                el.remapReferences(cache);
        }
    }

    /**
     * Marks the referenced object as loaded and loads the references of the resolved object
     * @throws IOException 
     */
    @Override
    public void loadReferences() throws IOException
    {
        // A target already marked loaded is not resolved again. The resolved target marks itself
        // before it loads its children, which ends cycles; it is marked here as well.
        if (reference.loaded)
            return;
        PdfBaseObject el = (PdfBaseObject)document.resolveIndirect(this);
        if (el != null)
            el.loadReferences();
        reference.setLoaded(true);
    }

    /**
     * Writes the reference string to the output stream
     * @param stream PdfOutputWrapper stream
     * @param context PdfContext
     * @param decr Decryption instance
     * @param offsets HashMap of the new positions
     * @throws IOException 
     */
    @Override
    public void write(PdfOutputWrapper stream, PdfContext context, HashMap offsets, Decryptor decr)
            throws IOException
    {
        // An unassigned number is only logged; the reference is still written with its original
        // number.
        if (reference.assignedNumber <= 0)
            context.log(256, reference + " not updated");
        // The trailing space separates this token from whatever is written next.
        stream.write((toString() + " ").getBytes());
    }
    
    /**
     * Retrieves the type of PdfBaseObject instance as an integer.
     * @return PDF Base Object type
     */
    @Override
    public int  getType()
    {
        return 2;
    }
    
    /**
     * Class used for keeping the links between PdfReference objects
     */
    public static class RefPair
    {
        /**
         * First link
         */
        public PdfReference first;
        
        /**
         * Second link
         */
        public PdfReference second;

        /**
         * Constructs a RefPair object by first and second PdfReference objects.
         * @param first First link
         * @param second Second link
         */
        public RefPair (PdfReference first, PdfReference second)
        {
            this.first = first;
            this.second = second;
        }
    }
}
