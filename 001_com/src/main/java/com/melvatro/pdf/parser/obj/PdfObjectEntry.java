package com.melvatro.pdf.parser.obj;

/**
 * Class representing PDF object entry.
 */
public final class PdfObjectEntry extends PdfBaseObject
{
    /**
     * Object's reference
     */
    public final ObjectKey ref;

    /**
     * Object's value
     */
    public final PdfBaseObject value;

    /**
     * Constructor for the PDFObjectEntry instance with key and value
     * @param refer Object's ref
     * @param val Object's value
     */
    public PdfObjectEntry(ObjectKey refer, PdfBaseObject val)
    {
        // Both fields are final, so the key and its value stay paired for the object's lifetime.
        ref = refer;
        value = val;
    }

    /**
     * Returns text representation of PDFObjectEntry object.
     * @return Text representation
     */
    @Override
    public String toString()
    {
        // Only the object number and generation are printed, for example "12 0"; the value is not
        // included.
        return "" + ref.objectNumber + " " + ref.generation;
    }
    
    /**
     * Retrieves the type of PdfObject instance as an integer.
     * This method is to retrieve it's object type.
     * @return PDF Object type
     * @see PdfBaseObject
     */
    @Override
    public int  getType()
    {
        return 1;
    }
}
