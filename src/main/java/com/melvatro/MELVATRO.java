package com.melvatro;

import com.melvatro.cache.CachedItem;
import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.HtmlTreeBuilder;
import com.melvatro.html.doc.render.RenderBox2;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.util.Base;
import com.melvatro.util.ColorUtil;
import com.melvatro.util.InjectedHtml;
import com.melvatro.util.LicenseSupport;
import com.melvatro.util.ProgressTracker;
import com.melvatro.util.TextUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Main class of the MELVATRO API. An instance reads an HTML document once with
 * one of the readHTML() methods and renders it to PDF, RTF, DOCX or images.
 * Most settings have to be applied before readHTML() is called.
 */
@SuppressWarnings("unchecked")
public class MELVATRO {
	private static final String fontPropertiesFileName = "pd4fonts.properties";
	private static final String FILE_ENCODING = "file.encoding";

	/**
	 * Maximum amount of additional styles (40)
	 */
	private static final int maxAdditionalStyles = 16 * 2 + 8;
	private static final String licenseFileName = "melvatro.lic";

	/**
	 * Disables Batik support when the value is true
	 */
	public static boolean disableBatik = false;

	/**
	 * Disables MathML support when the value is true
	 */
	public static boolean disableMathML = false;

	/**
	 * Input stream with the HTML document
	 */
	private InputStream inputStream;
	/**
	 * Output stream to receive the result
	 */
	private OutputStream outputStream;
	/**
	 * Base URL of the HTML document
	 */
	private URL baseUrl;
	/**
	 * Url representing the HTML document
	 */
	private URL[] sourceUrls;

	/**
	 * The width in pixels. -1: the width is not set
	 */
	private int pageWidth = -1;

	/**
	 * Adjust the width to max content width
	 */
	private boolean adjustWidthToContent;

	private short pageFitMode;

	/**
	 * The author of the document
	 */
	private String authorName;

	/**
	 * The document title. If not set, the title found in the HTML document is
	 * used
	 */
	private String documentTitle;

	private ArrayList<InjectedHtml> injectedHtml;

	private HashMap<String, PageSize> pageSizes;

	private HashMap<String, PageMargins> pageMargins;

	private String permissionsPassword;

	private int permissionBits;

	private boolean permissionsEnabled;

	private Map<String, String> documentActions;

	/**
	 * Enables PDF form creation
	 */
	private boolean pdfFormsEnabled;

	private String pdfFormsSpec;

	private String pdfFormsFields;

	private StringBuilder logBuilder = new StringBuilder();

	private short logLevel;

	private boolean trimBodyWhitespace;
	/**
	 * The encoding of the HTML document
	 */
	private String documentEncoding = "ISO8859_1";

	/**
	 * true if HTML headings are used to create PDF outlines
	 */
	private boolean outlinesFromHeadings;
	/**
	 * true if HTML anchors are used to create PDF outlines
	 */
	private boolean outlinesFromAnchors;
	/**
	 * true if hyperlinks are disabled.
	 */
	private boolean hyperlinksDisabled;

	private boolean encodingOverridden;

	private HtmlTreeBuilder.StyleSource[] additionalStyles = new HtmlTreeBuilder.StyleSource[maxAdditionalStyles];

	private Properties parameters;

	private Map<String, String> dynamicData;

	/**
	 * Metadata to add to the file
	 */
	private HashMap<String, String> metadata;

	/**
	 * Cookies list
	 */
	private HashMap<String, String> cookies;

	/**
	 * range of pages to render
	 */
	private String pageRange;

	/**
	 * total pages in output file
	 */
	private int totalPages;

	/**
	 * document height in pixels - for getLastRenderInfo()
	 */
	private int documentHeight;

	/**
	 * actually rendered width in pixels - for getLastRenderInfo()
	 */
	private int rightEdgePx;

	private Vector<StatusMessage> statusMessages;

	private DocumentContext parsedDocument;

	private RenderBox2 rootBox;

	/**
	 * page breaks of the last rendering - for dump()
	 */
	private ArrayList<Integer> pageBreaks;

	private boolean pdfaCompliant;

	private Object httpRequest;
	private Object httpResponse;

	private List<String> customResourceProviders;
	private Map<String, CustomTag> customTagHandlers;

	private int initialPageNumber = 1;

	/**
	 * Paths of font files and/or directories
	 */
	private Vector<String> fontDirectories;

	private boolean embedFonts;

	private boolean embedAllFonts;

	private String sessionId;

	private int multicolumnCount = 1;

	private float multicolumnWidth = 0;

	/**
	 * PDF being merged
	 */
	private PdfDocument mergeDocument;

	/**
	 * Page to start merge from
	 */
	private int mergeFromPage;

	/**
	 * Page to end merge at
	 */
	private int mergeToPage;

	private boolean mergeKeepDocumentInfo;

	private ProgressListener progressListener;

	private ProgressTracker progressMonitor;

	private boolean omitDefaultStyle;

	private File outputDirectory;
	private String outputPrefix;

	private LicenseSupport.License license;

	private boolean applyKerning;

	private boolean enableLigatures;

	private Map renderingHints;

	private FontCache fontCache;

	private String proxyHost;

	private String basicAuth;

	private com.melvatro.html.doc.render.to.BaseRenderer lastRenderer;

	private boolean terminated;

	private int asyncLoaderThreads;

	private boolean protectDimensions;

	// registers a handler so that "java:" URLs can be created; ignored if a factory is already set
	static {
		try {
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				@Override
				public URLStreamHandler createURLStreamHandler(String protocol) {
					// A "java:" URL only needs to be constructible; its connection does nothing.
					// Classpath lookup for such a URL is left to the resource loading code.
					return "java".equals(protocol) ? new URLStreamHandler() {
						@Override
						protected URLConnection openConnection(URL url) throws IOException {
							return new URLConnection(url) {
								@Override
								public void connect() throws IOException {}
							};
						}
					} : null;
				}
			});
		} catch (Error e) {}
	}

	/**
	 * Creates an instance which looks up the license file and does not log.
	 */
	public MELVATRO() {
		this("", 0);
	}

	/**
	 * Extended constructor accepting the log level and license explicitly
	 * 
	 * @param licenseData
	 *            MELVATRO license code or a location of a license file
	 * @param logLevel
	 *            logging verbosity, 0 disables logging
	 */
	public MELVATRO(String licenseData, int logLevel) {
		this.logLevel = (short) logLevel;
		this.logBuilder.append("Version: " + getVersion() + "\n");
		this.logBuilder.append("JDK version: " + (System.getProperty("java.version")) + "\n");
		this.logBuilder.append("OS version: " + System.getProperty("os.name") + ' ');
		this.logBuilder.append(System.getProperty("os.version") + "\n");
		this.statusMessages = new Vector<>();
		try {
			logBuilder.append("file encoding: " + System.getProperty(FILE_ENCODING) + "\n");
		} catch (Throwable e) {
		}

		// An empty license string means lookup: use melvatro.lic in the working directory if it
		// exists, otherwise the same name on the classpath.
		if (licenseData != null && licenseData.length() > 0) {
			applyLicense(licenseData);
		} else if (licenseData == null) {
			this.logBuilder.append("'null' license in API call\n");
		} else {
			boolean justMelvatro = new File(licenseFileName).exists();
			if (justMelvatro) {
				applyLicense("file:" + licenseFileName);
			} else {
				applyLicense("java:" + licenseFileName);
			}
		}
		// Font embedding is on by default and is set only after the license is applied.
		this.embedFonts = true;
	}

	/**
	 * Extended constructor accepting the log level.
	 * 
	 * @param logLevel
	 *            logging verbosity, 0 disables logging
	 */
	public MELVATRO(int logLevel) {
		this("", logLevel);
	}

	/**
	 * Extended constructor.
	 * 
	 * @param licenseData
	 *            MELVATRO license code or a location of a license file
	 */
	public MELVATRO(final String licenseData) {
		this(licenseData, 0);
	}

	/**
	 * Applies a license code. If the code is not a valid license, it is tried
	 * as a location of a license file.
	 * 
	 * @return true if the license is successfully applied.
	 */
	public final boolean applyLicense(String licenseData) {
		this.license = new LicenseSupport.License(licenseData);
		// If the data is not a license code, it is read as a resource location through the file
		// cache and the loaded text is parsed as a license.
		if(license.invalid) {//it may be file resource then
			// This cache is built before readHTML(), so baseUrl is usually null here and relative
			// license paths resolve against the working directory.
			FileCache fc = new FileCache(this, baseUrl == null? "file:." : baseUrl.toString(), customResourceProviders, httpRequest, httpResponse, parameters, 0, logLevel);
			try {
				logMessage(256, "given license bytes are not a valid license; trying to interpret them as a .lic file location...");
				byte[] bddata = fc.getBytes(licenseData, false);
				if(bddata != null && bddata.length > 0) {
					this.license = new LicenseSupport.License(new String(bddata));
				}
			} catch (ForcedTerminationException e) {}
		}

		if(license.invalid) {
			String msg = "";
			if (licenseData != null) {
				// Only the first 25 characters are logged, so a full license code never reaches
				// the log.
				msg = "supplied license '"
						+ licenseData.substring(0, Math.min(licenseData.length(), 25))
						+ "...' is invalid\n";
			} else {
				msg = "'null' license supplied\n";
			}
			this.logMessage(8, msg);
			this.logBuilder.append(msg);
		} else {
			String msg = "supplied license '"
					+ licenseData.substring(0, Math.min(licenseData.length(), 25))
					+ "...': v=" + license.getLicenseVersion()
					+ ", i=" + license.allowsImages()
					+ ", p=" + license.isFullLicense()
					+ ", pa=" + license.hasPdfa()
					+ ", pb=" + license.hasPdfua()
					+ ", pr=" + license.isPro()
					+ ", rt=" + license.allowsRtf()
					+ "\n";
			this.logBuilder.append(msg);
			this.logMessage(32, msg);
		}
		return !this.license.invalid;
	}

	/**
	 * No license, or an invalid one, means demo mode.
	 */
	public final boolean isDemoMode() {
		return this.license == null || this.license.invalid;
	}

	public final boolean isPro() {
		return this.license != null && license.isPro();
	}

	/**
	 * @return the version of this artifact
	 */
	public static String getVersion() {
		String result = LicenseSupport.License.VERSION;
		if(result.endsWith("SNAPSHOT")) {
			// A snapshot version string has the SNAPSHOT suffix replaced by the build date.
			result = result.substring(0 , result.length() - "SNAPSHOT".length()) + LicenseSupport.License.BUILD_DATE;
		}
		return result;
	}

	public static Date getVersionBuildDate() {
		// The build date is parsed as GMT, for example "20240101-1200 GMT". A date in another
		// format gives null.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmm z");
		try {
			return df.parse(LicenseSupport.License.BUILD_DATE + " GMT");
		} catch (ParseException e) {
			return null;
		}
	}


    /**
	 * Merges an already opened PDF document with the document being rendered.
	 *
	 * @param mergeDocument
	 *            the previously loaded document to merge
	 * @param mergeFromPage
	 *            first page to merge, inclusive
	 * @param mergeToPage
	 *            last page to merge, inclusive. If less than 0 - up to the end
	 *            of the document
	 * @param keepDocumentInfo
	 *            passed to the PDF merge
	 */
	public void merge(final PdfDocument mergeDocument, final int mergeFromPage, final int mergeToPage, final boolean keepDocumentInfo) {
        // A non-Pro license only records a warning; the merge settings are still stored and the
        // merge still runs in writePDF().
        if (!this.isPro()) {
            this.statusMessages.add( StatusMessage.getMessage(6 , null) );
            if (this.logLevel > 0) {
                System.err.println("WARNING: merge() takes no effect in non-Pro MELVATRO versions");
            }
        }
		this.mergeDocument = mergeDocument;
		this.mergeFromPage = mergeFromPage;
		this.mergeToPage = mergeToPage;
		this.mergeKeepDocumentInfo = keepDocumentInfo;
	}

	/**
	 * Only raises a flag. The running render stops at its next testTermination() check, which
	 * throws ForcedTerminationException.
	 */
	public void terminate() {
		this.terminated = true;
		if (fontCache != null) {
			fontCache.clearCache();
		}
	}


	/**
	 * @param input
	 *            An InputStream with the HTML document.
	 * @throws <InvokeException> If the stream is null.
	 * @throws <IOException> If the document can't be read.
	 */
	public void readHTML(final InputStream input) throws InvokeException, IOException {
		this.readHTML(input, null, null);
	}

	/**
	 * @param input
	 *            An InputStream with the HTML document.
	 * @param baseUrl
	 *            The absolute url used to resolve the relative url references.
	 * @throws <InvokeException> If the stream is null.
	 * @throws <IOException> If the document can't be read.
	 */
	public void readHTML(final InputStream input, final URL baseUrl) throws InvokeException, IOException {
		this.readHTML(input, baseUrl, "default");
	}

	/**
	 * @param stream
	 *            An InputStream with the HTML document.
	 * @param baseURL
	 *            The absolute url used to resolve the relative url references.
	 * @param encoding
	 *            The known encoding of HTML document, or "default" for the
	 *            platform file encoding
	 * @throws <InvokeException> If the stream is null, or the caller
	 *             attempts a second readHTML() invocation.
	 * @throws <IOException> If the document can't be read.
	 */
	public void readHTML(final InputStream stream, final URL baseURL, final String encoding) throws InvokeException, IOException {
		
		if (stream != null) {
			this.inputStream = stream;
			// "default" uses the platform file.encoding, or ISO8859_1 if that cannot be read. A
			// null encoding leaves documentEncoding null, so the encoding is detected from the
			// document.
			if ("default".equalsIgnoreCase(encoding)) {
				try {
					this.documentEncoding = System.getProperty(FILE_ENCODING, "ISO8859_1");
				} catch (Throwable t) {
					this.documentEncoding = "ISO8859_1";
				}
			} else {
				this.documentEncoding = encoding;
				if (encoding != null) {
					this.encodingOverridden = true;
				}
			}
			this.baseUrl = baseURL;
		} else {
			throw new InvokeException("input stream reader is null");
		}
		this.buildDocument();
	}

	/**
	 * @param baseUrl
	 *            The url of the HTML document.
	 * @throws com.melvatro.ForcedTerminationException
	 *             If the rendering was terminated from outside.
	 * @throws InvokeException
	 *             In case the url is null or the caller attempts a second
	 *             readHTML() invocation.
	 * @throws IOException
	 *             If the url can't be accessed.
	 */
	public void readHTML(final URL baseUrl) throws InvokeException, IOException {
		this.readHTML(baseUrl, null);
	}


    /**
	 * @param baseUrl
	 *            The url of the HTML document.
	 * @param encoding
	 *            The known encoding of HTML document, or "default" for the
	 *            platform file encoding
	 * @throws com.melvatro.ForcedTerminationException
	 *             If the rendering was terminated from outside.
	 * @throws InvokeException
	 *             In case the url is null or the caller attempts a second
	 *             readHTML() invocation.
	 * @throws IOException
	 *             If the url can't be accessed.
	 */
	public void readHTML(final URL baseUrl, String encoding) throws MalformedURLException, InvokeException, IOException {
		if (baseUrl != null) {
			if ("default".equalsIgnoreCase(encoding)) {
				try {
					this.documentEncoding = System.getProperty(FILE_ENCODING, "ISO8859_1");
				} catch (Throwable t) {
					this.documentEncoding = "ISO8859_1";
				}
			} else {
				this.documentEncoding = encoding;
				if (encoding != null) {
					this.encodingOverridden = true;
				}
			}
			// Only one source URL is ever stored; buildDocument() reads only element 0.
			this.sourceUrls = new URL[1];
			this.sourceUrls[0] = baseUrl;

			this.baseUrl = baseUrl;
		} else {
			throw new InvokeException("URL is null");
		}
		this.buildDocument();
	}

	/**
	 * Set the logging level for MELVATRO operation.
	 * 
	 * @param logmode
	 *            The desired level of messaging, 0 disables logging.
	 */
	public void setLogLevel(final int logmode) {
		this.logLevel = (short) logmode;
	}

	/**
	 * Adds a TTF font file or directory to be used in HTML fonts mapping.
	 * 
	 * @param dirPath
	 *            The path or url of a font directory or font file
	 * @throws <FileNotFoundException> If a local path does not exist.
	 */
	public void useTTF(final String dirPath) throws FileNotFoundException {
		if (dirPath == null || "".equals(dirPath)) {
			logMessage(16, "Given font directory path is null or blank");
			return;
		}
		if (this.logLevel > 0) {
			if(!this.isPro()) {
				logMessage(16, "useTTF() takes no effect in non-Pro MELVATRO versions");
			}
		}
    	String lowercase = dirPath.toLowerCase();
    	// remote and classpath locations are not checked
    	if (!(lowercase.startsWith("http:") || lowercase.startsWith("https:") || lowercase.startsWith("java:"))) {
        	if (lowercase.startsWith("file:")) {
        		try {
        			URL url = new URL(dirPath);
        			if(!new File(url.getPath()).exists()) {
        				throw new FileNotFoundException(url.getPath() + " not found");
        			}
        		} catch (MalformedURLException e) {
    				throw new FileNotFoundException(e.getMessage());
				}
        	} else {
        		File file = new File(dirPath);
        		if(!file.exists()) {
    				throw new FileNotFoundException(file.getAbsolutePath() + " not found");
    			}
        	}
    	}
    	logBuilder.append("ttf: " + dirPath + "\n");
		if (this.fontDirectories == null) {
			this.fontDirectories = new Vector<>();
		}
		this.fontDirectories.addElement(dirPath);
	}

	public void useTTF(final String dirPath, final boolean generateFontProps) throws FileNotFoundException {
		if (dirPath == null || "".equals(dirPath)) {
			logMessage(16, "Given font directory path is null or blank");
			return;
		}
		if (this.logLevel > 0) {
			if(!this.isPro()) {
				logMessage(16, "useTTF() takes no effect in non-Pro MELVATRO versions");
			}
		}
    	String lowercase = dirPath.toLowerCase();
    	// remote and classpath locations are not checked
    	if (!(lowercase.startsWith("http:") || lowercase.startsWith("https:") || lowercase.startsWith("java:"))) {
        	if (lowercase.startsWith("file:")) {
        		try {
        			URL url = new URL(dirPath);
        			File dirf = new File(url.getPath());
        			if(!dirf.exists()) {
        				throw new FileNotFoundException(url.getPath() + " not found");
        			} else if (generateFontProps && dirf.isDirectory() && !(new File(dirf, fontPropertiesFileName)).exists()) {
    					try {
    						FontCache.generateFontPropertiesFile(dirf.getAbsolutePath(), dirf.getAbsolutePath(), logLevel);
    					} catch (IOException e) {
    						throw new FileNotFoundException(e.getMessage());
    					}
    				}
        		} catch (MalformedURLException e) {
    				throw new FileNotFoundException(e.getMessage());
				}
        	} else {
        		File dirf = new File(dirPath);
        		if(!dirf.exists()) {
    				throw new FileNotFoundException(dirPath + " not found");
    			} else if (generateFontProps && dirf.isDirectory() && !(new File(dirf, fontPropertiesFileName)).exists()) {
					try {
						FontCache.generateFontPropertiesFile(dirf.getAbsolutePath(), dirf.getAbsolutePath(), logLevel);
					} catch (IOException e) {
						throw new FileNotFoundException(e.getMessage());
					}
				}
        	}
    	}
    	logBuilder.append("ttf*: " + dirPath + "\n");
		if (this.fontDirectories == null) {
			this.fontDirectories = new Vector<>();
		}
		this.fontDirectories.addElement(dirPath);
	}

	public void useTTF(final String dirPath, final String family) throws FileNotFoundException {
		if (dirPath == null || "".equals(dirPath)) {
			logMessage(16, "Given font directory path is null or blank");
			return;
		}
		if (this.logLevel > 0) {
			if(!this.isPro()) {
				logMessage(16, "useTTF() takes no effect in non-Pro MELVATRO versions");
			}
		}
    	logBuilder.append("ttf: " + dirPath + ", [" + family + "]" + "\n");
		File dirf = null;
    	String lowercase = dirPath.toLowerCase();
    	// remote and classpath locations are not checked
    	if (!(lowercase.startsWith("http:") || lowercase.startsWith("https:") || lowercase.startsWith("java:"))) {
        	if (lowercase.startsWith("file:")) {
        		try {
        			URL url = new URL(dirPath);
        			File fontDir = new File(url.getPath());
        			if(!fontDir.exists()) {
        				throw new FileNotFoundException(url.getPath() + " not found");
        			} else if (fontDir.isDirectory()) {
        				//case directory let's generate font properties file into temp
        				File tdir = new File(System.getProperty("java.io.tmpdir"));
        				// The generated properties file goes to the temp directory, keyed by
        				// family and the path's hash code, so later calls for the same directory
        				// and family reuse it.
        				dirf = new File(tdir, family + "-" + url.getPath().toLowerCase().hashCode() + "-" + fontPropertiesFileName);
        				if(!dirf.exists()) {
        					try {
        						FontCache.generateFontPropertiesFile(fontDir.getAbsolutePath(), dirf.getAbsolutePath(), family, logLevel);
        					} catch (IOException e) {
        						throw new FileNotFoundException(e.getMessage());
        					}
        				}
        			}
        		} catch (MalformedURLException e) {
    				throw new FileNotFoundException(e.getMessage());
				}
        	} else {
        		File fontDir = new File(dirPath);
        		if(!fontDir.exists()) {
    				throw new FileNotFoundException(dirPath + " not found");
    			} else if (fontDir.isDirectory()) {
    				//case directory let's generate font properties file into temp
    				File tdir = new File(System.getProperty("java.io.tmpdir"));
    				dirf = new File(tdir, family + "-" + fontDir.getPath().toLowerCase().hashCode() + "-" + fontPropertiesFileName);
    				if(!dirf.exists()) {
    					try {
    						FontCache.generateFontPropertiesFile(fontDir.getAbsolutePath(), dirf.getAbsolutePath(), family, logLevel);
    					} catch (IOException e) {
    						throw new FileNotFoundException(e.getMessage());
    					}
    				}
    			}
        	}
    	}
		// Only a directory with a generated properties file is registered. A single file, or a
		// remote or classpath path, is not added in this overload.
		if (dirf != null && dirf.exists()) {
			if (this.fontDirectories == null) {
				this.fontDirectories = new Vector<>();
			}
			this.fontDirectories.addElement(dirf.getPath());
		}
	}

	/**
	 * Sets whether TrueType fonts are embedded into the output.
	 * 
	 * @param embedTTF
	 *            true to embed fonts
	 * @param embedAllTF
	 *            true to embed all fonts
	 */
	public void embedTTFs(final boolean embedTTF, final boolean embedAllTF) {
		this.logBuilder.append("embedttf: " + embedTTF + ", " + embedAllTF + "\n");
		this.embedFonts = embedTTF;
		this.embedAllFonts = embedAllTF;
	}

	/**
	 * Enables or disables generation of PDF forms.
	 * 
	 * @param addFields
	 *            true to generate PDF forms
	 * @param formsSpec
	 *            forms generation options
	 */
	public void generateForms(final boolean addFields, final String formsSpec) {
		this.logBuilder.append("pdfforms: " + addFields + ", " + formsSpec + "\n");
        if (this.logLevel > 0 && !this.isPro()) {
            System.err.println("WARNING: generatePdfForms() takes no effect in non-Pro MELVATRO versions");
        }
		this.pdfFormsEnabled = addFields;
		this.pdfFormsSpec = formsSpec;
	}

	/**
	 * Enables or disables generation of PDF forms.
	 * 
	 * @param addFields
	 *            true to generate PDF forms
	 * @param formsSpec
	 *            forms generation options
	 * @param formsFields
	 *            additional forms options
	 */
	public void generateForms(final boolean addFields, final String formsSpec, final String formsFields) {
		this.logBuilder.append("pdfforms: " + addFields + ", " + formsSpec + ", [" + formsFields + "]" + "\n");
        if (this.logLevel > 0 && !this.isPro()) {
            System.err.println("WARNING: generatePdfForms() takes no effect in non-Pro MELVATRO versions");
        }
		this.pdfFormsEnabled = addFields;
		this.pdfFormsSpec = formsSpec;
		this.pdfFormsFields = formsFields;
	}

	/**
	 * Sets the column count and the gap between columns for multicolumn
	 * rendering.
	 * 
	 * @param count The number of columns, at least 1
	 * @param colGap the gap between columns
	 * @param intoMillimetres true for mm units , false for points
	 */
	public void generateMulticolumn(final int count, final int colGap,
			final boolean intoMillimetres) {
		this.logBuilder.append("multicolumn: " + count + ", " + colGap + (intoMillimetres?"mm":"pt") + "\n");
        if (this.logLevel > 0 && !this.isPro()) {
            System.err.println("WARNING: generateMulticolumn() takes no effect in non-Pro MELVATRO versions");
        }
		// Counts below 1 are raised to 1.
		this.multicolumnCount = Math.max(1, count);
		if(intoMillimetres) {
			// Millimetres are converted to points with rounding. 10 mm gives 28.85 points.
			this.multicolumnWidth = translateToPt(colGap);			
		} else {
			this.multicolumnWidth = colGap;
		}
	}

	/**
	 * Attaches the HTTP request and response to the resource loading.
	 * 
	 * @param request
	 *            the current HTTP request
	 * @param response
	 *            the current HTTP response
	 */
	public void useHttpRequest(final HttpServletRequest request, final HttpServletResponse response) {
		this.logBuilder.append( "useHttpRequest" + "\n");
		this.httpRequest = request;
		this.httpResponse = response;
	}

	/**
	 * The same for a jakarta servlet container.
	 */
	public void useHttpRequest(final jakarta.servlet.http.HttpServletRequest request, final jakarta.servlet.http.HttpServletResponse response) {
		this.logBuilder.append( "useHttpRequest" + "\n");
		this.httpRequest = request;
		this.httpResponse = response;
	}

	/**
	 * Adds a custom resource provider used to load css, images etc.
	 * 
	 * @param providerClassName
	 */
	public void addCustomResourceProvider(final String providerClassName) {
		this.logBuilder.append("addCustomResourceProvider: " + providerClassName + "\n");
        if (this.customResourceProviders == null) {
			this.customResourceProviders = new ArrayList<>();
		}
		this.customResourceProviders.add(providerClassName);
	}

	/**
	 * Adds custom tags support
	 * 
	 * @param name
	 *            the name of the tag
	 * @param behaviour
	 */
	public void addCustomTagHandler(final String name, final CustomTag behaviour) {
		this.logBuilder.append("addCustomTagHandler: " + name + "\n");
        if (this.customTagHandlers == null) {
			this.customTagHandlers = new HashMap<>();
		}
		this.customTagHandlers.put(name, behaviour);
	}

	/**
	 * If true, PDF bookmarks are generated from HTML headings instead of
	 * anchors.
	 * 
	 * @param enableOutlinesFromHeadings
	 */
	public void generateBookmarksFromHeadings(final boolean enableOutlinesFromHeadings) {
		this.logBuilder.append("outlines: from headings=" + enableOutlinesFromHeadings + "\n");
		this.outlinesFromHeadings = enableOutlinesFromHeadings;
		// Headings and anchors are mutually exclusive sources for bookmarks; setting one clears
		// the other.
		this.outlinesFromAnchors = !enableOutlinesFromHeadings;
	}

	/**
	 * If true, PDF bookmarks are generated from HTML anchors instead of
	 * headings.
	 * 
	 * @param enableOutlinesFromAnchors
	 */
	public void generateBookmarksFromAnchors(final boolean enableOutlinesFromAnchors) {
		this.logBuilder.append("outlines: from anchors=" + enableOutlinesFromAnchors + "\n");
		this.outlinesFromAnchors = enableOutlinesFromAnchors;
		this.outlinesFromHeadings = !enableOutlinesFromAnchors;
	}

	/**
	 * Sets the session id used for resource requests.
	 * 
	 * @param sessionid
	 */
	public void setSessionID(final String sessionid) {
		if (this.parsedDocument != null) {
			throw new InvokeException("the method should be called before readHTML()");
		}
		this.logBuilder.append("sessionID: " + sessionid + "\n");
		this.sessionId = sessionid;
	}

	/**
	 * Override the encoding of the rendered document.
	 * 
	 * @param encoding
	 *            The known encoding of HTML document
	 * @throws <InvokeException>
	 *             If called after readHTML().
	 */
	public void overrideDocumentEncoding(String encoding) {
		if (this.parsedDocument != null) {
			throw new InvokeException("the method should be called before readHTML()");
		}
		logBuilder.append("override encoding: " + encoding + "\n");
		this.documentEncoding = encoding;
		this.encodingOverridden = true;
	}

	/**
	 * Enables or disables generation of hyperlinks.
	 * 
	 * @param generateHyperlinks
	 *            False to disable the hyperlinks.
	 */
	public void enableHyperlinks(boolean generateHyperlinks) {
		this.logBuilder.append("enable hyperlinks=" + generateHyperlinks + "\n");
		this.hyperlinksDisabled = !generateHyperlinks;
	}

	/**
	 * Sets the HTML to appear as page header on every page.
	 * 
	 * @param headerContent
	 *            - html markup for header
	 * @param headerHeight
	 *            - header height in pixels, ignored if not positive
	 */
	public void setPageHeader(String headerContent, int headerHeight) throws InvokeException {
		this.setPageHeader(headerContent, headerHeight, null);
	}

	/**
	 * Sets the HTML to appear as page header.
	 * 
	 * @param headerContent
	 *            - html markup for header
	 * @param headerHeight
	 *            - header height in pixels, ignored if not positive
	 * @param whichPages
	 *            - page scope, "1+" if null
	 */
	public void setPageHeader(String headerContent, int headerHeight, String whichPages) throws InvokeException {
		if (headerContent == null) {
			throw new InvokeException("invalid header config (null)");
		}
		if (this.parsedDocument != null) {
			throw new InvokeException("the method should be called before readHTML()");
		}
		logBuilder.append("header HTML: " + headerContent.length() + "bytes, height=" + headerHeight + ", scope: [" + whichPages + "]\n");
		if(whichPages == null) {
			whichPages = "1+";
		}
		// Header markup is wrapped in a melvatro:page.header element and goes into the same injected
		// HTML queue as watermarks and backgrounds.
		this.injectHtml("<melvatro:page.header injected scope=\"" + whichPages + "\"" +
				(headerHeight > 0? " style=\"height: " + headerHeight + "px;\"" : "") + ">" + headerContent + "</melvatro:page.header>", true);
	}

	/**
	 * Sets the HTML to appear as page footer on every page.
	 * 
	 * @param footerContent
	 *            - html markup for footer
	 * @param footerHeight
	 *            - footer height in pixels, ignored if not positive
	 */
	public void setPageFooter(String footerContent, int footerHeight) throws InvokeException {
		this.setPageFooter(footerContent, footerHeight, null);
	}

	/**
	 * Sets the HTML to appear as page footer.
	 * 
	 * @param footerContent
	 *            - html markup for footer
	 * @param footerHeight
	 *            - footer height in pixels, ignored if not positive
	 * @param whichPages
	 *            - page scope, "1+" if null
	 */
	public void setPageFooter(String footerContent, int footerHeight, String whichPages) throws InvokeException {
		if (footerContent == null) {
			throw new InvokeException("invalid footer config (null)");
		}
		if (this.parsedDocument != null) {
			throw new InvokeException("the method should be called before readHTML()");
		}
		this.logBuilder.append("footer HTML: " + footerContent.length() + "bytes, height=" + footerHeight + ", scope: [" + whichPages + "]\n");
		if(whichPages == null) {
			whichPages = "1+";
		}
		this.injectHtml("<melvatro:page.footer injected scope=\"" + whichPages + "\"" +
				(footerHeight > 0? " style=\"height: " + footerHeight + "px;\"" : "") + ">" + footerContent + "</melvatro:page.footer>", true);
	}

	/**
	 * Sets the HTML content of a watermark.
	 * 
	 * @param watermarkContent
	 *            - html markup of the watermark
	 * @param left
	 *            - horizontal position on page
	 * @param top
	 *            - vertical position on page
	 * @param opacity
	 *            - 0 transparent, 1 opaque
	 * @param angle
	 *            - rotation angle in degrees
	 * @param scale
	 *            - 1.0f means the content is rendered at non-scaled size
	 * @param screenON
	 *            - true if the watermark is shown on screen
	 * @param printOn
	 *            - true if the watermark is printed
	 * @param whichPages
	 *            - page scope, "1+" if null
	 */
	public void setWatermark(final String watermarkContent, final float left, final float top, final float opacity,
			final float angle, final float scale, final boolean screenON, final boolean printOn, String whichPages) {
		if (watermarkContent == null) {
			throw new InvokeException("invalid watermark config (null)");
		}
		if (this.parsedDocument != null) {
			throw new InvokeException("the method should be called before readHTML()");
		}
		logBuilder.append("setWatermark: " + watermarkContent.length() + "," + left + "," + top + "," + opacity + "," + angle + "," + scale + ","+ screenON + "," + printOn  + "," + whichPages + "\n");
		// A watermark that is shown neither on screen nor in print is dropped without error.
		if(!printOn && !screenON) {
			return;
		}
		if(whichPages == null) {
			whichPages = "1+";
		}
		// Opacity and scale become percentages. With opacity 0.2 and scale 2, the style reads
		// "opacity: 20.0%" and "scale: 200.0%".
		this.injectHtml("<melvatro:watermark injected  style=\"opacity: " + 100.0f * opacity
				+ "%; left: " + left + "; top: " + top
				+ "; scale: " + 100.0f * scale
				+ "%; angle: " + angle
				+ "deg; media:"+ ((screenON)?" screen": "")+ ((screenON && printOn)?",": "")+ (printOn? " print": "")
				+ ";\" scope=\""
				+ whichPages + "\">" + watermarkContent + "</melvatro:watermark>", true);
	}

	/**
	 * Sets the HTML content of the page background on every page.
	 * 
	 * @param pageBGContent
	 *            - html markup for the background
	 */
	public void setPageBackground(final String pageBGContent) {
		this.setPageBackground(pageBGContent, null);
	}

	/**
	 * Sets the HTML content of the page background.
	 * 
	 * @param pageBGContent
	 *            - html markup for the background
	 * @param whichPages
	 *            - page scope, "1+" if null
	 */
	public void setPageBackground(final String pageBGContent, String whichPages) {
		if (pageBGContent == null) {
			throw new InvokeException("invalid page background config (null)");
		}
		if (this.parsedDocument != null) {
			throw new InvokeException("the method should be called before readHTML()");
		}
		this.logBuilder.append("setPageBackground: " + pageBGContent.length() + " " + whichPages + "\n");
		if(whichPages == null) {
			whichPages = "1+";
		}
		this.injectHtml("<melvatro:page.background scope=\"" + whichPages + "\">" + pageBGContent + "</melvatro:page.background>", true);
	}

	/**
	 * Protects the result document with a password and permission flags.
	 * 
	 * @param ownerPassword
	 *            password; a blank value is treated as null
	 * @param permissionBits
	 *            permission flags
	 */
	public void setPermissions(String ownerPassword, final int permissionBits) {
		// A blank password is turned into null, while permissions are still enabled.
		if (ownerPassword != null && ownerPassword.trim().length() == 0) {
			ownerPassword = null;
		}
		this.permissionsPassword = ownerPassword;
		this.logBuilder.append("setPermissions: " + permissionBits + "\n");
		this.permissionsEnabled = true;
		this.permissionBits = permissionBits;
	}

	/**
	 * Adds a cookie sent with resource requests. Blank names or values are
	 * ignored.
	 * 
	 * @param name
	 * @param value
	 */
	public void setCookie(final String name, final String value) {
		if (name != null && value != null && name.trim().length() != 0 && value.trim().length() != 0) {
			this.logBuilder.append("setCookie: " + name + "\n");
			if (this.cookies == null) {
				this.cookies = new HashMap<>();
			}
			this.cookies.put(name, value);
		}
	}

	/**
	 * Sets the proxy and the basic authentication used for resource requests.
	 * 
	 * @param proxyHost
	 * @param basicAuth
	 */
	public void setHttpOptions(final String proxyHost, final String basicAuth) {
		if (this.parsedDocument != null) {
			throw new InvokeException("the method should be called before readHTML()");
		}
		this.logBuilder.append("setHttpOptions: proxy: " + proxyHost + ", basic auth: " + (basicAuth == null ? "not set" : "set") + "\n");
		this.proxyHost = proxyHost;
		this.basicAuth = basicAuth;
	}

    /**
	 * Adds a document action. Unknown action types are ignored.
	 * 
	 * @param actionType
	 *            one of OpenAction, printdialog, silentprint, DC, WS, DS, WP, DP
	 * @param jSescript
	 *            to be executed with the action trigger
	 */
	public void addDocumentActionHandler(String actionType, String jSescript) {
		this.logBuilder.append("setActionHandler: " + actionType + "\n");
		// Only these action types are stored; any other type is dropped. A null actionType throws
		// NullPointerException.
		if (!(actionType.equals("OpenAction")||actionType.equals("printdialog")|| actionType.equals("silentprint")|| 
				actionType.equals("DC")|| actionType.equals("WS")|| actionType.equals("DS")|| actionType.equals("WP")|| 
				actionType.equals("DP"))){
			return;
		}
        if (this.documentActions == null) {
            this.documentActions = new HashMap<>();
        }
		this.documentActions.put(actionType, jSescript);
	}

	/**
	 * Assigns page width and height for the given pages.
	 * 
	 * @param pageSize
	 *            the page size
	 * @param whichPages
	 *            - page scope, "1+" if null
	 */
	public void setPageSize(PageSize pageSize, String whichPages) {
		if (pageSize == null) {
			throw new InvokeException("invalid page size (null)");
		} else if (pageSize.width <= 0) {
			throw new InvokeException("invalid page width");
		} else if (pageSize.height <= 0) {
			throw new InvokeException("invalid page height");
		}
		this.logBuilder.append("setPageSize: " + whichPages + "," + pageSize.toString() + "\n");
		if(this.pageSizes == null) {
			this.pageSizes = new HashMap<>();
		}
		if(whichPages == null) {
			whichPages = "1+";
		}
		// Entries are keyed by the page-range string; setting the same range again replaces the
		// earlier size.
		this.pageSizes.put(whichPages, pageSize);
	}

	/**
	 * Assigns page size for all pages.
	 * 
	 * @param pageSize
	 *            the page size
	 */
	public void setPageSize(PageSize pageSize) throws InvokeException {
		this.setPageSize( pageSize , null);
	}

	/**
	 * Find the size of the given page.
	 * 
	 * @param ordinalPageNo
	 * @return
	 */
	public PageSize getPageSize(final int ordinalPageNo) {
		return com.melvatro.html.doc.render.to.BaseRenderer.findPageSize(ordinalPageNo , ordinalPageNo , this.pageSizes);
	}

	/**
	 * Sets margins for all pages.
	 */
	public void setPageMargins(PageMargins pageMargins) {
		this.setPageMargins(pageMargins, null);
	}

	/**
	 * Sets margins for the given pages.
	 */
	public void setPageMargins(PageMargins pageMargins, String whichPages) {
		if (pageMargins == null) {
			throw new InvokeException("invalid insets (null)");
		} else if (pageMargins.top < 0 || pageMargins.bottom < 0 || pageMargins.right < 0 || pageMargins.left < 0) {
			throw new InvokeException("invalid insets (some are less than 0)");
		}
		this.logBuilder.append("setPageMargins: [" + whichPages + "] " + pageMargins.toString() + "\n");
		if(this.pageMargins == null) {
			this.pageMargins = new HashMap<>();
		}
		if(whichPages == null) {
			whichPages = "1+";
		}
		this.pageMargins.put(whichPages, pageMargins);
	}

	/**
	 * Gets margins of the given page.
	 * 
	 * @param pageNo
	 * @param reset
	 *            true if zero margins are the default
	 * @return
	 */
	public PageMargins getPageMargins(final int pageNo, boolean reset) {
		PageMargins result = reset? new PageMargins(0, 0, 0, 0) : PageMargins.DEFAULT_PAGE_MARGINS;
		if(this.pageMargins == null) {
			return result;
		}
		// The first matching range in HashMap order wins. When ranges overlap, which one applies
		// is not fixed.
		for(String tokenizedRange:pageMargins.keySet()) {
			if(ColorUtil.isPageIncluded(pageNo, pageNo, tokenizedRange)) {
				result = pageMargins.get(tokenizedRange);
				break;
			}
		}
		return result;
	}

	/**
	 * Adds custom HTML to the document.
	 * 
	 * @param markup
	 *            Custom HTML
	 * @param anonymous
	 * @throws InvokeException
	 */
	public void injectHtml(final String markup, final boolean anonymous) {
		if (this.parsedDocument != null) {
			throw new InvokeException("the method should be called before readHTML()");
		}
		this.logBuilder.append("injectHtml*: " + (markup != null ? markup.length() : "null") + " " + anonymous + "\n");
		if (markup != null) {
			if (this.injectedHtml == null) {
				this.injectedHtml = new ArrayList<>();
			}
			this.injectedHtml.add(new InjectedHtml(markup, anonymous));
		}
	}

	/**
	 * Set fixed HTML width.
	 * 
	 * @param userSpaceWidth
	 * @throws <InvokeException>
	 *             if the given width is not positive.
	 */
	public void setHtmlWidth(int userSpaceWidth) throws InvokeException {
		if (userSpaceWidth <= 0) {
			throw new InvokeException("invalid width (less or equal 0)");
		}
		this.logBuilder.append("userspace=" + userSpaceWidth + "\n");
		this.pageWidth = userSpaceWidth;
	}

	/**
	 * If true, the HTML width is adjusted to the measured content width
	 * before rendering.
	 * 
	 * @param adjust
	 */
	public void adjustHtmlWidth(boolean adjust) {
		this.logBuilder.append("adjustHtmlWidth=" + adjust + "\n");
		this.adjustWidthToContent = adjust;
	}

	/**
	 * @param fitPageMode
	 */
	public void fitPageVertically(int fitPageMode) {
		this.logBuilder.append("fitPageVertically=" + fitPageMode + "\n");
		this.pageFitMode = (short) fitPageMode;
	}
	
	public short getFitPageVertically() {
		return this.pageFitMode;
	}
	

	public final void setAuthorName(final String document_author_name) {
		if (document_author_name != null) {
			this.logBuilder.append("author: " + (document_author_name.length()) + "\n");
		}
		this.authorName = document_author_name;
	}

	public final void setDocumentTitle(final String documentTitle) {
		if (documentTitle != null) {
			this.logBuilder.append("title: " + (documentTitle.length()) + "\n");
		}
		this.documentTitle = documentTitle;
	}

	public void setInitialPageNumber(final int pageNo) {
		this.logBuilder.append("setInitialPageNumber: " + pageNo + "\n");
		this.initialPageNumber = pageNo;
	}

	/**
	 * Adds an external stylesheet.
	 * 
	 * @param stylesheet_link_to_add
	 *            the stylesheet url
	 * @param embedd_into_html
	 * @throws InvokeException
	 *             if more than 40 styles are added
	 */
	public final void addStyle(final URL stylesheet_link_to_add, final boolean embedd_into_html) throws InvokeException {
		if (this.logLevel > 0 && !this.isPro()) {
			System.err.println("WARNING: addStyle() takes no effect in non-Pro MELVATRO versions");
		}
		this.logBuilder.append("addStyle: " + stylesheet_link_to_add.toString() + " " + embedd_into_html + "\n");
		HtmlTreeBuilder.StyleSource ss = new HtmlTreeBuilder.StyleSource(stylesheet_link_to_add, embedd_into_html);
		// The array has 40 slots; once all are filled, the next style is refused.
		for (int i = 0; i < maxAdditionalStyles; i++) {
			if (additionalStyles[i] == null) {
				additionalStyles[i] = ss;
				return;
			}
		}
		throw new InvokeException("Too many additional styles. Max=" + maxAdditionalStyles);
	}

	/**
	 * Adds a stylesheet given as text.
	 * 
	 * @param stylesheet
	 *            text of the stylesheet
	 * @param embedd
	 * @throws InvokeException
	 *             if more than 40 styles are added
	 */
	public final void addStyle(final String stylesheet, final boolean embedd) throws InvokeException {
		// placeholder passed by the tag library
		if ("CALLEDFROMTAGLIB{}".equals(stylesheet)) {
			return;
		}
		if (this.logLevel > 0 && !this.isPro()) {
			System.err.println("WARNING: addStyle() takes no effect in non-Pro MELVATRO versions");
		}
		this.logBuilder.append("addStyle*: " + (stylesheet != null ? stylesheet.length() : "null") + " " + embedd + "\n");
		HtmlTreeBuilder.StyleSource ss = new HtmlTreeBuilder.StyleSource(stylesheet, embedd);
		for (int i = 0; i < maxAdditionalStyles; i++) {
			if (additionalStyles[i] == null) {
				additionalStyles[i] = ss;
				return;
			}
		}
		throw new InvokeException("Too many additional styles. Max=" + maxAdditionalStyles);
	}

	private void buildDocument() throws IOException {
		
		// A terminate() call made before this run is cleared, so that a new readHTML() can start.
		this.terminated = false;

		if (this.progressListener != null) {
			progressMonitor = new ProgressTracker(this.progressListener);
			progressMonitor.report(0, null);
		}

		// Quiets SLF4J's simple logger for the whole JVM, because this is a system property and
		// not a per-instance setting.
		try {System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "error");
		} catch (Exception ex){
		}

		if (logLevel > 0) {System.out.println(getVersion());}
		// This check comes before the watermark setup so that a second readHTML() fails before
		// injecting more markup.
		if (this.parsedDocument != null) {
			throw new InvokeException("readHTML() can be invoked only once");
		}

		//render watermark on pages if the license is missing, not full or without PDF/A
		PageSize pageSize = com.melvatro.html.doc.render.to.BaseRenderer.findPageSize(1 , 1 , this.pageSizes);		
		String wm = "style=\"white-space: nowrap; font-family: Arial;\"><a href=\"http://vendor.example\" style=\"text-decoration: none; display: block; width: " + Math.max(pageSize.height, pageSize.width) * 1.5 + ";";
		if(this.license != null && !this.license.invalid) {
			if(!this.license.isFullLicense()) {
				String text = "";
				// The text is repeated once per 250 units of the longer side, rounded up. A side
				// of 842 gives 4 repeats.
				for(int i = 0; i< Math.max(pageSize.height, pageSize.width) / 250f; i++) {
					text += "MELVATRO EVALUATION MODE ";
				}
				// Two watermarks go on every page: one rotated 90 degrees at the right edge, and
				// one rotated -90 degrees at the bottom-left corner.
				this.setWatermark("<b style=\"melvatro-pdf-watermark: optional;\" "+ wm +" color: #4a90e2;\">"+ text +"</a></b>" , pageSize.width , 1f , 0.2f , 90f , 2f , true, true, "1+");
				this.setWatermark("<b style=\"melvatro-pdf-watermark: optional;\" "+ wm +" color: #4a90e2;\">"+ text +"</a></b>" , 0f , pageSize.height - 1f , 0.2f , -90f , 2f , true, true, "1+");
			} else {
				// A full license still gets a lighter watermark unless it includes both PDF/A and
				// PDF/UA.
				if(!(this.license.hasPdfa() && this.license.hasPdfua())) {
					String text = "";
					for(int i = 0; i< Math.max(pageSize.height, pageSize.width) / 200f; i++) {
						text += "MELVATRO PDF/A EVALUATION MODE ";
					}
					this.setWatermark("<b style=\"melvatro-pdfa-watermark: optional;\" "+ wm +" color: #b8d4ef;\">"+ text +"</a></b>" , pageSize.width , 1f , 1f , 90f , 2f , true, true, "1+");
					this.setWatermark("<b style=\"melvatro-pdfa-watermark: optional;\" "+ wm +" color: #b8d4ef;\">"+ text +"</a></b>" , 0f , pageSize.height - 1f , 1f , -90f , 2f , true, true, "1+");
				}
			}
		} else {
			String text = "";
			for(int i = 0; i< Math.max(pageSize.height, pageSize.width) / 150f; i++) {
				text += "MELVATRO DEMO MODE ";
			}
			this.setWatermark("<b "+ wm +" color: #4a90e2;\">"+ text +"</a></b>" , pageSize.width , 1f , 0.7f , 90f , 2f , true, true, "1+");
			this.setWatermark("<b "+ wm +" color: #4a90e2;\">"+ text +"</a></b>" , 0f , pageSize.height - 1f , 0.7f , -90f , 2f , true, true, "1+");
		}

		// PDF/A and PDF/UA licenses add the bundled fonts from the classpath, because those
		// formats require embedded fonts.
		if(this.license != null && (this.license.hasPdfua() || this.license.hasPdfa())) {
			useTTF("java:/defaultfonts");
		}

		FileCache fc;

		// A font cache supplied through setCache() is reused together with its file cache. In that
		// case the async thread count and the base URL given here do not apply.
		if (this.fontCache == null) {
			fc = new FileCache(this, baseUrl == null? "file:." : baseUrl.toString(), customResourceProviders, httpRequest, httpResponse, this.parameters, this.asyncLoaderThreads, logLevel);
			this.fontCache = new FontCache(fc,
					this.fontDirectories == null ? null : this.fontDirectories.toArray(new String[this.fontDirectories.size()]), this.embedFonts, this.embedAllFonts, this.applyKerning);
		} else { 
			logMessage(32, "reusing supplied font cache object");
			fc = this.fontCache.fileCache; 
		}
		
		this.fontCache.setApplyKerning(this.applyKerning);
		this.fontCache.supportComplexScripts(this.enableLigatures);
		
		if (this.cookies != null) {
			Iterator iterator = this.cookies.keySet().iterator();
			while (iterator.hasNext()) {
				String cookieName = (String) iterator.next();
				String cookieContent = this.cookies.get(cookieName);
				fc.getCookieManager().addCookie(cookieName, cookieContent);
			}
		}
		
		fc.setProxy(proxyHost);
		fc.setBasicAuthentication(basicAuth);
		
		fc.setSessionID(this.sessionId);

		testTermination();

		InputStream in = null;
		if (this.sourceUrls != null && this.sourceUrls[0] != null) {
			// In file URLs a '+' is escaped as %2B so it is not decoded to a space when the file
			// is loaded.
			String urlString = "file".equals(this.sourceUrls[0].getProtocol()) ? TextUtil.replaceAll(
					this.sourceUrls[0].toString(), "+", "%2B") : this.sourceUrls[0].toString();
			CachedItem cacheItem = fc.getItem(urlString, true);
			if (cacheItem == null) {
				logMessage(8, "URL PROBLEM!");
				return;
			}
			byte resultBytes[] = cacheItem.fetchBytes(fc, false);
			if (resultBytes == null) {
				// A URL with no content is parsed as an empty body rather than failing.
				resultBytes = "<body/>".getBytes();
			} else if (cacheItem.getSourceUrl() != null) {
				fc.setBase(cacheItem.getSourceUrl());
				this.baseUrl = new URL(cacheItem.getSourceUrl());
			}
			// The cached bytes may begin with a header; the parse starts after headerLen bytes.
			int headerLen = cacheItem.getBomLength();
			if (this.documentEncoding == null) {
				this.documentEncoding = cacheItem.getNormalizedEncoding();
			}
			in = new ByteArrayInputStream(resultBytes, headerLen, resultBytes.length - headerLen);
		} else if (this.inputStream == null) {
			// This branch is reached only when neither a URL nor a stream was given, and
			// outputStream is then still null because only reset() assigns it.
			this.outputStream.close();
			return;
		} else {
			in = this.inputStream;
		}
		if (this.progressMonitor != null) {
			progressMonitor.report(5, null);
		}
		HtmlTreeBuilder handler = new HtmlTreeBuilder(this.baseUrl, (injectedHtml == null) ? null : new ArrayList<>(injectedHtml),
				this.fontCache,
				-1.0, this.parameters, this.dynamicData, this.documentTitle,
				this.logLevel, this.omitDefaultStyle, documentEncoding, documentEncoding != null || encodingOverridden,
				in.markSupported(), this.protectDimensions, 0);
		handler.setStyleSources(this.additionalStyles);
		handler.setProgressTracker(progressMonitor);

		handler.setTrimBodyWhitespace(this.trimBodyWhitespace);
		handler.addCustomTags(this.customTagHandlers);

        boolean encodingDetected = documentEncoding != null || encodingOverridden;
        String encodingToParseWith = documentEncoding;
		testTermination();
		// parse again after an encoding change or an in-body style
		for (;;) {
			try {
				testTermination();
				com.melvatro.html.parser.HtmlParser parser = new com.melvatro.html.parser.HtmlParser();
				parser.setParseMode(this.logLevel);
                parser.parse(handler, in, encodingToParseWith, encodingDetected, this.parameters);
				break;
			} catch (UnsupportedEncodingException unsupported) {
				logMessage(64, "new parsing attempt: " + documentEncoding);
				// reset() only works on a stream that supports mark; in-memory URL content is a
				// ByteArrayInputStream, but a caller-supplied stream may not support it.
				in.reset();
				handler.reset(false);
				handler.setStyleSources(this.additionalStyles);
                // If the requested charset is unsupported, parsing falls back to ISO8859_1 and
                // treats the encoding as settled, so this branch cannot repeat.
                encodingToParseWith = "ISO8859_1";
                handler.defaultEncoding = encodingToParseWith;
                encodingDetected = true;
			} catch (ForcedTerminationException fte) {
				throw fte;
			} catch (IOException probable) {
				String msg = probable.getMessage();
				// The parser reports a charset found in the document as an IOException whose
				// message carries the new encoding after this prefix. For example,
				// "ENCODING_CHANGE: UTF-8" reparses as UTF-8.
				if (msg != null && msg.startsWith("ENCODING_CHANGE: ")) {
					msg = msg.substring("ENCODING_CHANGE: ".length());
					logMessage(64, "new parsing attempt: " + msg);
					in.reset();
					handler.reset(false);
					handler.setStyleSources(this.additionalStyles);
					documentEncoding = msg;
					handler.defaultEncoding = documentEncoding;
                    encodingToParseWith = msg;
                    encodingDetected = true;
				} else if (msg != null && msg.startsWith("IN_BODY_STYLE: ")) {
					logMessage(64, "new parsing attempt for inbody style");
					in.reset();
					// Passing true keeps what the handler has learned about in-body styles, unlike
					// the encoding retries, which pass false.
					handler.reset(true);
                    handler.defaultEncoding = encodingToParseWith;
                    encodingDetected = true;
				} else {
					throw probable;
				}
			}
			// Each attempt gets a fresh copy of the injected HTML list, so markup used up by a
			// failed pass is present again on the next one.
			handler.injectedHtml = (injectedHtml == null) ? null : new ArrayList<>(injectedHtml);
		}

		testTermination();
		
		parsedDocument = handler.getDocument();
		
		parsedDocument.setHyperlinksDisabled(hyperlinksDisabled);
		parsedDocument.setOutlinesFromAnchors(outlinesFromAnchors);
		parsedDocument.setOutlinesFromHeadings(outlinesFromHeadings);
		parsedDocument.setPageWidth(pageWidth);
		parsedDocument.setPdfFormsEnabled(pdfFormsEnabled);
		parsedDocument.setPdfForms(pdfFormsSpec, pdfFormsFields);
		parsedDocument.setPdfaCompliant(this.pdfaCompliant);
		parsedDocument.setInlineMode(false);
		parsedDocument.setTocTable(handler.tocTable);
		parsedDocument.setLicense(this.license);
		
		if(this.documentTitle == null) {
			this.documentTitle = parsedDocument.getTitle();
		}
		
		if (progressMonitor != null) {
			progressMonitor.report(10, null);
		}

		HashMap formatsFromCSS = fc.getPageFormatsFromCSS();
		if(formatsFromCSS != null) {
			if(this.pageSizes == null) {
				this.pageSizes = formatsFromCSS;
			} else {
				// Page sizes set through the API win over CSS @page sizes, because the API entries
				// are written into the CSS map last.
				formatsFromCSS.putAll(this.pageSizes);//user specified override CSS
				this.pageSizes = formatsFromCSS;
			}
		}
		HashMap marginsFromCSS = fc.getPageMarginsFromCSS();
		if(marginsFromCSS != null) {
			if(this.pageMargins == null) {
				this.pageMargins = marginsFromCSS;
			} else {
				// Margins follow the same rule: API margins override margins from CSS for the same
				// page range.
				marginsFromCSS.putAll(this.pageMargins);//user specified override CSS
				this.pageMargins = marginsFromCSS;
			}
		}
	}

	public void testTermination() throws ForcedTerminationException {
		if (this.terminated) {
			throw new ForcedTerminationException();
		}
	}

	private void logMessage(int logLevel, final String message) {
		if (logLevel <= this.logLevel) {
			Base.printLog(logLevel, this.logLevel, "MELVATRO", message);
		}
	}

	/**
	 * Lays the document out at the given width and returns the measured result.
	 */
	public int getHeight(int userSpaceWidth) throws IOException {
		com.melvatro.html.doc.render.to.PagedImageRenderer pr = new com.melvatro.html.doc.render.to.PagedImageRenderer(10, userSpaceWidth, true);
		pr.render(this.parsedDocument, this, userSpaceWidth, null);
		return pr.contentHeight;
	}

	/**
	 * @return the documentTitle
	 */
	public String getDocumentTitle() throws InvokeException {
		if (this.parsedDocument == null) throw new InvokeException("readHTML() should be called before");
		return this.documentTitle;
	}

	/**
	 * Writes the document as PDF.
	 * 
	 * @param outputStream
	 *            the stream to write to; it is closed afterwards
	 * @throws <IOException>
	 *             in case of problems while rendering or writing.
	 */
	public void writePDF(final OutputStream outputStream) throws IOException {
	    this.writePDF(outputStream, "pdf");
	}

	public void writePDF(OutputStream outputStream, String format) throws IOException {
        // Without both PDF/A and PDF/UA, a status message is recorded before the format is
        // checked, even for plain "pdf".
        if (this.license == null || !(this.license.hasPdfa() && this.license.hasPdfua())) {
            this.statusMessages.add(StatusMessage.getMessage(4, format + " requested"));
        }
        if (!("pdf".equals(format) || "pdfa".equals(format) || "pdfua".equals(format))) {
        	throw new InvokeException("Invalid PDF format " + format + ". Allowed formats PDF, PDFA, PDFUA");
        }
		if (this.parsedDocument == null) throw new InvokeException("readHTML() should be called before");

		if ("pdfua".equals(format)) {
			this.parsedDocument.setPdfUa(true);
		}

		if(adjustWidthToContent) {
			float maxWidth = measureDocumentWidth();
			// Content width is applied only when it is wider than the current width and below
			// 16383; a width of -1 (not set) is always exceeded.
			if(maxWidth > this.pageWidth && maxWidth < 16383.0f) {
				this.pageWidth =  (int)maxWidth;
				rightEdgePx = (int)maxWidth;
			}
		}

		com.melvatro.html.doc.render.to.PdfDocumentWriter pr = new com.melvatro.html.doc.render.to.PdfDocumentWriter(this.pageWidth, this.pageRange, format, this.statusMessages);
		this.lastRenderer = pr;
		// The permissions password goes through setPassword(); a null password is passed on as well.
		pr.setPassword(permissionsPassword);
		if (permissionsEnabled) pr.setPermissionBits(permissionBits);
		pr.setAuthor(authorName);
		pr.setDocumentTitle(documentTitle);
		pr.setLogger(progressMonitor);
		pr.setMetadata(metadata);
		pr.setProperties(this.documentActions);
		pr.setPageSizes(pageSizes);
		pr.setPageMargins(pageMargins);

		pr.setDiagnostics(logBuilder.toString());

		int pageOfs = -1;
		OutputStream outputStreamSave = null;
		// When merging, the PDF is first rendered to memory and the merged result is written to
		// the caller's stream.
		if (this.mergeDocument != null) {
			outputStreamSave = outputStream;
			outputStream = new ByteArrayOutputStream();
			if (this.mergeDocument != null) {
				// A negative end page means "up to the last page" and is turned into that page
				// number here, so the page deletion after rendering always sees a positive value.
				if(this.mergeToPage < 0) {
					this.mergeToPage = this.mergeDocument.getNumberOfPages();
				}
				// The count of merged pages shifts numbering. Pages 2 to 5 give an offset of 4.
				pageOfs = this.mergeToPage - this.mergeFromPage + 1;
				if (!this.mergeKeepDocumentInfo) {
					this.initialPageNumber += pageOfs;
				} else {
					pr.setPageOffset(pageOfs);
				}
			}
		}
		pr.setInitialPageNumber(this.initialPageNumber);

		com.melvatro.html.doc.render.to.LineBreakResult result = pr.render(this.parsedDocument, this, this.pageWidth, outputStream);
		if (result == com.melvatro.html.doc.render.to.LineBreakResult.OK) {
			this.rootBox = pr.getRootElement();
			this.pageBreaks = new ArrayList<>();
			if (pr.pageBreaks != null) {
				for (LayoutState.Placement pb : pr.pageBreaks) {
					this.pageBreaks.add(new Integer(pb.getPosition()));
				}
			}
		}
		outputStream.close();

		this.parsedDocument.getFontCache().fileCache.shutdownThreadPool();

		this.totalPages = pr.totalPages;
		// rootBox is set only on success. If the first render fails, the height stays 0.
		this.documentHeight = rootBox == null ? 0 : rootBox.getResolvedHeight();

		if (this.mergeDocument != null && outputStreamSave != null) {
			try {
				outputStream.close();
				ByteArrayOutputStream baos = (ByteArrayOutputStream) outputStream;
				byte[] source = baos.toByteArray();

				byte[] fresh = ColorUtil.readFully(new ByteArrayInputStream(source));
				com.melvatro.PdfDocument outDoc = new PdfDocument(fresh, permissionsEnabled ? permissionsPassword : null);
				outDoc.read();

				PdfDocument mergeDoc = this.mergeDocument;
				//delete unneeded pages if required
				if ( this.mergeFromPage != 1 || mergeToPage > 0) {
					int ic = mergeDoc.getNumberOfPages();
					this.totalPages += ic;
					// Trailing pages are deleted from the highest number down, so lower page
					// numbers do not shift while deleting.
					for (int i = ic; this.mergeToPage > 0 && i > this.mergeToPage; i--) {
						mergeDoc.deletePage(i);
						this.totalPages--;
					}
					// Each deletion shifts later pages down, so the leading pages all go from the front.
					for (int i = 1; i < this.mergeFromPage; i++) {
						mergeDoc.deletePage(1);
						this.totalPages--;
					}
				}
				if (this.authorName == null) {
					String docAuthor = mergeDoc.getAuthor();
					if (docAuthor != null) {
						outDoc.setAuthor(docAuthor);
					}
				} else {
					outDoc.setAuthor(this.authorName);
				}
				if (this.documentTitle == null) {
					String docTitle = mergeDoc.getTitle();
					if (docTitle != null) {
						outDoc.setTitle(docTitle);
					}
				} else {
					outDoc.setTitle(this.documentTitle);
				}

				if (outDoc.getSubject() == null) {
					String docSubj = mergeDoc.getSubject();
					if (docSubj != null) {
						outDoc.setSubject(docSubj);
					}
				}
				if (outDoc.getKeywords() == null) {
					String keywords = mergeDoc.getKeywords();
					if (keywords != null) {
						outDoc.setKeywords(keywords);
					}
				}
				if (permissionsEnabled) {
					// The password "empty" means no password, while the permission bits still
					// apply.
					outDoc.pdf.writeMerged(outputStreamSave, mergeDoc.pdf, this.mergeKeepDocumentInfo, "empty".equals(permissionsPassword) ? null : permissionsPassword, permissionBits);
				} else {
					outDoc.pdf.writeMerged(outputStreamSave, mergeDoc.pdf, this.mergeKeepDocumentInfo, null, -1);
				}
				outputStreamSave.close();
			} catch (Exception eo) {
				eo.printStackTrace();
				throw new IOException("PDF Merge: Parsing of PDF failed: " + eo.getMessage());
			}
		}
	}

	private float measureDocumentWidth() throws IOException {
		com.melvatro.html.doc.render.to.BaseRenderer pr = new com.melvatro.html.doc.render.to.PagedImageRenderer(10, pageWidth, true);
		pr.render(this.parsedDocument, this, pageWidth, null);
		// The measured width is the content width plus horizontal padding, borders and margins at
		// the current page width.
		return pr.getRootElement().getContentWidth() + pr.getRootElement().getFullWidth(pageWidth);
	}

	/**
	 * Writes the document as RTF.
	 */
	public void writeRTF(OutputStream rtfStream, boolean preserveImagesAsWmf) throws IOException {
		if(this.license == null || !this.license.allowsRtf()) {
			this.statusMessages.add( StatusMessage.getMessage(3 , null));
		}
		if (this.parsedDocument == null) throw new InvokeException("readHTML() should be called before");
		String format = "rtf";
		if(preserveImagesAsWmf){
			format = "rtfwmf";
		}
		if(adjustWidthToContent) {
			float maxWidth = measureDocumentWidth();
			// Unlike PDF, this applies the measured width even when it is narrower than the
			// current width.
			if(maxWidth < 16383.0f ) {
				this.pageWidth =  (int)maxWidth;
				rightEdgePx = (int)maxWidth;
			}
		}
		com.melvatro.html.doc.render.to.RtfOutputTarget pr = new com.melvatro.html.doc.render.to.RtfOutputTarget(this.pageWidth, this.pageRange, format, this.statusMessages);
		this.lastRenderer = pr;
		pr.setAuthor(this.authorName);
		pr.setDocumentTitle(documentTitle);
		pr.setLogger(progressMonitor);
		pr.setMetadata(metadata);
		pr.setInitialPageNumber(this.initialPageNumber);
		pr.setPageSizes(pageSizes);
		pr.setPageMargins(pageMargins);
		com.melvatro.html.doc.render.to.LineBreakResult result = pr.render(this.parsedDocument, this, this.pageWidth, rtfStream);

		if (result == com.melvatro.html.doc.render.to.LineBreakResult.OK) {
			this.rootBox = pr.getRootElement();
			this.pageBreaks = new ArrayList<>();
			if (pr.pageBreaks != null) {
				for (LayoutState.Placement pb : pr.pageBreaks) {
					this.pageBreaks.add(new Integer(pb.getPosition()));
				}
			}
		}
		rtfStream.close();

		this.parsedDocument.getFontCache().fileCache.shutdownThreadPool();
	}

	/**
	 * Writes the document as DOCX.
	 */
	public void writeDOCX(OutputStream docxStream) throws IOException {
		if(this.license == null || !this.license.allowsRtf()) {
			this.statusMessages.add( StatusMessage.getMessage(3 , null));
		}
		if (this.parsedDocument == null) throw new InvokeException("readHTML() should be called before");

		if (adjustWidthToContent) {
			float maxWidth = measureDocumentWidth();
			if (maxWidth < 16383.0f) {
				this.pageWidth = (int) maxWidth;
				rightEdgePx = (int) maxWidth;
			}
		}
		
		com.melvatro.html.doc.render.to.DocxRenderer pr = new com.melvatro.html.doc.render.to.DocxRenderer(this.pageWidth, this.pageRange, "docx", this.statusMessages);
		this.lastRenderer = pr;
		pr.setAuthor(this.authorName);
		pr.setDocumentTitle(documentTitle);
		pr.setLogger(progressMonitor);
		pr.setMetadata(metadata);
		pr.setInitialPageNumber(this.initialPageNumber);
		pr.setPageSizes(pageSizes);
		pr.setPageMargins(pageMargins);
		com.melvatro.html.doc.render.to.LineBreakResult result = pr.render(this.parsedDocument, this, this.pageWidth, docxStream);

		if (result == com.melvatro.html.doc.render.to.LineBreakResult.OK) {
			this.rootBox = pr.getRootElement();
			this.pageBreaks = new ArrayList<>();
			if (pr.pageBreaks != null) {
				for (LayoutState.Placement pb : pr.pageBreaks) {
					this.pageBreaks.add(new Integer(pb.getPosition()));
				}
			}
		}
		docxStream.close();

		this.parsedDocument.getFontCache().fileCache.shutdownThreadPool();
	}

	/**
	 * 
	 * @param renderingHints
	 */
	public void setRenderingHints(Map renderingHints) {
		this.logBuilder.append("rendering hints set");
		this.renderingHints = renderingHints;
		
	}

	/**
	 * Renders the pages as images written to a directory.
	 *
	 * @param dir output directory, the temp directory if null and a prefix is given
	 * @param prefix file name prefix
	 * @param format one of png24,png8,tiff,mpagetiff,tiffcomp,mpagetiffcomp
	 * @return the file prefix + ".png" in the directory
	 */
	public File renderAsImages(File dir, String prefix, String format) throws IOException {
		if(dir == null && prefix != null) {
			dir = new File(System.getProperty("java.io.tmpdir"));
		}
		this.outputDirectory = dir;
		this.outputPrefix = prefix;
		this.renderAsImages(format);
		this.outputDirectory = null;
		this.outputPrefix = null;
		// The returned file is built from the prefix plus ".png" whatever format was chosen. When
		// dir is null, the file is relative.
		return new File(dir, prefix + ".png");
	}

	/**
	 * Renders the pages as encoded images.
	 *
	 * @param imageFormat one of png24,png8,tiff,mpagetiff,tiffcomp,mpagetiffcomp
	 */
	public byte[][] renderAsImages(String imageFormat) throws IOException {
		if(this.license == null || !this.license.allowsImages()) {
			this.statusMessages.add( StatusMessage.getMessage(5 , null));
		}
		if (this.parsedDocument == null) throw new InvokeException("readHTML() should be called before");
		List<byte[]> imagesList = new ArrayList<>();
		boolean packbits = false, mpage = false;
		int imageType = BufferedImage.TYPE_INT_ARGB;
		// Unknown formats are treated like png24.
		if ("png24".equals(imageFormat)) {
			imageType = BufferedImage.TYPE_INT_ARGB;
		} else if ("png8".equals(imageFormat)) {
			imageType = BufferedImage.TYPE_INT_RGB;
		} else if ("tiff".equals(imageFormat)) {
			imageType = BufferedImage.TYPE_INT_RGB;
			packbits = false;
		} else if ("tiffcomp".equals(imageFormat)) {
			imageType = BufferedImage.TYPE_INT_RGB;
			packbits = true;
		} else if ("mpagetiff".equals(imageFormat)) {
			imageType = BufferedImage.TYPE_INT_RGB;
			packbits = false;
			mpage = true;
		} else if ("mpagetiffcomp".equals(imageFormat)) {
			imageType = BufferedImage.TYPE_INT_RGB;
			packbits = true;
			mpage = true;
		}

		this.computeUserspaceWidth();
		
		com.melvatro.html.doc.render.to.PagedImageRenderer pr = new com.melvatro.html.doc.render.to.PagedImageRenderer(imageType, this.pageWidth, this.pageRange, outputDirectory, outputPrefix, this.renderingHints, this.statusMessages);
		pr.setLogger(progressMonitor);
		pr.setInitialPageNumber(this.initialPageNumber);
		pr.setPageSizes(pageSizes);
		pr.setPageMargins(pageMargins);
		com.melvatro.html.doc.render.to.LineBreakResult result = pr.render(this.parsedDocument, this, this.pageWidth, null);
		if (result == com.melvatro.html.doc.render.to.LineBreakResult.OK) {
			this.rootBox = pr.getRootElement();
			this.pageBreaks = new ArrayList<>();
            if (pr.pageBreaks != null) {
                for (LayoutState.Placement pb : pr.pageBreaks) {
                    this.pageBreaks.add(new Integer(pb.getPosition()));
                }
            }
            //feed the image array
            if (pr.images != null) {
                Iterator<BufferedImage> pi = pr.images.iterator();
                while (pi.hasNext()) {
                    BufferedImage image = pi.next();
                    byte[] written = com.melvatro.util.ImageBytes.encode(pr, imageFormat, packbits, mpage, image);
                    imagesList.add(written);
                    // Multipage TIFF encodes all pages in one call, so only the first iteration
                    // runs.
                    if (mpage) {// multipage output is encoded once
                        break;
                    }
                }
            }
		}
		 	
		this.totalPages = pr.totalPages;
		this.parsedDocument.getFontCache().fileCache.shutdownThreadPool();
		return imagesList.toArray(new byte[imagesList.size()][]);
	}

	/**
	 * Renders the pages as images.
	 */
	public BufferedImage[] renderAsImages() throws IOException {
		if(this.license == null || !this.license.allowsImages()) {
			this.statusMessages.add( StatusMessage.getMessage(5 , null));
		}
		if (this.parsedDocument == null) throw new InvokeException("readHTML() should be called before");
		List<BufferedImage> imagesList = new ArrayList<>();
		int imageType = BufferedImage.TYPE_INT_ARGB;

		this.computeUserspaceWidth();
		
		com.melvatro.html.doc.render.to.PagedImageRenderer pr = new com.melvatro.html.doc.render.to.PagedImageRenderer(imageType, this.pageWidth, this.pageRange, null, null, this.renderingHints, this.statusMessages);
		pr.setLogger(progressMonitor);
		pr.setInitialPageNumber(this.initialPageNumber);
		pr.setPageSizes(pageSizes);
		pr.setPageMargins(pageMargins);
		com.melvatro.html.doc.render.to.LineBreakResult result = pr.render(this.parsedDocument, this, this.pageWidth, null);
		if (result == com.melvatro.html.doc.render.to.LineBreakResult.OK) {
			this.rootBox = pr.getRootElement();
			this.pageBreaks = new ArrayList<>();
            if (pr.pageBreaks != null) {
                for (LayoutState.Placement pb : pr.pageBreaks) {
                    this.pageBreaks.add(new Integer(pb.getPosition()));
                }
            }
            //feed the image array
            Iterator<BufferedImage> pi = pr.images.iterator();
            while (pi.hasNext()) {
                BufferedImage image = pi.next();
                imagesList.add(image);
            }
		}
		 	
		this.totalPages = pr.totalPages;
		this.parsedDocument.getFontCache().fileCache.shutdownThreadPool();
		return imagesList.toArray(new BufferedImage[imagesList.size()]);
	}

	/**
	 * For the render methods which do not accept userspace explicitly, let's
	 * derive it from the page sizes and margins
	 */
	private void computeUserspaceWidth() {
		// Runs only when no width was set; the pageWidth > 0 check further down is therefore never true.
		if(this.pageWidth > 0) {
			return;
		}
		//check if margins per page are set
		PageMargins pgMargins = new PageMargins(0, 0, 0, 0);
		if(this.pageMargins != null) {
			for(String tokenizedRange:this.pageMargins.keySet()) {
				// The last matching range in map order is used, unlike getPageMargins(), which
				// uses the first.
				if(ColorUtil.isPageIncluded(1, 1, tokenizedRange)) {
					pgMargins = this.pageMargins.get(tokenizedRange);
				}
			}
			if(pgMargins == PageMargins.DEFAULT_PAGE_MARGINS) {
				pgMargins = new PageMargins(0, 0, 0, 0);
			}
		}
		PageSize pgs = PageSize.A4;
		float pgWidth = pgs.width;
		float pgHeight = pgs.height;
		if(this.pageSizes == null) {
			this.pageSizes = new HashMap<>();
			if(this.pageWidth > 0) {
				// 1.35 converts points to pixels. A4 is about 595 points wide; with zero margins
				// that gives about 803 px.
				pgWidth = this.pageWidth/1.35f + pgMargins.left + pgMargins.right;
				pgHeight = (int)(pgWidth * (PageSize.A4.height/PageSize.A4.width));
			}
			this.pageSizes.put("1+", new PageSize(pgWidth, pgHeight));
		} else {
			for(String tokenizedRange:this.pageSizes.keySet()) {
				if(ColorUtil.isPageIncluded(1, 1, tokenizedRange)) {
					pgs = this.pageSizes.get(tokenizedRange);
				}
			}
			pgWidth = pgs.width;
			pgHeight = pgs.height;
		}
		this.pageWidth = (int)((pgWidth - pgMargins.left - pgMargins.right) * 1.35f);
	}

	/**
	 * Returns a diagnostic dump of the parsed document and/or the layout. The
	 * value -1024 returns the license state.
	 * 
	 * @return output text
	 */
	public String dump(int dumpType) throws IOException {
		// -1024 is a special value that needs no parsed document.
		if(dumpType == -1024) {
			return this.license == null || this.license.invalid? "DEMO" : (this.license.registeredTo != null? "Registered to " + this.license.registeredTo : "EVAL");
		}
		if (this.parsedDocument == null) throw new InvokeException("readHTML() should be called before");
		String dumpText = null;
		// The low two bits select the parse report; any of bits 2 to 15 selects the layout tree,
		// which needs a render first.
		if ((dumpType & 3) > 0) {
			dumpText = parsedDocument.getParseTree().formatReport(dumpType);
		}
		if ((dumpType & 0xfffc) > 0) {
			if (rootBox == null) throw new InvokeException("write<FORMAT>() should be called before");
			dumpText = (dumpText == null ? "" : dumpText + "\n") + rootBox.toTreeString(dumpType, 0).toString();
			if (this.pageBreaks != null && this.pageBreaks.size() > 0) dumpText += "  <page breaks> " + this.pageBreaks;
		}
		if(dumpText == null) {
			dumpText = "";
		}
		// Non-breaking spaces are shown as plain spaces.
		return dumpText.replaceAll("\u00A0", " ");
	}
	/**
	 * @param protect true to protect physical unit dimensions
	 */
	public void protectPhysicalUnitDimensions(boolean protect) {
		this.logBuilder.append("% protectPhysicalUnitDimensions" + "\n");
		this.protectDimensions = protect;
	}

	
	/**
	 * Clears the per-document state.
	 */
	private void reset() {
		// Not called anywhere in this class. The font cache, styles and injected HTML are kept.
		this.inputStream = null;
		this.outputStream = null;
		this.baseUrl = null;
		this.sourceUrls = null;
		this.documentTitle = null;
		this.documentActions = null;
		this.logBuilder.append(".\n");
		
		this.documentEncoding = "ISO8859_1";
		this.multicolumnCount = 1;
		this.multicolumnWidth = 0;
		this.parameters = null;
		this.pageRange = null;
		this.httpRequest = null;
		this.httpResponse = null;
		this.mergeDocument = null;	
		this.parsedDocument = null;
	}

	/**
	 * Translates millimetres to points
	 * 
	 * @param measure
	 *            in mm
	 * @return the amount in points, plus 0.5
	 */
	public final static float translateToPt(float measure) {
		// 2.835 points per millimetre, plus 0.5 for rounding when the result is cast to int.
		return (float)(measure*2.835+0.5);
	}
	
	/**
	 * Computes the scale of the printable page width (page width minus left and
	 * right margins, at least 1) to the given width.
	 * 
	 * @param insets
	 *            the page margins
	 * @param pageSize
	 *            the page size
	 * @param requestedWidth
	 *            the width to scale to
	 * @return the scale
	 */
	public final static float predictScale(final PageMargins insets, final PageSize pageSize,
			final int requestedWidth) {
		// The printable width is kept at 1 or more to avoid division by zero. With a width of 595,
		// margins of 50 each and 800 requested, the scale is 0.62.
		float pageWidth = (pageSize.width - insets.left - insets.right);
		if (pageWidth < 1) pageWidth = 1;
		return pageWidth / requestedWidth;
	}

	/**
	 * Computes the printable page height divided by the scale from
	 * {@link #predictScale(PageMargins, PageSize, int)}, or 0 if the scale is 0.
	 * 
	 * @param insets
	 * @param pageSize
	 * @param requestedWidth
	 * @return
	 */
	public final static int predictPageHeight(final PageMargins insets, final PageSize pageSize,
			final int requestedWidth) {
		float pageHeight = (pageSize.height - insets.top - insets.bottom);
		if (pageHeight < 1) pageHeight = 1;
		float scale = predictScale(insets, pageSize, requestedWidth);

		// A requested width of 0 gives an infinite scale and so a height of 0. Only a NaN-free
		// scale of exactly 0 returns 0 through this branch.
		return scale == 0 ? 0 : (int) (pageHeight / scale);
	}

    /**
	 * Set dynamic data; the keys "page", "total" and "title" are ignored.
	 * 
	 * @param data
	 */
	public void setDynamicData(final Map<String,String> data) {
		this.logBuilder.append("setDynamicData: " + (data != null ? data.size() : "null") + " entries\n");
		// A null map throws NullPointerException. The page, total and title keys are removed
		// because the renderer fills those values itself.
		this.dynamicData = new HashMap<>(data);
		this.dynamicData.remove("page");
		this.dynamicData.remove("total");
		this.dynamicData.remove("title");
	}

	/**
	 * Sets a configuration parameter. Unknown names are ignored.
	 * 
	 * @param name
	 *            the parameter name
	 * @param value
	 *            - associated value
	 */
	public void setParam(String name, final String value) {
		if(this.parameters == null) this.parameters = new Properties();
		this.logBuilder.append("setParam: " + name + "=" + ("melvatro.basic.authentication".equals(name) ? (value == null ? "not set" : "set") : value) + "\n");
		if ("melvatro.sessionid.append".equals(name)) { 
			this.parameters.put(name, value);
		} else if ("melvatro.socket.timeout".equals(name)) { 
			this.parameters.put(name, value);
		} else if ("melvatro.stylesheets.to.omit".equals(name)) { 
			this.parameters.put(name, value);
		} else if ("melvatro.cache.enable".equals(name)) {
			this.parameters.put(name, value);
		} else if ("melvatro.max.cache.size".equals(name)) {
			this.parameters.put(name, value);
		} else if ("melvatro.max.cache.volume".equals(name)) {
			this.parameters.put(name, value);
		} else if ("melvatro.fake.browser".equals(name)) {
			this.parameters.put(name, value);
		} else if ("melvatro.document.date".equals(name)) {
			this.parameters.put(name, value);
		} else if ("melvatro.document.xmp.date".equals(name)) {
			this.parameters.put(name, value);
		} else if ("melvatro.document.view.mode".equals(name)) {
			this.parameters.put(name, value);
		} else if ("melvatro.html.in.dynamic.data".equals(name)) {
			this.parameters.put(name, value);
		} else if ("melvatro.extra.resource.loaders".equals(name)) { 			
			for (String loader : value.split("[,;\\s]+")) {
				addCustomResourceProvider(loader);
			}
		} else if ("melvatro.http.proxy".equals(name)) {
			this.proxyHost = value;
		} else if ("melvatro.basic.authentication".equals(name)) {
			this.basicAuth = value;
		} else if ("melvatro.print.dialog.popup".equals(name)) {
			// ignored
		} else if ("melvatro.omit.default.style".equals(name)) { 			
			// Any value enables this, including "false".
			omitDefaultStyle = true;			
		} else if ("melvatro.dump.no.default.style".equals(name)) {
			if ("false".equals(value)) {
				com.melvatro.html.doc.CssStyle.debugMode = true;
			}
		} else if ("melvatro.disable.external.attachments".equals(name)) {
			this.parameters.put(name, value);
		} else if ("melvatro.allowed.resource.location".equals(name)) {
			this.parameters.put(name, value);
		} else if ("melvatro.generate.tooltips".equals(name)) {
			this.parameters.put(name, value);
		} else if ("melvatro.initial.page.number".equals(name)) {
			try {
				this.initialPageNumber = Integer.parseInt(value);
			} catch(Exception e) {}
		} else if ("melvatro.http.request.dispatcher".equals(name)) {
			this.parameters.put(name, value);
		} else if ("melvatro.image.repository".equals(name)) {
			this.parameters.put(name, value);
		} else if ("melvatro.cache.images.in.tmp.dir".equals(name)) {
			this.parameters.put(name, value);
		} else if ("melvatro.media.type.print".equals(name)) {
			this.parameters.put(name, value);
		} else if ("melvatro.force.rtl".equals(name)) {
			this.parameters.put(name, value);
		} else if ("melvatro.keep.trailing.blank.pages".equals(name)) {
			this.parameters.put(name, value);
		} else if ("melvatro.disable.woff".equals(name)) {
			this.parameters.put(name, value);
		} else if ("melvatro.disable.woff2".equals(name)) {
			this.parameters.put(name, value);
		} else if ("melvatro.document.id".equals(name)) {
			this.parameters.put(name, value);
		} 
		// If no accepted parameter has ever been stored, the map is set back to null so later code
		// sees "no parameters".
		if(this.parameters.size() == 0) this.parameters = null;
	}

	/**
	 * @param paramName
	 * @return
	 * @throws com.melvatro.ForcedTerminationException
	 *             If the rendering was terminated from outside.
	 */
	public Object getLastRenderInfo(final String paramName) throws ForcedTerminationException {
		if ("melvatro.total.pages".equals(paramName)) return new Long(totalPages);
		if ("melvatro.right.edge.px".equals(paramName)) {
			// Computed lazily. If nothing has been rendered yet, this runs a measurement render.
			if(rightEdgePx == 0) {
				if(lastRenderer != null) {
					rightEdgePx = (int)lastRenderer.getRootElement().getContentWidth();
				} else {
					//document not rendered yet
					try {
						float maxWidth = measureDocumentWidth();
						if(maxWidth < 16383.0f ) {
							rightEdgePx = (int)maxWidth;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}					
				}
			}
			return new Long(rightEdgePx);
		}
		if ("melvatro.document.height.px".equals(paramName)) return new Long(documentHeight);
		if ("melvatro.pdfa.status".equals(paramName)) {
			StatusMessage[] result = new StatusMessage[this.statusMessages.size()];
			for(int i = 0; i< this.statusMessages.size(); i++) {
				result[i] = this.statusMessages.get(i);
			}
			return result;
		}
		return null;
	}

	/**
	 * 
	 * @param pageRange
	 */
	public void outputRange(final String pageRange) {
		this.logBuilder.append("outputRange: [" + pageRange + "]\n");
		this.pageRange = pageRange;
	}

	/**
	 * @param listener
	 * @throws InvokeException
	 *             If called after readHTML().
	 */
	public void monitorProgressWith(final ProgressListener listener) {
		if (this.parsedDocument != null) {
			throw new InvokeException("the method should be called before readHTML()");
		}
		// A new monitor replaces the one built from progressListener. progressListener itself is
		// never assigned in this class.
		progressMonitor = new ProgressTracker(listener);
	}

	/**
	 * Adds a metadata entry to the output document.
	 * 
	 * @param key
	 *            the metadata key
	 * @param value
	 *            the metadata value
	 * @param invisible
	 *            true to prepend "%%%" to the key
	 */
	public void addMetadata(String key, final String value, boolean invisible) {
		if (this.metadata == null) this.metadata = new HashMap<>();
		if (invisible) {
			key = "%%%" + key;
		}
		this.logBuilder.append("addMetadata: " + key + "=" + value + "\n");
		this.metadata.put(key, value);
	}

	/**
	 * Enables or disables kerning.
	 * 
	 * @param applyKerning
	 */
	public void applyKerning(boolean applyKerning) {
		this.logBuilder.append("applyKerning=" + applyKerning + "\n");
		this.applyKerning = applyKerning;
		if(this.fontCache != null) {
			this.fontCache.setApplyKerning(applyKerning);
		}
	}
	
	
	/**
	 * Enables or disables ligatures and complex scripts support.
	 * @param enable true to enable
	 */
	public void enableLigatures(boolean enable) {
		this.logBuilder.append("supportComplexScripts=" + enable + "\n");
		this.enableLigatures = enable;
		if(this.fontCache != null) {
			this.fontCache.supportComplexScripts(enable);
		}
	}

	/**
	 * Getter of the existing FontCache instance.
	 * @return FontCache instance
	 */
	public Object getCache() {
		return this.fontCache;
	}

	/**
	 * Setter of the FontCache instance; other objects are ignored.
	 * @param cache FontCache instance
	 */
	public void setCache(Object cache) {
		this.logBuilder.append("setCache: " + (cache == null? "null" : "not null") + "\n");
		if(cache instanceof FontCache) {
			this.fontCache = (FontCache) cache;
		}
	}
	
	/**
	 * Sets the number of threads for asynchronous resource loading.
	 * @param threadNumber 0 by default
	 */
	@SuppressWarnings("unused")
	public void asyncResourceLoader(int threadNumber) {
		this.logBuilder.append("asyncResourceLoader: " + threadNumber + "\n");
		this.asyncLoaderThreads = threadNumber;
	}
	
}
