/*
 * Reads and writes the web dictionary list as XML item elements and caches the enabled entries for
 * lookup by position. readEntries parses the saved file when it exists, then overlays sources from
 * the bundled raw resource by matching shortcut characters; without the file it parses the
 * resource alone. loadEnabledNames fills two static lists with shared indexes, names and entries,
 * which getEntry reads, so it must run before getEntry returns anything; clearCache makes the next
 * load reread. writeEntries writes entries back, leaving out attributes that hold their defaults.
 */
package com.dorrorio;

import android.content.Context;

import com.dorvaren.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.dict.AppUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DictionaryLoader {

	static   List<String> enabledNames = null;
	private static   List<DictionaryEntry> enabledEntries = null;
	/**
	 * Index in the enabled lists of the last enabled entry with shortcut 'n'; a load with no such
	 * entry leaves the previous value.
	 */
	public static int defaultIndex = 0;
	
	/** Parses the whole stream and closes it, whether or not parsing succeeds. */
	private static Document parseDocument(InputStream is) throws IOException, ParserConfigurationException, SAXException
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		}
		finally
		{
			is.close();
		}
	}
	/**
	 * Each resource item with a non-empty short attribute gives its src, as user source, to the
	 * first entry with that shortcut; the break means later entries with the same shortcut get
	 * nothing.
	 */
	private void applyShortcutSources(InputStream is, List<DictionaryEntry> entries) throws IOException, ParserConfigurationException, SAXException
	{
		Document doc = parseDocument(is);
		doc.getDocumentElement().normalize();
		
		NodeList nList = doc.getElementsByTagName("item");
		
		for (int temp = 0; temp < nList.getLength(); temp++) {

		    Node nNode = nList.item(temp);
		        
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				
				try
				{
					Element eElement = (Element) nNode;
					String shortKey = eElement.getAttribute("short");
					if(shortKey != null && shortKey.length() >0)
					{
						char ch = shortKey.charAt(0);
						for(DictionaryEntry de : entries)
						{
							if(de.shortcut == ch)
							{
								String src = eElement.getAttribute("src");
								if(src != null && src.length() >0)
									de.setUserSrc(src);
								break;
							}
						}
					}
				}catch(Exception ee)
				{
					
				}
			}
		}
	}
	static void clearCache()
	{
		enabledNames = null;
		enabledEntries = null;
	}
	private String escapeXml(String txt)
	{
		// Escapes '&' unless it already starts one of the five named entities. For example, "a&b"
		// becomes "a&amp;b" and "&lt;" stays as it is. '&' goes first so the ampersands added by
		// the later replacements are not escaped again.
		String reg = "&(?!(lt|gt|amp|apos|quot);)";
		return txt.replaceAll(reg, "&amp;")
				.replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;")
				.replaceAll("'", "&apos;")
				.replaceAll("\"", "&quot;");
	}
	private InputStream openDefaultStream(Context ctx)
	{
		return ctx.getResources().openRawResource(R.raw.web_dictionary_en);
	}
	static List<String> loadEnabledNames(Context ctx)
	{
		if(enabledNames != null)
			return enabledNames;
		enabledNames = new ArrayList<>();
		enabledEntries = new ArrayList<>();
		List<DictionaryEntry> entries;
		File  file = new File(AppUtils.getWebdictDir(ctx, false) , "web_dictionary.xml");
		DictionaryLoader loader = new DictionaryLoader();
		entries = loader.readEntries(ctx, file);
		// On a read failure the half-built cache is dropped and a fresh empty list returned, so
		// the next call tries again.
		if(entries == null)
		{
			clearCache();
			return new ArrayList<>();
		}
		for(DictionaryEntry entry : entries)
		{
			if(entry.enabled)
			{
				enabledNames.add(entry.word);
				enabledEntries.add(entry);
		    		// With two enabled entries where the second has shortcut 'n', defaultIndex
		    		// becomes 2 - 1 = 1.
		    		if (entry.shortcut == 'n') {
					defaultIndex =  enabledEntries.size() -  1;
				}
			}
		}
		return enabledNames;
	}
	/**
	 * Clamps the selection into range: negative gives the first entry, too large the last, e.g. 5
	 * with three entries gives index 2; null when nothing is loaded or the list is empty.
	 */
	static DictionaryEntry getEntry(int selection)
	{
		DictionaryEntry item = null;
		if(enabledEntries != null && enabledEntries.size() > 0)
		{
			if(selection < 0)
				item = enabledEntries.get(0);
			else{
				if (selection < enabledEntries.size()){
					item = enabledEntries.get(selection);
				}
				else{
					item = enabledEntries.get(enabledEntries.size() - 1);
				}
			}
		}
		return item;
	}
	/**
	 * Builds one entry per item element. In the bundled resource a src becomes the user source; in
	 * the saved file it goes through setDefaultSource.
	 */
	private void parseEntries(InputStream is, List<DictionaryEntry>entries , boolean defaultFile) throws IOException, ParserConfigurationException, SAXException
	{
		Document doc = parseDocument(is);
		doc.getDocumentElement().normalize();
		
		NodeList nList = doc.getElementsByTagName("item");
		
		for (int temp = 0; temp < nList.getLength(); temp++) {

		    Node nNode = nList.item(temp);
		        
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				
				try
				{
					Element eElement = (Element) nNode;
					// DOM getAttribute returns an empty string for a missing attribute, hence the
					// length checks; an item without a name gets an empty word.
					String name = eElement.getAttribute("name");
					DictionaryEntry entry = new DictionaryEntry(name);
					
					
					String shortcut = eElement.getAttribute("short");
					if(shortcut !=null && shortcut.length() > 0)
					{
						entry.shortcut = shortcut.charAt(0);
					}
					String enable = eElement.getAttribute("enable");
					if(enable != null && enable.length() > 0)
					{
						// Any value starting with 't' enables; anything else, such as "false",
						// disables; an absent attribute keeps the default true.
						entry.enabled = enable.charAt(0) == 't';
					}
					String shift = eElement.getAttribute("shift");
					if(shift != null && shift.length() > 0)
					{
						try
						{
							entry.shift = Integer.valueOf(shift);
						}catch(Exception ee)
						{
							
						}
					}
					String explanation = eElement.getAttribute("explain");
					if(explanation != null && explanation.length() > 0)
					{
						entry.explanation = explanation;
					}
					String src = eElement.getAttribute("src");
					if(src != null && src.length() > 0)
					{
						if(defaultFile)
							entry.setUserSrc(src);
						else
							entry.setDefaultSource(src);
					}

					entries.add(entry);
				}catch(Exception ee)
				{
					
				}
			}
		}
	}
	
	/**
	 * Returns null when opening or parsing fails, which loadEnabledNames treats as failure, and an
	 * empty list when no stream is available.
	 */
	List<DictionaryEntry> readEntries(Context ctx , File webdict)
	{
		try
		{
			List<DictionaryEntry> entries = new ArrayList<>();
			InputStream is;
			boolean defaultFile = false;
			if(webdict != null && webdict.exists()) {
				is = new FileInputStream(webdict);
			}
			else
			{
				is = openDefaultStream(ctx);
				defaultFile = true;
			}
			if(is == null)
				return entries;
			parseEntries(is , entries , defaultFile);
			if(!defaultFile)
			{
				applyShortcutSources(openDefaultStream(ctx) , entries);
			}
			return entries;
		}catch(Exception ee)
		{
		}
		return null;
	}
	/**
	 * Overwrites the file with one item per entry: shortcut only when not the default 'Z', enable
	 * only when false, shift only when positive, and src only from the default source. Entries
	 * whose src came only from the resource are written without one, and applyShortcutSources can
	 * restore it by shortcut on the next read. IO errors are printed, not thrown.
	 */
	void writeEntries(File webdict , List<DictionaryEntry> entries)
	{
		try {
			webdict.createNewFile();
			FileOutputStream os = new FileOutputStream(webdict);
			try {
			String head = "<?xml version=\"1.0\"?>\n<list>\n";
			os.write(head.getBytes());
			for(DictionaryEntry de:entries)
			{
				String record = "  <item name=\"" + escapeXml(de.word) + "\"";
				if(de.shortcut != 'Z')
					record += " short=\"" + de.shortcut + "\"";
				if(!de.enabled)
					record += " enable=\"false\"";
				if(de.shift > 0)
				{
					record += " shift=\"" + de.shift + "\"";
				}
				String explanation = de.explanation;
				if(explanation != null && explanation.length() > 0)
				{
					record += " explain=\"" + escapeXml(de.explanation) + "\"";
				}
				if(de.getDefaultSource() != null && de.getDefaultSource().length() > 0)
				{
					record += "\n\t src=\"" + escapeXml(de.getDefaultSource()) + "\"";
				}
				record+="/>\n";
				os.write(record.getBytes());
			}
			String end = "</list>\n<!-- < &lt; > &gt; & &amp; ' &apos; \" &quot;-->\n";
			os.write(end.getBytes());
			os.flush();
			} finally {
				os.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
