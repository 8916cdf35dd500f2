/*
 * Holds an element's children in a lazily created Vector and answers tree queries over them: child
 * lookup, siblings, text, counts, weights and list numbering. Every reader treats a null children
 * vector as no children, and addChild creates the vector on first use. layoutChildren flattens the
 * tree by expanding unpositioned inline children in place and, when given a renderer, updates its
 * id set as it goes. findPreviousRenderable reuses that flattening with no renderer, so it leaves
 * ids alone. getStyle binds the style to this element before returning it, so style reads that
 * follow act on this element.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssValue;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.parser.HtmlElement;
import com.melvatro.html.parser.ElementKind;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ContainerElement extends BlockElement {
    boolean pendingFlag;

    /**
     * Stays null until addChild runs for the first time, which is why each method here checks for
     * null before touching it.
     */
    protected Vector<Element> children;
    protected List extraChildren;

    private boolean rtlText;
    private int cachedCount = -1;

    public ContainerElement(ContainerElement parent, CssStyle documentStyle, HtmlElement tag,
                            CssKeyword display, DocumentContext context) {
        super(parent, documentStyle, tag, display, context);
    }

    @Override
    public Element getChild(int index) {
        if (children == null)
            return null;

        if (index < children.size())
            return children.elementAt(index);

        return null;
    }

    @Override
    public Element getPreviousSibling(Element element) {
        if (children == null)
            return null;


        // Scans from the end; once the given element has been passed, the next child met is the
        // one just before it. Example: children [a, b, c] and element c: c matches at index 2, and
        // b is returned at index 1. Returns null when the element is first or is not a child.
        boolean searching = true;
        for (int i = children.size() - 1; i >= 0; i--) {
            Element child = children.get(i);
            if (child == element) {
                searching = false;
            } else if (searching == false) {
                return child;
            }
        }
        return null;

    }

    @Override
    public int getChildCount() {
        if (children == null)
            return 0;
        return children.size();
    }

    @Override
    public boolean hasChildren() {
        if (children == null)
            return false;
        // Only children that are not ContentElement count, so a container holding nothing but text
        // content reports no children even though getChildCount is above zero.
        for (Element child : children) {
            if (!(child instanceof ContentElement))
                return true;
        }
        return false;
    }

    @Override
    public Vector<Element> getChildren() {
        return children;
    }

    /**
     * Flattens children into result, expanding unpositioned LinkNodes in place. With a renderer,
     * ids named by "of" and "href" are added, and those named by "name", "id" and
     * "melvatro-destination-name" are removed.
     */
    @Override
    public List<Element> layoutChildren(List<Element> result, PageRenderer renderer) {
        // A null list is replaced by a fresh ArrayList, so callers may pass null and must use the
        // returned list.
        if (result == null)
            result = new ArrayList<Element>();

        List childList = getChildren();
        if (childList == null)
            return result;
        for (Element child : (List<Element>) childList) {

            // Set when the child defines a target through "name" or "id"; such a child must appear
            // in result even if its inline expansion adds nothing.
            boolean named = false;
            if (renderer != null) {
                if (child.getTag() == ElementKind.REFERENCE) {
                    CssValue value = child.getStyle().getCssValue("of");
                    if (value != null)
                        renderer.addId(value.toString());
                }

                if (child.getTag() == ElementKind.ANCHOR) {

                    CssValue value = child.getStyle().getCssValue("href");
                    if (value != null)
                        renderer.addId(value.toString());
                    value = child.getStyle().getCssValue("name");
                    if (value != null) {
                        renderer.removeId(value.toString());
                        named = true;
                    }

                }

                CssValue value = child.getStyle().getCssValue("id");
                if (value != null) {
                    renderer.removeId(value.toString());
                    named = true;
                }

                value = child.getStyle().getCssValue("melvatro-destination-name");
                if (value != null) {
                    renderer.removeId(value.toString());
                }
            }

            // Size taken before the child is handled, so the check after it can tell whether the
            // expansion added anything.
            int size = result.size();
            // Unpositioned inline children are replaced by their own flattened children,
            // recursively; positioned inline children and all other kinds are added as themselves.
            if (child instanceof InlineElement && !child.getStyle().isPositioned())
                ((InlineElement) child).layoutChildren(result, renderer);
            else
                result.add(child);

            // Example: an empty inline anchor carrying a name expands to nothing, so the size is
            // unchanged and the anchor itself is appended, keeping its target in the flattened
            // list.
            if (named && size == result.size())
                result.add(child);
        }

        return result;
    }

    /**
     * see Element#getDisplayType()
     */
    @Override
    public int getDisplayType() {
        // A non-negative cached value is returned without walking the children; the field starts
        // at -1.
        if (cachedCount >= 0) {
            return cachedCount;
        }
        int count = 0;

        // An image or object counts as one however many children it has.
        if (getTag() == ElementKind.IMAGE || getTag() == ElementKind.OBJECT) {
            return 1;
        }


        // Each ContentElement child adds its own count, each HR, IMAGE or OBJECT child adds one,
        // and other containers add their recursive count. Example: a paragraph counting 3 followed
        // by an image gives 4.
        for (int i = 0; i < getChildCount(); i++) {
            final Element child = getChild(i);
            if (child instanceof ContentElement) {
                count += ((ContentElement) child).getDisplayType();
            }
            if (child.getTag() == ElementKind.HR ||
                    child.getTag() == ElementKind.IMAGE ||
                    child.getTag() == ElementKind.OBJECT) {
                count++;
            } else if (child instanceof ContainerElement) {
                count += ((ContainerElement) child).getDisplayType();
            }
        }
        return count;
    }

    /**
     * see Element#getText()
     */
    @Override
    public String getText() {
        // Content text is trimmed and followed by one space, HR becomes the literal "<hr>", and
        // nested containers are read recursively only while the builder holds at most 10000
        // characters, which bounds the text taken from large trees.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < getChildCount(); i++) {
            final Element child = getChild(i);
            if (child instanceof ContentElement)
                builder.append(((ContentElement) child).getText().trim()).append(" ");
            if (child.getTag() == ElementKind.HR)
                builder.append("<hr>");
            else if (child instanceof ContainerElement && builder.length() <= 10000)
                builder.append(((ContainerElement) child).getText()).append(" ");
        }
        // The final trim drops the space left after the last piece.
        return builder.toString().trim();
    }

    @Override
    public boolean isBlock() {
        return false;
    }

    @Override
    public void addChild(Element element) {
        if (children == null)
            children = new Vector<Element>();
        children.addElement(element);
    }

    public void removeChild(Element element) {
        if (children == null)
            return;
        // Vector.remove(Object) removes only the first matching occurrence; an element that is not
        // a child leaves the list unchanged.
        children.remove(element);
    }

    /**
     * Forward scan: returns the child just before the given element, or null when it is first.
     * Unlike getPreviousSibling, an element that is not a child yields the last child.
     */
    public Element getPreviousSibling2(Element element) {
        if (children == null)
            return null;
        Element previous = null;
        for (final Element child : children) {
            if (child == element) {
                return previous;
            }
            previous = child;
        }
        return previous;
    }

    public void removeLastChild() {
        if (children == null || children.size() == 0)
            return;
        children.remove(children.size() - 1);
    }


    /**
     * Only the first ::after holder (AfterContentElement) is moved; the break also avoids meeting it again at its new
     * index.
     */
    public void moveAfterContentToEnd() {
        if (children == null || children.size() == 0)
            return;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChild(i) instanceof AfterContentElement) {
                // remove(i) hands back the removed element, which is then appended, so the holder
                // ends up last and the other children keep their order.
                children.add(children.remove(i));
                break;
            }
        }
    }


    /**
     * True when the last child is a container or an EmptyElement; false for an empty or missing
     * child list.
     */
    public boolean endsWithContainer() {
        if (children == null || children.isEmpty())
            return false;
        final Element last = children.lastElement();
        if (last != null && last instanceof ContainerElement)
            return true;
        return last != null && last instanceof EmptyElement;
    }

    public boolean endsWithEmptyElement() {
        if (children == null || children.isEmpty())
            return false;
        final Element last = children.lastElement();
        return last != null && last instanceof EmptyElement;
    }

    public boolean isFirstContent(Element element) {
        // Whitespace-only ContentElement children at the start are skipped; the element is first
        // content only if it is the first child not skipped. Example: [blank text, x, y] gives
        // true for x and false for y.
        for (int i = 0; i < getChildCount(); i++) {
            final Element child = getChild(i);
            if (child instanceof ContentElement && ((ContentElement) child).getText().trim().length() == 0)
                continue;
            if (element == child)
                return true;
            return false;
        }
        return false;
    }

    public boolean isLastContent(Element element) {
        // Mirror of isFirstContent, skipping whitespace-only text from the end.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final Element child = getChild(i);
            if (child instanceof ContentElement && ((ContentElement) child).getText().trim().length() == 0)
                continue;
            if (element == child)
                return true;
            return false;
        }
        return false;
    }

    public int getWeight() {
        int weight = 0;

        // One point per ContentElement child plus each nested container's weight, with table cells
        // counted 2.5 times. The compound += narrows to int after every addition, so a cell
        // weighing 3 adds 7.5 and a weight of 0 becomes 7.
        for (int i = 0; i < getChildCount(); i++) {
            final Element child = getChild(i);
            if (child instanceof ContainerElement) {
                double childWeight = ((ContainerElement) child).getWeight();
                if (child instanceof TableCell)
                    childWeight *= 2.5;
                weight += childWeight;
            } else if (child instanceof ContentElement)
                weight += 1;
        }

        return weight;
    }

    public int getListNumber() throws IOException {
        // Only elements whose explicitDisplay is list-item get a number; all others get 0. The
        // number itself comes from the parent's count of its items.
        if (explicitDisplay != CssKeyword.listItem)
            return 0;

        return getParent().getItemNumber(this);
    }

    public int getItemNumber(ContainerElement item) throws IOException {
        // Starts at start - 2 so the first list item lands on start - 1. Example with the default
        // start of 1: items get 0, 1, 2; an item with value 5 gets 4 and the next item 5.
        int number = getStyle().getInt("start", 1) - 2;

        for (int i = 0; i < getChildCount(); i++) {
            final Element child = getChild(i);
            // Only list-item children move the counter, but every child is checked against item;
            // if item is never found the count after all children is returned.
            if (child.getDisplay() == CssKeyword.listItem) {
                int value = child.getStyle().getInt("value", -1);
                if (value >= 0) {
                    number = value - 1;
                } else {
                    number++;
                }
            }
            if (child == item)
                return number;
        }

        return number;
    }

    public Element findPreviousRenderable(ContentElement content) {
        // Flattened without a renderer so no ids change; scanning back from content, the nearest
        // earlier entry that is neither inline nor positioned is returned, or null if there is
        // none or content is not in the list.
        List flat = layoutChildren(new ArrayList<Element>(), null);
        boolean searching = true;
        for (int i = flat.size() - 1; i >= 0; i--) {
            Element candidate = (Element) flat.get(i);
            if (candidate == content) {
                searching = false;
            } else if (searching == false) {
                if (!candidate.isInline() && !candidate.getStyle().isPositioned())
                    return candidate;
            }
        }
        return null;
    }

    public void setStyle(CssStyle style) {
        this.style = style;
    }

    @Override
    public CssStyle getStyle() {
        // The style is bound back to this element on every read, whatever element it was last
        // bound to.
        style.setElement(this);
        return style;
    }

    @Override
    public CssKeyword getDisplay() {
        CssKeyword display = getStyle().getDisplay();
        // With no display set, a width or height makes the element an inline block; otherwise the
        // result stays null.
        if (display == null) {
            if (getStyle().getCssValue("width") != null || getStyle().getCssValue("height") != null)
                display = CssKeyword.inlineBlock;
        }

        return display;
    }

    @Override
    public boolean isRtlText() {
        return rtlText;
    }

    public void setRtlText(boolean rtlText) {
        this.rtlText = rtlText;
    }

}
