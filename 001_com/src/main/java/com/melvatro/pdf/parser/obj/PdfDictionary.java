package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.PdfEncryption;
import com.melvatro.pdf.parser.PdfOutputWrapper;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.PdfReader;
import com.melvatro.util.CharMapping;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Maps PDF names, held without the leading slash, to values. Entries that are not PdfBaseObject
 * are skipped by getValue, write and remapReferences.
 */
public class PdfDictionary extends PdfDictLike {

    public Map<String, PdfObject> entries = new HashMap<String, PdfObject>();
	
	public PdfDictionary(PdfReader document) {
		this.document=document;
	}
			
	/**
	 * Stores the key exactly as given, unlike put, which passes it through CharMapping.ntString
	 * first.
	 */
	public void put2(String name, PdfObject obj) {
	    entries.put(name, obj);
	}
	
	
	/**
	 * With wipe every source entry overwrites; otherwise only keys where getValue is null are
	 * filled. Returns the number of entries copied, 0 for a null source.
	 */
	public int copyFrom(PdfDictionary pdfDictionary, boolean wipe) {
		int i = 0;
		if (pdfDictionary != null) {
			for (Iterator iterator = pdfDictionary.entries.keySet().iterator(); iterator
					.hasNext();) {
				String name = (String) iterator.next();
				PdfObject newObject = (PdfObject) pdfDictionary.entries.get(name);
				if (wipe || getValue(name) == null) {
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
			result+="/"+k+" "+obj.toString()+"\n";
		}	
		result+=">>";
		return result;
	}
		
	/**
	 * Null both for a missing key and for a value that is not a PdfBaseObject.
	 */
	@Override
	public PdfBaseObject getValue(String key) {
		PdfObject result=(PdfObject)entries.get(key);
		if (!(result instanceof PdfBaseObject)) return null;
		return (PdfBaseObject)result;
	}
	
	/**
	 * Resolves one level of reference. If parsing fails, the unresolved reference is returned.
	 */
	@Override
	public PdfBaseObject getObject(String key) {
		PdfBaseObject result = getValue(key);
		try {
			if (result!=null && result.getType() == PdfObject.TYPE_REFERENCE) {
					result = (PdfBaseObject) document.resolve(result);
			}
		} catch (PdfParseException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	public Collection<PdfObject> getValues2() {
		return this.entries.values();
	}
	
	/**
	 * Returns 0 for a missing key, a non-number, a reference to a non-number or a failed resolve,
	 * so 0 cannot tell these apart from a stored zero.
	 */
	@Override
	public int getInt(String key) {
		PdfObject result = getValue(key);
		if (result == null) return 0;
		if (result.getType() == PdfObject.TYPE_NUMBER) {
			return ((PdfNumber) result).value;
		} if (result.getType() == PdfObject.TYPE_REFERENCE) {
			try {
				result = document.resolve((PdfReference) result);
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
	 * Value under key1, or else under key2. The lookup does not descend into nested dictionaries.
	 */
	@Override
	public PdfBaseObject getChild(String key1, String key2) {
		PdfBaseObject result = getValue(key1);
		if (result != null) {
			return result;
		}
		result = getValue(key2);
		if (result != null) {
			return result;
		}
		return null;
	}
	
	@Override
	public PdfBaseObject getGrandchild(String key1, String key2, String key3) {
		PdfBaseObject result = getValue(key1);
		if (result != null) {
			return result;
		}
		result = getValue(key2);
		if (result != null) {
			return result;
		}
		result = getValue(key3);
		if (result != null) {
			return result;
		}
		return null;
	}

	/**
	 * The stored key is the CharMapping.ntString form, so later lookups must use that same form.
	 */
	@Override
	public void put(String key, PdfObject object) {
		String subtype = CharMapping.ntString(key);
		entries.put(subtype, object);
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
	public void setXref(PdfReader xref) {
		this.document = xref;
	}
	
	/**
	 * Setting visited before recursing stops cycles between objects from looping forever.
	 * References whose mapped target lives in another reader are replaced and cached as
	 * "number:generation". A Pages node keeps its Parent link.
	 */
	@Override
	public void remapReferences(HashMap<ObjectKey,PdfReference> refMap) throws IOException {
		
		if (visited) return;
		
		visited=true;
		
		for (String key:entries.keySet()) {
			PdfBaseObject obj=getValue(key);
			if (!(obj instanceof PdfBaseObject)) continue;
			PdfBaseObject o=(PdfBaseObject) obj;
			if (o.getType()==PdfBaseObject.TYPE_REFERENCE) {
				ObjectKey ref=((PdfReference)o).reference;
				PdfReference newRef=(PdfReference)refMap.get(ref);
				if (newRef!=null && newRef.document!=document) {
					// the parent link of a page tree node is left untouched
					if ("Parent".equals(key)) {
						PdfName type = (PdfName)getValue("Type");
						if ("Pages".equals(type.getString())) {
							continue;
						}
					}
					this.put(key, newRef);
					document.refCache.put(ref.objectNumber+":"+ref.generation, newRef.reference);
					continue;
				}				
			}
			o.remapReferences(refMap);
		}
	}

	/**
	 * The loaded flag is set before descending, so cyclic references are loaded once. Length is
	 * skipped when hasXref() is true.
	 */
	@Override
	public void loadReferences() throws IOException {
		
		if (objectId!=null) {
			if (objectId.loaded) return;
			objectId.setLoaded(true);
		}
		
		for (String key:entries.keySet()) {
			if (hasXref() && "Length".equals(key)) continue;
			
			Object obj=entries.get(key);
			if (obj instanceof PdfBaseObject)
				((PdfBaseObject)obj).loadReferences();
		}
		
	}

	/**
	 * The offset is recorded before the "N G obj" header so the xref entry points at the header.
	 * The decryptor is reloaded for this object number with generation 0 and handed to every
	 * child.
	 */
	@Override
	public void write(PdfOutputWrapper out, PdfContext context, HashMap<Integer,Long> xrefOffsets, PdfEncryption.Decryptor decryptor) throws IOException {
		if (objectId != null && objectId.assignedNumber > 0) {
			Integer objKey = new Integer(objectId.assignedNumber);
			recordOffset(objKey, out, xrefOffsets);
			out.write((objectId.toString() + " obj\n").getBytes());
			if (context.encryptionSettings.fallbackDecryptor != null) {
				decryptor = context.encryptionSettings.fallbackDecryptor.loadObject(objKey.intValue(), 0);
			}
		}
		
		// Keys come out in HashMap order, not insertion order.
		Iterator keys=entries.keySet().iterator();
		out.write("<< ".getBytes());
		
		while (keys.hasNext()) {
			String key = (String)keys.next();
			Object obj=entries.get(key);
			if (obj instanceof PdfBaseObject) {
				out.write(("/"+key+" ").getBytes());
				((PdfBaseObject)obj).write(out, context, xrefOffsets, decryptor);
			}
		}
		out.write(">>".getBytes());
		if (objectId!=null && objectId.assignedNumber>0) {
			out.write("\nendobj\n".getBytes());
		}
	}

	/**
	 * Collects Page nodes under Kids depth first and descends into Pages nodes. Without Kids the
	 * list is empty. Each kid must be a reference.
	 */
	@Override
	public List<PdfBaseObject> getValues() throws PdfParseException {
		ArrayList<PdfBaseObject> result = new ArrayList<PdfBaseObject>();
		PdfArray kids = (PdfArray)document.resolve(getValue("Kids"));
		if (kids == null) {
			return result;
		}
		for (int i = 0; i < kids.size(); i++) {
			PdfReference kid = (PdfReference)kids.get(i);
			PdfDictLike child = (PdfDictLike)document.resolve((PdfObject) kid);
	        PdfBaseObject value = child.getValue("Type");
	        if (value != null && "/Page".equals(value.toString())) {
				result.add(child);
	        }
	        if (value != null && "/Pages".equals(value.toString())) {
				result.addAll(child.getValues());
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
		if (obj instanceof PdfDictionary) {
			PdfDictionary that=(PdfDictionary)obj;
			for (String key:entries.keySet()) {
				PdfBaseObject o1=getValue(key);
				PdfBaseObject o2=that.getValue(key);
				if (o2==null || o1.getType()!=o2.getType()) return false;
				if (o1.getType()==PdfBaseObject.TYPE_REFERENCE) {
					try {
						o1=(PdfBaseObject)document.resolve(o1);
						o2=(PdfBaseObject)o2.document.resolve(o2);
						if (!o1.equals(o2)) return false;
					} catch (PdfParseException e) {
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

	public boolean isEmpty() {
		return entries.isEmpty();
	}

}
