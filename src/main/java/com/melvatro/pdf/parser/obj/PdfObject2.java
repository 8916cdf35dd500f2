package com.melvatro.pdf.parser.obj;

/**
 * Codes returned by getType. Callers compare them with ==, so each code must stay unique.
 */
public interface PdfObject2 {

	final int TYPE_NULL = 0;
	final int TYPE_1 = 1;
	final int TYPE_REFERENCE = 2;
	final int TYPE_3 = 3;
	final int TYPE_4 = 4;
	final int TYPE_OBJECT_KEY = 5;
	final int TYPE_6 = 6;
	final int TYPE_NUMBER = 7;
	final int TYPE_FLOAT = 8;
	final int TYPE_9 = 9;
	final int TYPE_DICTIONARY = 10;
	final int TYPE_11 = 11;
	final int TYPE_12 = 12;
	final int TYPE_13 = 13;
	final int TYPE_14 = 14;


	int getType();

}
