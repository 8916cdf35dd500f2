package com.melvatro.pdf.parser.obj;

/**
 * Class representing PDF constant object.
 */
public class PdfConstant implements PdfObject2
{
    /**
     * PdfConstant instance
     */
    public static final PdfConstant INSTANCE = new PdfConstant();
    
    /**
     * Retrieves the type of PdfObject instance as an integer.
     * This method is to retrieve it's object type.
     * @return PDF Object type
     * @see PdfObject
     */
    @Override
    public int  getType()
    {
        // The class has no state, so all instances behave alike and the single INSTANCE can be
        // shared.
        return TYPE_END_OF_FILE;
    }
}
