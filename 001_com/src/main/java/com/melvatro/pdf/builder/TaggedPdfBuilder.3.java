package com.melvatro.pdf.builder;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.CacheEntry;
import com.melvatro.html.doc.render.to.DocumentInfo;
import com.melvatro.html.doc.util.RenderContext;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.PdfGenerator;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfResolvable;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.util.XmlUtil;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class TaggedPdfBuilder extends PdfGenerator
{
  private DocumentInfo documentInfo;
  protected HashMap customProperties;
  private GregorianCalendar calendar;

  public void attachFile(RenderContext ctx, CacheEntry img, String fileName, String description)
          throws ForcedTerminationException
  {
    // A description ending in a slash or backslash is skipped without a log entry. A null
    // description throws here.
    if ((description.endsWith("/")) || (description.endsWith("\\"))) {
      return;
    }
    // In evaluation or trial mode the attachment is dropped and only logged.
    if ((this.evaluationMode) || (this.trialMode)) {
      log(32, "PDF/A does not allow embedding of attachments. Attachment '" + fileName + "' ignored.");

      return;
    }
    this.currentPage.addAttachment(fileName, description, ctx, img.getBytes(this.owner.settings));
  }

  public void setBaseUrl(URL baseUrl)
  {
    // file: URLs are never recorded as the catalog URI Base.
    if (baseUrl.toString().startsWith("file:")) {
      return;
    }

    PdfDictionary uri = new PdfDictionary(this.document);

    uri.put("Base", new PdfString(baseUrl.toString()));

    this.catalog.put("URI", uri);
  }

  public void addJavaScript(String onOpenOrSave, String script)
  {
    PdfDictionary aa = (PdfDictionary)this.catalog.get("AA");

    if (aa == null) {
      aa = new PdfDictionary(this.document);
      this.catalog.put("AA", aa);
    }
    else if (aa.getType() == 2)
      try {
        aa = (PdfDictionary)this.document.resolve((PdfResolvable)aa);
      }
      catch (PdfException e)
      {
        e.printStackTrace();
      }
    // "printdialog" and "silentprint" become print scripts run when the document opens
    String on;
    if (onOpenOrSave.indexOf("printdialog") >= 0) {
      on = "OpenAction";
      script = "this.print(true);";
    } else {
      if (onOpenOrSave.indexOf("silentprint") >= 0) {
        on = "OpenAction";
        script = "this.print({bUI: false, bSilent: true});";
      }
      else {
        // Any other event name is used as the catalog key verbatim.
        on = onOpenOrSave;
      }

    }

    PdfDictionary newAction = new PdfDictionary(this.document);

    newAction.put("JS", new PdfString(script));
    newAction.put("S", new PdfName("JavaScript"));

    // This replaces any earlier action under the same key, so only the last script for each event
    // is kept.
    this.catalog.put(on, newAction);
  }

  public void addAnchor(RenderContext ctx, String name)
  {
    this.currentPage.addAnchor(ctx, name);
  }

  private boolean hasFormField(String name, String type)
  {
    PdfReference acroFormPtr = (PdfReference)this.catalog.get("AcroForm");
    if (acroFormPtr == null) {
      return false;
    }
    PdfDictionary acroForm;
    try {
      acroForm = (PdfDictionary)this.document.resolve((PdfResolvable)acroFormPtr);
    }
    catch (PdfException e) {
      e.printStackTrace();
      return false;
    }
    PdfArray fields = (PdfArray)acroForm.get("Fields");
    if (fields == null) {
      return false;
    }
    for (int n = 0; n < fields.size(); n++) {
      PdfReference fieldPtr = (PdfReference)fields.get(n);
      try
      {
        PdfDictionary field = (PdfDictionary)this.document.resolve((PdfResolvable)fieldPtr);

        PdfObject ft = field.get("T");
        if ((ft != null) && ((ft instanceof PdfString)))
        {
          String strName = ((PdfString)ft).getText();

          if (strName.equals(name))
          {
            ft = field.get("FT");
            // A match needs both the field name T and the field type FT. The "/" is added because
            // the name's text form carries the slash.
            if ((ft != null) && (ft.toString().equals('/' + type)))
            {
              return true;
            }
          }
        }
      } catch (PdfException e) {
        e.printStackTrace();
      }
    }
    return false;
  }

  public void setMetadata(HashMap properties) {
    this.customProperties = properties;
  }

  public void writeMetadata(String creator)
  {
    // A metadata stream is written only in evaluation or trial mode, or when custom properties
    // were set.
    if ((this.evaluationMode) || (this.trialMode) || (this.customProperties != null)) {
      PdfStream meta = new PdfStream(this.document, false);
      this.document.addObject(meta);
      // The catalog points at the stream before its content is set. The content depends on
      // documentInfo being filled in by this time.
      this.catalog.put("Metadata", new PdfReference(meta.objectNumber, this.document));
      meta.put("Subtype", new PdfName("XML"));
      meta.put("Type", new PdfName("Metadata"));
      meta.put("Count", new PdfNumber(0));

      meta.setContent(buildXmpPacket(this.owner.settings.settingProperties, creator));
      meta.writeTo(this);
    }
  }

  protected String buildXmpPacket(Properties settings, String creator) {
    String creator_ = creator;
    String producer = getProducerName();
    try {
      // The system property can replace the producer name. A lookup failure keeps the default.
      producer = System.getProperty("melvatro.producer.application", producer);
    } catch (Throwable t) {  }
    String custom_properties = null;
    if (this.customProperties != null) {
      for (String key : (Set<String>) this.customProperties.keySet()) {
        String value = (String)this.customProperties.get(key);
        String nameSpace = "pdfx:";
        // Keys prefixed with "%%%" are written without the pdfx: prefix. The key is then turned
        // into an identifier, so two keys can map to the same element name. Each value is cast to
        // String.
        if (key.startsWith("%%%")) {
          nameSpace = "";
          key = key.substring(3);
        }
        key = XmlUtil.toIdentifier(key);
        String property = new StringBuilder().append("<").append(nameSpace).append(key).append('>').append(XmlUtil.escapeXml(value)).append("</").append(nameSpace).append(key).append('>').append('\n').toString();

        // custom_properties stays null for an empty map, so no pdfx Description block is written.
        if (custom_properties == null)
          custom_properties = "";
        custom_properties = new StringBuilder().append(custom_properties).append(property).toString();
      }
    }

    // toXmpList returns null for a null field. The result is used only when that field is
    // non-null.
    String subjects = toXmpList(this.documentInfo.subject);
    String authors = toXmpList(this.documentInfo.author);

    return new StringBuilder().append("<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n").append("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\" x:xmptk=\"Adobe XMP Core 5.2-c001 63.139439, 2010/09/27-13:37:26        \">\n").append("   <rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n").append("      <rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\">\n").append("         <xmp:CreateDate>").append(formatDate(settings, true)).append("</xmp:CreateDate>\n").append("         <xmp:MetadataDate>").append(formatDate(settings, true)).append("</xmp:MetadataDate>\n").append("         <xmp:CreatorTool>").append(XmlUtil.escapeXml(creator_)).append("</xmp:CreatorTool>\n").append("      </rdf:Description>\n").append("      <rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n").append("         <dc:format>application/pdf</dc:format>\n").append(this.documentInfo.title == null ? "" : new StringBuilder().append("         <dc:title>\n").append("            <rdf:Alt>\n").append("               <rdf:li xml:lang=\"x-default\">").append(XmlUtil.escapeXml(this.documentInfo.title)).append("</rdf:li>\n").append("            </rdf:Alt>\n").append("         </dc:title>\n").toString()).append(this.documentInfo.author == null ? "" : new StringBuilder().append("         <dc:creator>\n").append("            <rdf:Seq>\n").append(authors).append("            </rdf:Seq>\n").append("         </dc:creator>\n").toString()).append(this.documentInfo.subject == null ? "" : new StringBuilder().append("         <dc:subject>\n").append("            <rdf:Bag>\n").append(subjects).append("            </rdf:Bag>\n").append("         </dc:subject>\n").toString()).append(this.documentInfo.description == null ? "" : new StringBuilder().append("         <dc:description>\n").append("            <rdf:Alt>\n").append("               <rdf:li xml:lang=\"x-default\">").append(XmlUtil.escapeXml(this.documentInfo.description)).append("</rdf:li>\n").append("            </rdf:Alt>\n").append("         </dc:description>\n").toString()).append("      </rdf:Description>\n").append("      <rdf:Description rdf:about=\"\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\">\n").append(this.documentInfo.subject == null ? "" : new StringBuilder().append("         <pdf:Keywords>").append(XmlUtil.escapeXml(this.documentInfo.subject)).append("</pdf:Keywords>\n").toString()).append("         <pdf:Producer>").append(XmlUtil.escapeXml(producer)).append("</pdf:Producer>\n").append("      </rdf:Description>\n").append(this.trialMode ? new StringBuilder().append("      <rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n").append("         <pdfaid:part>2</pdfaid:part>\n").append("         <pdfaid:conformance>A</pdfaid:conformance>\n").append("      </rdf:Description>\n").append("      <rdf:Description rdf:about=\"\" xmlns:pdfaExtension=\"http://www.aiim.org/pdfa/ns/extension/\" xmlns:pdfaSchema=\"http://www.aiim.org/pdfa/ns/schema#\" xmlns:pdfaProperty=\"http://www.aiim.org/pdfa/ns/property#\">\r\n          <pdfaExtension:schemas>\r\n            <rdf:Bag>\r\n              <rdf:li rdf:parseType=\"Resource\">\r\n                <pdfaSchema:namespaceURI>http://www.aiim.org/pdfua/ns/id/</pdfaSchema:namespaceURI>\r\n                <pdfaSchema:prefix>pdfuaid</pdfaSchema:prefix>\r\n                <pdfaSchema:schema>PDF/UA identification schema</pdfaSchema:schema>\r\n                <pdfaSchema:property>\r\n                  <rdf:Seq>\r\n                    <rdf:li rdf:parseType=\"Resource\">\r\n                      <pdfaProperty:category>internal</pdfaProperty:category>\r\n                      <pdfaProperty:description>PDF/UA version identifier</pdfaProperty:description>\r\n                      <pdfaProperty:name>part</pdfaProperty:name>\r\n                      <pdfaProperty:valueType>Integer</pdfaProperty:valueType>\r\n                    </rdf:li>\r\n                    <rdf:li rdf:parseType=\"Resource\">\r\n                      <pdfaProperty:category>internal</pdfaProperty:category>\r\n                      <pdfaProperty:description>PDF/UA amendment identifier</pdfaProperty:description>\r\n                      <pdfaProperty:name>amd</pdfaProperty:name>\r\n                      <pdfaProperty:valueType>Text</pdfaProperty:valueType>\r\n                    </rdf:li>\r\n                    <rdf:li rdf:parseType=\"Resource\">\r\n                      <pdfaProperty:category>internal</pdfaProperty:category>\r\n                      <pdfaProperty:description>PDF/UA corrigenda identifier</pdfaProperty:description>\r\n                      <pdfaProperty:name>corr</pdfaProperty:name>\r\n                      <pdfaProperty:valueType>Text</pdfaProperty:valueType>\r\n                    </rdf:li>\r\n                  </rdf:Seq>\r\n                </pdfaSchema:property>\r\n              </rdf:li>\r\n            </rdf:Bag>\r\n          </pdfaExtension:schemas>\r\n        </rdf:Description>\r\n        <rdf:Description rdf:about=\"\" xmlns:pdfuaid=\"http://www.aiim.org/pdfua/ns/id/\">\r\n          <pdfuaid:part>1</pdfuaid:part>\r\n        </rdf:Description>\r\n    ").toString() : "").append(this.evaluationMode ? new StringBuilder().append("      <rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n").append("         <pdfaid:part>1</pdfaid:part>\n").append("         <pdfaid:conformance>B</pdfaid:conformance>\n").append("      </rdf:Description>\n").toString() : "").append(custom_properties == null ? "" : new StringBuilder().append("      <rdf:Description rdf:about=\"\" xmlns:pdfx=\"http://ns.adobe.com/pdfx/1.3/\">\n").append(custom_properties).append("      </rdf:Description>\n").toString()).append("   </rdf:RDF>\n").append("</x:xmpmeta>\n").append("<?xpacket end=\"w\"?>").toString();
  }

  // forDate selects the XMP date form; otherwise the PDF date form ("D:...") is built
  protected String formatDate(Properties settings, boolean forDate) {
    if (this.calendar == null)
      this.calendar = new GregorianCalendar();
    GregorianCalendar c = this.calendar;

    if (forDate) {
      // A system property overrides the settings value, and either one is returned as is, without
      // checks. A Throwable from the property lookup, such as a security refusal, just falls
      // through to the settings.
      String p1 = null;
      try {
        p1 = System.getProperty("melvatro.document.xmp.date");
        if (p1 != null)
          return p1;
      }
      catch (Throwable t) {
      }
      if (settings != null) {
        p1 = settings.getProperty("melvatro.document.xmp.date");
        if (p1 != null)
          return p1;
      }
    }
    else
    {
      String p1 = null;
      try {
        p1 = System.getProperty("melvatro.document.date");
        if (p1 != null)
          return p1;
      }
      catch (Throwable t) {
      }
      if (settings != null) {
        p1 = settings.getProperty("melvatro.document.date");
        if (p1 != null) {
          return p1;
        }
      }
    }
    // local offset from UTC, daylight saving time included
    int zone = c.get(15) + c.get(16);
    // Calendar field 2 (MONTH) counts from zero, so 1 is added. The year is not padded; every
    // other field is zero-padded to two digits.
    int month = c.get(2) + 1;
    int day = c.get(5);
    int hour = c.get(11);
    int min = c.get(12);
    int sec = c.get(13);

    String result;
    if (forDate)
    {
      // XMP form: YYYY-MM-DDThh:mm:ss, then a zone of "Z", "+hh:mm" or "-hh:mm".
      result = new StringBuilder().append(c.get(1)).append('-').append(month < 10 ? new StringBuilder().append("0").append(month).toString() : new StringBuilder().append("").append(month).toString()).append('-').append(day < 10 ? new StringBuilder().append("0").append(day).toString() : new StringBuilder().append("").append(day).toString()).append('T').append(hour < 10 ? new StringBuilder().append("0").append(hour).toString() : new StringBuilder().append("").append(hour).toString()).append(':').append(min < 10 ? new StringBuilder().append("0").append(min).toString() : new StringBuilder().append("").append(min).toString()).append(':').append(sec < 10 ? new StringBuilder().append("0").append(sec).toString() : new StringBuilder().append("").append(sec).toString()).toString();

      // zone is the local offset from UTC in milliseconds. Hours and minutes are each taken with
      // abs, so the sign comes only from the "+"/"-" choice below. For example, -12600000 gives
      // toff = 3 and min = abs(-210 % 60) = 30, which prints "-03:30".
      int toff = Math.abs(zone / 3600000);
      // min is reused here for the zone minutes, so the seconds-and-minutes part must be built
      // before this line.
      min = Math.abs(zone / 60000 % 60);
      result = new StringBuilder().append(result).append(zone < 0 ? "-" : zone > 0 ? "+" : "Z").append(zone == 0 ? "" : new StringBuilder().append(toff < 10 ? new StringBuilder().append("0").append(toff).toString() : new StringBuilder().append("").append(toff).toString()).append(":").append(min < 10 ? new StringBuilder().append("0").append(min).toString() : new StringBuilder().append("").append(min).toString()).toString()).toString();
    }
    else
    {
      // PDF form: D:YYYYMMDDHHmmSS with no separators, then "Z" or a zone written as +HH'mm'. For
      // example, an offset of 19800000 ms becomes +05'30'.
      result = new StringBuilder().append("D:").append(c.get(1)).append(month < 10 ? new StringBuilder().append("0").append(month).toString() : new StringBuilder().append("").append(month).toString()).append(day < 10 ? new StringBuilder().append("0").append(day).toString() : new StringBuilder().append("").append(day).toString()).append(hour < 10 ? new StringBuilder().append("0").append(hour).toString() : new StringBuilder().append("").append(hour).toString()).append(min < 10 ? new StringBuilder().append("0").append(min).toString() : new StringBuilder().append("").append(min).toString()).append(sec < 10 ? new StringBuilder().append("0").append(sec).toString() : new StringBuilder().append("").append(sec).toString()).toString();

      int toff = Math.abs(zone / 3600000);
      min = Math.abs(zone / 60000 % 60);
      result = new StringBuilder().append(result).append(zone < 0 ? "-" : zone > 0 ? "+" : "Z").append(zone == 0 ? "" : new StringBuilder().append(toff < 10 ? new StringBuilder().append("0").append(toff).toString() : new StringBuilder().append("").append(toff).toString()).append("'").append(min < 10 ? new StringBuilder().append("0").append(min).toString() : new StringBuilder().append("").append(min).toString()).append("'").toString()).toString();
    }
    return result;
  }

  // Lists comma- or semicolon-separated values as rdf:li items, stripping double quotes
  private String toXmpList(String values) {
    if (values == null)
      return null;
    StringTokenizer st = new StringTokenizer(values, ",;");
    String items = "";
    if (st.countTokens() > 1) {
      while (st.hasMoreTokens()) {
        String item = st.nextToken();
        while (item.startsWith("\"")) {
          int p = item.indexOf('"', 1);
          if (p > 0) {
            items = new StringBuilder().append(items).append("               <rdf:li>").append(XmlUtil.escapeXml(item.substring(1, p))).append("</rdf:li>\n").toString();

            item = item.substring(p + 1);
          } else {
            item = item.substring(1);
          }
        }
        // Empty remainders, for example after a token made only of a quoted part, add no item.
        if (item.length() != 0)
          items = new StringBuilder().append(items).append("               <rdf:li>").append(XmlUtil.escapeXml(item)).append("</rdf:li>\n").toString();
      }
    }
    else {
      // A value with no separator becomes one item with its quotes kept, after escaping.
      items = new StringBuilder().append(items).append("               <rdf:li>").append(XmlUtil.escapeXml(values)).append("</rdf:li>\n").toString();
    }

    return items;
  }
}
