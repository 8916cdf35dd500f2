/*
 * IOException that carries the target of an HTTP redirect.
 */
package com.melvatro.cache;

import java.io.IOException;

public class RedirectException extends IOException {

    public String location;

    public RedirectException (String location) {
	this.location = location;
    }
}
