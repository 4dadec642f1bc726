/*
 * Loads the map data file named by a page's aux property and caches the result per Page in a
 * static map, so each page's file is read at most once until forceReload clears the cache. One
 * reader is consumed in sequence: a header record first, then exactly header.regions region
 * records, each read stopped by the terminator line. Each region gets a MapRegionLogic built by
 * reflection from its logicClass, and contains asks those logics whether a section mask and
 * position fall in any region.
 */
package mechanics.books.maps;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;

import mechanics.SectionMask;
import mechanics.books.Book;
import mechanics.books.Page;

import owg.shallowserializer.DeserializerState;
import owg.shallowserializer.TerminationCondition;

import util.Calc;
import util.V3D;

public class MapPageAux
{
	/**
	 * Ends each serializer read at a line starting with '~', which separates the header and region
	 * records in the file; an empty line never ends a read.
	 */
	public static TerminationCondition<Object> SERIALIZER_TERMINATOR = new TerminationCondition<Object>()
	{		
		@Override
		public boolean terminate (DeserializerState<? extends Object> state)
		{
			// ~ = 0x7E = 126
			if (state.getLine().length() > 0 && state.getLine().charAt(0) == '~')
				return true;
			return false;
		}
	};
	private static HashMap<Page, MapPageAux> pageDatas = new HashMap<Page, MapPageAux>();

	/**
	 * Drops every cached entry so the next getMapPageAux reads the file again; MapPageAux objects
	 * already held by callers keep their old data.
	 */
	public static void forceReload ()
	{
		pageDatas.clear();
	}
	
	public static MapPageAux getMapPageAux (Book forBook, Page forPage)
	{
		MapPageAux data = pageDatas.get(forPage);
		if (data == null)
		{
			// A page with a null or empty aux has no file to read, so this throws before anything
			// is cached, and it throws again on every later call for that page.
			if (forPage.getAux() == null || forPage.getAux().isEmpty())
				throw new RuntimeException("Cannot create MapPageAux for " + forPage + " because it did not specify a map page data file name in its aux property (aux=" + forPage.getAux() + ")!");
			try
			{
				data = new MapPageAux(forBook, forPage);
			}
			catch (IOException err)
			{
				// Nothing is cached on failure, so a later call tries the read again.
				throw new RuntimeException("Failed to read map page data file \"" + forPage.getAux() + "\" for " + forPage, err);
			}
			pageDatas.put(forPage, data);
		}
		return data;
	}
	
	public final File file;
	public final Page page;
	
	private MapPageHeader header;
	private MapRegionData[] regionDatas;
	private MapRegionLogic[] regionLogics;
	
	public MapPageAux (Book book, Page page) throws IOException
	{
		// The file name in aux is resolved relative to the book's folder.
		file = new File(book.getFolder(), page.getAux());
		this.page = page;
		
		FileReader in = null;
		
		try
		{
			StringBuilder warnings = new StringBuilder();
			in = new FileReader(file);
			
			header = new MapPageHeader(this);
			// The header has to be read first because its regions count sizes both arrays;
			// validate replaces a missing mapDataName with an empty string, so later equals calls
			// on it do not meet null.
			MapPageHeader.SERIALIZER.read(in, header, SERIALIZER_TERMINATOR);
			header.validate(warnings);
			
			regionDatas = new MapRegionData[header.regions];
			regionLogics = new MapRegionLogic[header.regions];
			for (int i = 0; i < header.regions; i++)
			{
				regionDatas[i] = new MapRegionData(this, i);
				MapRegionData.SERIALIZER.read(in, regionDatas[i], SERIALIZER_TERMINATOR);
				regionDatas[i].validate(warnings);
				
				try
				{
					// logicClass has to name a MapRegionLogic subclass with a public constructor
					// taking MapRegionData; if loading, casting, lookup or construction throws,
					// the region falls back to DefaultMapRegionLogic, so its slot still gets a
					// logic object.
					Class<? extends MapRegionLogic> logicType = Class.forName(regionDatas[i].logicClass).asSubclass(MapRegionLogic.class);
					Constructor<? extends MapRegionLogic> logicConstructor = logicType.getConstructor(MapRegionData.class);
					regionLogics[i] = logicConstructor.newInstance(regionDatas[i]);
				}
				catch (Exception err)
				{
					System.err.println("Warning: Failed to produce MapRegionLogic for " + regionDatas[i] + ":");
					err.printStackTrace();
					regionLogics[i] = new DefaultMapRegionLogic(regionDatas[i]);
				}
			}
			// One more read after the last region checks that the file is used up; leftover text
			// only prints a warning and the loaded data is kept.
			int eof = in.read();
			if (eof != -1)
				System.err.println("Warning: Did not reach end of file \"" + file + "\" before reading terminated (eof=" + eof + ")");
			// Messages from every validate call are collected first and printed together.
			if (warnings.length() > 0)
				System.err.println(warnings);
		}
		finally
		{
			// Runs even when reading throws; in is still null if the FileReader could not be
			// opened.
			Calc.forceClose(in);
		}
	}
	
	@Override
	public String toString ()
	{
		return getClass().getSimpleName() + "(" + file + ")";
	}
	
	public int getNumRegions ()
	{
		return regionDatas.length;
	}
	
	public MapRegionData getRegionData (int i)
	{
		return regionDatas[i];
	}
	
	public MapRegionLogic getRegionLogic (int i)
	{
		return regionLogics[i];
	}
	
	public MapPageHeader getHeader ()
	{
		return header;
	}
	
	/**
	 * Returns true at the first region that claims the point; a page with zero regions returns
	 * false.
	 */
	public boolean contains (SectionMask sectionMask, V3D position)
	{
		for (int i = 0; i < getNumRegions(); i++)
		{
			MapRegionLogic logic = getRegionLogic(i);
			if (logic.isInRegion(sectionMask, position))
				return true;
		}
		return false;
	}
}
