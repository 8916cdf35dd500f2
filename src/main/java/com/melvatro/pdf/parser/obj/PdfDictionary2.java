/*
 * Dictionary of PDF objects keyed by name, whose reads can follow an indirect reference through
 * the owning cross-reference table xref. Several recursive passes run over the entries: visit
 * marks and loads everything reachable, traverse rewrites references that a shared map redirects
 * into another table, and writeTo serializes the dictionary, as a numbered indirect object when
 * one is assigned. getChildren walks a page tree through Kids. Entries are held as PdfObject2, but
 * most operations act only on those that are PdfObject.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.encryption.PdfEncryptionException;
import com.melvatro.pdf.parser.CrossRefTable;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfSerializable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Maps PDF names, held without the leading slash, to values. Entries that are not PdfObject
 * are skipped by get, writeTo and traverse.
 */
public class PdfDictionary2 extends PdfDictionary {

    /**
     * A HashMap, so key order is unspecified and storing under an existing key replaces its value.
     * A null value can be stored, but containsKey and get then treat the key as absent.
     */
    public Map<String, PdfObject2> entries = new HashMap<String, PdfObject2>();
	
	public PdfDictionary2(CrossRefTable xref) {
		this.xref=xref;
	}
			
	/**
	 * Stores the key exactly as given.
	 */
	public void put2(String name, PdfObject2 obj) {
	    entries.put(name, obj);
	}
	
	
	/**
	 * With wipe every source entry overwrites; otherwise only keys where getValue is null are
	 * filled. Returns the number of entries copied, 0 for a null source.
	 */
	public int merge(PdfDictionary2 pdfDictionary, boolean wipe) {
		int i = 0;
		if (pdfDictionary != null) {
			for (Iterator iterator = pdfDictionary.entries.keySet().iterator(); iterator
					.hasNext();) {
				String name = (String) iterator.next();
				PdfObject2 newObject = pdfDictionary.entries.get(name);
				// get returns null both for missing keys and for non-PdfObject values, so without
				// wipe both kinds are filled. Example: this holds /A 1 and the source holds /A 2
				// and /B 3; merge(src, false) adds only /B and returns 1, while merge(src, true)
				// returns 2.
				if (wipe || get(name) == null) {
					put2(name, newObject);
					++i;
				}
			}
		}
		return i;
	}

	@Override
	public String toString() {
		String result="<<\n";
		for (String k:entries.keySet()) {
			Object obj=entries.get(k);
			// Each entry becomes one line: the stored name with a slash prefixed, followed by the
			// value's own toString form.
			result+="/"+k+" "+obj.toString()+"\n";
		}	
		result+=">>";
		return result;
	}
		
	/**
	 * Null both for a missing key and for a value that is not a PdfObject.
	 */
	@Override
	public PdfObject get(String key) {
		PdfObject2 result=entries.get(key);
		if (!(result instanceof PdfObject)) return null;
		return (PdfObject)result;
	}
	
	/**
	 * Resolves one level of reference. If parsing fails, the unresolved reference is returned.
	 */
	@Override
	public PdfObject getResolved(String key) {
		PdfObject result = get(key);
		try {
			if (result!=null && result.getType() == PdfObject.TYPE_REFERENCE) {
					result = (PdfObject) xref.resolve(result);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	public Collection<PdfObject2> values() {
		return this.entries.values();
	}
	
	/**
	 * Returns 0 for a missing key, a non-number, a reference to a non-number or a failed resolve,
	 * so 0 cannot tell these apart from a stored zero.
	 */
	@Override
	public int getInt(String key) {
		PdfObject2 result = get(key);
		if (result == null) return 0;
		// Example: /Count 5 gives 5, and /Length 12 0 R whose target is 340 gives 340.
		if (result.getType() == PdfObject.TYPE_NUMBER) {
			return ((PdfNumber) result).value;
		} if (result.getType() == PdfObject.TYPE_REFERENCE) {
			try {
				result = xref.resolve((PdfReference) result);
				if (result.getType() == PdfObject.TYPE_NUMBER) {
					return ((PdfNumber) result).value;
				} else {
					return 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Value under key1, or else under key2.
	 */
	public PdfObject getFirstOf(String key1, String key2) {
		// Keys are tried in order and the first non-null get wins, so a non-PdfObject value counts
		// as absent and the next key is tried.
		PdfObject result = get(key1);
		if (result != null) {
			return result;
		}
		result = get(key2);
		if (result != null) {
			return result;
		}
		return null;
	}
	
	public PdfObject getFirstOf(String key1, String key2, String key3) {
		PdfObject result = get(key1);
		if (result != null) {
			return result;
		}
		result = get(key2);
		if (result != null) {
			return result;
		}
		result = get(key3);
		if (result != null) {
			return result;
		}
		return null;
	}

	/**
	 * put, setValue, putEntry and set all store the same way, with no type check. Names are passed
	 * without the leading slash, because toString and writeTo add it.
	 */
	public void put(String key, PdfObject2 object) {
		entries.put(key, object);
	}

	@Override
	public void setValue(String key, PdfObject2 object) {
		put(key, object);
	}

	public void putEntry(String key, PdfObject2 object) {
		put(key, object);
	}

	public void set(String key, PdfObject2 object) {
		put(key, object);
	}

	@Override
	public PdfObject putString(String key, String value) {
		// The text becomes Latin-1 bytes, or UTF-16BE with a byte order mark when any char is
		// above 0xff.
		PdfString s = new PdfString(value);
		put(key, s);
		return s;
	}

	/**
	 * A type of "name" stores a PdfName, any other type a PdfString.
	 */
	@Override
	public PdfObject putTyped(String key, String value, String type) {
		PdfObject o = "name".equalsIgnoreCase(type) ? new PdfName(value) : new PdfString(value);
		put(key, o);
		return o;
	}

	@Override
	public void remove(String key) {
		entries.remove(key);
	}

	/**
	 * An entry mapped to null counts as absent.
	 */
	@Override
	public boolean containsKey(String key) {
		return entries.get(key) != null;
	}
	
	@Override
	public void setOwner(CrossRefTable xref) {
		this.xref = xref;
	}
	
	/**
	 * Setting visited before recursing stops cycles between objects from looping forever.
	 * References whose mapped target lives in another table are replaced and cached as
	 * "number:generation". A Pages node keeps its Parent link.
	 */
	@Override
	public void traverse(HashMap<ObjectId,PdfReference> refMap) throws IOException {
		
		// This method never clears visited, so a second traverse of the same dictionary returns at
		// once.
		if (visited) return;
		
		visited=true;
		
		for (String key:entries.keySet()) {
			PdfObject obj=get(key);
			// get already turns non-PdfObject values into null, and this check skips them.
			if (!(obj instanceof PdfObject)) continue;
			if (obj.getType()==PdfObject.TYPE_REFERENCE) {
				ObjectId ref=((PdfReference)obj).reference;
				PdfReference newRef=refMap.get(ref);
				// Only references that the map redirects to a different table are replaced;
				// unmapped or same-table references fall through and are traversed like any other
				// value.
				if (newRef!=null && newRef.xref!=xref) {
					// the parent link of a page tree node is left untouched
					if ("Parent".equals(key)) {
						PdfName type = (PdfName)get("Type");
						if (type != null && "Pages".equals(type.getValue())) {
							continue;
						}
					}
					// Replacing the value of an existing key is not a structural change to the
					// HashMap, so it does not disturb the ongoing keySet iteration.
					this.put(key, newRef);
					// The cache key is the old pair as text, for example "12:0", and it maps to
					// the ObjectId of the new reference.
					xref.referenceCache.put(ref.number+":"+ref.generation, newRef.reference);
					continue;
				}				
			}
			// Every other value, including a reference left in place, recurses with the same map.
			obj.traverse(refMap);
		}
	}

	/**
	 * The marked flag is set before descending, so cyclic references are loaded once. Length is
	 * skipped when hasOwner() is true.
	 */
	@Override
	public void visit() throws IOException {
		
		// A direct dictionary has no ObjectId and so no mark; it is visited each time a parent
		// reaches it.
		if (objectId!=null) {
			if (objectId.marked) return;
			objectId.setMarked(true);
		}
		
		for (String key:entries.keySet()) {
			if (hasOwner() && "Length".equals(key)) continue;
			
			Object obj=entries.get(key);
			if (obj instanceof PdfObject)
				((PdfObject)obj).visit();
		}
		
	}

	/**
	 * The offset is recorded before the "N G obj" header so the xref entry points at the header.
	 * This object's number and generation are handed to every child, which encrypts its strings
	 * with them.
	 */
	@Override
	public void writeTo(PdfSerializable out, PdfDocument doc, HashMap<Integer,Long> xrefOffsets, int num, int gen) throws IOException, PdfEncryptionException {
		// Only a dictionary with an assigned number is written as an indirect object; a direct one
		// emits just its << >> body inside its parent.
		if (objectId != null && objectId.assignedNumber > 0) {
			Integer objKey = new Integer(objectId.assignedNumber);
			assignNumber(objKey, out, xrefOffsets);
			out.write((objectId.toString() + " obj\n").getBytes());
			// A direct dictionary keeps the num and gen it was given, so its strings are encrypted
			// with the enclosing object's pair.
			num = objectId.assignedNumber;
			gen = objectId.assignedGeneration;
		}
		
		// Keys come out in HashMap order, not insertion order.
		Iterator keys=entries.keySet().iterator();
		out.write("<< ".getBytes());
		
		while (keys.hasNext()) {
			String key = (String)keys.next();
			Object obj=entries.get(key);
			if (obj instanceof PdfObject) {
				// Non-PdfObject entries are left out entirely, key included.
				out.write(("/"+key+" ").getBytes());
				((PdfObject)obj).writeTo(out, doc, xrefOffsets, num, gen);
			}
		}
		out.write(">>".getBytes());
		// endobj is written under the same condition as the header, so the two always come as a
		// pair.
		if (objectId!=null && objectId.assignedNumber>0) {
			out.write("\nendobj\n".getBytes());
		}
	}

	/**
	 * Collects Page nodes under Kids depth first and descends into Pages nodes. Without Kids the
	 * list is empty. Each kid must be a reference.
	 */
	@Override
	public List<PdfObject> getChildren() throws IOException, PdfEncryptionException {
		ArrayList<PdfObject> result = new ArrayList<PdfObject>();
		// The resolved Kids value must be a PdfArray, or the cast throws.
		PdfArray kids = (PdfArray)xref.resolve(get("Kids"));
		if (kids == null) {
			return result;
		}
		for (int i = 0; i < kids.size(); i++) {
			PdfReference kid = (PdfReference)kids.getItem(i);
			PdfDictionary child = (PdfDictionary)xref.resolve(kid);
	        PdfObject value = child.get("Type");
	        // Type is matched through its toString form, such as "/Page", and a kid that is
	        // neither /Page nor /Pages is dropped. Example: Kids [3 0 R 4 0 R], where 3 is a Page
	        // and 4 is a Pages node with two pages, gives [3, then 4's two pages].
	        if (value != null && "/Page".equals(value.toString())) {
				result.add(child);
	        }
	        if (value != null && "/Pages".equals(value.toString())) {
				// Pages nodes are expanded in place, so the result keeps the order of the page
				// tree.
				result.addAll(child.getChildren());
	        	}
		}
		return result;
	}
	
	/**
	 * Only keys of this dictionary are checked, so keys present only in obj do not change the
	 * result. References are compared by resolved targets, each resolved in its own reader.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PdfDictionary2) {
			PdfDictionary2 that=(PdfDictionary2)obj;
			for (String key:entries.keySet()) {
				PdfObject o1=get(key);
				PdfObject o2=that.get(key);
				// Fails as soon as a key here is missing from that, or holds a value of another
				// type there.
				if (o2==null || o1.getType()!=o2.getType()) return false;
				if (o1.getType()==PdfObject.TYPE_REFERENCE) {
					try {
						o1=(PdfObject)xref.resolve(o1);
						o2=(PdfObject)o2.xref.resolve(o2);
						if (!o1.equals(o2)) return false;
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				} else  {
					if (!o1.equals(o2)) return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public int getType() {
		return TYPE_DICTIONARY;
	}

	/**
	 * True only when the map has no keys; a key mapped to null still counts as an entry.
	 */
	public boolean isEmpty() {
		return entries.isEmpty();
	}

}
