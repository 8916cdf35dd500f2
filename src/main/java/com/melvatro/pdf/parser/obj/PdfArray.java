/*
 * Holds the ordered items of a PDF array and gives list-style access, graph walks and
 * serialization. Items sit in an untyped list and are cast to PdfObject2 or PdfObject when read.
 * traverse swaps in references from a link map when the replacement belongs to another
 * cross-reference table. visitAll and traverse use marks to stop repeat visits. collectNames walks
 * a name tree through its Names and Kids arrays and gathers prefixed entries. writeTo writes "[ ",
 * each item's own output, then "] ", wrapped in obj and endobj when the array has an assigned
 * number.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.encryption.PdfEncryptionException;
import com.melvatro.pdf.parser.CrossRefTable;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfSerializable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This represents a PDF array object.
 */
public class PdfArray extends PdfObject {

    /**
     * Untyped list. Every item is expected to be a PdfObject2, and writeTo and toArray cast each
     * item to PdfObject.
     */
    public final List items = new ArrayList();

    public PdfArray(CrossRefTable cref) {
        xref = cref;
    }

    @Override
    public String toString() {

        String str = "[ ";

        for (Iterator iter = items.iterator(); iter.hasNext();) {
            str += iter.next().toString() + " ";
        }

        // For the items 1 and 2, the text "[ 1 2 " is trimmed, which gives "[ 1 2]". An empty
        // array gives "[]".
        str = str.trim();

        return str + "]";

    }

    public void addItem(PdfObject2 object) { items.add(object); }

    public void insertItem(int i, PdfObject2 object) {
        items.add(i, object);
    }

    public void addAllItems(PdfArray other) {
        // Adds the same item objects as the other array holds, so both arrays share them.
        for(int i = 0; i < other.size(); i++) items.add(other.getItem(i));
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * True only when every item has type TYPE_NUMBER or TYPE_FLOAT. An empty array gives true.
     */
    public boolean isNumbers() {

        int type;

        for(Iterator iter = items.iterator(); iter.hasNext(); ) {
            type = ((PdfObject2)iter.next()).getType();
            if(type != TYPE_NUMBER && type != TYPE_FLOAT ) return false;
        }

        return true;

    }

    public boolean contains(PdfObject2 object) {
        return items.contains(object);
    }

    public void addChild(PdfReference ref, PdfReference parent, PdfDocument doc, boolean append) throws PdfEncryptionException {

        try {

            // Sets Parent on the resolved kid before the reference is added. If resolving fails,
            // the stack trace is printed and the reference is still added.
            PdfDictionary kid = (PdfDictionary)ref.xref.resolve(ref);
            kid.setValue("Parent", parent);

        } catch (IOException e) {

           e.printStackTrace();

        }

        if(append) {
            items.add(ref);
        } else {
            items.add(0, ref);
        }

    }

    public PdfObject2 getItem(int index) {

        // An index past the end gives null. A negative index throws from ArrayList.get.
        if (index >= items.size()) {

            return null;

        }

        return  (PdfObject2) items.get(index);

    }

    public PdfObject2 getLast() {

        if (items.isEmpty()) return null;

        return (PdfObject2) items.get(items.size() - 1);

    }

    public PdfObject2 getNext(PdfObject2 kid) {

        if (items.isEmpty()) return null;

        // indexOf uses equals, and references are equal by number and generation, so the first
        // matching entry is the one found. The last item and absent items both give null.
        int i = items.indexOf(kid);

        if ((i >= 0)  && (i < items.size() - 1)) {

            return (PdfObject2) items.get(i + 1);

        }

        return null;

    }

    public void setItem(int index, PdfObject2 object) {

        items.set(index, object);

    }

    public void removeItem(int index) {

        items.remove(index);

    }

    public int indexOf(PdfObject2 object) {

        return items.indexOf(object);

    }

    public PdfObject[] toArray() {

        PdfObject[] res = new PdfObject[size()];

        for(int k = 0; k < res.length; k++) {
            res[k] = (PdfObject) items.get(k);
        }

        return res;

    }

    public int size() { return items.size(); }

    @Override
    public void traverse(HashMap linkMap) throws IOException {

        // The visited flag stops the walk from looping on cyclic arrays.
        if(visited) return;

        visited = true;

        for (int i = 0; i < items.size(); i++) {

            Object obj = items.get(i);

            if(obj instanceof PdfObject) {

                PdfObject s = (PdfObject) obj;

                if (s.getType() == TYPE_REFERENCE) {

                    // The link map is keyed by the reference's ObjectId. A replacement is used
                    // only when it comes from a different xref, and the replaced slot is not
                    // walked further.
                    PdfReference replacement = (PdfReference) linkMap.get(((PdfReference) s).reference);

                    if (replacement != null && replacement.xref != xref) {
                        setItem(i, replacement);
                        continue;
                    }
                }

                s.traverse(linkMap);

            }

        }

    }

    public void visitAll(ArrayList list) throws IOException, PdfEncryptionException {

        // Only an array with an objectId is marked and skipped on a repeat visit. A direct array
        // is walked every time it is reached.
        if(objectId != null) {

            if(!objectId.marked) objectId.setMarked(true);
            else return;

        }

        Object obj;

        for (int i = 0; i < items.size(); i++) {

            obj = items.get(i);

            if(obj instanceof PdfObject) ((PdfObject)obj).visit();

        }

    }

    @Override
    public void writeTo(PdfSerializable out, PdfDocument doc, HashMap xrefOffsets, int num, int gen) throws IOException,PdfEncryptionException {
        if (objectId != null && objectId.assignedNumber > 0) {
            assignNumber(new Integer(objectId.assignedNumber), out, xrefOffsets);

            out.write((objectId.toString() + " obj\n").getBytes());

            // Nested items receive this array's own number and generation rather than the
            // caller's.
            num = objectId.assignedNumber;
            gen = objectId.assignedGeneration;

        }

        out.write("[ ".getBytes());

        for (int i = 0; i < items.size(); i++) {


            ((PdfObject)items.get(i)).writeTo(out, doc, xrefOffsets, num, gen);

        }

        out.write("] ".getBytes());

        if (objectId != null && objectId.assignedNumber > 0) {

            out.write("\nendobj\n".getBytes());

        }

    }

    @Override
    public int getType() {
        return TYPE_ARRAY;
    }

    public void addWithPrefix(PdfArray other, String prefix) {

        for (int i = 0; i < other.items.size(); i++) {

            PdfObject2 item = (PdfObject2) other.items.get(i);

            // Only string items get the prefix. With the prefix "A-", "foo" becomes "A-foo". Any
            // other item is added as the same object.
            if (item instanceof PdfString) {

                addItem(new PdfString(prefix + ((PdfString) item).getValue()));

            }  else {

                addItem(item);

            }

        }

    }


    /**
     * Starts a fresh seen set. Each item must be a reference to a name tree node, and null items
     * are skipped.
     */
    public void collectNames(PdfDocument doc, PdfArray names, String prefix) throws PdfEncryptionException, IOException {

        collectNames(doc, names, prefix, new HashSet<Long>());

    }

    private void collectNames(PdfDocument doc, PdfArray names, String prefix, Set<Long> seen) throws PdfEncryptionException, IOException {

        for (int index = 0; index < items.size(); index++) {

            PdfReference ref = (PdfReference) items.get(index);

            if (ref == null) {

                continue;

            }

            // The key packs the number into the high 32 bits and XORs the generation into the low
            // bits. For 5 0 R the key is 5<<32, which is 21474836480. Set.add returns false for a
            // repeated reference, so a shared or cyclic node is read only once.
            if (!seen.add(((long) ref.reference.number << 32) ^ ref.reference.generation)) {

                continue;

            }

            PdfDictionary node = (PdfDictionary) doc.objects.resolve(ref);

            PdfArray array = (PdfArray) node.get("Names");

            if (array != null) {

                names.addWithPrefix(array, prefix);

            }

            // Kids are walked with the same seen set, so the Names arrays are gathered depth-first
            // in item order.
            array = (PdfArray) node.get("Kids");

            if (array != null) {

                array.collectNames(doc, names, prefix, seen);

            }

        }

    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof PdfArray) {

            PdfArray arr = (PdfArray) obj;

            if (size() != arr.size()) return false;

            for (int i = 0; i < size(); i++) {
                PdfObject o1 = (PdfObject) getItem(i);
                PdfObject o2 = (PdfObject) (arr.getItem(i));
                // Any reference item makes equals return false, even when the array is compared
                // with itself.
                if (o2 == null || (o1.getType() != o2.getType()) || o1.getType() == TYPE_REFERENCE) return false;
                if (!o1.equals(o2)) return false;
            }

            return true;
        }

        return false;

    }
}
