/*
 * Single-method hook that maps an external URL string to the UrlValue representing it.
 */
package com.melvatro.css;

/**
 * Makes the value of a url(...) term; set on the parser to replace the plain UrlValue.
 */
public interface StyleResolver {
    UrlValue resolve(String externalUrl);
}
