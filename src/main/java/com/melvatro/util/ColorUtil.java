package com.melvatro.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Helpers for HTML entity decoding, page range checks, HSL colors and number formatting.
 */
public class ColorUtil {

    /** Maps entity names and Cp1252 codes to Unicode code points. */
    public static HashMap entityCodes = new HashMap();

    /**
     * This initializer must stay above the static block. Static initializers run in source order,
     * so moving it below would reset the length that putEntity computes back to 0.
     */
    public static int maxEntityNameLength = 0;

    static {

        putEntity("apos", '\'', '\''); //U+0027 ISOnum	apostrophe = apl quote, U+0027 ISOnum
        putEntity("nbsp", 160, 160); //U+00A0 ISOnum	no-break space = non-breaking space, U+00A0 ISOnum
        putEntity("iexcl", 161, 161); //U+00A1 ISOnum	inverted exclamation mark, U+00A1 ISOnum
        putEntity("cent", 162, 162); //U+00A2 ISOnum	cent sign, U+00A2 ISOnum
        putEntity("pound", 163, 163); //U+00A3 ISOnum	pound sign, U+00A3 ISOnum
        putEntity("curren", 164, 164); //U+00A4 ISOnum	currency sign, U+00A4 ISOnum
        putEntity("yen", 165, 165); //U+00A5 ISOnum	yen sign = yuan sign, U+00A5 ISOnum
        putEntity("brvbar", 166, 166); //U+00A6 ISOnum	broken bar = broken vertical bar, U+00A6 ISOnum
        putEntity("sect", 167, 167); //U+00A7 ISOnum	section sign, U+00A7 ISOnum
        putEntity("uml", 168, 168); //U+00A8 ISOdia	diaeresis = spacing diaeresis, U+00A8 ISOdia
        putEntity("copy", 169, 169); //U+00A9 ISOnum	copyright sign, U+00A9 ISOnum
        putEntity("ordf", 170, 170); //U+00AA ISOnum	feminine ordinal indicator, U+00AA ISOnum
        putEntity("laquo", 171, 171); //U+00AB ISOnum	left-pointing double angle quotation mark, U+00AB ISOnum
        putEntity("not", 172, 172); //U+00AC ISOnum	not sign = angled dash, U+00AC ISOnum
        putEntity("shy", 173, 173); //U+00AD ISOnum	soft hyphen = discretionary hyphen, U+00AD ISOnum
        putEntity("reg", 174, 174); //U+00AE ISOnum	registered sign = registered trade mark sign, U+00AE ISOnum
        putEntity("macr", 175, 175); //U+00AF ISOdia	macron = spacing macron = overline = APL overbar, U+00AF ISOdia
        putEntity("deg", 176, 176); //U+00B0 ISOnum	degree sign, U+00B0 ISOnum
        putEntity("plusmn", 177, 177); //U+00B1 ISOnum	plus-minus sign = plus-or-minus sign, U+00B1 ISOnum
        putEntity("sup2", 178, 178); //U+00B2 ISOnum	superscript two = superscript digit two = squared, U+00B2 ISOnum
        putEntity("sup3", 179, 179); //U+00B3 ISOnum	superscript three = superscript digit three = cubed, U+00B3 ISOnum
        putEntity("acute", 180, 180); //U+00B4 ISOdia	acute accent = spacing acute, U+00B4 ISOdia
        putEntity("micro", 181, 181); //U+00B5 ISOnum	micro sign, U+00B5 ISOnum
        putEntity("para", 182, 182); //U+00B6 ISOnum	pilcrow sign = paragraph sign, U+00B6 ISOnum
        putEntity("middot", 183, 183); //U+00B7 ISOnum	middle dot = Georgian comma = Greek middle dot, U+00B7 ISOnum
        putEntity("cedil", 184, 184); //U+00B8 ISOdia	cedilla = spacing cedilla, U+00B8 ISOdia
        putEntity("sup1", 185, 185); //U+00B9 ISOnum	superscript one = superscript digit one, U+00B9 ISOnum
        putEntity("ordm", 186, 186); //U+00BA ISOnum	masculine ordinal indicator, U+00BA ISOnum
        putEntity("raquo", 187, 187); //U+00BB ISOnum	right-pointing double angle quotation mark = right pointing guillemet, U+00BB ISOnum
        putEntity("frac14", 188, 188); //U+00BC ISOnum	vulgar fraction one quarter = fraction one quarter, U+00BC ISOnum
        putEntity("frac12", 189, 189); //U+00BD ISOnum	vulgar fraction one half = fraction one half, U+00BD ISOnum
        putEntity("frac34", 190, 190); //U+00BE ISOnum	vulgar fraction three quarters = fraction three quarters, U+00BE ISOnum
        putEntity("iquest", 191, 191); //U+00BF ISOnum	inverted question mark = turned question mark, U+00BF ISOnum
        putEntity("Agrave", 192, 192); //U+00C0 ISOlat1	latin capital letter A with grave = latin capital letter A grave, U+00C0 ISOlat1
        putEntity("Aacute", 193, 193); //U+00C1 ISOlat1	latin capital letter A with acute, U+00C1 ISOlat1
        putEntity("Acirc", 194, 194); //U+00C2 ISOlat1	latin capital letter A with circumflex, U+00C2 ISOlat1
        putEntity("Atilde", 195, 195); //U+00C3 ISOlat1	latin capital letter A with tilde, U+00C3 ISOlat1
        putEntity("Auml", 196, 196); //U+00C4 ISOlat1	latin capital letter A with diaeresis, U+00C4 ISOlat1
        putEntity("Aring", 197, 197); //U+00C5 ISOlat1	latin capital letter A with ring above = latin capital letter A ring, U+00C5 ISOlat1
        putEntity("AElig", 198, 198); //U+00C6 ISOlat1	latin capital letter AE = latin capital ligature AE, U+00C6 ISOlat1
        putEntity("Ccedil", 199, 199); //U+00C7 ISOlat1	latin capital letter C with cedilla, U+00C7 ISOlat1
        putEntity("Egrave", 200, 200); //U+00C8 ISOlat1	latin capital letter E with grave, U+00C8 ISOlat1
        putEntity("Eacute", 201, 201); //U+00C9 ISOlat1	latin capital letter E with acute, U+00C9 ISOlat1
        putEntity("Ecirc", 202, 202); //U+00CA ISOlat1	latin capital letter E with circumflex, U+00CA ISOlat1
        putEntity("Euml", 203, 203); //U+00CB ISOlat1	latin capital letter E with diaeresis, U+00CB ISOlat1
        putEntity("Igrave", 204, 204); //U+00CC ISOlat1	latin capital letter I with grave, U+00CC ISOlat1
        putEntity("Iacute", 205, 205); //U+00CD ISOlat1	latin capital letter I with acute, U+00CD ISOlat1
        putEntity("Icirc", 206, 206); //U+00CE ISOlat1	latin capital letter I with circumflex, U+00CE ISOlat1
        putEntity("Iuml", 207, 207); //U+00CF ISOlat1	latin capital letter I with diaeresis, U+00CF ISOlat1
        putEntity("ETH", 208, 208); //U+00D0 ISOlat1	latin capital letter ETH, U+00D0 ISOlat1
        putEntity("Ntilde", 209, 209); //U+00D1 ISOlat1	latin capital letter N with tilde, U+00D1 ISOlat1
        putEntity("Ograve", 210, 210); //U+00D2 ISOlat1	latin capital letter O with grave, U+00D2 ISOlat1
        putEntity("Oacute", 211, 211); //U+00D3 ISOlat1	latin capital letter O with acute, U+00D3 ISOlat1
        putEntity("Ocirc", 212, 212); //U+00D4 ISOlat1	latin capital letter O with circumflex, U+00D4 ISOlat1
        putEntity("Otilde", 213, 213); //U+00D5 ISOlat1	latin capital letter O with tilde, U+00D5 ISOlat1
        putEntity("Ouml", 214, 214); //U+00D6 ISOlat1	latin capital letter O with diaeresis, U+00D6 ISOlat1
        putEntity("times", 215, 215); //U+00D7 ISOnum	multiplication sign, U+00D7 ISOnum
        putEntity("Oslash", 216, 216); //U+00D8 ISOlat1	latin capital letter O with stroke = latin capital letter O slash, U+00D8 ISOlat1
        putEntity("Ugrave", 217, 217); //U+00D9 ISOlat1	latin capital letter U with grave, U+00D9 ISOlat1
        putEntity("Uacute", 218, 218); //U+00DA ISOlat1	latin capital letter U with acute, U+00DA ISOlat1
        putEntity("Ucirc", 219, 219); //U+00DB ISOlat1	latin capital letter U with circumflex, U+00DB ISOlat1
        putEntity("Uuml", 220, 220); //U+00DC ISOlat1	latin capital letter U with diaeresis, U+00DC ISOlat1
        putEntity("Yacute", 221, 221); //U+00DD ISOlat1	latin capital letter Y with acute, U+00DD ISOlat1
        putEntity("THORN", 222, 222); //U+00DE ISOlat1	latin capital letter THORN, U+00DE ISOlat1
        putEntity("szlig", 223, 223); //U+00DF ISOlat1	latin small letter sharp s = ess-zed, U+00DF ISOlat1
        putEntity("agrave", 224, 224); //U+00E0 ISOlat1	latin small letter a with grave = latin small letter a grave, U+00E0 ISOlat1
        putEntity("aacute", 225, 225); //U+00E1 ISOlat1	latin small letter a with acute, U+00E1 ISOlat1
        putEntity("acirc", 226, 226); //U+00E2 ISOlat1	latin small letter a with circumflex, U+00E2 ISOlat1
        putEntity("atilde", 227, 227); //U+00E3 ISOlat1	latin small letter a with tilde, U+00E3 ISOlat1
        putEntity("auml", 228, 228); //U+00E4 ISOlat1	latin small letter a with diaeresis, U+00E4 ISOlat1
        putEntity("aring", 229, 229); //U+00E5 ISOlat1	latin small letter a with ring above = latin small letter a ring, U+00E5 ISOlat1
        putEntity("aelig", 230, 230); //U+00E6 ISOlat1	latin small letter ae = latin small ligature ae, U+00E6 ISOlat1
        putEntity("ccedil", 231, 231); //U+00E7 ISOlat1	latin small letter c with cedilla, U+00E7 ISOlat1
        putEntity("egrave", 232, 232); //U+00E8 ISOlat1	latin small letter e with grave, U+00E8 ISOlat1
        putEntity("eacute", 233, 233); //U+00E9 ISOlat1	latin small letter e with acute, U+00E9 ISOlat1
        putEntity("ecirc", 234, 234); //U+00EA ISOlat1	latin small letter e with circumflex, U+00EA ISOlat1
        putEntity("euml", 235, 235); //U+00EB ISOlat1	latin small letter e with diaeresis, U+00EB ISOlat1
        putEntity("igrave", 236, 236); //U+00EC ISOlat1	latin small letter i with grave, U+00EC ISOlat1
        putEntity("iacute", 237, 237); //U+00ED ISOlat1	latin small letter i with acute, U+00ED ISOlat1
        putEntity("icirc", 238, 238); //U+00EE ISOlat1	latin small letter i with circumflex, U+00EE ISOlat1
        putEntity("iuml", 239, 239); //U+00EF ISOlat1	latin small letter i with diaeresis, U+00EF ISOlat1
        putEntity("eth", 240, 240); //U+00F0 ISOlat1	latin small letter eth, U+00F0 ISOlat1
        putEntity("ntilde", 241, 241); //U+00F1 ISOlat1	latin small letter n with tilde, U+00F1 ISOlat1
        putEntity("ograve", 242, 242); //U+00F2 ISOlat1	latin small letter o with grave, U+00F2 ISOlat1
        putEntity("oacute", 243, 243); //U+00F3 ISOlat1	latin small letter o with acute, U+00F3 ISOlat1
        putEntity("ocirc", 244, 244); //U+00F4 ISOlat1	latin small letter o with circumflex, U+00F4 ISOlat1
        putEntity("otilde", 245, 245); //U+00F5 ISOlat1	latin small letter o with tilde, U+00F5 ISOlat1
        putEntity("ouml", 246, 246); //U+00F6 ISOlat1	latin small letter o with diaeresis, U+00F6 ISOlat1
        putEntity("divide", 247, 247); //U+00F7 ISOnum	division sign, U+00F7 ISOnum
        putEntity("oslash", 248, 248); //U+00F8 ISOlat1	latin small letter o with stroke, = latin small letter o slash, U+00F8 ISOlat1
        putEntity("ugrave", 249, 249); //U+00F9 ISOlat1	latin small letter u with grave, U+00F9 ISOlat1
        putEntity("uacute", 250, 250); //U+00FA ISOlat1	latin small letter u with acute, U+00FA ISOlat1
        putEntity("ucirc", 251, 251); //U+00FB ISOlat1	latin small letter u with circumflex, U+00FB ISOlat1
        putEntity("uuml", 252, 252); //U+00FC ISOlat1	latin small letter u with diaeresis, U+00FC ISOlat1
        putEntity("yacute", 253, 253); //U+00FD ISOlat1	latin small letter y with acute, U+00FD ISOlat1
        putEntity("thorn", 254, 254); //U+00FE ISOlat1	latin small letter thorn with, U+00FE ISOlat1
        putEntity("yuml", 255, 255); //U+00FF ISOlat1	latin small letter y with diaeresis, U+00FF ISOlat1
        // The second argument is the Cp1252 byte for the character. When it differs from the code
        // point, numeric references and remapCodePoint translate it, here 131 to 402.
        putEntity("fnof", 131, 402); //U+0192 ISOtech	latin small f with hook = function = florin, U+0192 ISOtech

        putEntity("Alpha", 913, 913); //U+0391	greek capital letter alpha, U+0391
        putEntity("Beta", 914, 914); //U+0392	greek capital letter beta, U+0392
        putEntity("Gamma", 915, 915); //U+0393 ISOgrk3	greek capital letter gamma, U+0393 ISOgrk3
        putEntity("Delta", 916, 916); //U+0394 ISOgrk3	greek capital letter delta, U+0394 ISOgrk3
        putEntity("Epsilon", 917, 917); //U+0395	greek capital letter epsilon, U+0395
        putEntity("Zeta", 918, 918); //U+0396	greek capital letter zeta, U+0396
        putEntity("Eta", 919, 919); //U+0397	greek capital letter eta, U+0397
        putEntity("Theta", 920, 920); //U+0398 ISOgrk3	greek capital letter theta, U+0398 ISOgrk3
        putEntity("Iota", 921, 921); //U+0399	greek capital letter iota, U+0399
        putEntity("Kappa", 922, 922); //U+039A	greek capital letter kappa, U+039A
        putEntity("Lambda", 923, 923); //U+039B ISOgrk3	greek capital letter lambda, U+039B ISOgrk3
        putEntity("Mu", 924, 924); //U+039C	greek capital letter mu, U+039C
        putEntity("Nu", 925, 925); //U+039D	greek capital letter nu, U+039D
        putEntity("Xi", 926, 926); //U+039E ISOgrk3	greek capital letter xi, U+039E ISOgrk3
        putEntity("Omicron", 927, 927); //U+039F	greek capital letter omicron, U+039F
        putEntity("Pi", 928, 928); //U+03A0 ISOgrk3	greek capital letter pi, U+03A0 ISOgrk3
        putEntity("Rho", 929, 929); //U+03A1	greek capital letter rho, U+03A1
        //there is no Greek Sigmaf, and no U+03A2 character either
        putEntity("Sigma", 931, 931); //U+03A3 ISOgrk3	greek capital letter sigma, U+03A3 ISOgrk3
        putEntity("Tau", 932, 932); //U+03A4	greek capital letter tau, U+03A4
        putEntity("Upsilon", 933, 933); //U+03A5 ISOgrk3	greek capital letter upsilon, U+03A5 ISOgrk3
        putEntity("Phi", 934, 934); //U+03A6 ISOgrk3	greek capital letter phi, U+03A6 ISOgrk3
        putEntity("Chi", 935, 935); //U+03A7	greek capital letter chi, U+03A7
        putEntity("Psi", 936, 936); //U+03A8 ISOgrk3	greek capital letter psi, U+03A8 ISOgrk3
        putEntity("Omega", 937, 937); //U+03A9 ISOgrk3	greek capital letter omega, U+03A9 ISOgrk3
        putEntity("alpha", 945, 945); //U+03B1 ISOgrk3	greek small letter alpha, U+03B1 ISOgrk3
        putEntity("beta", 946, 946); //U+03B2 ISOgrk3	greek small letter beta, U+03B2 ISOgrk3
        putEntity("gamma", 947, 947); //U+03B3 ISOgrk3	greek small letter gamma, U+03B3 ISOgrk3
        putEntity("delta", 948, 948); //U+03B4 ISOgrk3	greek small letter delta, U+03B4 ISOgrk3
        putEntity("epsilon", 949, 949); //U+03B5 ISOgrk3	greek small letter epsilon, U+03B5 ISOgrk3
        putEntity("zeta", 950, 950); //U+03B6 ISOgrk3	greek small letter zeta, U+03B6 ISOgrk3
        putEntity("eta", 951, 951); //U+03B7 ISOgrk3	greek small letter eta, U+03B7 ISOgrk3
        putEntity("theta", 952, 952); //U+03B8 ISOgrk3	greek small letter theta, U+03B8 ISOgrk3
        putEntity("iota", 953, 953); //U+03B9 ISOgrk3	greek small letter iota, U+03B9 ISOgrk3
        putEntity("kappa", 954, 954); //U+03BA ISOgrk3	greek small letter kappa, U+03BA ISOgrk3
        putEntity("lambda", 955, 955); //U+03BB ISOgrk3	greek small letter lambda, U+03BB ISOgrk3
        putEntity("mu", 956, 956); //U+03BC ISOgrk3	greek small letter mu, U+03BC ISOgrk3
        putEntity("nu", 957, 957); //U+03BD ISOgrk3	greek small letter nu, U+03BD ISOgrk3
        putEntity("xi", 958, 958); //U+03BE ISOgrk3	greek small letter xi, U+03BE ISOgrk3
        putEntity("omicron", 959, 959); //U+03BF NEW	greek small letter omicron, U+03BF NEW
        putEntity("pi", 960, 960); //U+03C0 ISOgrk3	greek small letter pi, U+03C0 ISOgrk3
        putEntity("rho", 961, 961); //U+03C1 ISOgrk3	greek small letter rho, U+03C1 ISOgrk3
        putEntity("sigmaf", 962, 962); //U+03C2 ISOgrk3	greek small letter final sigma, U+03C2 ISOgrk3
        putEntity("sigma", 963, 963); //U+03C3 ISOgrk3	greek small letter sigma, U+03C3 ISOgrk3
        putEntity("tau", 964, 964); //U+03C4 ISOgrk3	greek small letter tau, U+03C4 ISOgrk3
        putEntity("upsilon", 965, 965); //U+03C5 ISOgrk3	greek small letter upsilon, U+03C5 ISOgrk3
        putEntity("phi", 966, 966); //U+03C6 ISOgrk3	greek small letter phi, U+03C6 ISOgrk3
        putEntity("chi", 967, 967); //U+03C7 ISOgrk3	greek small letter chi, U+03C7 ISOgrk3
        putEntity("psi", 968, 968); //U+03C8 ISOgrk3	greek small letter psi, U+03C8 ISOgrk3
        putEntity("omega", 969, 969); //U+03C9 ISOgrk3	greek small letter omega, U+03C9 ISOgrk3
        putEntity("thetasym", 977, 977); //U+03D1 NEW	greek small letter theta symbol, U+03D1 NEW
        putEntity("upsih", 978, 978); //U+03D2 NEW	greek upsilon with hook symbol, U+03D2 NEW
        putEntity("piv", 982, 982); //U+03D6 ISOgrk3	greek pi symbol, U+03D6 ISOgrk3

        putEntity("bull", 149, 8226); //U+2022 ISOpub	bullet = black small circle, U+2022 ISOpub
        //The ellipsis (...) entity should be used to represent a three dot leader only, a wide three dot punctuation mark.
        putEntity("hellip", 133, 8230); //U+2026 ISOpub	horizontal ellipsis = three dot leader, U+2026 ISOpub
        putEntity("prime", 8242, 8242); //U+2032 ISOtech	prime = minutes = feet, U+2032 ISOtech
        putEntity("Prime", 8243, 8243); //U+2033 ISOtech	double prime = seconds = inches, U+2033 ISOtech
        putEntity("oline", 8254, 8254); //U+203E NEW	overline = spacing overscore, U+203E NEW
        putEntity("frasl", 8260, 8260); //U+2044 NEW	fraction slash, U+2044 NEW

        putEntity("weierp", 8472, 8472); //U+2118 ISOamso	script capital P = power set = Weierstrass p, U+2118 ISOamso
        putEntity("image", 8465, 8465); //U+2111 ISOamso	blackletter capital I = imaginary part, U+2111 ISOamso
        putEntity("real", 8476, 8476); //U+211C ISOamso	blackletter capital R = real part symbol, U+211C ISOamso
        putEntity("trade", 153, 8482); //U+2122 ISOnum	trade mark sign, U+2122 ISOnum
        putEntity("alefsym", 8501, 8501); //U+2135 NEW	alef symbol = first transfinite cardinal, U+2135 NEW
        // N.B. Alef is Unicode U+05D0, and may be most appropriately implemented using that position; use of U+2135 should be regarded as a deprecated result of a very early error in Unicode.
        putEntity("larr", 8592, 8592); //U+2190 ISOnum	leftwards arrow, U+2190 ISOnum
        putEntity("uarr", 8593, 8593); //U+2191 ISOnum	upwards arrow, U+2191 ISOnum
        putEntity("rarr", 8594, 8594); //U+2192 ISOnum	rightwards arrow, U+2192 ISOnum
        putEntity("darr", 8595, 8595); //U+2193 ISOnum	downwards arrow, U+2193 ISOnum
        putEntity("harr", 8596, 8596); //U+2194 ISOamsa	left right arrow, U+2194 ISOamsa
        putEntity("crarr", 8629, 8629); //U+21B5 NEW	downwards arrow with corner leftwards = carriage return, U+21B5 NEW
        putEntity("lArr", 8656, 8656); //U+21D0 ISOtech	leftwards double arrow, U+21D0 ISOtech

        putEntity("uArr", 8657, 8657); //U+21D1 ISOamsa	upwards double arrow, U+21D1 ISOamsa
        putEntity("rArr", 8658, 8658); //U+21D2 ISOtech	rightwards double arrow, U+21D2 ISOtech

        putEntity("dArr", 8659, 8659); //U+21D3 ISOamsa	downwards double arrow, U+21D3 ISOamsa
        putEntity("hArr", 8660, 8660); //U+21D4 ISOamsa	left right double arrow, U+21D4 ISOamsa
        putEntity("forall", 8704, 8704); //U+2200 ISOtech	for all, U+2200 ISOtech
        putEntity("part", 8706, 8706); //U+2202 ISOtech	partial differential, U+2202 ISOtech
        putEntity("exist", 8707, 8707); //U+2203 ISOtech	there exists, U+2203 ISOtech
        putEntity("empty", 8709, 8709); //U+2205 ISOamso	empty set = null set, U+2205 ISOamso
        putEntity("nabla", 8711, 8711); //U+2207 ISOtech	nabla = backward difference, U+2207 ISOtech
        putEntity("isin", 8712, 8712); //U+2208 ISOtech	element of, U+2208 ISOtech
        putEntity("notin", 8713, 8713); //U+2209 ISOtech	not an element of, U+2209 ISOtech
        putEntity("ni", 8715, 8715); //U+220B ISOtech	contains as member, U+220B ISOtech
        putEntity("prod", 8719, 8719); //U+220F ISOamsb	n-ary product = product sign, U+220F ISOamsb
        //prod is NOT the same character as U+03A0 'greek capital letter pi' though the same glyph might be used for both
        putEntity("sum", 8721, 8721); //U+2211 ISOamsb	n-ary sumation, U+2211 ISOamsb
        //sum is NOT the same character as U+03A3 'greek capital letter sigma' though the same glyph might be used for both
        putEntity("minus", 8722, 8722); //U+2212 ISOtech	minus sign, U+2212 ISOtech
        putEntity("lowast", 8727, 8727); //U+2217 ISOtech	asterisk operator, U+2217 ISOtech
        putEntity("radic", 8730, 8730); //U+221A ISOtech	square root = radical sign, U+221A ISOtech
        putEntity("prop", 8733, 8733); //U+221D ISOtech	proportional to, U+221D ISOtech
        putEntity("infin", 8734, 8734); //U+221E ISOtech	infinity, U+221E ISOtech
        putEntity("ang", 8736, 8736); //U+2220 ISOamso	angle, U+2220 ISOamso

        //Note that Unicode has two ANGLE BRACKET characters U+3008 'left-pointing angle bracket' and U+3009 'right-pointing angle bracket' which should be substituted for <> by authors who can reference them.
        putEntity("and", 8743, 8743); //U+2227 ISOtech	logical and = wedge, U+2227 ISOtech
        putEntity("or", 8744, 8744); //U+2228 ISOtech	logical or = vee, U+2228 ISOtech
        putEntity("cap", 8745, 8745); //U+2229 ISOtech	intersection = cap, U+2229 ISOtech
        putEntity("cup", 8746, 8746); //U+222A ISOtech	union = cup, U+222A ISOtech
        putEntity("int", 8747, 8747); //U+222B ISOtech	integral, U+222B ISOtech

        putEntity("there4", 8756, 8756); //U+2234 ISOtech	therefore, U+2234 ISOtech
        putEntity("sim", 8764, 8764); //U+223C ISOtech	tilde operator = varies with = similar to, U+223C ISOtech

        //Warning: this table seems to have nothing for the 'wave dash' U+301C char, which is sometimes used as a tilde.
        putEntity("cong", 8773, 8773); //U+2245 ISOtech	approximately equal to, U+2245 ISOtech
        putEntity("asymp", 8776, 8776); //U+2248 ISOamsr	almost equal to = asymptotic to, U+2248 ISOamsr
        putEntity("ne", 8800, 8800); //U+2260 ISOtech	not equal to, U+2260 ISOtech
        putEntity("equiv", 8801, 8801); //U+2261 ISOtech	identical to, U+2261 ISOtech

        putEntity("le", 8804, 8804); //U+2264 ISOtech	less-than or equal to, U+2264 ISOtech
        putEntity("ge", 8805, 8805); //U+2265 ISOtech	greater-than or equal to, U+2265 ISOtech
        putEntity("sub", 8834, 8834); //U+2282 ISOtech	subset of, U+2282 ISOtech
        putEntity("sup", 8835, 8835); //U+2283 ISOtech	superset of, U+2283 ISOtech

        //Unicode also has U+2285 'not a superset of'
        putEntity("nsub", 8836, 8836); //U+2284 ISOamsn	not a subset of, U+2284 ISOamsn
        putEntity("sube", 8838, 8838); //U+2286 ISOtech	subset of or equal to, U+2286 ISOtech
        putEntity("supe", 8839, 8839); //U+2287 ISOtech	superset of or equal to, U+2287 ISOtech
        putEntity("oplus", 8853, 8853); //U+2295 ISOamsb	circled plus = direct sum, U+2295 ISOamsb
        putEntity("otimes", 8855, 8855); //U+2297 ISOamsb	circled times = vector product, U+2297 ISOamsb
        putEntity("perp", 8869, 8869); //U+22A5 ISOtech	up tack = orthogonal to = perpendicular, U+22A5 ISOtech
        putEntity("sdot", 8901, 8901); //U+22C5 ISOamsb	dot operator, U+22C5 ISOamsb

        //Warning: dot operator is different from the U+00B7 'middot' character though the same glyph may be used for both.
        putEntity("lceil", 8968, 8968); //U+2308 ISOamsc	left ceiling = APL upstile, U+2308 ISOamsc
        putEntity("rceil", 8969, 8969); //U+2309 ISOamsc	right ceiling, U+2309 ISOamsc
        putEntity("lfloor", 8970, 8970); //U+230A ISOamsc	left floor = APL downstile, U+230A ISOamsc
        putEntity("rfloor", 8971, 8971); //U+230B ISOamsc	right floor, U+230B ISOamsc
        putEntity("lang", 9001, 9001); //U+2329 ISOtech	left-pointing angle bracket = bra, U+2329 ISOtech

        //Warning: lang and rang are NOT the same characters as U+003C 'less than' or U+003E 'greater than'
        putEntity("rang", 9002, 9002); //U+232A ISOtech	right-pointing angle bracket = ket, U+232A ISOtech
        putEntity("loz", 9674, 9674); //U+25CA ISOpub	lozenge, U+25CA ISOpub
        putEntity("spades", 9824, 9824); //U+2660 ISOpub	black spade suit, U+2660 ISOpub
        putEntity("clubs", 9827, 9827); //U+2663 ISOpub	black club suit = shamrock, U+2663 ISOpub
        putEntity("hearts", 9829, 9829); //U+2665 ISOpub	black heart suit = valentine, U+2665 ISOpub
        putEntity("diams", 9830, 9830); //U+2666 ISOpub	black diamond suit, U+2666 ISOpub


        // These four names, plus apos, are the ones isBasicEntity recognises. decode keeps them as
        // entity text instead of converting them.
        putEntity("quot", 34, 34); //U+0022 ISOnum	quotation mark = APL quote, U+0022 ISOnum

        putEntity("amp", 38, 38); //U+0026 ISOnum	ampersand, U+0026 ISOnum

        putEntity("lt", 60, 60); //U+003C ISOnum	less-than sign, U+003C ISOnum

        putEntity("gt", 62, 62); //U+003E ISOnum	greater-than sign, U+003E ISOnum

        putEntity("OElig", 140, 338); //	U+0152 ISOlat2	latin capital ligature OE, U+0152 ISOlat2
        putEntity("oelig", 156, 339); //	U+0153 ISOlat2	latin small ligature oe, U+0153 ISOlat2
        putEntity("Scaron", 138, 352); //	U+0160 ISOlat2	latin capital letter S with caron, U+0160 ISOlat2
        putEntity("scaron", 154, 353); //	U+0161 ISOlat2	latin small letter s with caron, U+0161 ISOlat2

        putEntity("Yuml", 159, 376); //	U+0178 ISOlat2	latin capital letter Y with diaeresis, U+0178 ISOlat2

        putEntity("circ", 136, 710); //	U+02C6 ISOpub	modifier letter circumflex accent, U+02C6 ISOpub
        putEntity("tilde", 152, 732); //	U+02DC ISOdia	small tilde, U+02DC ISOdia

        putEntity("ensp", 8194, 8194); //	U+2002 ISOpub	en space, U+2002 ISOpub
        putEntity("emsp", 8195, 8195); //	U+2003 ISOpub	em space, U+2003 ISOpub
        putEntity("thinsp", 8201, 8201); //	U+2009 ISOpub	thin space, U+2009 ISOpub
        putEntity("zwnj", 8204, 8204); //	U+200C NEW	zero width non-joiner, U+200C NEW
        putEntity("zwj", 8205, 8205); //	U+200D NEW	zero width joiner, U+200D NEW
        putEntity("lrm", 32, 32); //	U+200E NEW	left to right mark, U+200E NEW
        putEntity("rlm", 32, 32); // U+200F NEW	right to left mark, U+200F NEW

        putEntity("ndash", 150, 8211); //	U+2013 ISOpub	en dash, U+2013 ISOpub

        putEntity("mdash", 151, 8212); //	U+2014 ISOpub	em dash, U+2014 ISOpub

        putEntity("lsquo", 145, 8216); //	U+2018 ISOnum	left single quotation mark, U+2018 ISOnum
        putEntity("rsquo", 146, 8217); //	U+2019 ISOnum	right single quotation mark, U+2019 ISOnum
        putEntity("sbquo", 130, 8218); //	U+201A NEW	single low-9 quotation mark, U+201A NEW
        putEntity("ldquo", 147, 8220); //	U+201C ISOnum	left double quotation mark, U+201C ISOnum
        putEntity("rdquo", 148, 8221); //	U+201D ISOnum	right double quotation mark, U+201D ISOnum
        putEntity("bdquo", 132, 8222); //	U+201E NEW	double low-9 quotation mark, U+201E NEW
        putEntity("dagger", 134, 8224); //	U+2020 ISOpub	dagger, U+2020 ISOpub
        putEntity("Dagger", 135, 8225); //	U+2021 ISOpub	double dagger, U+2021 ISOpub
        putEntity("permil", 137, 8240); //	U+2030 ISOtech	per mille sign, U+2030 ISOtech
        putEntity("lsaquo", 139, 8249); //	U+2039 ISO proposed	single left-pointing angle quotation mark, U+2039 ISO proposed

        putEntity("rsaquo", 155, 8250); //	U+203A ISO proposed	single right-pointing angle quotation mark, U+203A ISO proposed
        putEntity("euro", 128, 8364); //	U+20AC NEW	euro sign, U+20AC NEW

        putEntity("Scedil", 350, 350); //ISOLat2

        putEntity("scedil", 351, 351);

        putEntity("Tcedil", 354, 354);

        putEntity("tcedil", 355, 355); // ISOLat2


    }

    /**
     * Just replaces one by another.
     */
    public static String replaceText(String sourceString, String searchedString, String newString) {
        // Any null argument returns sourceString unchanged. An empty searchedString makes
        // String.replace insert newString between every character, so "ab" with "-" becomes
        // "-a-b-".
        return sourceString == null
               || searchedString == null
               || newString == null ? sourceString
                                    : sourceString.replace(searchedString,
                newString);
    }


    /**
     * Characters '!' through 'z' pass through. Anything else, including space and '{' to '~',
     * becomes '#' plus the hex of its low byte, so space gives "#20". Characters above 0xFF keep
     * only their low byte.
     */
    public static String hexEscape(String in) {
        if (in == null) {
            return in;
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < in.length(); ++i) {
            char c = in.charAt(i);
            if (c >= '!' && c <= 'z') {
                buf.append(c);
            } else {
                String inspect = Integer.toHexString(0xff & (int) c);
                buf.append('#');
                if (inspect.length() == 1) {
                    buf.append('0');
                }
                buf.append(inspect);
            }
        }
        return buf.toString();
    }


    /**
     * Only printable ASCII '!' to '~' is kept. Space, control characters and anything beyond ASCII
     * become decimal references, so space gives "&#32;" and 'é' gives "&#233;". Characters outside
     * the BMP are escaped as two references, one per UTF-16 unit.
     */
    public static String escapeHtml(String in) {
        if (in == null) {
            return in;
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < in.length(); ++i) {
            char c = in.charAt(i);
            if (c >= '!' && c <= '~') {
                buf.append(c);
            } else {
                buf.append("&#").append((int) c).append(';');
            }
        }
        return buf.toString();
    }


    private static boolean isBasicEntity(String name) {
        return "lt".equals(name) || "amp".equals(name) || "gt".equals(name)
               || "quot".equals(name) || "apos".equals(name);
    }


    /**
     * Only the low 8 bits of codePoint are used. For example, 233 becomes the UTF-8 bytes C3 A9,
     * which are read back with the platform default charset, so under a single-byte default the
     * result is two characters. A value of 8364 (0x20AC) is treated as 0xAC.
     */
    private static String codePointToUtf8(int codePoint) {
        byte[] latin1Char = {(byte) codePoint};
        try {
            return new String(new String(latin1Char, "ISO-8859-1").getBytes(
                "UTF8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }


    /**
     * Replaces named entities with their UTF-8 byte sequences; numeric and basic XML entities are kept.
     */
    public static String decode(String s) {
        if (s == null) {
            return s;
        }
        StringBuilder rv = new StringBuilder();
        int stx = s.indexOf('&');
        if (stx < 0) {
            return s;
        }
        // lastX is the index of the last consumed character. On each pass, text from lastX + 1 up
        // to the next '&' is copied verbatim.
        int lastX = -1;
        while (stx != -1) {
            rv.append(s.substring(lastX + 1, stx));
            int end;
            // The fast path needs a full window of maxEntityNameLength characters after '&'. Two
            // cases are handled by the ';' search below instead: an entity closer to the end of s,
            // and a name that fills the whole window so its ';' lies outside it.
            if (stx + maxEntityNameLength + 1 <= s.length()) {
                String str = s.substring(stx + 1, stx + maxEntityNameLength + 1);
                String name = findEntityName(str);
                // Basic entities skip this path and reach the ';' search, where they are written
                // back unchanged.
                if (name != null && !isBasicEntity(name)) {
                    Integer uu = (Integer) entityCodes.get(name);
                    if (uu == null) {
                        throw new NumberFormatException();
                    }
                    String utf8Str = codePointToUtf8(uu.intValue());
                    rv.append(utf8Str);
                    end = stx + name.length() + 1;
                    lastX = end;
                    stx = s.indexOf('&', lastX + 1);
                    continue;
                }
            }
            // If no ';' follows this '&', the '&' is copied literally and scanning resumes after
            // it, so the text that follows is kept as is.
            end = s.indexOf(';', stx + 1);
            if (end < 0) {
                rv.append('&');
                lastX = stx;
                stx = s.indexOf('&', lastX + 1);
                continue;
            }

            String entity = s.substring(stx + 1, end);
            try {
                // Text between '&' and ';' that holds another '&', or is longer than any known
                // name, is not an entity. The catch below keeps the '&' and rescans from the next
                // character.
                if (entity.indexOf('&') >= 0
                    || entity.length() > maxEntityNameLength) {
                    throw new NumberFormatException();
                } else if (!entity.startsWith("#") && !isBasicEntity(entity)) {
                    Integer n = (Integer) entityCodes.get(entity);
                    // An unknown name such as "&foo;" is left in the output as written.
                    if (n == null) {
                        throw new NumberFormatException();
                    }
                    rv.append(codePointToUtf8(n.intValue()));
                } else {
                    // Numeric references and basic entities are copied back including the ';',
                    // e.g. "&#65;" and "&amp;" stay as they are.
                    rv.append('&').append(entity);
                    lastX = end;
                    stx = s.indexOf('&', lastX + 1);
                    rv.append(';');
                    continue;
                }
            } catch (NumberFormatException e) {
                rv.append('&');
                lastX = stx;
                stx = s.indexOf('&', lastX + 1);
                continue;
            }
            lastX = end;
            stx = s.indexOf('&', lastX + 1);
        }
        String str = s.substring(lastX + 1);
        rv.append(str);
        return rv.toString();
    }


    /**
     * Replaces entities with characters; with chars4utf8encoding set, named entities become
     * UTF-8 byte sequences and numeric and basic XML entities are kept.
     */
    public static String decodeEntities(String s, boolean chars4utf8encoding) {
        if (s == null) {
            return s;
        }
        StringBuilder rv = new StringBuilder();
        int stx = s.indexOf('&');
        if (stx < 0) {
            return s;
        }
        int lastX = -1;
        while (stx != -1) {
            rv
                .append(s.substring(lastX + 1, stx));
            int end;
            if (stx + maxEntityNameLength + 1 <= s.length()) {
                String str = s.substring(stx + 1, stx + maxEntityNameLength + 1);
                String name = findEntityName(str);
                // Without chars4utf8encoding, the basic entities are decoded here too, so "&lt;"
                // becomes '<'.
                if (name != null && (!chars4utf8encoding
                                     || !isBasicEntity(name))) {
                    Integer uu = (Integer) entityCodes.get(name);
                    if (uu == null) {
                        throw new NumberFormatException();
                    }
                    if (chars4utf8encoding) {
                        rv.append(codePointToUtf8(uu.intValue()));
                    } else {
                        rv.append((char) uu.intValue());
                    }
                    end = stx + name.length() + 1;
                    lastX = end;
                    stx = s.indexOf('&', lastX + 1);
                    continue;
                }
            }
            end = s.indexOf(';', stx + 1);
            if (end < 0) {
                rv.append('&');
                lastX = stx;
                stx = s.indexOf('&', lastX + 1);
                continue;
            }

            String entity = s.substring(stx + 1, end);
            try {
                if (entity.indexOf('&') >= 0
                    || entity.length() > maxEntityNameLength) {
                    throw new NumberFormatException();
                } else if (chars4utf8encoding && (entity.startsWith("#")
                                                  || isBasicEntity(entity))) {
                    // In UTF-8 mode, numeric references and basic entities are written back
                    // unchanged, ';' included.
                    rv.append('&').append(entity);
                    lastX = end;
                    stx = s.indexOf('&', lastX + 1);
                    rv.append(';');
                    continue;
                }
                final int n;
                if (entity.startsWith("#")) {
                    // Only a lowercase "#x" selects hex. "&#x41;" and "&#65;" both give 'A', while
                    // "&#X41;" fails to parse and is copied literally.
                    if (entity.startsWith("#x")) {
                        n = Integer.parseInt(entity.substring(2), 0x10);
                    } else {
                        n = Integer.parseInt(entity.substring(1));
                    }
                    // numeric references in the Cp1252 range are mapped to Unicode
                    Integer uu = (Integer) entityCodes.get(new Integer(n));
                    // For example, "&#150;" becomes 8211 (en dash), while "&#65;" has no mapping
                    // and stays 65.
                    int moved = uu != null ? uu.intValue() : n;
                    rv.append((char) moved);
                } else {
                    Integer uu = (Integer) entityCodes.get(entity);
                    if (uu == null) {
                        throw new NumberFormatException();
                    }
                    rv.append((char) uu.intValue());
                }
            } catch (NumberFormatException e) {
                rv.append('&');
                lastX = stx;
                stx = s.indexOf('&', lastX + 1);
                continue;
            }
            lastX = end;
            stx = s.indexOf('&', lastX + 1);
        }
        rv.append(s.substring(lastX + 1));
        return rv.toString();
    }


    /**
     * Defines if current page is included in pagesToPrint string
     *
     * @param pageNo page number to check
     * @param lastPageNo number of the last page
     * @param showOnlyPages comma-separated numbers, ranges, "n+", "odd", "even" and "skiplast"
     * @return boolean
     */
    public static boolean isPageIncluded(int pageNo,
                                         int lastPageNo,
                                         String showOnlyPages) {
        boolean isExcluded = true;
        if (showOnlyPages == null || "".equals(showOnlyPages.trim())) {
            return true;
        }

        boolean hasPageTokens = false;
        StringTokenizer st =
            new StringTokenizer(showOnlyPages, ",");
        while (st.hasMoreTokens()) {
            String s = st.nextToken().trim();
            // Parity keywords are applied only in the second pass.
            if ("odd".equalsIgnoreCase(s) || "even".equalsIgnoreCase(s)) {
                continue;
            }
            if ("skiplast".equalsIgnoreCase(s)) {
                // "skiplast" drops the last page whatever else the list says.
                if (pageNo == lastPageNo) {
                    return false;
                } else {
                    continue;
                }
            }
            // This is set before parsing, so an unparsable token such as "abc" still counts as a
            // page list. If nothing else matches, "abc" alone selects no page.
            hasPageTokens = true;
            int minus = 0;
            if ((minus = s.indexOf('-')) > 0) {
                try {
                    String range_from = s.substring(0, minus);
                    String range_to = s.substring(minus + 1);
                    int i1 = Integer.parseInt(range_from);
                    int i2 = Integer.parseInt(range_to);
                    if (i1 <= pageNo && i2 >= pageNo) {
                        isExcluded = false;
                        break;
                    }
                } catch (Exception e) {
                }

            } else if (s.endsWith("+")) {
                try {
                    String range_from = s.substring(0, s.length() - 1);
                    int i1 = Integer.parseInt(range_from);
                    if (i1 <= pageNo) {
                        isExcluded = false;
                        break;
                    }
                } catch (Exception e) {
                }

            } else {
                try {
                    int i1 = Integer.parseInt(s);
                    if (i1 == pageNo) {
                        isExcluded = false;
                        break;
                    }
                } catch (Exception e) {
                }
            }

        }

        st =
            new StringTokenizer(showOnlyPages, ",");
        // With only keywords ("odd", "even", "skiplast"), every page starts out selected and is
        // then narrowed by the parity pass below.
        if (!hasPageTokens) {
            isExcluded = false;
        }

        while (st.hasMoreTokens()) {
            String s = st.nextToken().trim();
            // Parity filters the pages already selected. For "2-6,even", page 4 passes both checks
            // and is printed, while page 5 is in range but odd and is dropped.
            if (("odd".equalsIgnoreCase(s) && pageNo % 2 != 1)
                ||
                ("even".equalsIgnoreCase(s) && pageNo % 2 == 1)) {
                isExcluded = true;
                break;
            }
            if (pageNo == lastPageNo && "skiplast".equalsIgnoreCase(s)) {
                return false;
            }

        }

        return !isExcluded;
    }

    /**
     * Returns maximum page number considering pagesToPrint string
     *
     * @param pagesToPrint comma-separated page selection
     * @return int
     */
    public static int getMaxPageNumber(String pagesToPrint) {
        int maxPageNumber = Integer.MAX_VALUE;
        if (pagesToPrint == null || "".equals(pagesToPrint.trim())) {
            return maxPageNumber;
        }

        int lastNumber = 0;
        StringTokenizer st =
            new StringTokenizer(pagesToPrint, ",");
        while (st.hasMoreTokens()) {
            String s = st.nextToken().trim();
            if ("odd".equalsIgnoreCase(s) || "even".equalsIgnoreCase(s)
                || "skiplast".equalsIgnoreCase(s)) {
                continue;
            }
            int minus = 0;
            if ((minus = s.indexOf('-')) > 0) {
                try {
                    String range_from = s.substring(0, minus);
                    String range_to = s.substring(minus + 1);
                    int i1 = Integer.parseInt(range_from);
                    int i2 = Integer.parseInt(range_to);
                    // Only the upper bound of a range counts. The lower bound is still parsed, so
                    // "x-5" throws, prints a stack trace and is ignored.
                    lastNumber = Math.max(lastNumber, i2);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (s.endsWith("+")) {
                try {
                    String range_from = s.substring(0, s.length() - 1);
                    int i1 = Integer.parseInt(range_from);
                    // A parsable open range "n+" has no upper limit, whatever other tokens follow.
                    return maxPageNumber;
                } catch (Exception e) {
                }

            } else {
                try {
                    int i1 = Integer.parseInt(s);
                    lastNumber = Math.max(lastNumber, i1);
                } catch (Exception e) {
                }
            }
        }

        // No usable page number means no upper limit, so Integer.MAX_VALUE is returned. Tokens of
        // 0 or less leave lastNumber at 0 and have the same effect.
        if (lastNumber == 0) {
            return maxPageNumber;
        }

        st =
            new StringTokenizer(pagesToPrint, ",");
        while (st.hasMoreTokens()) {
            String s = st.nextToken().trim();
            // One parity step is enough: "1-10,odd" gives 10, which is even, so the result becomes
            // 9.
            if (("odd".equalsIgnoreCase(s) && lastNumber % 2 != 1)
                ||
                ("even".equalsIgnoreCase(s) && lastNumber % 2 == 1)) {
                lastNumber -= 1;
                break;
            }
        }
        return lastNumber;
    }

    /**
     * Converts HSL to RGB channel values.
     */
    public static int[] hslToRgb(float h, float s, float l) {
        float r, g, b;

        // If saturation is 0, the color is a shade of grey
        if (s == 0.0f) {
            b = g = r = l;
        } else {
            // Set the temporary values
            float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
            float p = 2 * l - q;
            r = hueToChannel(p, q, h + (1.0f / 3.0f));
            g = hueToChannel(p, q, h);
            b = hueToChannel(p, q, h - (1.0f / 3.0f));
        }

        // Channels are truncated, not rounded, so s = 0 and l = 0.5 give 127 for each channel.
        // Inputs are not clamped, so h, s and l are expected in 0..1.
        return new int[]{(int) (r * 255), (int) (g * 255), (int) (b * 255)};
    }

    /**
     * Helper method to convert hue to color channel value.
     */
    public static float hueToChannel(float p, float q, float t) {
        // One wrap is enough: for h in 0..1, hslToRgb offsets h by at most 1/3, which keeps t
        // within -1/3..4/3.
        if (t < 0)
            t += 1;
        if (t > 1)
            t -= 1;
        if (t < 1 / 6f)
            return p + (q - p) * 6 * t;
        if (t < 1 / 2f)
            return q;
        if (t < 2 / 3f)
            return p + (q - p) * (2 / 3f - t) * 6;
        return p;
    }


    public final static boolean isJavaBelow14() {
        return isJavaMinorVersionBelow(4);
    }


    public final static boolean isJavaBelow15() {
        return isJavaMinorVersionBelow(5);
    }


    /**
     * Checks "java.version" against 1.minor; an unknown version counts as below.
     */
    public final static boolean isJavaMinorVersionBelow(int minor) {
        // A 1.x version is judged by its second dot-separated field, e.g. "1.4.2" gives 4 and
        // "1.5.0_22" gives 5. Versions such as "9" or "17.0.1" are never below.
        String ver = System.getProperty("java.version");
        if (null == ver) {
            return true;
        }

        StringTokenizer tk = new StringTokenizer(ver, "._-+");
        if (tk.hasMoreTokens()) {
            try {
                if (Integer.parseInt(tk.nextToken()) > 1) {
                    return false;
                }
                if (tk.hasMoreTokens()) {
                    int v = Integer.parseInt(tk.nextToken());
                    return v < minor;
                }
                return true;
            } catch (NumberFormatException ex) {
                return true;
            }
        }
        return true;
    }

    /**
     * Formats a number to 3 decimal places.
     */
    public static String formatDecimal(double number) {
        // This gives up to three fraction digits, no trailing zeros and no forced leading zero:
        // 2.5 gives "2.5", 0.5 gives ".5" and 1.23456 gives "1.235". The replace turns a locale's
        // comma decimal separator into '.'; the pattern has no grouping, so no other commas
        // appear.
        return new DecimalFormat("###" + '.' + "###").format(number).replace(
            ',', '.');
    }

    private final static long ONE_MEG = 1024 * 1024;
    private final static long ONE_KILO = 1024;

    public final static String formatByteSize(long size) {
        long totSize = size;
        String modifier = " KB";
        long upper;
        String remainder;
        // Thresholds are strict, so exactly 1024 bytes is still shown as "1024 bytes" and exactly
        // 1 MB as "1024 KB".
        if (totSize > ONE_MEG * 1024) {
            upper = totSize / (1024 * ONE_MEG);
            long rem = totSize % (1024 * ONE_MEG);
            rem = rem / (ONE_MEG * 1024 / 100);
            remainder = Long.toString(rem);
            modifier = " GB";
        } else if (totSize > ONE_MEG) {
            upper = totSize / ONE_MEG;
            long rem = totSize % ONE_MEG;
            rem = rem / (ONE_MEG / 100);
            remainder = Long.toString(rem);
            modifier = " MB";
        } else if (totSize > ONE_KILO) {
            upper = totSize / ONE_KILO;
            long rem = totSize % ONE_KILO;
            rem = rem / (ONE_KILO / 100);
            remainder = Long.toString(rem);
            modifier = " KB";
        } else {
            if (totSize == 1L) {
                return "1 byte";
            } else {
                return Long.toString(totSize) + " bytes";
            }
        }
        // The fraction is cut to two digits and a trailing zero is dropped. 1536 bytes gives 512 /
        // 10 = 51, so "1,51 KB"; 1526 bytes gives 50, so "1,5 KB". A comma is always the decimal
        // separator.
        if (remainder.length() > 2) {
            remainder = remainder.substring(0, 2);
        }
        remainder =
                "0".equals(remainder) ? "" : ("," + (remainder.endsWith("0") ?
                remainder.substring(0, 1) :
                remainder));
        return Long.toString(upper) + remainder + modifier;
    }

    /**
     * This reads until end of stream in 16 KB chunks. The stream is not closed, so the caller
     * keeps ownership. An empty stream yields an empty array.
     */
    public static byte[] readFully(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] rv = new byte[16384];
        int n;
        while ((n = is.read(rv, 0, rv.length)) != -1) {
            baos.write(rv, 0, n);
        }
        baos.flush();
        return baos.toByteArray();
    }

    public static void putEntity(String name, int latin1, int utf) {
        // A repeated name overwrites the earlier code point.
        entityCodes
                .put(name, new Integer(utf));
        // decode and decodeEntities size their look-ahead window from this value. A longer name
        // added later widens the window for every later call.
        maxEntityNameLength = Math.max(maxEntityNameLength, name.length());
        // also map the Cp1252 code to its Unicode code point
        if (latin1 != utf) {
            // Names and codes share one map and differ only by key type. Lookups must pass an
            // Integer for a code and a String for a name.
            entityCodes
                    .put(new Integer(latin1), new Integer(utf));
        }
    }

    /**
     * This maps a Cp1252 byte to its Unicode code point, e.g. 150 to 8211. Codes with no entry,
     * such as 65, come back unchanged.
     */
    public static int remapCodePoint(int code) {
        Integer u = (Integer) entityCodes.get(new Integer(code));
        return u != null ? u.intValue() : code;
    }

    /**
     * Unmappable characters come back as the encoder's replacement byte '?' (63): 8211 gives 150,
     * but a CJK character gives 63. Cp1252 is not a charset every platform must provide; without
     * it, the input is returned unchanged.
     */
    public static int toCp1252Byte(int decUnicode) {
        String u = new String(new char[]{(char) decUnicode});
        try {
            byte[] utf8representation = u.getBytes("Cp1252");
            return (int) (0xff & utf8representation[0]);
        } catch (UnsupportedEncodingException e) {
            return decUnicode;
        }
    }


    /**
     * Returns the entity name that, followed by ';', starts the given string.
     */
    public static String findEntityName(String str) {
        // A null str returns null.
        if (str != null) {
            for (Iterator itor = entityCodes.keySet().iterator(); itor
                    .hasNext();) {
                Object nameObj = itor.next();
                // Integer keys in the same map are the Cp1252 mappings and are skipped here.
                if (nameObj instanceof String) {
                    String name = (String) nameObj;
                    // The match includes the ';', and names hold no ';', so at most one key can
                    // match. HashMap's unordered iteration therefore does not change the result.
                    if (str.startsWith(name + ";")) {
                        return name;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Brings a resolved resource location into the form that allowed locations are compared in:
     * backslashes become '/', a local path ("/dir", "C:/dir") gets "file:", "file:///" and
     * "file://localhost/" become "file:/". With encode, spaces, control and non-ASCII characters
     * are percent-encoded (UTF-8); without it, percent escapes are decoded.
     */
    public static String encodeUrl(String url, boolean encode) {
        if (url == null) {
            return null;
        }
        String s = url.replace('\\', '/');
        if (s.startsWith("/") && !s.startsWith("//") || s.length() > 1 && s.charAt(1) == ':') {
            s = "file:" + s;
        } else if (s.startsWith("file:///")) {
            s = "file:" + s.substring(7);
        } else if (s.startsWith("file://localhost/")) {
            s = "file:" + s.substring(16);
        }
        byte[] utf8;
        try {
            utf8 = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < utf8.length; i++) {
            int b = utf8[i] & 0xff;
            if (encode && (b <= 0x20 || b >= 0x7f)) {
                out.write('%');
                out.write(Character.toUpperCase(Character.forDigit(b >> 4, 16)));
                out.write(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            } else if (!encode && b == '%' && i + 2 < utf8.length
                       && Character.digit(utf8[i + 1], 16) >= 0 && Character.digit(utf8[i + 2], 16) >= 0) {
                out.write(Character.digit(utf8[i + 1], 16) * 16 + Character.digit(utf8[i + 2], 16));
                i += 2;
            } else {
                out.write(b);
            }
        }
        try {
            return out.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
