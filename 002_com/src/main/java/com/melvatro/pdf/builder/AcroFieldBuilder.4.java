package com.melvatro.pdf.builder;

import com.melvatro.fonts.CachedFont;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.pdf.encryption.PdfEncryptionException;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfObject2;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfString;

import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.List;

/**
 * Adds AcroForm fields and their widget annotations to the document being built.
 */
public class AcroFieldBuilder extends PdfDocument {

    protected int forclass;

    /**
     * Adds one form field of the given type to the current page and does nothing when forms are
     * disabled. Type 3 creates or reuses a radio group, then recurses with type 10 for its widget.
     */
    public void addField(
            final int type,
            final Bounds bounds,
            String value,
            String name,
            final boolean checked,
            final List<PageRenderer.TextToken> tt,
            final boolean multiselect,
            final boolean readonly,
            final int topIndex,
            final Color2 background,
            final int alignment,
            final AffineTransform transform,
            final CachedFont cf,
            String tu,
            final String tm,
            final String af
    )
            throws PdfEncryptionException, IOException {
        if (!config.isFormsEnabled()) {
            return;
        }
        // Unnamed fields get "input0", "input1" and so on from a per-instance counter.
        if (name == null || name.length() == 0) {
            name = "input" + forclass++;
        }
        // The tooltip falls back to the name after it is generated but before it is made unique. A
        // renamed field therefore keeps the unsuffixed name as its tooltip.
        if (tu == null || tu.trim().isEmpty()) {
            tu = name;
        }
        // Field type by input kind: 0, 5 and 7 are text, 8 and 9 are choice, and 14 is a
        // signature. Everything else is a button.
        String ft = "Btn";
        switch (type) {
            case 0:
            case 7:
            case 5:
                ft = "Tx";
                break;
            case 8:
            case 9:
                ft = "Ch";
                break;
            case 14:
                ft = "Sig";
                break;
            default:
                break;
        }
        //check if field exists
        if (type != 10 && type != 3) {
            int cnt = 0;
            String tmpName = name;
            while (hasFormField(tmpName, ft)) {
                tmpName = name + "_" + ++cnt;
            }
            name = tmpName;
        }

        // The AcroForm dictionary is created and linked from the catalog on first use, and reused
        // afterwards.
        PdfDictionary2 acroFormDictionary = null;
        PdfReference ref = (PdfReference) catalog.get("AcroForm");
        if (ref == null) {
            acroFormDictionary = new PdfDictionary2(objects);
            objects.addNewObject(acroFormDictionary);
            catalog.put("AcroForm", new PdfReference(acroFormDictionary.objectNumber, objects));
        } else {
            try {
                acroFormDictionary = (PdfDictionary2) objects.resolve((PdfObject2) ref);
            } catch (PdfParseException e) {
                e.printStackTrace();
            }
        }

        cf.getMetrics();
        registerFont(cf);

        PdfArray fieldsArray = (PdfArray) acroFormDictionary.get("Fields");
        // The Fields array is created together with the form-wide resources. DR, DA and
        // NeedAppearances are therefore set once, from the font of the first field added, and
        // later fields do not change them. NeedAppearances asks viewers to rebuild field
        // appearances.
        if (fieldsArray == null) {
            fieldsArray = new PdfArray(objects);
            acroFormDictionary.put("Fields", fieldsArray);
            PdfReference enc = new PdfReference(createEncodingDictionary(objects).objectNumber, objects);
            PdfReference font = new PdfReference(createFontResource(enc, cf).objectNumber, objects);
            PdfDictionary2 res = new PdfDictionary2(objects);
            res.put("PDFDocEncoding", enc);
            PdfDictionary2 fres = new PdfDictionary2(objects);
            fres.put(cf.getObjectName(), font);
            res.put("Font", fres);
            acroFormDictionary.put("DR", res);
            acroFormDictionary.put("DA",
                    new PdfString("/" + cf.getObjectName() + " " + (cf.size * pageBuilder.producerName) + " Tf 0 g"));
            acroFormDictionary.put("NeedAppearances", new PdfBoolean(true));
        }
        PdfReference page = new PdfReference(pageBuilder.objectNumber, objects);
        // Bit 1 of Ff is ReadOnly. The field types below add their own bits to this base.
        int flags = (readonly) ? 1 : 0;
        PdfDictionary2 parentDictionary = null;
        for (int i = 0; i < fieldsArray.size(); i++) {
            PdfReference ref0 = (PdfReference) fieldsArray.getItem(i);
            try {
                PdfDictionary2 dict = (PdfDictionary2) objects.resolve((PdfObject2) ref0);
                PdfObject tt1 = dict.get("T");
                PdfNumber ffn = (PdfNumber) dict.get("Ff");

                // an existing radio button group with the same name
                if (tt1 != null && tt1 instanceof PdfString) {
                    // Matches an existing radio group: same name, button type, and at least one of
                    // the Radio (32768) or NoToggleToOff (16384) bits, which together form the
                    // mask 0xc000. The Ff cast and mask are reached only after the FT test passes.
                    if (((PdfString) tt1).getValue().equals(name) &&
                            dict.get("FT") != null &&
                            dict.get("FT").toString().equals("/Btn") &&
                            ((0xc000 & ffn.value) > 0)) {
                        parentDictionary = dict;
                        break;
                    }
                }
            } catch (PdfParseException e) {
                e.printStackTrace();
            }
        }
        if (type == 3) {
            if (parentDictionary == null) {
                parentDictionary = new PdfDictionary2(objects);
                objects.addNewObject(parentDictionary);
                parentDictionary.put("FT", new PdfName(ft));
                parentDictionary.put("F", new PdfNumber(4));
                parentDictionary.put("P", page);
                // Ff 49152 is Radio (32768) plus NoToggleToOff (16384), plus 1 when read-only.
                // These bits are what the group lookup above matches on.
                parentDictionary.put("Ff", new PdfNumber(flags + 32768 + 16384));
                parentDictionary.put("T", new PdfString(name));
                parentDictionary.put("TU", new PdfString(name));
                parentDictionary.put("N", new PdfReference(
                        createAppearanceForm(bounds.width, bounds.height, 10, 1, false, null, null, cf).objectNumber,
                        objects));
                PdfArray kids = new PdfArray(objects);
                parentDictionary.put("Kids", kids);
                fieldsArray.addItem(new PdfReference(parentDictionary.objectNumber, objects));
            }
            if (checked) {
                parentDictionary.put("V", new PdfName(value));
                parentDictionary.put("DV", new PdfName(value));
            }
            // The group dictionary holds only shared state. The visible widget is added by
            // recursing with type 10, which finds this group in Fields by name and attaches itself
            // as a kid.
            addField(
                    10,
                    bounds,
                    value,
                    name,
                    checked,
                    tt,
                    multiselect,
                    readonly,
                    topIndex,
                    background,
                    alignment,
                    transform,
                    cf,
                    tu,
                    tm,
                    af
            );
        } else {
            PdfDictionary2 dctValue = new PdfDictionary2(objects);
            objects.addNewObject(dctValue);
            String colorStr = "0 g";
            // When a background colour is given, it replaces the black fill in the widget DA.
            if (background != null) colorStr = background.toOperatorString();
            PdfString da = new PdfString(
                    "/" +
                            getFontName(cf) +
                            " " + (cf.size * pageBuilder.producerName) + " Tf " +
                            colorStr
            );
            dctValue.put("DA", da);
            dctValue.put("Type", new PdfName("Annot"));
            dctValue.put("Subtype", new PdfName("Widget"));
            dctValue.put("P", page);
            // Annotation flag 4 is Print, so the widget appears when the page is printed.
            dctValue.put("F", new PdfNumber(4));
            PdfArray arr = new PdfArray(objects);
            // Rect corners are converted from layout coordinates to PDF coordinates.
            arr.addItem(new PdfReal(pageBuilder.toPdfX(bounds.x)));
            arr.addItem(new PdfReal(pageBuilder.toPdfY(bounds.y)));
            arr.addItem(new PdfReal(pageBuilder.toPdfX(bounds.x + bounds.width)));
            arr.addItem(new PdfReal(pageBuilder.toPdfY(bounds.y + bounds.height)));
            dctValue.put("Rect", arr);
            if (type == 10) {
                PdfReference offAppRef =
                        new PdfReference(
                                createAppearanceForm(
                                        bounds.width,
                                        bounds.height,
                                        type,
                                        1,
                                        false,
                                        null,
                                        null,
                                        cf
                                ).objectNumber, objects);
                PdfReference onAppRef =
                        new PdfReference(
                                createAppearanceForm(
                                        bounds.width,
                                        bounds.height,
                                        type,
                                        2,
                                        false,
                                        null,
                                        null,
                                        cf
                                ).objectNumber, objects);
                // N and R show the on appearance only under the export value. D shows the on
                // appearance for both states, so a pressed radio looks selected. AS chooses which
                // N entry is shown.
                PdfDictionary2 dddd = new PdfDictionary2(objects);
                dctValue.put("AP", dddd);
                PdfDictionary2 dd1 = new PdfDictionary2(objects);
                dd1.put("Off", offAppRef);
                dd1.put(value, onAppRef);
                PdfDictionary2 dd2 = new PdfDictionary2(objects);
                dd2.put("Off", onAppRef);
                dd2.put(value, onAppRef);
                dddd.put("N", dd1);
                dddd.put("D", dd2);
                dddd.put("R", dd1);
                if (checked) dctValue.put("AS", new PdfName(value));
                else dctValue.put("AS", new PdfName("Off"));
                // The kid carries no T of its own, so it takes its name from the parent group.
                if (parentDictionary != null) {
                    PdfArray arr4 = (PdfArray) parentDictionary.get("Kids");
                    arr4.addItem(new PdfReference(dctValue.objectNumber, objects));
                    dctValue.put("Parent", new PdfReference(parentDictionary.objectNumber, objects));
                }
            } else {
                dctValue.put("T", new PdfString(name));
                if (type == 1 || type == 12) {
                    PdfDictionary2 dddd = new PdfDictionary2(objects);
                    dctValue.put("AP", dddd);
                    dddd.put("D", new PdfReference(
                            createAppearanceForm(
                                    bounds.width,
                                    bounds.height,
                                    type,
                                    1,
                                    false,
                                    null,
                                    null,
                                    cf
                            ).objectNumber, objects));
                    dddd.put("R", new PdfReference(
                            createAppearanceForm(
                                    bounds.width,
                                    bounds.height,
                                    type,
                                    2,
                                    false,
                                    null,
                                    null,
                                    cf
                            ).objectNumber, objects));

                    dddd.put("N", new PdfReference(
                            createAppearanceForm(
                                    bounds.width,
                                    bounds.height,
                                    10,
                                    1,
                                    false,
                                    null,
                                    null,
                                    cf
                            ).objectNumber, objects));
                }
            }
            if (type == 4) {
                // A checkbox without a value uses "On" as its on-state name.
                if (value == null) {
                    value = "On";
                }
                dctValue.put("FT", new PdfName(ft));
                dctValue.put("Ff", new PdfNumber(flags));
                PdfReference offAppRef =
                        new PdfReference(
                                createAppearanceForm(
                                        bounds.width,
                                        bounds.height,
                                        type,
                                        1,
                                        false,
                                        null,
                                        null,
                                        cf
                                ).objectNumber, objects);
                PdfReference onAppRef =
                        new PdfReference(
                                createAppearanceForm(
                                        bounds.width,
                                        bounds.height,
                                        type,
                                        2,
                                        false,
                                        null,
                                        null,
                                        cf
                                ).objectNumber, objects);
                PdfDictionary2 dddd = new PdfDictionary2(objects);
                dctValue.put("AP", dddd);
                PdfDictionary2 dd1 = new PdfDictionary2(objects);
                dd1.put("Off", offAppRef);
                dd1.put(value, onAppRef);
                dddd.put("N", dd1);
                // When checked, AS, V and DV are set to the on-state name; when unchecked, they
                // are set to Off.
                if (checked) {
                    dctValue.put("AS", new PdfName(value));
                    dctValue.put("V", new PdfName(value));
                    dctValue.put("DV", new PdfName(value));
                } else {
                    dctValue.put("AS", new PdfName("Off"));
                    dctValue.put("V", new PdfName("Off"));
                    dctValue.put("DV", new PdfName("Off"));
                }
            } else if (type == 1) {
                String url = "not specified";
                String mode = "post";
                // The submit URL and method come from the first two tokens. With fewer than two
                // tokens, the defaults stay.
                if (tt != null && tt.size() > 1) {
                    url = tt.get(0).toString();
                    if (url == null) url = "";
                    mode = tt.get(1).toString();
                }
                int modes = 0;
                // The mode picks the SubmitForm flags. Only one string is read, so the two chains
                // never both add: "get" gives 12, "post" gives 4, "pdf" gives 256, "xfdf" gives
                // 32, and "fdf" or anything else gives 0.
                if ("get".equalsIgnoreCase(mode)) {
                    modes = 12;
                } else if ("post".equalsIgnoreCase(mode)) {
                    modes = 4;
                }
                if ("fdf".equalsIgnoreCase(mode)) {
                    modes += 0;
                } else if ("pdf".equalsIgnoreCase(mode)) {
                    modes += 256;
                } else if ("xfdf".equalsIgnoreCase(mode)) {
                    modes += 32;
                }

                dctValue.put("H", new PdfName("P"));
                dctValue.put("FT", new PdfName(ft));
                // 65536 is the Pushbutton flag; read-only adds 1.
                dctValue.put("Ff", new PdfNumber(flags + 65536));

                PdfDictionary2 d = new PdfDictionary2(objects);
                d.put("Type", new PdfName("Action"));
                d.put("S", new PdfName("SubmitForm"));
                d.put("Flags", new PdfNumber(modes));

                PdfDictionary2 u = new PdfDictionary2(objects);
                u.put("FS", new PdfName("URL"));
                u.put("F", new PdfString(url));

                d.put("F", u);
                dctValue.put("A", d);
            } else if (type == 12) {
                PdfDictionary2 dr = new PdfDictionary2(objects);
                // A ResetForm action with no Fields entry resets every field.
                dctValue.put("H", new PdfName("P"));
                dctValue.put("DR", dr);
                dctValue.put("FT", new PdfName(ft));
                dctValue.put("Ff", new PdfNumber(flags + 65536));
                PdfDictionary2 dd = new PdfDictionary2(objects);
                dd.put("Type", new PdfName("Action"));
                dd.put("S", new PdfName("ResetForm"));
                dctValue.put("A", dd);
            } else if (type == 0 || type == 7 || type == 5) {
                // 4096 marks a multiline field (type 7) and 8192 a password field (type 5), on top
                // of the read-only bit.
                if (type == 0) {
                    flags += 0;
                } else if (type == 7) {
                    flags += 4096;
                } else {
                    flags += 8192;
                }
                dctValue.put("Q", new PdfNumber(alignment));
                dctValue.put("FT", new PdfName(ft));
                dctValue.put("Ff", new PdfNumber(flags));
                if (value != null) {
                    dctValue.put("V", new PdfString(value));
                    dctValue.put("DV", new PdfString(value));
                }
                PdfReference offAppRef =
                        new PdfReference(
                                createAppearanceForm(
                                        bounds.width,
                                        bounds.height,
                                        type,
                                        3,
                                        false,
                                        value,
                                        null,
                                        cf
                                ).objectNumber, objects);
                PdfDictionary2 dddd = new PdfDictionary2(objects);
                dddd.put("N", offAppRef);
                dctValue.put("AP", dddd);
            } else if (type == 14) {
                dctValue.put("FT", new PdfName(ft));
                PdfDictionary2 mk = new PdfDictionary2(objects);
                PdfArray bg = new PdfArray(objects);
                bg.addItem(new PdfNumber(1));  // white background
                bg.addItem(new PdfNumber(1));
                bg.addItem(new PdfNumber(1));
                mk.put("BG", bg);
                dctValue.put("MK", mk);
            } else if (type == 8 || type == 9) {
                int mm = flags;
                // 2097152 is MultiSelect and 131072 marks a combo box, so type 9 is a combo and 8
                // a list. For example, a read-only multi-select combo gives 1 + 2097152 + 131072 =
                // 2228225.
                if (multiselect) mm += 2097152;
                if (type == 9) mm += 131072;
                PdfObject v = null;
                PdfArray arri = new PdfArray(objects);
                dctValue.put("FT", new PdfName(ft));
                dctValue.put("Ff", new PdfNumber(mm));
                PdfDictionary2 mk = new PdfDictionary2(objects);
                PdfArray bg = new PdfArray(objects);
                bg.addItem(new PdfNumber(1));
                bg.addItem(new PdfNumber(1));
                bg.addItem(new PdfNumber(1));
                mk.put("BG", bg);
                dctValue.put("MK", mk);
                PdfArray opt = new PdfArray(objects);
                dctValue.put("Opt", opt);
                int ii = 0;
                int firstIndex = -1;
                // tt must not be null for list and combo types. Each option is written as [export
                // value, display text], and the export value falls back to the text.
                for (PageRenderer.TextToken token : tt) {
                    String op = token.getText();
                    String ov = token.getValue();
                    if (ov == null) ov = op;
                    PdfArray optionArr = new PdfArray(objects);
                    optionArr.addItem(new PdfString(ov));
                    optionArr.addItem(new PdfString(op));
                    opt.addItem((PdfObject2) optionArr);
                    if (token.isMarked()) {
                        if (multiselect) {
                            arri.addItem(new PdfNumber(ii));
                            if (v == null)
                                v = new PdfString(token.getValue());
                            else {
                                PdfArray vv = new PdfArray(objects);
                                vv.addItem(v);
                                vv.addItem(new PdfString(token.getValue()));
                                v = vv;
                            }
                        } else {
                            if (arri.size() == 0) {
                                arri.addItem(new PdfNumber(ii));
                            }
                            if (v == null) {
                                v = new PdfString(token.getValue());
                            }
                        }
                        if (firstIndex < 0) firstIndex = ii;
                    }
                    ii++;
                }
                if (v != null) {
                    dctValue.put("V", v);
                    dctValue.put("DV", v);
                }
                dctValue.put("I", arri);
                if (alignment != 0) {
                    dctValue.put("Q", new PdfNumber(alignment));
                }
                // TI is written only when the first selected option is past index 0 and not before
                // topIndex, so a selection at index 0 never writes TI.
                if (firstIndex > 0 && firstIndex >= topIndex)
                    dctValue.put("TI", new PdfNumber(firstIndex));
                PdfReference appValue = new PdfReference(createAppearanceForm(bounds.width, bounds.height, type, 3, false, null, tt, cf).objectNumber, objects);
                PdfDictionary2 dddd = new PdfDictionary2(objects);
                dddd.put("N", appValue);
                dctValue.put("AP", dddd);
            }
            fieldsArray.addItem(new PdfReference(dctValue.objectNumber, objects));
            pageBuilder.getStructRoot().addItem(new PdfReference(dctValue.objectNumber, objects));
            // Each widget takes the next pageCounter value as its StructParent key.
            dctValue.setEntry("StructParent", new PdfNumber(pageCounter++)); // StructParent for Tagged PDF
            addAnnotationElement(dctValue, tu, null, tm, bounds.width, bounds.height, af);
        }
    }

    /**
     * Builds the font name for a widget DA from the PostScript name plus a style suffix: ",Bold",
     * ",Italic" or ",BoldItalic". The form-wide DA uses cf.getObjectName() instead.
     */
    private String getFontName(final CachedFont cf) throws IOException {
        Font f = cf.getMetrics().getFont();
        String suffix = "";
        if (f.isBold() && f.isItalic()) {
            suffix += ",BoldItalic";
        } else if (f.isBold()) {
            suffix += ",Bold";
        } else if (f.isItalic()) {
            suffix += ",Italic";
        }
        return cf.getMetrics().getFont().getPSName() + suffix;
    }
}
