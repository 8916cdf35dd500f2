package com.melvatro.pdf.builder;

import com.melvatro.Constants;
import com.melvatro.PdfStandard;
import com.melvatro.cache.CacheEntry;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.obj.ContentStream;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfResolvable;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.util.TrueTypeMetrics;
import java.io.IOException;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class AcroFieldBuilder extends PdfDocument {

    private PageRenderer renderTarget;
    private GregorianCalendar calendar;

    public void addAttachment(Bounds bounds, CacheEntry entry, String description, String fileName) throws IOException {
        // A name ending in a slash or backslash is dropped without a log entry, before the PDF/A
        // check.
        if (fileName.endsWith("/") || fileName.endsWith("\\")) {
            return;
        }
        // PDF/A-1 and PDF/A-2 output skips the attachment and logs it at pedantic level.
        if (this.config.isPdfA1Or2()) {
            this.log(
                    32,
                    this.fontCache.settings.logger,
                    Constants.LogLevel.PEDANTIC,
                    "PDF/A-1 and PDF/A-2 do not allow embedding of attachments. Attachment '" + description + "' ignored."
            );
            return;
        }
        this.pageBuilder.addAttachment(description, fileName, bounds, entry.getBytes(this.fontCache.settings));
    }

    public void addBaseUri(URL pageUrl) {
        // Local file URLs are never written as the document base URI.
        if (pageUrl.toString().startsWith("file:")) {
            return;
        }
        PdfDictionary pdfDictionary = new PdfDictionary(this.objects);
        pdfDictionary.put("Base", new PdfString(pageUrl.toString()));
        this.catalog.put("URI", pdfDictionary);
    }

    public void addJavaScript(String type, String script) throws IOException {
        PdfDictionary pdfDictionary2 = (PdfDictionary) this.catalog.get("AA");
        if (pdfDictionary2 == null) {
            pdfDictionary2 = new PdfDictionary(this.objects);
            this.catalog.put("AA", pdfDictionary2);
        } else if (pdfDictionary2.getType() == 2) {
            try {
                pdfDictionary2 = (PdfDictionary) this.objects.resolve((PdfResolvable) pdfDictionary2);
            } catch (PdfParseException e) {
                e.printStackTrace();
            }
        }
        // These types match on substring. Any script passed in is replaced, and the entry is
        // stored under OpenAction.
        if (type.indexOf("printdialog") >= 0) {
            script = "this.print(true);";
            type = "OpenAction";
        } else if (type.indexOf("silentprint") >= 0) {
            script = "this.print({bUI: false, bSilent: true});";
            type = "OpenAction";
        }
        // A fresh action dictionary is always built and put in the catalog under the type key. A
        // second call with the same type replaces the first.
        pdfDictionary2 = new PdfDictionary(this.objects);
        pdfDictionary2.put("JS", new PdfString(script));
        pdfDictionary2.put("S", new PdfName("JavaScript"));
        this.catalog.put(type, pdfDictionary2);
    }

    public void addBookmark(Bounds bounds, String title) throws IOException {
        this.pageBuilder.addBookmark(bounds, title);
    }

    /**
     * True only when a top-level entry of the AcroForm Fields array has a string T equal to s and
     * an FT of "/" + s2. Child fields under Kids are not searched. The AcroForm entry and each
     * Fields item must be references, or the casts fail.
     */
    private boolean hasFormField(final String s, final String s2) throws IOException {
        PdfReference pdfReference2 = null;
        final PdfReference pdfReference = (PdfReference) this.catalog.get("AcroForm");
        if (pdfReference == null) {
            return false;
        }
        PdfDictionary pdfDictionary2 = null;
        try {
            pdfDictionary2 = (PdfDictionary) this.objects.resolve((PdfResolvable) pdfReference);
        }
        catch (PdfParseException ex) {
            ex.printStackTrace();
            return false;
        }
        final PdfArray pdfArray = (PdfArray) pdfDictionary2.get("Fields");
        if (pdfArray == null) {
            return false;
        }
        for (int i = 0; i < pdfArray.size(); ++i) {
            final PdfReference pdfReference3 = (PdfReference) pdfArray.getItem(i);
            try {
                final PdfDictionary pdfDictionary3 = (PdfDictionary) this.objects.resolve((PdfResolvable) pdfReference3);
                final PdfObject o = pdfDictionary3.get("T");
                if (o != null && o instanceof PdfString && ((PdfString)o).getValue().equals(s) && pdfDictionary3.get("FT") != null && pdfDictionary3.get("FT").toString().equals("/" + s2)) {
                    return true;
                }
            }
            catch (PdfParseException loe) {
                loe.printStackTrace();
            }
        }
        return false;
    }

    protected HashMap extraMetadata;

    public void setExtraMetadata(final HashMap extraMetadata) {
        this.extraMetadata = extraMetadata;
    }

    public void writeMetadata(final String s) {
        // Written only when the configuration needs metadata or extra metadata was supplied.
        if (!this.config.isMetadataRequired() && this.extraMetadata == null) {
            return;
        }
        final ContentStream metadataStream = new ContentStream(this.objects, false);
        // Registered before the catalog reference is made, so the reference carries the stream's
        // object number.
        this.objects.addObject(metadataStream);
        this.catalog.put("Metadata", new PdfReference(metadataStream.number, this.objects));
        metadataStream.put("Subtype", new PdfName("XML"));
        metadataStream.put("Type", new PdfName("Metadata"));
        metadataStream.put("Count", new PdfNumber(0));
        metadataStream.appendContent(this.buildXmpPacket(this.fontCache.settings.properties, s));
        metadataStream.setOwner(this);
    }

    protected String buildXmpPacket(final Properties properties, final String s) {
        String property = getDefaultProducer();
        try {
            // Any Throwable is ignored, including a security manager refusing access, so the
            // default producer stays.
            property = System.getProperty("melvatro.producer.application", property);
        } catch (Throwable t) {}
        String s2 = null;
        if (this.extraMetadata != null) {
            for (String s4 : (Set<String>) this.extraMetadata.keySet()) {
                final String s5 = (String) this.extraMetadata.get(s4);
                String s3 = "pdfx:";
                // Keys beginning with "%%%" lose that marker and are written without the pdfx:
                // prefix. All others go in the pdfx namespace. HashMap order decides the element
                // order.
                if (s4.startsWith("%%%")) {
                    s4 = s4.substring(3);
                    s3 = "";
                }
                final String tagName = TrueTypeMetrics.toXmlTagName(s4);
                final String s6 = "<" + s3 + tagName + ">" + TrueTypeMetrics.escapeXml(s5) + "</" + s3 + tagName + ">\n";
                // s2 stays null for an empty map, so no pdfx Description block is emitted.
                if (s2 == null) {
                    s2 = "";
                }
                s2 += s6;
            }
        }
        // styleName feeds both dc:subject, as a list, and pdf:Keywords, verbatim. elementId
        // becomes dc:creator, title becomes dc:title, anchorName becomes dc:description. Each is
        // left out when null.
        final String rdfList = toRdfList(this.renderTarget.styleName);
        final String rdfList2 = toRdfList(this.renderTarget.elementId);
        String s7 = "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n<x:xmpmeta xmlns:x=\"adobe:ns:meta/\" x:xmptk=\"Adobe XMP Core 5.2-c001 63.139439, 2010/09/27-13:37:26        \">\n   <rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n      <rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\">\n         <xmp:CreateDate>" + this.formatPdfDate(properties, true) + "</xmp:CreateDate>\n         <xmp:MetadataDate>" + this.formatPdfDate(properties, true) + "</xmp:MetadataDate>\n         <xmp:CreatorTool>" + TrueTypeMetrics.escapeXml(s) + "</xmp:CreatorTool>\n      </rdf:Description>\n      <rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n         <dc:format>application/pdf</dc:format>\n" + ((this.renderTarget.title == null) ? "" : ("         <dc:title>\n            <rdf:Alt>\n               <rdf:li xml:lang=\"x-default\">" + TrueTypeMetrics.escapeXml(this.renderTarget.title) + "</rdf:li>\n            </rdf:Alt>\n         </dc:title>\n")) + ((this.renderTarget.elementId == null) ? "" : ("         <dc:creator>\n            <rdf:Seq>\n" + rdfList2 + "            </rdf:Seq>\n" + "         </dc:creator>\n")) + ((this.renderTarget.styleName == null) ? "" : ("         <dc:subject>\n            <rdf:Bag>\n" + rdfList + "            </rdf:Bag>\n" + "         </dc:subject>\n")) + ((this.renderTarget.anchorName == null) ? "" : ("         <dc:description>\n            <rdf:Alt>\n               <rdf:li xml:lang=\"x-default\">" + TrueTypeMetrics.escapeXml(this.renderTarget.anchorName) + "</rdf:li>\n            </rdf:Alt>\n" + "         </dc:description>\n")) + "      </rdf:Description>\n" + "      <rdf:Description rdf:about=\"\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\">\n" + ((this.renderTarget.styleName == null) ? "" : ("         <pdf:Keywords>" + TrueTypeMetrics.escapeXml(this.renderTarget.styleName) + "</pdf:Keywords>\n")) + "         <pdf:Producer>" + TrueTypeMetrics.escapeXml(property) + "</pdf:Producer>\n" + "      </rdf:Description>\n";
        // Feature bits 1 to 21 are scanned. Every set bit whose standard matches adds its own
        // block. The blocks come out in this order: level A, the PDF/UA extension schema, pdfuaid
        // parts, level B, PDF/A-4, then level U.
        for (int i = 1; i < 22; ++i) {
            if ((this.config.features & 1 << i) != 0x0) {
                final PdfStandard fromCode = PdfStandard.fromCode(i);
                if (fromCode.isLevelAOf123()) {
                    s7 = s7 + "      <rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n         <pdfaid:part>" + fromCode.getPdfAPart() + "</pdfaid:part>\n         <pdfaid:conformance>A</pdfaid:conformance>\n" + "      </rdf:Description>\n";
                }
            }
        }
        for (int j = 1; j < 22; ++j) {
            if ((this.config.features & 1 << j) != 0x0 && PdfStandard.fromCode(j).isPdfUA()) {
                s7 += "      <rdf:Description rdf:about=\"\" xmlns:pdfaExtension=\"http://www.aiim.org/pdfa/ns/extension/\" xmlns:pdfaSchema=\"http://www.aiim.org/pdfa/ns/schema#\" xmlns:pdfaProperty=\"http://www.aiim.org/pdfa/ns/property#\">\r\n          <pdfaExtension:schemas>\r\n            <rdf:Bag>\r\n              <rdf:li rdf:parseType=\"Resource\">\r\n                <pdfaSchema:namespaceURI>http://www.aiim.org/pdfua/ns/id/</pdfaSchema:namespaceURI>\r\n                <pdfaSchema:prefix>pdfuaid</pdfaSchema:prefix>\r\n                <pdfaSchema:schema>PDF/UA identification schema</pdfaSchema:schema>\r\n                <pdfaSchema:property>\r\n                  <rdf:Seq>\r\n                    <rdf:li rdf:parseType=\"Resource\">\r\n                      <pdfaProperty:category>internal</pdfaProperty:category>\r\n                      <pdfaProperty:description>PDF/UA version identifier</pdfaProperty:description>\r\n                      <pdfaProperty:name>part</pdfaProperty:name>\r\n                      <pdfaProperty:valueType>Integer</pdfaProperty:valueType>\r\n                    </rdf:li>\r\n                    <rdf:li rdf:parseType=\"Resource\">\r\n                      <pdfaProperty:category>internal</pdfaProperty:category>\r\n                      <pdfaProperty:description>PDF/UA amendment identifier</pdfaProperty:description>\r\n                      <pdfaProperty:name>amd</pdfaProperty:name>\r\n                      <pdfaProperty:valueType>Text</pdfaProperty:valueType>\r\n                    </rdf:li>\r\n                    <rdf:li rdf:parseType=\"Resource\">\r\n                      <pdfaProperty:category>internal</pdfaProperty:category>\r\n                      <pdfaProperty:description>PDF/UA corrigenda identifier</pdfaProperty:description>\r\n                      <pdfaProperty:name>corr</pdfaProperty:name>\r\n                      <pdfaProperty:valueType>Text</pdfaProperty:valueType>\r\n                    </rdf:li>\r\n                  </rdf:Seq>\r\n                </pdfaSchema:property>\r\n              </rdf:li>\r\n            </rdf:Bag>\r\n          </pdfaExtension:schemas>\r\n        </rdf:Description>\r\n";
            }
        }

        if(this.config.isPdfUA1()){
            s7 += "        <rdf:Description rdf:about=\"\" xmlns:pdfuaid=\"http://www.aiim.org/pdfua/ns/id/\">\r\n          <pdfuaid:part>1</pdfuaid:part>\r\n        </rdf:Description>\r\n    ";
        }

        if(this.config.isPdfUA2()){
            s7 += "        <rdf:Description rdf:about=\"\" xmlns:pdfuaid=\"http://www.aiim.org/pdfua/ns/id/\">\r\n          <pdfuaid:part>2</pdfuaid:part>\r\n        </rdf:Description>\r\n";
        }

        for (int k = 1; k < 22; ++k) {
            if ((this.config.features & 1 << k) != 0x0) {
                final PdfStandard fromCode2 = PdfStandard.fromCode(k);
                if (fromCode2.isLevelBOf1_2_3()) {
                    s7 = s7 + "      <rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n         <pdfaid:part>" + fromCode2.getPdfAPart() + "</pdfaid:part>\n         <pdfaid:conformance>B</pdfaid:conformance>\n" + "      </rdf:Description>\n";
                }
            }
        }
        for (int l = 1; l < 22; ++l) {
            if ((this.config.features & 1 << l) != 0x0) {
                final PdfStandard fromCode3 = PdfStandard.fromCode(l);
                if (fromCode3.isPdfA4()) {
                    // Part 4 carries a rev element. The conformance element appears only for the E
                    // or F variants.
                    s7 = s7 + "      <rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n         <pdfaid:part>4</pdfaid:part>\n         <pdfaid:rev>2020</pdfaid:rev>\n" + (fromCode3.isPdfA4e() ? "         <pdfaid:conformance>E</pdfaid:conformance>\n" : "") + (fromCode3.isPdfA4f() ? "         <pdfaid:conformance>F</pdfaid:conformance>\n" : "") + "      </rdf:Description>\n";
                }
            }
        }
        for (int n = 1; n < 22; ++n) {
            if ((this.config.features & 1 << n) != 0x0) {
                final PdfStandard fromCode4 = PdfStandard.fromCode(n);
                if (fromCode4.isLevelBOf24()) {
                    s7 = s7 + "      <rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n         <pdfaid:part>" + fromCode4.getPdfAPart() + "</pdfaid:part>\n         <pdfaid:conformance>U</pdfaid:conformance>\n" + "      </rdf:Description>\n";
                }
            }
        }
        // Extra metadata is appended last, after every identification block, and the packet is
        // closed.
        return s7 + ((s2 == null) ? "" : ("      <rdf:Description rdf:about=\"\" xmlns:pdfx=\"http://ns.adobe.com/pdfx/1.3/\">\n" + s2 + "      </rdf:Description>\n")) + "   </rdf:RDF>\n" + "</x:xmpmeta>\n" + "<?xpacket end=\"w\"?>";
    }

    protected String formatPdfDate(final Properties properties, final boolean b) {
        // The calendar is created once and never reset. Every date from this builder, including
        // CreateDate and MetadataDate, shows that same moment.
        if (this.calendar == null) {
            this.calendar = new GregorianCalendar();
        }
        final GregorianCalendar calendar = this.calendar;
        // An override from a system property, then from the properties, is returned verbatim with
        // no format check. The XMP and Info dates use different keys.
        if (b) {
            String property = null;
            try {
                property = System.getProperty("melvatro.document.xmp.date");
            }
            catch (Throwable t2) {}
            if (property != null) {
                return property;
            }
            if (properties != null) {
                property = properties.getProperty("melvatro.document.xmp.date");
                if (property != null) {
                    return property;
                }
            }
        }
        else {
            String property = null;
            try {
                property = System.getProperty("melvatro.document.date");
            }
            catch (Throwable t3) {}
            if (property != null) {
                return property;
            }
            if (properties != null) {
                property = properties.getProperty("melvatro.document.date");
                if (property != null) {
                    return property;
                }
            }
        }
        // UTC offset of the local time, daylight saving included
        final int value = calendar.get(15) + calendar.get(16);
        final int n = calendar.get(2) + 1;
        final int value2 = calendar.get(5);
        final int value3 = calendar.get(11);
        final int value4 = calendar.get(12);
        final int value5 = calendar.get(13);
        String s;
        if (b) {
            s = calendar.get(1) + "-" + ((n < 10) ? ("0" + n) : ("" + n)) + "-" + ((value2 < 10) ? ("0" + value2) : ("" + value2)) + "T" + ((value3 < 10) ? ("0" + value3) : ("" + value3)) + ":" + ((value4 < 10) ? ("0" + value4) : ("" + value4)) + ":" + ((value5 < 10) ? ("0" + value5) : ("" + value5));
            final int abs = Math.abs(value / 3600000);
            final int abs2 = Math.abs(value / '\uea60' % 60);
            s = s + ((value < 0) ? "-" : ((value > 0) ? "+" : "Z")) + ((value == 0) ? "" : (((abs < 10) ? ("0" + abs) : ("" + abs)) + ":" + ((abs2 < 10) ? ("0" + abs2) : ("" + abs2))));
        }
        else {
            // PDF date form D:YYYYMMDDHHmmSS plus offset. At +05:30 this gives "D:...+05'30'"; at
            // UTC the offset is a bare "Z".
            s = "D:" + calendar.get(1) + ((n < 10) ? ("0" + n) : ("" + n)) + ((value2 < 10) ? ("0" + value2) : ("" + value2)) + ((value3 < 10) ? ("0" + value3) : ("" + value3)) + ((value4 < 10) ? ("0" + value4) : ("" + value4)) + ((value5 < 10) ? ("0" + value5) : ("" + value5));
            final int abs3 = Math.abs(value / 3600000);
            final int abs4 = Math.abs(value / '\uea60' % 60);
            s = s + ((value < 0) ? "-" : ((value > 0) ? "+" : "Z")) + ((value == 0) ? "" : (((abs3 < 10) ? ("0" + abs3) : ("" + abs3)) + "'" + ((abs4 < 10) ? ("0" + abs4) : ("" + abs4)) + "'"));
        }
        return s;
    }

    private String toRdfList(final String s) {
        if (s == null) {
            return null;
        }
        // Splits on commas and semicolons before quotes are looked at, so a quoted value cannot
        // contain either delimiter. With one token or none, the whole input is emitted as a single
        // item, delimiters included.
        final StringTokenizer stringTokenizer = new StringTokenizer(s, ",;");
        if (stringTokenizer.countTokens() > 1) {
            String s2 = "";
            while (stringTokenizer.hasMoreTokens()) {
                String nextToken = stringTokenizer.nextToken();
                // Peels quoted runs off the token's start. For "a"b this gives items a and b. An
                // unclosed leading quote is dropped and the rest kept. A token that becomes empty
                // adds no item.
                while (nextToken.startsWith("\"")) {
                    final int index = nextToken.indexOf(34, 1);
                    if (index > 0) {
                        s2 = s2 + "               <rdf:li>" + TrueTypeMetrics.escapeXml(nextToken.substring(1, index)) + "</rdf:li>\n";
                        nextToken = nextToken.substring(index + 1);
                    }
                    else {
                        nextToken = nextToken.substring(1);
                    }
                }
                if (nextToken.length() == 0) {
                    continue;
                }
                s2 = s2 + "               <rdf:li>" + TrueTypeMetrics.escapeXml(nextToken) + "</rdf:li>\n";
            }
            return s2;
        }
        return "               <rdf:li>" + TrueTypeMetrics.escapeXml(s) + "</rdf:li>\n";
    }
}
