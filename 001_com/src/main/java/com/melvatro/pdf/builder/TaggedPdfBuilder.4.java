package com.melvatro.pdf.builder;

import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBaseObject;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.util.HtmlDocumentContext;
import com.melvatro.html.doc.render.to.BaseRenderer2;

import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.util.List;

/**
 * Builds interactive AcroForm fields on top of PdfContext. Each widget is also recorded in the
 * page annotations and linked into the tag structure.
 */
public class TaggedPdfBuilder extends PdfContext {

    protected int inputCounter;

    /**
     * Type 3 (radio group) creates or reuses the group and then calls itself with type 10 to add
     * one widget. Every other type adds a single field that is also its own widget.
     */
    public void addFormField(int type, HtmlDocumentContext cell, String value, String name, boolean selected, List<BaseRenderer2.SelectOption> opts, boolean islist, boolean readOnly, int selectedIndex, RgbColor textcolor, int align, AffineTransform baseTx, FontCacheEntry font, String label, String actionName, String altText) {

        if (name == null || name.length() == 0) {
            // Unnamed fields are numbered in call order, as "input0", "input1" and so on.
            name = "input" + inputCounter++;
        }

        if (label == null || label.trim().length() == 0) {
            label = name;
        }

        // type codes: 0, 7, 5 are text fields, 14 a signature, 8 and 9 choices, the rest buttons
        String ft = "Btn";
        if (type == 0 || type == 7 || type == 5) {
            ft = "Tx";
        } else if (type == 14) {
            ft = "Sig";
        } else if (type == 8 || type == 9) {
            ft = "Ch";
        }


        // a radio group (3) and its buttons (10) share one name; other fields get a unique one
        if (type != 10 && type != 3) {
            // Appends "_1", "_2", ... until no field of the same type has the name. For example, a
            // second "email" text field becomes "email_1".
            String candidate = name;
            int suffix = 0;
            while (hasFormField(candidate, ft)) {
                suffix++;
                candidate = name + "_" + suffix;
            }
            name = candidate;
        }


        PdfDictionary af = null;
        // The AcroForm dictionary is created once per document, on the first field, and reused
        // after that.
        PdfReference afRef = (PdfReference) catalog.get("AcroForm");
        if (afRef == null) {
            af = new PdfDictionary(document);
            document.addNewObject(af);

            afRef = new PdfReference(af.objectNumber, document);
            catalog.put("AcroForm", afRef);
        } else {
            try {
                af = (PdfDictionary) document.resolve((PdfObject) afRef);
            } catch (PdfParseException e) {
                e.printStackTrace();
            } 
        }

        font.getFontMetrics();
        setFont(font);

        PdfArray fields = (PdfArray) af.get("Fields");

        // An absent Fields array marks the first field. DR, the default DA and NeedAppearances are
        // written only then, so the first field's font becomes the form default.
        if (fields == null) {   
            fields = new PdfArray(document);
            af.put("Fields", fields);

            PdfReference encodingRef = new PdfReference(createEncoding(document).objectNumber, document);
            PdfReference fontRef = new PdfReference(getFontDict(encodingRef, font).objectNumber, document);

            PdfDictionary resources = new PdfDictionary(document);
            resources.put("PDFDocEncoding", encodingRef);
            PdfDictionary fontDict = new PdfDictionary(document);
            fontDict.put(font.getResourceName(), fontRef);
            resources.put("Font", fontDict);

            af.put("DR", resources);
            // The font size is scaled to the page. A 12 pt font at scale 0.75 gives "/Name 9.0 Tf
            // 0 g".
            af.put("DA", new PdfString("/" + getStyledFontName(font) + " " + font.size * currentPage.scale + " Tf 0 g"));
            // Under the PDF standard, this asks viewers to rebuild field appearances rather than
            // rely only on the streams written here.
            af.put("NeedAppearances", new PdfBoolean(true));
        }


        PdfReference currentPageReference = new PdfReference(currentPage.objectNumber, document);

        int fflags = 0;
        // Bit 1 of Ff is ReadOnly, and it is the base for every flag value below.
        if (readOnly) fflags += 1;

        PdfDictionary group = null;

        // look for an existing radio group with the same name
        for (int index = 0; index < fields.size(); index++) {
            PdfReference fieldRef = (PdfReference) fields.get(index);
            try {
                PdfDictionary fld = (PdfDictionary) document.resolve((PdfObject) fieldRef);
                PdfBaseObject t = fld.get("T");
                PdfNumber fieldFlags = (PdfNumber) fld.get("Ff");

                if (t != null && t instanceof PdfString && ((PdfString) t).getValue().equals(name) &&
                        fld.get("FT") != null && fld.get("FT").toString().equals("/Btn") && (0xc000 & fieldFlags.value) > 0) {

                    group = fld;
                    break;
                }
            } catch (PdfParseException e) {
                e.printStackTrace();
            }
        }

        // Radio names are never suffixed, so buttons sharing a name all land in the first group
        // created under it.
        if (type == 3) {
            if (group == null) {
                group = new PdfDictionary(document);
                document.addNewObject(group);
                group.put("FT", new PdfName(ft));
                // Annotation flag 4 is Print.
                group.put("F", new PdfNumber(4));
                group.put("P", currentPageReference);
                // Radio (1 << 15) plus NoToggleToOff (1 << 14) gives 49152, or 49153 when
                // read-only.
                group.put("Ff", new PdfNumber(fflags + (1 << 15) + (1 << 14)));
                group.put("T", new PdfString(name));
                group.put("TU", new PdfString(name));
                group.put("N", new PdfReference(createAppearance(cell.width, cell.height, 10, 1, false, null, null, font).objectNumber, document));
                PdfArray kids = new PdfArray(document);
                group.put("Kids", kids);

                fields.add(new PdfReference(group.objectNumber, document));
            }

            // The group value follows the last selected button added under it.
            if (selected) {
                group.put("V", new PdfName(value));
                group.put("DV", new PdfName(value));
            }

            // The recursive call finds the group just added to Fields and attaches the widget to
            // it.
            addFormField(10, cell, value, name, selected, opts, islist, readOnly, selectedIndex, textcolor, align, baseTx, font, label, actionName, altText);

        } else {

            PdfDictionary field = new PdfDictionary(document);
            document.addNewObject(field);
            String col = "0 g";
            if (textcolor != null) {
               col = textcolor.toRgOperator();
            }
            // Black "0 g" is used unless a text colour is given.
            PdfString DA1 = new PdfString(
                    "/" + getStyledFontName(font) + " " + (font.size * currentPage.scale) + " Tf " + col);
            field.put("DA", DA1);
            field.put("Type", new PdfName("Annot"));
            field.put("Subtype", new PdfName("Widget"));
            field.put("P", currentPageReference);
            field.put("F", new PdfNumber(4));

            // The cell corners are converted to PDF page space for the widget rectangle.
            PdfArray rect = new PdfArray(document);
            rect.add(new PdfReal(currentPage.toPdfX(cell.x)));
            rect.add(new PdfReal(currentPage.toPdfY(cell.y)));
            rect.add(new PdfReal(currentPage.toPdfX(cell.x + cell.width)));
            rect.add(new PdfReal(currentPage.toPdfY(cell.y + cell.height)));

            field.put("Rect", rect);

            // The on-state is keyed by the button's value and the off-state by "Off". Both use
            // distinct stream variants (1 and 2), and R reuses the normal set.
            if (type == 10) {
                PdfReference chon = new PdfReference(createAppearance(cell.width, cell.height, type, 1, false, null, null, font).objectNumber, document);
                PdfReference choff = new PdfReference(createAppearance(cell.width, cell.height, type, 2, false, null, null, font).objectNumber, document);

                PdfDictionary ap = new PdfDictionary(document);
                field.put("AP", ap);

                PdfDictionary apN = new PdfDictionary(document);
                apN.put("Off", chon);
                apN.put(value, choff);

                PdfDictionary dOff = new PdfDictionary(document);
                dOff.put("Off", choff);
                dOff.put(value, choff);


                ap.put("N", apN);
                ap.put("D", dOff);
                ap.put("R", apN);

                if (selected) {
                    field.put("AS", new PdfName(value));
                } else {
                    field.put("AS", new PdfName("Off"));
                }

                // The widget carries no T of its own, so its name comes from the Parent group.
                if (group != null) {
                    PdfArray f = (PdfArray) group.get("Kids");
                    f.add(new PdfReference(field.objectNumber, document));
                    field.put("Parent", new PdfReference(group.objectNumber, document));
                }

            } else {
                field.put("T", new PdfString(name));
                // Submit (1) and reset (12) buttons get down, rollover and normal appearances.
                // Normal reuses the type-10 variant-1 stream.
                if (type == 1 || type == 12) {
                    PdfDictionary ap = new PdfDictionary(document);
                    field.put("AP", ap);

                    ap.put("D", new PdfReference(createAppearance(cell.width, cell.height, type, 1, false, null, null, font).objectNumber, document));
                    ap.put("R", new PdfReference(createAppearance(cell.width, cell.height, type, 2, false, null, null, font).objectNumber, document));
                    ap.put("N", new PdfReference(createAppearance(cell.width, cell.height, 10, 1, false, null, null, font).objectNumber, document));
                }
            }

            if (type == 4) {
                if (value == null) {
                    // A checkbox without a value uses "On" as its on-state name.
                    value = "On";
                }

                field.put("FT", new PdfName(ft));
                field.put("Ff", new PdfNumber(fflags));

                PdfReference chon = new PdfReference(createAppearance(cell.width, cell.height, type, 1, false, null, null, font).objectNumber, document);
                PdfReference choff = new PdfReference(createAppearance(cell.width, cell.height, type, 2, false, null, null, font).objectNumber, document);

                PdfDictionary ap = new PdfDictionary(document);
                field.put("AP", ap);

                PdfDictionary apN = new PdfDictionary(document);
                apN.put("Off", chon);
                apN.put(value, choff);
                ap.put("N", apN);

                // AS, V and DV all hold the same state, either the value or "Off".
                if (selected) {
                    field.put("AS", new PdfName(value));
                    field.put("V", new PdfName(value));
                    field.put("DV", new PdfName(value));
                } else {
                    field.put("AS", new PdfName("Off"));
                    field.put("V", new PdfName("Off"));
                    field.put("DV", new PdfName("Off"));
                }

            } else if (type == 1) {
                // When opts has at least two entries, the first becomes the file spec URL string
                // and the second the encoding. Otherwise the defaults here apply.
                String method = "not specified";
                String enctype = "post";
                if (opts != null && opts.size() > 1) {
                    method = opts.get(0).toString();
                    if (method == null) {
                        method = "";
                    }
                    enctype = opts.get(1).toString();
                }
                int f = 0;
                // Only one keyword can match, because both chains test the same string. "get"
                // gives 12, "post" gives 4, "pdf" gives 256, "xfdf" gives 32, and "fdf" or
                // anything else gives 0.
                if ("get".equalsIgnoreCase(enctype)) {
                    f = 12;
                } else if ("post".equalsIgnoreCase(enctype)) {
                    f = 4;
                }

                if ("fdf".equalsIgnoreCase(enctype)) {
                    f += 0;
                } else if ("pdf".equalsIgnoreCase(enctype)) {
                    f += (1 << 8);
                } else if ("xfdf".equalsIgnoreCase(enctype)) {
                    f += (1 << 5);
                }


                // H /P is the push highlight mode.
                field.put("H", new PdfName("P"));
                field.put("FT", new PdfName(ft));
                // Bit 17 (1 << 16) marks a push button. With read-only set, Ff becomes 65537.
                field.put("Ff", new PdfNumber(fflags + (1 << 16)));

                PdfDictionary ac = new PdfDictionary(document);

                ac.put("Type", new PdfName("Action"));
                ac.put("S", new PdfName("SubmitForm"));
                ac.put("Flags", new PdfNumber(f));

                PdfDictionary f2 = new PdfDictionary(document);
                f2.put("FS", new PdfName("URL"));
                f2.put("F", new PdfString(method));

                ac.put("F", f2);
                field.put("A", ac);

            } else if (type == 12) {
                PdfDictionary dr = new PdfDictionary(document);
                field.put("H", new PdfName("P"));
                field.put("DR", dr);
                field.put("FT", new PdfName(ft));
                field.put("Ff", new PdfNumber(fflags + (1 << 16)));

                PdfDictionary acte = new PdfDictionary(document);
                acte.put("Type", new PdfName("Action"));
                // A ResetForm action without a Fields entry applies to every field in the form.
                acte.put("S", new PdfName("ResetForm"));

                field.put("A", acte);

            } else if (type == 0 || type == 7 || type == 5) {

                // 7 is a multi-line field, 5 a password field
                if (type == 0) fflags += 0;
                else if (type == 7) fflags += (1 << 12);
                else fflags += (1 << 13);

                // Q is quadding: 0 is left, 1 centred, 2 right. The value is passed through
                // unchanged.
                field.put("Q", new PdfNumber(align));
                field.put("FT", new PdfName(ft));
                field.put("Ff", new PdfNumber(fflags));

                // With a null value, V and DV are left out and the appearance gets no text.
                if (value != null) {
                    field.put("V", new PdfString(value));
                    field.put("DV", new PdfString(value));
                }

                PdfReference chon = new PdfReference(createAppearance(cell.width, cell.height, type, 3, false, value, null, font).objectNumber, document);

                PdfDictionary ap = new PdfDictionary(document);
                ap.put("N", chon);

             
                field.put("AP", ap);

            } else if (type == 14) {
                // A signature field only gets a type and a white (1 1 1) background, with no Ff.
                field.put("FT", new PdfName(ft));

                PdfDictionary mk = new PdfDictionary(document);
                PdfArray bg = new PdfArray(document);
                bg.add(new PdfNumber(1));
                bg.add(new PdfNumber(1));
                bg.add(new PdfNumber(1));
                mk.put("BG", bg);
                field.put("MK", mk);

            } else if (type == 8 || type == 9) {
                // 1 << 21 is MultiSelect and 1 << 17 is Combo. A read-only combo gives 131073.
                int choiceFlags = fflags + (islist ? (1 << 21) : 0);
                if (type == 9) {
                    choiceFlags += (1 << 17);
                }

                PdfArray selectedIndexes = new PdfArray(document);
                field.put("FT", new PdfName(ft));
                field.put("Ff", new PdfNumber(choiceFlags));

                PdfDictionary mk = new PdfDictionary(document);
                PdfArray bg = new PdfArray(document);
                bg.add(new PdfNumber(1));
                bg.add(new PdfNumber(1));
                bg.add(new PdfNumber(1));
                mk.put("BG", bg);
                field.put("MK", mk);

                PdfArray opt = new PdfArray(document);
                field.put("Opt", opt);

                PdfBaseObject val = null;
                int firstSelected = -1;
                int optionIndex = 0;

                // This branch requires opts to be non-null.
                for (BaseRenderer2.SelectOption option : opts) {
                    String text = option.getText();
                    String exportValue = option.getValue();
                    // The export value falls back to the display text.
                    if (exportValue == null) exportValue = text;

                    PdfArray optEntry = new PdfArray(document);

                    optEntry.add(new PdfString(exportValue));
                    optEntry.add(new PdfString(text));

                    opt.add((PdfObject) optEntry);

                    if (option.isSelected()) {
                        // In a list every selected index is kept. V is a string for one selection
                        // and an array for more.
                        if (islist) {

                            selectedIndexes.add(new PdfNumber(optionIndex));

                            if (val == null) {
                                val = new PdfString(option.getValue());
                            } else {
                                PdfArray valArr;
                                if (val instanceof PdfArray) {
                                    valArr = (PdfArray) val;
                                } else {
                                    valArr = new PdfArray(document);
                                    valArr.add(val);
                                }

                                valArr.add(new PdfString(option.getValue()));
                                val = valArr;
                            }

                        } else {
                            if (selectedIndexes.size() == 0) {
                                selectedIndexes.add(new PdfNumber(optionIndex));
                            }
                            if (val == null) {
                                val = new PdfString(option.getValue());
                            }
                        }

                        if (firstSelected < 0) firstSelected = optionIndex;
                    }
                    optionIndex++;
                }

                if (val != null) {
                    field.put("V", val);
                    field.put("DV", val);
                }

                field.put("I", selectedIndexes);

                if (align != 0) {
                    field.put("Q", new PdfNumber(align));
                }

                // TI is written only when the first selection is past index 0 and not before
                // selectedIndex. For example, first 5 and selectedIndex 3 give TI 5.
                if (firstSelected > 0 && firstSelected >= selectedIndex) {
                    field.put("TI", new PdfNumber(firstSelected));
                }

                PdfReference chon = new PdfReference(createAppearance(cell.width, cell.height, type, 3, false, null, opts, font).objectNumber, document);
                PdfDictionary apN = new PdfDictionary(document);
                apN.put("N", chon);
                field.put("AP", apN);

            }

            // The merged field/widget is listed both in the AcroForm Fields and in the page
            // annotations.
            fields.add(new PdfReference(field.objectNumber, document));
            currentPage.getAnnotations().add(new PdfReference(field.objectNumber, document));
            // Each widget takes the next shared structure-parent number, which ties it into the
            // tag tree.
            field.set("StructParent", new PdfNumber(structParentCounter++));

            addFormElement(field, label, null, actionName, cell.width, cell.height, altText);
        }



    }

    /**
     * Appends ",Bold", ",Italic" or ",BoldItalic" to the PostScript name. For example, a bold
     * italic font named "MyFont" gives "MyFont,BoldItalic".
     */
    private String getStyledFontName(FontCacheEntry i1) {
        Font f = i1.getFontMetrics().getFont();
        String style = "";

        if (f.isBold() && f.isItalic()) {
            style += ",BoldItalic";
        } else if (f.isBold()) {
            style += ",Bold";
        } else if (f.isItalic()) {
            style += ",Italic";
        }

        return i1.getFontMetrics().getFont().getPSName() + style;
    }


}
