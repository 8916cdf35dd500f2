package com.melvatro.pdf.builder;

/**
 * Marks a stream that a page can name as an image XObject in its resources.
 */
public interface ImageDataProvider {
}
