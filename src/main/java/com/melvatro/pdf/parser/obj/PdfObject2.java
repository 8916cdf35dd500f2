/*
 * Minimal contract for values held in a dictionary: a getType code from the constants below, which
 * callers check before casting to the concrete class, for example TYPE_REFERENCE before casting to
 * PdfReference.
 */
package com.melvatro.pdf.parser.obj;

/**
 * Codes returned by getType. Callers compare them with ==, so each code must stay unique.
 */
public interface PdfObject2 {

	final int TYPE_NULL = 0;
	final int TYPE_1 = 1;
	final int TYPE_REFERENCE = 2;
	final int TYPE_STRING = 3;
	final int TYPE_NAME = 4;
	final int TYPE_OBJECT_KEY = 5;
	final int TYPE_BOOLEAN = 6;
	final int TYPE_NUMBER = 7;
	final int TYPE_FLOAT = 8;
	final int TYPE_ARRAY = 9;
	final int TYPE_DICTIONARY = 10;
	final int TYPE_STREAM = 11;
	final int TYPE_END_OF_FILE = 12;
	final int TYPE_KEYWORD = 13;
	final int TYPE_CONTENT_STREAM = 14;


	int getType();

}
