package com.melvatro.pdf.parser.obj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.PdfOutputWrapper;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.PdfReader;
import com.melvatro.pdf.parser.PdfEncryption.Decryptor;

/**
 * Class representing PDF array object.
 */
public class PdfArray extends PdfBaseObject
{
    /**
     * Inner array list of PdfObjects
     */
    public final List items = new ArrayList();

    /**
     * Constructor for PdfArray object with document's PdfReader
     * @param reader Document's reader
     */
    public PdfArray(PdfReader reader)
    {
        // Binding the array to its reader lets remapReferences tell local references from foreign
        // ones.
        document = reader;
    }

    /**
     * Returns the string representation of the PdfArray object
     * @return String of all members
     */
    @Override
    public String toString()
    {
        // Items [1, /A] give "[ 1 /A]"; an empty array gives "[]" because trim removes the space
        // after the bracket.
        String result = "[ ";
        for (Iterator it = items.iterator(); it.hasNext();)
        {
            result += "" + it.next().toString() + " ";
        }
        result = result.trim();
        return result + "]";
    }

    /**
     * Adds a new PdfObject item to the current PdfArray items list
     * @param obj Object to be added
     */
    public void add(PdfObject obj)
    {
        items.add(obj);
    }
    
    /**
     * Inserts a new PdfObject item to the current PdfArray items list
     * at a given position.
     * @param pos Position to be inserted
     * @param obj Object to be inserted
     */
    public void insert(int pos, PdfObject obj)
    {
        // pos must lie in 0..size(); otherwise IndexOutOfBoundsException is thrown.
        items.add(pos, obj);
    }

    
    /**
     * Adds items of an existing PdfArray to the current items list
     * @param pdfArray PdfArray to be added
     */
    public void addAll(PdfArray pdfArray)
    {
        for (int i = 0; i < pdfArray.size(); i++)
        {
            PdfObject obj = pdfArray.get(i);
            // Items are shared with the source array, not copied.
            items.add(obj);
        }
    }

    /**
     * Checks the items list emptiness
     * @return True, if the items list is empty
     */
    public boolean isEmpty()
    {
        return items.isEmpty();
    }

    /**
     * Checks whether the items list holds numeric objects only
     * @return True if all items are of type 7 (PdfNumber) or 8
     */
    public boolean isNumeric()
    {
        for (Iterator it = items.iterator(); it.hasNext();)
        {
            PdfObject obj = (PdfObject) it.next();
            // Type 7 is PdfNumber; any other type makes the array non-numeric.
            if (obj.getType() != 7 && obj.getType() != 8) 
                return false;
        }
        // An empty array counts as numeric.
        return true;
    }
    
    /**
     * Checks whether the given PdfObject exists in the items list
     * @param obj Object to find
     * @return True is exists
     */
    public boolean contains(PdfObject obj)
    {
        // Lookup uses each item's equals(), so numbers match by value and references by object
        // number and generation.
        return items.contains(obj);
    }

    /**
     * Adds a PdfReference to the end or the beginning of items list and sets the parent of the referenced dictionary
     * @param reference PdfReference object to be put.
     * @param parent New parent
     * @param context PdfContext
     * @param last True if to add to the end
     */
    public void addReference(PdfReference reference, PdfReference parent, PdfContext context, boolean last)
    {
        PdfReference ref = (PdfReference) reference;
        try
        {
            // The resolved object must be a dictionary; its Parent is set before the reference is
            // inserted.
            PdfDictLike val = (PdfDictLike) ref.document.resolveIndirect(ref);
            val.put("Parent", parent);
        }
        catch (IOException ex)
        {
            // On a read failure the reference is still added, but without its Parent set.
            ex.printStackTrace();
        }
        // When last is false the reference is prepended instead.
        if (last)
            items.add(ref);
        else
            items.add(0, ref);
    }
    
    /**
     * Gets an object which corresponds the given position in the items list.
     * @param index Given position of an object
     * @return PdfObject in the list which corresponds the given position. Null, if index is beyond the list.
     */
    public PdfObject get(int index)
    {
        // Only the upper bound is checked; a negative index throws IndexOutOfBoundsException.
        if (index >= items.size())
            return null;
        return (PdfObject) items.get(index);
    }

    /**
     * Returns the last inner element of items list.
     * @return PdfObject in the list or null if the list is empty.
     */
    public PdfObject last()
    {
        if (items.isEmpty())
            return null;
        return (PdfObject) items.get(items.size()-1);
    }

    /**
     * Returns the next object in the items list by a given PdfObject which exists in the list.
     * @param obj PdfObject which is in the items list.
     * @return The next PdfObject in the list or null if the list is empty or the given object was not found or is the last.
     */
    public PdfObject next(PdfObject obj)
    {
        if (items.isEmpty())
            return null;
        // indexOf uses equals(), so with duplicates the first equal item decides the position.
        int i = items.indexOf(obj);
        // The last item has no successor, so null is returned for it as well as for a missing
        // object.
        if (i < 0 || i >= items.size()-1)
            return null;
        return (PdfObject) items.get(i+1);
    }

    /**
     * Updates the items list by a specific index with the given PdfObject.
     * @param index Index to be set
     * @param obj Given PdfObject
     */
    public void set(int index, PdfObject obj)
    {
        // Unlike get(), an out-of-range index throws here.
        items.set(index, obj);
    }

    /**
     * Removes the element from the items list by a specific index.
     * @param index Index to be removed.
     */    
    public void remove(int index)
    {
        items.remove(index);
    }

    /**
     * Finds the index in the items list of the given PdfObject object.
     * @param obj Given PdfObject object
     * @return The index of the given object in the items list. -1 if was not found.
     */    
    public int indexOf(PdfObject obj)
    {
        return items.indexOf(obj);
    }
    
    /**
     * Converts items list to the PdfBaseObject array, where each object is cast to PdfBaseObject.
     * @return PdfBaseObject array
     */
    public PdfBaseObject[] toArray()
    {
        PdfBaseObject[] res = new PdfBaseObject[size()];
        for (int i = 0; i < res.length; i++)
            res[i] = (PdfBaseObject) items.get(i);
        return res;
    }
    
    /**
     * Returns the size of the items list
     * @return The number of objects in the items list
     */
    public int size()
    {
        return items.size();
    }

    /**
     * Re-maps references after resolving
     * @param cache Map of remapped PdfReference objects
     * @throws IOException 
     */
    @Override
    public void remapReferences(HashMap cache) throws IOException
    {
        if (visited)
            return;
        // visited is set before the loop so a cycle back to this array stops at the check above.
        visited = true;

        PdfReference ref;
        PdfBaseObject base;

        for (int i = 0; i < items.size(); i++)
        {
            Object obj = items.get(i);
            if (obj instanceof PdfBaseObject)
            {
                base = (PdfBaseObject) obj;
                // Type 2 is PdfReference. A reference mapped in the cache to one from another
                // document is swapped in place; otherwise the reference is remapped itself.
                if (base.getType() == 2)
                {
                    ref = (PdfReference) cache.get(((PdfReference) base).reference);
                    if (ref == null || ref.document == document)
                        base.remapReferences(cache);
                    else
                        set(i, ref);
                }
                else
                    base.remapReferences(cache);
            }
        }
    }

    /**
     * Marks this array as loaded and loads the references of all its elements.
     * @param o Not used
     * @throws IOException 
     */
    public void resolveAll(ArrayList o) throws IOException
    {
        if (objectId != null)
        {
            // The loaded mark ends cycles only for arrays with an objectId; direct arrays are
            // walked on every call.
            if (objectId.loaded)
                return;
            objectId.setLoaded(true);
        }
        for (int i = 0; i < items.size(); i++)
        {
            Object obj = items.get(i);
            if (obj instanceof PdfBaseObject)
                ((PdfBaseObject) obj).loadReferences();
        }
    }

    /**
     * Writes the collection of items to the output stream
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
        // Arrays with no assigned number are written inline, with no header and no offset record.
        if (objectId == null || objectId.assignedNumber <= 0)
        {}
        else
        {
            Integer key = new Integer(objectId.assignedNumber);
            recordOffset(key, stream, offsets);
            stream.write((objectId.toString() + " obj\n").getBytes());
            if (context.reader.fallbackDecryptor != null)
            {
                // The per-object decryptor is passed down to every item.
                decr = context.reader.fallbackDecryptor.getDecryptor(key.intValue(), 0);
            }
        }
        stream.write("[ ".getBytes());
        for (int j = 0; j < items.size(); j++)
        {
            // Every item must be a PdfBaseObject, or the cast throws ClassCastException.
            PdfBaseObject pdfBaseObject = (PdfBaseObject)items.get(j);
            pdfBaseObject.write(stream, context, offsets, decr);
        }

        // The trailing space separates the closing bracket from the next token.
        stream.write("] ".getBytes());
        if (objectId != null && objectId.assignedNumber > 0)
            stream.write("\nendobj\n".getBytes());
    }

    /**
     * Retrieves the type of PdfBaseObject instance as an integer.
     * @return PDF Base Object type
     * @see PdfBaseObject
     */
    @Override
    public int  getType()
    {
        return 9;
    }
    
    /**
     * Adds all items of the given PdfArray object, prefixing each PdfString item with the specified prefix.
     * @param obj PdfArray object
     * @param prefix Prefix for each string element.
     */
    public void addAllWithPrefix(PdfArray obj, String prefix)
    {
        for (int i = 0; i < obj.items.size(); i++)
        {
            PdfObject o = (PdfObject) obj.items.get(i);
            if (o instanceof PdfString)
            {
                // With prefix "A." and string "x" the new item is "A.x"; items that are not
                // strings are shared, not copied.
                add(new PdfString(prefix + ((PdfString)o).getValue()));
            }
            else
            {
                add(o);
            }
        }
    }

    /**
     * Recursive iterates through the referenced dictionaries' Names and their kids adding each name to the destination array.
     * @param context PdfContext
     * @param dest PdfArray
     * @param name Name prefix
     * @throws PdfParseException 
     */
    public void collectNames(PdfContext context, PdfArray dest, String name) throws PdfParseException
    {
        PdfArray arr, nn;
        for (int i = 0; i < items.size(); i++)
        {
            // Every item must be a PdfReference or null; null items are skipped.
            PdfReference ref = (PdfReference) items.get(i);
            if (ref != null)
            {
                PdfDictLike dict = (PdfDictLike) context.reader.resolve(ref);
                // Names and Kids must be direct arrays in the resolved dictionary, or the cast
                // throws ClassCastException.
                if (null != (arr = (PdfArray) dict.get("Names")))
                {
                    dest.addAllWithPrefix(arr, name);
                }
                if (null != (nn = (PdfArray) dict.get("Kids")))
                {
                    // Kids are walked recursively with the same prefix, so names from every level
                    // end up in dest in tree order.
                    nn.collectNames(context, dest, name);
                }
            }
        }
    }

    /**
     * Compares two objects
     * @param obj Given object
     * @return True if each of the objects attributes are equivalent.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof PdfArray)
        {
            PdfArray arr = (PdfArray)obj;
            // Arrays of different sizes are unequal without comparing their items.
            if (size() != ((PdfArray)obj).size())
                return false;
            for (int i = 0; i < size(); i++)
            {
                PdfBaseObject base1 = (PdfBaseObject) get(i);
                PdfBaseObject base2 = (PdfBaseObject) arr.get(i);
                // Items at the same position must have the same type code.
                if (base2 != null && base1.getType() == base2.getType())
                {
                    if (base1.getType() == 2)
                    {
                        // Two arrays with references at the same position are never equal, even
                        // when the references match.
                        return false;
                    }
                    else
                    {
                        if (!base1.equals(base2))
                            return false;
                    }
                }
                else
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
