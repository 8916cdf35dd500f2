/*
 * Prints an @namespace rule: prefix svg with URI u gives @namespace svg "u"; and without a prefix
 * only the quoted URI.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class NamespaceRule
{
  String namespace;
  String uri;

  public NamespaceRule(String ns, String uri)
  {
    this.namespace = ns;
    this.uri = uri;
  }

  public void write(PrintWriter writer)
  {
    writer.print("@namespace ");
    if (namespace != null)
    {
      writer.print(namespace);
      writer.print(" ");
    }
    writer.print("\"");
    writer.print(uri);
    writer.println("\";");
  }
}
