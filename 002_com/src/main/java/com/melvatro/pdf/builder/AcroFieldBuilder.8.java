package com.melvatro.pdf.builder;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.StructureType;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject2;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfString;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

// Builds the tagged-PDF structure tree and writes the marked-content operators.
public class AcroFieldBuilder extends PdfDocument {

    // tagged PDF support
    private Stack<PdfDictionary2> structStack;

    private PdfDictionary2 parentTree;
    private PdfNumber catalog2;

    private ArrayList<PdfDictionary2> annotationParents;

    /**
     * Tags a form widget as a /Form structure element. The object must already carry a
     * /StructParent number, because that number becomes this element's key in the parent tree.
     */
    private void addObjectElement(PdfDictionary2 object, String title, String alt, String lang, double x, double y, String comment) {
        ensureStructTree();


        // Set when a temporary /P wrapper is pushed below, so the wrapper is popped again once
        // this element is attached.
        boolean barrier = false;

        // ensure the element sits inside a paragraph or a heading
        PdfDictionary2 parent = structStack.peek();
        String type = parent.get("S").toString();
        // Any element whose type is not /P and does not start with /H gets a new paragraph wrapper
        // to hold the form element.
        if ( !type.equals("/P") && !type.startsWith("/H") ) {
            createStructElement(StructureType.P, title, null, lang, x, y, comment);
            barrier = true;
            parent = structStack.peek();
        }

        PdfDictionary2 structTree = new PdfDictionary2(objects);
        objects.addObject(structTree);

        structTree.put("Type", new PdfName("StructElem"));
        structTree.put("S", new PdfName("Form"));

        if (title != null)
            structTree.put("T", new PdfString(title));

        if (alt != null)
            structTree.put("Alt", new PdfString(alt));

        if (lang != null)
            structTree.put("Lang", new PdfString(lang));

        // Nums holds alternating key and value entries, as the paired addItem calls show. A page
        // key gets a fresh array the first time the page is seen.
        PdfArray chunks = (PdfArray) parentTree.get("Nums");
        PdfNumber pageKey = new PdfNumber(pageBuilder.pageKey);
        PdfArray page = (PdfArray) chunks.getNext(pageKey);
        if (page == null) {
            chunks.addItem(pageKey);
            chunks.addItem((PdfObject2) new PdfArray(objects));
        }

        structTree.put("Pg", new PdfReference(pageBuilder.objectNumber, objects));

        PdfArray objrKids = new PdfArray(objects);
        PdfDictionary2 objr = new PdfDictionary2(objects);
        objr.put("Type", new PdfName("OBJR"));
        objr.put("Pg", parent.get("Pg"));
        objr.put("Obj", new PdfReference(object.objectNumber, objects));
        objrKids.addItem(objr);

        if (title != null) {
            // /TU supplies the field's tooltip, which is the same text as the element title.
            object.put("TU", new PdfString(title));
        }

        // An annotation maps its key straight to one structure element, not to a per-page array of
        // elements.
        chunks.addItem((PdfNumber)object.get("StructParent")); // StructParentKey
        chunks.addItem(new PdfReference(structTree.objectNumber, objects));

        structTree.put("K", objrKids);
        structTree.put("P", new PdfReference(parent.objectNumber, objects));

        PdfArray kids = (PdfArray) parent.get("K");
        if (kids == null) {
            kids = new PdfArray(objects);
            parent.put("K", kids);
        }
        kids.addItem(new PdfReference(structTree.objectNumber, objects));

        // /Tabs /S makes tab order follow the structure tree on this page.
        pageBuilder.put("Tabs", new PdfName("S"));

        if (barrier) {
            popElement();
        }
    }


    private void addAnnotationElement(PdfDictionary2 object, String title, String alt, String lang, float x, float y, String comment) {
        ensureStructTree();

        boolean barrier = false;

        // ensure the element sits inside a paragraph or a heading
        PdfDictionary2 parent = structStack.peek();

        String type = parent.get("S").toString();
        if ( !type.equals("/P") && !type.startsWith("/H") ) {
            createStructElement(StructureType.P, null, null, lang, x, y, comment);
            barrier = true;
            parent = structStack.peek();
        }

        PdfDictionary2 structTree = new PdfDictionary2(objects);
        objects.addObject(structTree);

        structTree.put("Type", new PdfName("StructElem"));
        structTree.put("S", new PdfName("Annot"));

        if (title != null) {
            structTree.put("T", new PdfString(title));
            // The title also serves as /Alt for screen readers, and any alt argument is ignored.
            structTree.put("Alt", new PdfString(title)); // tip-tag for screen-reader
        }

        if (lang != null)
            structTree.put("Lang", new PdfString(lang));

        PdfArray chunks = (PdfArray) parentTree.get("Nums");
        PdfNumber pageKey = new PdfNumber(pageBuilder.pageKey);
        PdfArray page = (PdfArray) chunks.getNext(pageKey);
        if (page == null) {
            chunks.addItem(pageKey);
            chunks.addItem((PdfObject2) new PdfArray(objects));
        }

        structTree.put("Pg", new PdfReference(pageBuilder.objectNumber, objects));

        PdfArray objrKids = new PdfArray(objects);
        PdfDictionary2 objr = new PdfDictionary2(objects);
        objr.put("Type", new PdfName("OBJR"));
        objr.put("Pg", parent.get("Pg"));
        objr.put("Obj", new PdfReference(object.objectNumber, objects));
        objrKids.addItem(objr);

        chunks.addItem((PdfNumber)object.get("StructParent")); // StructParentKey
        chunks.addItem(new PdfReference(structTree.objectNumber, objects));

        structTree.put("K", objrKids);
        structTree.put("P", new PdfReference(parent.objectNumber, objects));

        PdfArray kids = (PdfArray) parent.get("K");
        if (kids == null) {
            kids = new PdfArray(objects);
            parent.put("K", kids);
        }
        kids.addItem(new PdfReference(structTree.objectNumber, objects));

        pageBuilder.put("Tabs", new PdfName("S"));

        if (barrier) {
            popElement();
        }
    }

    private void addLinkElement(String title, String alt, String lang, float x, float y, String comment) throws IOException {
        ensureStructTree();

        // cleared when the link element is registered in the parent tree and must be attached to its parent
        boolean anchor = true;

        PdfDictionary2 parent = structStack.peek();
        PdfDictionary2 structTree = new PdfDictionary2(objects);
        objects.addObject(structTree);

        structTree.put("Type", new PdfName("StructElem"));
        structTree.put("S", new PdfName("Link"));

        if (title != null)
            structTree.put("T", new PdfString(title));

        if (alt != null)
            structTree.put("Alt", new PdfString(alt));

        if (lang != null)
            structTree.put("Lang", new PdfString(lang));

        PdfArray chunks = (PdfArray) parentTree.get("Nums");
        PdfNumber pageKey = new PdfNumber(pageBuilder.pageKey);
        PdfArray page = (PdfArray) chunks.getNext(pageKey);
        if (page == null) {
            chunks.addItem(pageKey);
            chunks.addItem((PdfObject2) new PdfArray(objects));
        }

        structTree.put("P", new PdfReference(parent.objectNumber, objects));
        structTree.put("Pg", new PdfReference(pageBuilder.objectNumber, objects));

        PdfArray kids = new PdfArray(objects);
        structTree.put("K", kids);

        if (annotationParents != null) {
            // case: link in form of annotation
            PdfDictionary2 annotation = annotationParents.get(annotationParents.size()-1);
            PdfReference annot = new PdfReference(annotation.objectNumber, objects);
            // add annotation kid
            PdfDictionary2 objr = new PdfDictionary2(objects);
            objects.addObject(objr);
            objr.put("Type", new PdfName("OBJR"));
            objr.put("Pg", parent.get("Pg"));
            objr.put("Obj", annot);
            kids.addItem(new PdfReference(objr.objectNumber, objects));
            // patch annotation content
            if (title != null) {
                PdfObject2 contents = annotation.get("Contents");
                if (contents==null) {
                    annotation.put("Contents", new PdfString(title));
                }
            }
            // patch annotation structParents entry in nums
            PdfNumber oldStructParentsKey = (PdfNumber)annotation.get("StructParent");
            // If the annotation's key is already mapped, the element it maps to is resolved and
            // pushed instead of the one just created.
            PdfObject2 value = chunks.getNext(oldStructParentsKey);
            if (value == null) {
                // add as is
                chunks.addItem(oldStructParentsKey);
                chunks.addItem(new PdfReference(structTree.objectNumber, objects));
                anchor = false;
            } else {
                try {
                    structTree = (PdfDictionary2)objects.resolve(value);
                } catch (PdfParseException e) {
                    // keep the newly created element
                }
            }
        }

        if (!anchor) {
            PdfArray anchorKids = (PdfArray) parent.get("K");
            if (anchorKids == null) {
                anchorKids = new PdfArray(objects);
                parent.put("K", anchorKids);
            }
            anchorKids.addItem(new PdfReference(structTree.objectNumber, objects));
        }

        pageBuilder.put("Tabs", new PdfName("S"));

        // Later content nests under the link until popElement is called.
        structStack.push(structTree);
    }

    /**
     * A negative key means no marked content was recorded, so nothing is registered.
     */
    private void registerParentTreeKey(int structParentKey, boolean anchor) {
        if (structParentKey < 0) return;

        ensureStructTree();

        PdfDictionary2 parent = structStack.peek();
        PdfArray kids = (PdfArray) parent.get("K");
        if (kids == null) {
            kids = new PdfArray(objects);
            parent.put("K", kids);
        }
        // A bare number in /K is an MCID reference into this page's content stream.
        kids.addItem(new PdfNumber(structParentKey)); // StructParentKey

        PdfArray chunks = (PdfArray) parentTree.get("Nums");
        PdfNumber pageKey = new PdfNumber(pageBuilder.pageKey);
        PdfArray page = (PdfArray) chunks.getNext(pageKey);
        if (page == null) {
            chunks.addItem(pageKey);
            page = new PdfArray(objects);
            chunks.addItem((PdfObject2) page);
        }

        // ParentTreeNextKey must stay above every page key used. For example, pageKey 3 raises it
        // to 4. It starts at -1, so the first call with pageKey 0 sets it to 1.
        if (pageBuilder.pageKey + 1 > catalog2.value) {
            catalog2.value = pageBuilder.pageKey + 1;
        }

        // Readers find an MCID by its index in this array. Keys must therefore be registered per
        // page in order, starting at 0, for the indexes to match.
        page.addItem(new PdfReference(parent.objectNumber, objects));
    }

    private void popElement() {
        if (structStack == null) return;
        structStack.pop();
        if (structStack == null) return;
        PdfDictionary2 parent = structStack.peek();
        // An element marked with MELVATROComment is closed together with the element above it. The
        // marker is removed and popping repeats, so chained marked elements close in one call.
        if (parent.get("PD4MLComment") != null) {
            parent.remove("PD4MLComment");
            popElement();
        }
    }

    /**
     * Builds the tree on first use only. Leaves StructTreeRoot at the bottom of the stack and the
     * /Document element on top.
     */
    protected void ensureStructTree() {
        if (structStack==null) {
            structStack = new Stack<>();

            Object obj = null;

            PdfDictionary2 structTree = new PdfDictionary2(objects);
            objects.addObject(structTree);

            structTree.put("Type", new PdfName("StructTreeRoot"));
            catalog.put("StructTreeRoot", new PdfReference(structTree.objectNumber, objects));

            PdfDictionary2 markInfo = new PdfDictionary2(objects);
            markInfo.put("Marked", new PdfBoolean(true));
            markInfo.put("Suspects", new PdfBoolean(false));
            catalog.put("MarkInfo", markInfo);

            parentTree = new PdfDictionary2(objects);
            PdfArray chunks = new PdfArray(objects);
            parentTree.put("Nums", chunks);
            structTree.put("ParentTree", parentTree);
            // The value -1 means no key has been registered yet.
            catalog2 = new PdfNumber(-1);
            structTree.put("ParentTreeNextKey", catalog2);

            PdfDictionary2 structTreeRoot = new PdfDictionary2(objects);
            objects.addObject(structTreeRoot);

            structTreeRoot.put("Type", new PdfName("StructElem"));
            structTreeRoot.put("S", new PdfName("Document"));
            structTreeRoot.put("P", new PdfReference(structTree.objectNumber, objects));
            structTreeRoot.put("Pg", new PdfReference(pageBuilder.objectNumber, objects));

            PdfArray kids = new PdfArray(objects);
            kids.addItem(new PdfReference(structTreeRoot.objectNumber, objects));
            structTree.put("K", kids);

            structStack.push(structTree);
            structStack.push(structTreeRoot);
        }
    }

    private void openMarkedContent(StructureType tag, int structKey, String lang) {
        // Block tags write no operator here, so a matching EMC must be written only for inline
        // tags.
        if ( isInlineTag(tag) ) {
            pageBuilder.write("/");
            pageBuilder.write(tag.toString());
            pageBuilder.write("<<");
            // For example, a Span with key 5 and lang "en" writes /Span<</MCID 5/Lang(en)>>BDC.
            pageBuilder.write("/MCID "+structKey);
            if (lang != null) {
                pageBuilder.write("/Lang("+lang+")");
            }
            pageBuilder.write(">>BDC\n");
        }
    }

    private void openArtifact(StructureType type) {
        pageBuilder.write("/");
        pageBuilder.write(StructureType.Artifact.toString());
        pageBuilder.write("<<");
        // For a type whose name is X, this writes /Artifact<</Type/X>>BDC.
        pageBuilder.write("/Type/"+type.toString());
        pageBuilder.write(">>BDC\n");
    }


    protected boolean isInlineTag(LayoutState.StructureType tag) {
        return tag == StructureType.Span
                || tag == StructureType.Figure
                || tag == StructureType.Note
                || tag == StructureType.Link;
    }

    private void closeArtifact() {
        // The text after % is a PDF comment that runs to the end of the line. The following
        // newline is needed, or the next operator would be swallowed by the comment.
        pageBuilder.write("EMC % Artifact");
        pageBuilder.write("\n");
    }

    private void closeMarkedContent(StructureType tag, int structKey) {
        // Writes EMC whatever the tag is, so it must pair with a BDC that openMarkedContent
        // actually wrote.
        pageBuilder.write("EMC % MCID:"+structKey);
        pageBuilder.write("\n");
    }

    private void closeUntaggedMarkedContent(StructureType tag) {
        pageBuilder.write("EMC %");
        pageBuilder.write("\n");
    }

    public void setRoot(int root) {
        this.root = root;
    }

}
