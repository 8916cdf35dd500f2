package com.melvatro.pdf.builder;

import com.melvatro.html.doc.render.to.PageLayout;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfString;
import java.util.ArrayList;
import java.util.Stack;

public class TaggedPdfBuilder extends PdfContext {
    private ArrayList<PdfDictionary> annotations;
    private Stack<PdfDictionary> structStack;
    private PdfNumber parentTreeNextKey;
    private PdfDictionary currentObject;

    private void addFormElement(PdfDictionary element, String title, String alt, String lang, float offsetLeft, float offsetTop, String altCss) {
        ensureStructTree();
        PdfDictionary tree = structStack.peek();
        boolean paragraphAdded = false;

        String tag = tree.get("S").toString();
        // Form fields and annotations must sit inside a P or heading element. Otherwise a P is
        // opened here and popped at the end, so the stack depth is unchanged on return. Tag names
        // carry the leading slash, as in "/P".
        if (!tag.equals("/P") && !tag.startsWith("/H")) {
            addStructElement(PageLayout.StructureTag.P, title, null, lang, offsetLeft, offsetTop, altCss);
            paragraphAdded = true;
            tree = structStack.peek();
        }

        PdfDictionary structElem = new PdfDictionary(privateObject);
        privateObject.register(structElem);
        structElem.put("Type", new PdfName("StructElem"));
        structElem.put("S", new PdfName("Form"));

        if (title != null) {
            structElem.put("T", new PdfString(title));
        }
        if (alt != null) {
            structElem.put("Alt", new PdfString(alt));
        }
        if (lang != null) {
            structElem.put("Lang", new PdfString(lang));
        }

        PdfArray nums = (PdfArray) currentObject.get("Nums");
        PdfNumber pageKey = new PdfNumber(currentPage.pageList);
        // Nums is a flat array of key/value pairs. The first use of a page index appends that key
        // with an empty array.
        PdfArray parentDictList = (PdfArray) nums.find(pageKey);
        if (parentDictList == null) {
            nums.add(pageKey);
            nums.add((PdfObject) new PdfArray(privateObject));
        }

        structElem.put("Pg", new PdfReference(currentPage.objectId, privateObject));
        PdfArray kids = new PdfArray(privateObject);

        // This OBJR is not registered, so it is stored inline in K. The link version below is
        // registered and referenced.
        PdfDictionary formRef = new PdfDictionary(privateObject);
        formRef.put("Type", new PdfName("OBJR"));
        formRef.put("Pg", tree.get("Pg"));
        formRef.put("Obj", new PdfReference(element.objectId, privateObject));

        kids.add(formRef);
        if (title != null) {
            element.put("TU", new PdfString(title));
        }

        // For an object with its own StructParent, the parent-tree value is the structure element
        // itself rather than an array.
        nums.add((PdfNumber) element.get("StructParent"));
        nums.add(new PdfReference(structElem.objectId, privateObject));

        structElem.put("K", kids);
        structElem.put("P", new PdfReference(tree.objectId, privateObject));
        PdfArray treeKids = (PdfArray) tree.get("K");
        if (treeKids == null) {
            tree.put("K", treeKids = new PdfArray(privateObject));
        }
        treeKids.add(new PdfReference(structElem.objectId, privateObject));

        // Tab order S makes viewers tab through fields in structure-tree order.
        currentPage.put("Tabs", new PdfName("S"));

        if (paragraphAdded) {
            popStructElement();
        }
    }

    private void addAnnotationElement(PdfDictionary element, String title, String alt, String lang, float offsetLeft, float offsetTop, String altCss) {
        ensureStructTree();
        PdfDictionary tree = structStack.peek();
        boolean paragraphAdded = false;

        String tag = tree.get("S").toString();
        if (!tag.equals("/P") && !tag.startsWith("/H")) {
            addStructElement(PageLayout.StructureTag.P, null, null, lang, offsetLeft, offsetTop, altCss);
            paragraphAdded = true;
            tree = structStack.peek();
        }

        PdfDictionary structElem = new PdfDictionary(privateObject);
        privateObject.register(structElem);
        structElem.put("Type", new PdfName("StructElem"));
        structElem.put("S", new PdfName("Annot"));

        if (title != null) {
            structElem.put("T", new PdfString(title));
            structElem.put("Alt", new PdfString(title));
        }
        if (lang != null) {
            structElem.put("Lang", new PdfString(lang));
        }

        PdfArray nums = (PdfArray) currentObject.get("Nums");
        PdfNumber pageKey = new PdfNumber(currentPage.pageList);
        PdfArray parentDictList = (PdfArray) nums.find(pageKey);
        if (parentDictList == null) {
            nums.add(pageKey);
            nums.add((PdfObject) new PdfArray(privateObject));
        }

        structElem.put("Pg", new PdfReference(currentPage.objectId, privateObject));

        PdfArray kids = new PdfArray(privateObject);
        PdfDictionary formRef = new PdfDictionary(privateObject);
        formRef.put("Type", new PdfName("OBJR"));
        formRef.put("Pg", tree.get("Pg"));
        formRef.put("Obj", new PdfReference(element.objectId, privateObject));
        kids.add(formRef);

        nums.add((PdfNumber) element.get("StructParent"));
        nums.add(new PdfReference(structElem.objectId, privateObject));

        structElem.put("K", kids);
        structElem.put("P", new PdfReference(tree.objectId, privateObject));
        PdfArray treeKids = (PdfArray) tree.get("K");
        if (treeKids == null) {
            tree.put("K", treeKids = new PdfArray(privateObject));
        }
        treeKids.add(new PdfReference(structElem.objectId, privateObject));

        currentPage.put("Tabs", new PdfName("S"));

        if (paragraphAdded) {
            popStructElement();
        }
    }

    private void addLinkElement(String title, String alt, String lang, float offsetLeft, float offsetTop, String altCss) {
        ensureStructTree();
        PdfDictionary tree = structStack.peek();

        PdfDictionary structElem = new PdfDictionary(privateObject);
        privateObject.register(structElem);
        structElem.put("Type", new PdfName("StructElem"));
        structElem.put("S", new PdfName("Link"));
        if (title != null) {
            structElem.put("T", new PdfString(title));
        }
        if (alt != null) {
            structElem.put("Alt", new PdfString(alt));
        }
        if (lang != null) {
            structElem.put("Lang", new PdfString(lang));
        }

        PdfArray nums = (PdfArray) currentObject.get("Nums");
        PdfNumber pageKey = new PdfNumber(currentPage.pageList);
        PdfArray parentDictList = (PdfArray) nums.find(pageKey);
        if (parentDictList == null) {
            nums.add(pageKey);
            nums.add((PdfObject) new PdfArray(privateObject));
        }

        // The element is added to its parent's K only when its StructParent key was newly entered
        // into the parent tree. If the key is already present, the element found there is used
        // instead.
        boolean kidsAdded = true;

        structElem.put("P", new PdfReference(tree.objectId, privateObject));
        structElem.put("Pg", new PdfReference(currentPage.objectId, privateObject));

        PdfArray kids = new PdfArray(privateObject);
        structElem.put("K", kids);

        PdfNumber structParentKey;

        if (annotations != null) {
            // The link belongs to the most recently added annotation. A non-null list must be
            // non-empty here, or get(-1) throws.
            PdfDictionary annotation = annotations.get(annotations.size() - 1);

            PdfReference fieldRef = new PdfReference(annotation.objectId, privateObject);

            PdfDictionary formRef = new PdfDictionary(privateObject);
            privateObject.register(formRef);
            formRef.put("Type", new PdfName("OBJR"));
            formRef.put("Pg", tree.get("Pg"));
            formRef.put("Obj", fieldRef);

            kids.add(new PdfReference(formRef.objectId, privateObject));

            // An existing Contents value is kept. The title only fills an empty one.
            if (title != null && annotation.get("Contents") == null) {
                annotation.put("Contents", new PdfString(title));
            }

            structParentKey = (PdfNumber) annotation.get("StructParent");
            PdfObject refObjects = nums.find(structParentKey);

            if (refObjects == null) {
                nums.add(structParentKey);
                nums.add(new PdfReference(structElem.objectId, privateObject));
                kidsAdded = false;
            } else {
                try {
                    // The new element is left registered but unused. The one already in the parent
                    // tree is what gets pushed.
                    structElem = (PdfDictionary) privateObject.resolve(refObjects);
                } catch (PdfParseException ex) {
                    // an unresolvable reference keeps the newly created element
                }
            }
        }

        if (!kidsAdded) {
            PdfArray treeKids = (PdfArray) tree.get("K");
            if (treeKids == null) {
                tree.put("K", treeKids = new PdfArray(privateObject));
            }
            treeKids.add(new PdfReference(structElem.objectId, privateObject));
        }

        currentPage.put("Tabs", new PdfName("S"));

        // The link stays open on the stack so later content nests inside it. The caller must pop
        // it with popStructElement.
        structStack.push(structElem);
    }

    private void addMcidKid(int mcidKid, boolean child) {
        // A negative MCID means there is no marked content, so nothing is recorded.
        if (mcidKid < 0)
            return;

        ensureStructTree();
        PdfDictionary tree = structStack.peek();

        PdfArray kids = (PdfArray) tree.get("K");
        if (kids == null) {
            kids = new PdfArray(privateObject);
            tree.put("K", kids);
        }
        kids.add(new PdfNumber(mcidKid));

        PdfArray nums = (PdfArray) currentObject.get("Nums");
        PdfNumber pageNum = new PdfNumber(currentPage.pageList);
        PdfArray list = (PdfArray) nums.find(pageNum);
        if (list == null) {
            nums.add(pageNum);
            list = new PdfArray(privateObject);
            nums.add((PdfObject) list);
        }
        // Keeps ParentTreeNextKey one above the largest page index used as a parent-tree key. It
        // starts at -1, so page index 3 raises it to 4.
        if (currentPage.pageList + 1 > this.parentTreeNextKey.value) {
            this.parentTreeNextKey.value = currentPage.pageList + 1;
        }
        // A viewer reads this per-page array by MCID position. Calls for a page must therefore
        // come with MCIDs 0, 1, 2 and so on in order, each adding the current element at that
        // index.
        list.add(new PdfReference(tree.objectId, privateObject));
    }

    private void popStructElement() {
        if (structStack == null) {
            return;
        }
        structStack.pop();
        if (structStack == null) {
            return;
        }
        // elements marked as comment placeholders are popped along with their child
        PdfDictionary tree = structStack.peek();
        // The marker is removed before recursing, so each marked placeholder is popped exactly
        // once.
        if (tree.get("PD4MLComment") != null) {
            tree.remove("PD4MLComment");
            popStructElement();
        }
    }

    protected void ensureStructTree() {
        // The tree is created lazily on first use. The bottom of the stack is always the
        // StructTreeRoot followed by the Document element.
        if (structStack == null) {
            structStack = new Stack<>();
            PdfDictionary structTreeRoot;
            PdfDictionary structDoc;

            structTreeRoot = new PdfDictionary(privateObject);
            privateObject.register(structTreeRoot);
            structTreeRoot.put("Type", new PdfName("StructTreeRoot"));
            catalog.put("StructTreeRoot", new PdfReference(structTreeRoot.objectId, privateObject));

            PdfDictionary markInfo = new PdfDictionary(privateObject);
            // Marked true declares the file a tagged PDF.
            markInfo.put("Marked", new PdfBoolean(true));
            markInfo.put("Suspects", new PdfBoolean(false));
            catalog.put("MarkInfo", markInfo);

            currentObject = new PdfDictionary(privateObject);
            PdfArray arrayObj = new PdfArray(privateObject);
            currentObject.put("Nums", arrayObj);
            structTreeRoot.put("ParentTree", currentObject);

            parentTreeNextKey = new PdfNumber(-1);
            structTreeRoot.put("ParentTreeNextKey", parentTreeNextKey);
            structDoc = new PdfDictionary(privateObject);
            privateObject.register(structDoc);
            structDoc.put("Type", new PdfName("StructElem"));
            structDoc.put("S", new PdfName("Document"));
            structDoc.put("P", new PdfReference(structTreeRoot.objectId, privateObject));
            // The Document element takes the page that is current when the tree is first built.
            structDoc.put("Pg", new PdfReference(currentPage.objectId, privateObject));

            PdfArray kids = new PdfArray(privateObject);
            kids.add(new PdfReference(structDoc.objectId, privateObject));
            structTreeRoot.put("K", kids);

            structStack.push(structTreeRoot);
            structStack.push(structDoc);
        }
    }

    private void beginMarkedContent(PageLayout.StructureTag tag, int mcid, String lang) {
        // Only Span, Figure, Note and Link get a BDC. endMarkedContent always writes EMC, so it
        // must be called only for these tags, or the BDC/EMC nesting breaks.
        if (needsMarkedContent(tag)) {
            currentPage.append("/");
            currentPage.append(tag.toString());
            currentPage.append("<<");
            // For example, Span with MCID 2 and lang "en" writes "/Span<</MCID 2/Lang(en)>>BDC".
            currentPage.append("/MCID " + mcid);
            if (lang != null) {
                currentPage.append("/Lang(" + lang + ")");
            }
            currentPage.append(">>BDC\n");
        }
    }

    private void beginArtifact(PageLayout.StructureTag tag) {
        currentPage.append("/");
        currentPage.append(PageLayout.StructureTag.Artifact.toString());
        currentPage.append("<<");
        // The artifact kind is written as the tag name. For example, tag X gives
        // "/Artifact<</Type/X>>BDC".
        currentPage.append("/Type/" + tag.toString());
        currentPage.append(">>BDC\n");
    }

    protected boolean needsMarkedContent(PageLayout.StructureTag tag) {
        return tag == PageLayout.StructureTag.Span ||
                tag == PageLayout.StructureTag.Figure ||
                tag == PageLayout.StructureTag.Note ||
                tag == PageLayout.StructureTag.Link;
    }

    private void endArtifact() {
        // The "%" starts a PDF comment that runs to the end of the line. Readers ignore the text
        // after EMC, so the newline that follows is required.
        currentPage.append("EMC % Artifact");
        currentPage.append("\n");
    }

    private void endMarkedContent(PageLayout.StructureTag tag, int mcid) {
        currentPage.append("EMC % MCID:" + mcid);
        currentPage.append("\n");
    }

    private void endTaggedSection(PageLayout.StructureTag tag){
        currentPage.append("EMC %");
        currentPage.append("\n");
    }
}
