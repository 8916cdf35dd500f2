/*
 * Wraps a PDF source (a byte array, stream or URL, plus a password) and parses it into a
 * PdfContext on first use: every accessor calls ensureParsed, which calls read, which calls the
 * subclass's parse. Metadata, page geometry, page text and page deletion are then delegated to
 * that context. Only one pending append, or one pending overlay or underlay, can be attached. The
 * other document is parsed with this document's flags, marked consumed, and combined only when
 * write runs. computeScope turns a comma-separated page directive into a per-page boolean mask
 * that selects overlay pages.
 */
package com.melvatro.pdf;

import com.melvatro.InvalidPasswordException;
import com.melvatro.InvokeException;
import com.melvatro.PageSize;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.PdfRecoverableException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.StringTokenizer;

public abstract class PdfDocumentBase
{
	protected InputStream inputStream;

	protected URL url;

	protected byte[] bytes;

	protected String password;

	protected short version;

	/**
	 * Stays null until parsing fills it; ensureParsed treats a null value after reading as a
	 * failure.
	 */
	public PdfContext pdf;

	/**
	 * Document attached by append. There is at most one, and it never coexists with overlaySource,
	 * because append and applyOverlay each reject the other.
	 */
	protected PdfDocumentBase mergeSource;

	protected PdfDocumentBase overlaySource;

	/**
	 * Mask over the overlay document's pages, 0-based; pages left false are deleted from that
	 * document in applyOverlay.
	 */
	protected boolean[] basePageScope;

	/**
	 * Mask over this document's pages that receive the overlay, built from toPages against this
	 * document's page count.
	 */
	protected boolean[] overlayScope;

	/**
	 * Kept in 0..255 by applyOverlay.
	 */
	protected int overlayAlpha;

	protected boolean underlay;

	protected boolean initialized;

	/**
	 * Set on a document handed to another through append or applyOverlay; write then refuses to
	 * output it on its own.
	 */
	protected boolean consumed;

	protected PdfDocumentBase()
	{
	}

	public PdfDocumentBase( byte[] bytes, String password ) throws InvokeException
	{
		if ( bytes == null )
		{
			throw new InvokeException( "bytes is null" );
		}
		// Arrays under 50 bytes are rejected before anything is stored.
		if ( bytes.length < 50 )
		{
			throw new InvokeException( "bytes array size is too short to be a valid PDF" );
		}

		this.bytes = bytes;
		this.password = password;
	}

	public PdfDocumentBase( InputStream stream, String password ) throws InvokeException
	{
		if ( stream == null )
		{
			throw new InvokeException( "stream is null" );
		}
		this.inputStream = stream;
		this.password = password;
	}

	public PdfDocumentBase( URL url, String password ) throws InvokeException
	{
		if ( url == null )
		{
			throw new InvokeException( "URL is null" );
		}
		this.url = url;
		this.password = password;
	}

	public void write( OutputStream outStream ) throws IOException, InvokeException
	{
		// A null second argument and -1 permissions are passed straight through to the context's
		// writer.
		write( outStream, null, -1 );
	}

	/**
	 * Each branch closes outStream, so the caller's stream is closed when this returns. The
	 * attached document is read here if it has not been parsed yet.
	 */
	public void write( OutputStream outStream, String write, int permissions ) throws IOException,
	        InvokeException, InvalidPasswordException
	{
		if ( consumed )
		{
			throw new InvokeException(
			        "Cannot write the document. The document objects are already assigned to another document." );
		}
		ensureParsed();
		// Merge is checked first, but append and applyOverlay never let both sources be set
		// together.
		if ( mergeSource != null )
		{
			if ( mergeSource.pdf == null )
			{
				mergeSource.read();
			}
			pdf.writeMerged( outStream, mergeSource.pdf, true, write, permissions );
			outStream.close();
		}
		else if ( overlaySource != null )
		{
			if ( overlaySource.pdf == null )
			{
				overlaySource.read();
			}
			pdf.writeOverlaid( outStream, overlaySource.pdf, overlayScope, overlayAlpha, underlay,
			        write, permissions );
			outStream.close();
		}
		else
		{
			pdf.writeTo( outStream, write, permissions );
			outStream.close();
		}
	}

	/**
	 * This document is parsed first because parseFlags reads from its context. The appended pages
	 * are counted after this document's own in getNumberOfPages.
	 */
	public void append( PdfDocumentBase nextDoc ) throws IOException
	{
		ensureParsed();
		if ( overlaySource != null )
		{
			throw new InvokeException( "An attempt to combine a merge and an overlay call" );
		}
		if ( mergeSource != null )
		{
			throw new InvokeException(
			        "An attempt to merge with more than one document. Write (i.e to byte array) and re-read the document to merge more" );
		}
		if ( !nextDoc.isInitialized() )
		{
			nextDoc.parse( parseFlags() );
		}
		// Marks nextDoc so that writing it separately is refused.
		nextDoc.consumed = true;
		mergeSource = nextDoc;
	}

	public void overlay( PdfDocumentBase nextDoc, int alpha ) throws IOException
	{
		applyOverlay( nextDoc, null, null, alpha, false );
	}

	public void overlay( PdfDocumentBase nextDoc, String fromPages, String toPages, int alpha )
	        throws IOException
	{
		applyOverlay( nextDoc, fromPages, toPages, alpha, false );
	}

	public void underlay( PdfDocumentBase nextDoc, int alpha ) throws IOException
	{
		applyOverlay( nextDoc, null, null, alpha, true );
	}

	public void underlay( PdfDocumentBase nextDoc, String fromPages, String toPages, int alpha )
	        throws IOException
	{
		applyOverlay( nextDoc, fromPages, toPages, alpha, true );
	}

	/**
	 * toPages selects pages of this document and fromPages selects pages of nextDoc. A null or
	 * blank value for either selects every page.
	 */
	private void applyOverlay( PdfDocumentBase nextDoc, String fromPages, String toPages,
	        int alpha, boolean under ) throws IOException
	{
		ensureParsed();
		underlay = under;
		if ( mergeSource != null )
		{
			throw new InvokeException( "An attempt to combine a merge and an overlay call" );
		}
		if ( overlaySource != null )
		{
			throw new InvokeException(
			        "An attempt to overlay with more than one document. Write (i.e to byte array) and re-read the document to overlay more" );
		}
		overlayScope = computeScope( toPages, getNumberOfPages() );
		if ( !nextDoc.isInitialized() )
		{
			nextDoc.parse( parseFlags() );
		}
		basePageScope = computeScope( fromPages, nextDoc.getNumberOfPages() );
		// Deletes from the last page backwards so the page numbers still to be deleted do not
		// shift. For example, the mask [true,false,true,false] deletes page 4, then page 2.
		for ( int i = basePageScope.length - 1; i >= 0; i-- )
		{
			if ( !basePageScope[i] )
			{
				nextDoc.deletePage( i + 1 );
			}
		}
		nextDoc.consumed = true;
		overlaySource = nextDoc;
		// Negative alpha means fully opaque. For example, -1 gives 255, 300 gives 255 and 128
		// stays 128.
		overlayAlpha = ( alpha < 0 ? 255 : Math.min( alpha, 255 ) );
	}

	private boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * A PdfRecoverableException from read is reported as InvalidPasswordException. If read returns
	 * without filling pdf, InvokeException follows.
	 */
	protected void ensureParsed() throws IOException, InvalidPasswordException
	{
		if ( pdf == null )
		{
			try
			{
				read();
			}
			catch ( PdfRecoverableException e )
			{
				throw new InvalidPasswordException( e.getMessage() );
			}
		}
		if ( pdf == null )
		{
			throw new InvokeException( "cannot read PDF" );
		}
	}

	public int getNumberOfPages() throws IOException, InvalidPasswordException
	{
		ensureParsed();
		int base = 0;
		// The merged document's pages are added to this one's. For example, 3 appended pages plus
		// 5 own pages gives 8.
		if ( mergeSource != null )
		{
			base = mergeSource.getNumberOfPages();
		}
		return base + pdf.getPageCount();
	}

	public int getPermissions() throws IOException, InvalidPasswordException
	{
		ensureParsed();
		return pdf.getPermissionBits();
	}

	public String getTitle() throws IOException, InvalidPasswordException
	{
		ensureParsed();
		return pdf.getInfoString( "Title" );
	}

	public void setTitle( String title ) throws IOException, InvalidPasswordException
	{
		ensureParsed();
		pdf.setInfoEntry( "Title", title );
	}

	public String getAuthor() throws IOException, InvalidPasswordException
	{
		ensureParsed();
		return pdf.getInfoString( "Author" );
	}

	public void setAuthor( String author ) throws IOException
	{
		ensureParsed();
		pdf.setInfoEntry( "Author", author );
	}

	public String getPdfFormatVersion() throws IOException, InvalidPasswordException
	{
		ensureParsed();
		return pdf.getPdfVersion();
	}

	public String getMetadata() throws IOException, InvalidPasswordException
	{
		ensureParsed();
		return pdf.getMetadataXml();
	}

	public String getCreationDate() throws IOException, InvalidPasswordException
	{
		ensureParsed();
		return pdf.getInfoString( "CreationDate" );
	}

	public String dumpOutlines() throws IOException, InvalidPasswordException
	{
		ensureParsed();
		return pdf.getOutlineText();
	}

	public String getKeywords() throws IOException, InvalidPasswordException
	{
		ensureParsed();
		return pdf.getInfoString( "Keywords" );
	}

	public void setKeywords( String keywords ) throws IOException, InvalidPasswordException
	{
		ensureParsed();
		pdf.setInfoEntry( "Keywords", keywords );
	}

	public String getCreator() throws IOException, InvalidPasswordException
	{
		ensureParsed();
		return pdf.getInfoString( "Creator" );
	}

	public void setCreator( String creator ) throws IOException, InvalidPasswordException
	{
		ensureParsed();
		pdf.setInfoEntry( "Creator", creator );
	}

	public String getProducer() throws IOException, InvalidPasswordException
	{
		ensureParsed();
		return pdf.getInfoString( "Producer" );
	}

	public String getSubject() throws IOException, InvalidPasswordException
	{
		ensureParsed();
		return pdf.getInfoString( "Subject" );
	}

	public void setSubject( String subject ) throws IOException, InvalidPasswordException
	{
		ensureParsed();
		pdf.setInfoEntry( "Subject", subject );
	}

	public void setModDate() throws IOException, InvalidPasswordException
	{
		ensureParsed();
		pdf.setModificationDate();
	}

	public String getModDate() throws IOException, InvalidPasswordException
	{
		ensureParsed();
		return pdf.getInfoString( "ModDate" );
	}

	/**
	 * Uses the CropBox, or the MediaBox when there is no CropBox. The width is box[2]-box[0] and
	 * the height is box[3]-box[1]. For example, [0,0,612,792] gives 612 by 792. Returns null when
	 * neither box exists, when either size is not positive, or on a parse error.
	 */
	public PageSize getPageSize( int pageNumber ) throws InvalidPasswordException, IOException
	{
		PageSize pageSize = null;
		try
		{
			ensureParsed();
			float width = 0.0f;
			float height = 0.0f;
			float[] cropBox = getPageBox( pageNumber, "CropBox" );
			if ( cropBox != null )
			{
				width = cropBox[2] - cropBox[0];
				height = cropBox[3] - cropBox[1];
			}
			else
			{
				// no crop box: fall back to the media box
				cropBox = getPageBox( pageNumber, "MediaBox" );
				if ( cropBox != null )
				{
					width = cropBox[2] - cropBox[0];
					height = cropBox[3] - cropBox[1];
				}
			}
			if ( ( width > 0 ) && ( height > 0 ) )
			{
				pageSize = new PageSize( width, height );
			}
		}
		catch ( PdfParseException e )
		{
			e.printStackTrace();
		}
		return pageSize;
	}

	public float[] getPageBox( int pageNumber, String boxType ) throws InvalidPasswordException,
	        IOException
	{
		float[] box = null;
		try
		{
			ensureParsed();
			// pageNumber is 1-based here, while the context takes a 0-based index.
			box = pdf.getPageBox( pageNumber - 1, boxType );
		}
		catch ( PdfParseException e )
		{
			box = null;
			e.printStackTrace();
		}
		return box;
	}

	public void read() throws IOException, InvokeException, InvalidPasswordException
	{
		parse( 0 );
	}

	protected abstract void parse( int flags ) throws IOException, InvalidPasswordException;

	/**
	 * Requires this document's context to be parsed, since it reads the flags from pdf.
	 */
	protected int parseFlags()
	{
		return pdf.getParseFlags();
	}

	public String getPageContent( int pageNumber ) throws InvalidPasswordException, IOException
	{
		try
		{
			ensureParsed();
			// The page number is passed unchanged, unlike getPageBox, which subtracts one.
			return pdf.getPageText( pageNumber );
		}
		catch ( PdfParseException e )
		{
			e.printStackTrace();

			return null;
		}
	}

	public int deletePage( int page ) throws InvalidPasswordException, IOException
	{
		ensureParsed();
		// Once a merge is pending, page numbers would span two documents, so deletion is refused.
		if ( mergeSource != null )
		{
			throw new InvokeException(
			        "Cannot delete pages in a merged document. Write and re-read the document or delete the corresponging pages in the original PDFs before a merge" );
		}
		return pdf.deletePage( page );
	}

	/**
	 * Works in two passes over the tokens. The first marks numeric ranges ("a-b", "a+", "n") and
	 * skips keywords. The second applies odd, even, last and skiplast as filters that only clear
	 * entries. For example, "1-3,odd" with 5 pages marks indices 0-2, then odd clears index 1,
	 * leaving pages 1 and 3.
	 */
	public static boolean[] computeScope( String value, int total )
	{
		boolean[] scope = new boolean[total];
		if ( ( value == null ) || "".equals( value.trim() ) )
		{
			for ( int i = 0; i < total; i++ )
			{
				scope[i] = true;
			}
			return scope;
		}
		// Records whether any numeric directive marked a page; if none did, all pages start
		// selected before the keyword filters run.
		boolean rangeOrSet = false;
		StringTokenizer st = new StringTokenizer( value, "," );
		while ( st.hasMoreTokens() )
		{
			String range = st.nextToken().trim();
			if ( "odd".equalsIgnoreCase( range ) )
			{
				continue;
			}
			if ( "even".equalsIgnoreCase( range ) )
			{
				continue;
			}
			if ( "skiplast".equalsIgnoreCase( range ) )
			{
				continue;
			}
			if ( "last".equalsIgnoreCase( range ) )
			{
				continue;
			}
			int pageFrom = 0;
			int pageTo = 0;
			int hyphen = -1;
			// Requires the hyphen after the first character, so "-3" falls through to the
			// single-page branch, where it parses to a negative index and is reported as invalid.
			if ( ( hyphen = range.indexOf( '-' ) ) > 0 )
			{
				try
				{
					String rangeFrom = range.substring( 0, hyphen );
					String rangeTo = range.substring( hyphen + 1 );
					// The start becomes 0-based and the end stays 1-based, serving as an exclusive
					// bound. For example, "2-4" marks indices 1 through 3, and an end past total
					// is cut off by the loop.
					pageFrom = Integer.parseInt( rangeFrom ) - 1;
					pageTo = Integer.parseInt( rangeTo );
					if ( pageFrom < 0 )
					{
						System.out.println( "ERROR: Invalid scope directive defined: " + range );
						continue;
					}
					for ( int i = pageFrom; ( i < total ) && ( i < pageTo ); i++ )
					{
						scope[i] = true;
					}
					rangeOrSet = true;
				}
				catch ( NumberFormatException e )
				{
					System.out.println( "ERROR: Invalid scope directive defined: " + range );
					continue;
				}
			}
			else if ( range.endsWith( "+" ) )
			{
				try
				{
					// "3+" marks index 2 through the last page.
					pageFrom = Integer.parseInt( range.substring( 0, range.length() - 1 ) ) - 1;
					if ( pageFrom < 0 )
					{
						System.out.println( "ERROR: Invalid scope directive defined: " + range );
						continue;
					}
					for ( int i = pageFrom; i < total; i++ )
					{
						scope[i] = true;
					}
					rangeOrSet = true;
				}
				catch ( NumberFormatException e )
				{
					System.out.println( "ERROR: Invalid scope directive defined: " + range );
					continue;
				}
			}
			else
			{
				try
				{
					pageFrom = Integer.parseInt( range ) - 1;
					if ( pageFrom < 0 )
					{
						System.out.println( "ERROR: Invalid scope directive defined: " + range );
						continue;
					}
					// A single page past the end stops parsing at once and returns the mask built
					// so far. The all-pages fallback and the keyword pass are skipped.
					if ( pageFrom < scope.length )
					{
						scope[pageFrom] = true;
						rangeOrSet = true;
					}
					else
					{
						System.out.println( "ERROR: invalid scope: pageFrom=" + pageFrom + " >= total="
						        + scope.length );
						return scope;
					}
				}
				catch ( NumberFormatException e )
				{
					System.out.println( "ERROR: Invalid scope directive defined: " + range );
				}
			}
		}
		// For example, "even" alone reaches here with nothing marked, so every page is selected
		// before the even filter clears some.
		if ( !rangeOrSet )
		{
			for ( int i = 0; i < total; i++ )
			{
				scope[i] = true;
			}
		}
		st = new StringTokenizer( value, "," );
		while ( st.hasMoreTokens() )
		{
			String range = st.nextToken().trim();
			if ( "odd".equalsIgnoreCase( range ) )
			{
				for ( int i = 0; i < total; i++ )
				{
					// "odd" keeps odd page numbers, which are even indices, so odd indices are
					// cleared.
					if ( ( i % 2 ) != 0 )
					{
						scope[i] = false;
					}
				}
			}
			if ( "even".equalsIgnoreCase( range ) )
			{
				for ( int i = 0; i < total; i++ )
				{
					if ( ( i % 2 ) == 0 )
					{
						scope[i] = false;
					}
				}
			}
			if ( "last".equalsIgnoreCase( range ) )
			{
				// Keeps only the final page.
				for ( int i = 0; i < ( total - 1 ); i++ )
				{
					scope[i] = false;
				}
			}
			if ( "skiplast".equalsIgnoreCase( range ) )
			{
				// Drops only the final page.
				scope[total - 1] = false;
			}
		}
		return scope;
	}
}
