/*
 * Renders an XML document through the bundled DistributionInfo.xsl stylesheet and passes it a
 * language chosen by whether a localization file exists for the requested locale. Both
 * constructors wrap the input in LyingInputReader, which adds a namespace declaration to the first
 * tag containing DistributionInfo before the XSLT sees it. When neither localization file nor the
 * stylesheet can be found, the input is copied unchanged. parseXML closes the reader and the
 * writer on every path, so each instance serves one transformation.
 */
package com.dorroren.engine;

import com.dorroren.io.SStreamer;
import com.dorroren.io.StreamUtils;
import com.dorroren.utils.ErrorHandle;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XMLParser implements Closeable {

	private static final MNLogger logger = MNLoggerImpl.getMNLogger(XMLParser.class);
	
	private static final String XLIFF_SUFFIX = ".xlf";
	private static final String LOCATION_PREFIX_LOCALIZATION = "/messages/prop_";
	private static final String LOCATION_DISTRIBUTION_INFO_XSL = "/messages/DistributionInfo.xsl";
	private static final String XSL_PARAM_PASSED_LANG = "lang";
	
	
	
	private final Reader in;
	private final Writer out;
	
	@Override
	public void close() {
		StreamUtils.close(in);
		StreamUtils.close(out);
	}

	public XMLParser(Reader in, Writer out) {
		this.in = new LyingInputReader(in);
		this.out = out;
	}
	
	/**
	 * An unsupported charset is caught and leaves the matching field null instead of throwing.
	 */
	public XMLParser(InputStream is, OutputStream os, String charset) {
		Reader r = null;
		Writer w = null;
		
		try
		{
			r = new InputStreamReader(is, charset);
			r = new LyingInputReader(r);
		}
		catch(UnsupportedEncodingException e)
		{
			r = null;
		}
		this.in = r;
		
		try
		{
			w = new OutputStreamWriter(os, charset);
		}
		catch(UnsupportedEncodingException e)
		{
			w = null;
		}
		
		this.out = w;
	}

	public void parseXML(String locale) {
		String localeString = locale;
		String resource = LOCATION_PREFIX_LOCALIZATION + localeString + XLIFF_SUFFIX;
		// The XLIFF file is only checked for existence and closed unread; it decides the lang
		// parameter, so locale fr with no prop_fr.xlf sends en.
		InputStream is = XMLParser.class.getResourceAsStream(resource);
		if (is == null) {
			logger.debug("Not a valid file: " + resource + " - fall back to en copy");
			localeString = "en";
			resource = LOCATION_PREFIX_LOCALIZATION + localeString + XLIFF_SUFFIX;
			is = XMLParser.class.getResourceAsStream(resource);
		}
		if (is != null) {
			StreamUtils.close(is); // Close the inner inputStream, no need to hold it inside 
			resource = LOCATION_DISTRIBUTION_INFO_XSL;
			is = XMLParser.class.getResourceAsStream(resource);
		}

		// Reached when no localization file exists or the stylesheet is missing; the reader is
		// then copied verbatim.
		if (is == null) {
			logger.warn("Couldn't find XSL file - fall back to untranslated copy");
			try {
				new SStreamer().copy(in, out);
			} catch (IOException e) {
				ErrorHandle.reportError("XSLT", e);
			} finally {
				StreamUtils.close(in);
				StreamUtils.close(out);
			}
			return;
		}
		
		try {
			Source xmlSource = new StreamSource(in);
			Source xsltSource = new StreamSource(is);
			TransformerFactory transFact = TransformerFactory.newInstance();
			try {
				// block external DTDs and entities in the processed documents
				transFact.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			} catch (IllegalArgumentException e) {
				logger.debug("TransformerFactory does not support restricting external DTD access");
			}
			transFact.setURIResolver(new ResourceResolver());
			Transformer trans = transFact.newTransformer(xsltSource);
			trans.setParameter(XSL_PARAM_PASSED_LANG,localeString);
			Result result = new StreamResult(out);
			trans.transform(xmlSource, result);

		} catch (TransformerException e) {

			ErrorHandle.reportError("TransformXML", e);

		} finally {

			StreamUtils.close(is);
			// This releases the reader and writer, so the instance cannot be used for another
			// parse.
			close();
		}
	}

	public static class ResourceResolver implements URIResolver {

		private static final String XSL_RESOLVE_RESOURCE_PREFIX = "resource://";
		
		@Override
		public Source resolve(String href, String base)
				throws TransformerException {
			if(!href.startsWith(XSL_RESOLVE_RESOURCE_PREFIX)) // offset will be 11
			{
				//we don't know this URL
				return null;
			}
			
			try
			{
				String resource = href.substring(XSL_RESOLVE_RESOURCE_PREFIX.length());
				ClassLoader loader = getClass().getClassLoader();
				InputStream is = loader.getResourceAsStream(resource);
				return new StreamSource(is, resource);
			}
			catch(Exception ex)
			{
				throw new TransformerException(ex);
			}
		}
	}
	
	public static void main(String[] args) throws IOException
	{
		// Prints a file as it reads through LyingInputReader, which shows the injected
		// declaration.
		File file = new File(args.length > 0 ? args[0] : "c:\\properties.xml");
		Reader r = new FileReader(file);
		r = new LyingInputReader(r);
		
		System.out.println(StreamUtils.readCompleteReader(r));
	}
	
	// injects the missing namespace declaration into the DistributionInfo element
	public static class LyingInputReader extends FilterReader
	{

		public LyingInputReader(Reader in) {
			super(in);
		}

		/**
		 * insideXML holds between a '<' and the next '>', and insideDistributionInfo latches once
		 * the search word matches; pos[0] is the match position in SEARCH and pos[1] the next
		 * CORRECTION byte to emit.
		 */
		private boolean insideXML = false;
		private boolean insideDistributionInfo = false;
		private boolean alreadyDidIt = false;
		
		private static final byte[] SEARCH = "DistributionInfo".getBytes();
		private int pos[] = new int[2];
		
		private static final byte[] CORRECTION = " xmlns:ns=\"http://schemas.groupwise.com\"".getBytes();

		private int nextCharFromStream() throws IOException
		{
			return super.read();
		}
		
		private int clever() throws IOException
		{
			//emit the correction ahead of the remaining element content when we need to
			int c = -2;
			
			// After the match, each call emits one CORRECTION byte; once they are all sent, the
			// rest of that tag is discarded up to '>', which is returned. An a="b" attribute after
			// DistributionInfo is dropped and replaced by the CORRECTION text.
			if(insideDistributionInfo)
			{
				if(alreadyDidIt == false)
				{
					if(pos[1] < CORRECTION.length)
					{
						//send from the correction
						int ch = CORRECTION[pos[1]];
						pos[1]++;
						return ch;
					}
					//else CORRECTION has been completely emitted, skip ahead to the closing '>'
					do
					{
						c = nextCharFromStream();
					}
					while(c != -1 && c != '>');
				}
				
				// insideDistributionInfo stays set, so each later call resets pos[0] and the word
				// cannot match in full again; only the first occurrence is rewritten.
				alreadyDidIt = true;
				
				//reset the pos
				pos[0] = 0;
				pos[1] = 0;
			}
			
			//only fetch a new char if we haven't yet
			if(c == -2)
			{
				c = nextCharFromStream();
			}
			
			if(c == '<')
			{
				insideXML = true;
			}
			
			if(c == '>')
			{
				insideXML = false;
			}
			
			// Spaces and tabs leave the match position alone and any other mismatch restarts it,
			// so the word is found anywhere inside a tag, closing tags included.
			if(insideXML)
			{
				//only search if we are actually inside xml
				if(c != ' ' && c != '\t')
				{
					if(c == SEARCH[pos[0]])
					{
						//increment our position
						pos[0]++;
						if(pos[0] == SEARCH.length)
						{
							insideDistributionInfo = true;
						}
					}
					else
					{
						//reset our position
						pos[0] = 0;
					}
				}
			}
			return c;
		}
		
		@Override
		public int read() throws IOException {
			return clever();
		}

		@Override
		public int read(char[] cbuf) throws IOException {
			return read(cbuf, 0, cbuf.length);
		}

		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {
			
			//reads one char at a time, no optimization
			int c = read();
			if(c == -1)
			{
				return -1;
			}
			
			cbuf[off] = (char)c;
			
			int i = 1;
			try
			{
			for(; i < len; i++)
			{
				c = read();
				if(c == -1)
				{
					//we aren't done but we have to return
					return i;
				}
				
				cbuf[off + i] = (char)c;
			}
			}
			catch(IOException ee)
			{
				return i;
			}
			
			//and we are done
			return i;
		}

		@Override
		public void close() throws IOException {
			super.close();
		}
	}
}
