package mechanics;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import owg.shallowserializer.Parser;
import owg.shallowserializer.ShallowSerializer;

import util.Calc;
import util.OwgEnum;
import util.Pair;

/**
 * Describes a playable episode read from a config text file inside a folder under res/episodes.
 * Loading walks the folders recursively, reads each config with the shared serializer, keeps only
 * valid entries and sorts them by order. The static block makes PonyData parse and print by its
 * name. createSaveState turns an episode into a new SaveState with its global keys and counters.
 */
public class Episode
{
	/**
	 * A single shared serializer whose charset is reset before each file is read.
	 */
	public static ShallowSerializer<Episode>	SERIALIZER	= new ShallowSerializer<>(Episode.class);

	static
	{
		ShallowSerializer.registerInternalParser(PonyData.class, new Parser<PonyData>() {
			@Override
			public PonyData parse(Class<PonyData> type, String value, PonyData ref) throws IllegalArgumentException
			{
				// The text is trimmed and looked up by name.
				return OwgEnum.valueOf(type, value.trim());
			}
		});
		ShallowSerializer.registerInternalSerializer(PonyData.class, new ShallowSerializer.ToString<PonyData>() {
			@Override
			public String toString(PonyData pony)
			{
				return pony.getName();
			}
		});
	}

	public static ArrayList<Episode> loadEpisodes()
	{
		ArrayList<Episode> r = new ArrayList<Episode>();
		File dir = new File("res/episodes");
		// If there is no episodes directory, an empty list is returned.
		if (!dir.exists() || !dir.isDirectory()) return r;
		loadEpisodes(r, dir);
		Collections.sort(r, new Comparator<Episode>() {
			@Override
			public int compare(Episode o1, Episode o2)
			{
				// Ascending order; for example, orders 1 and 3 give -2, so 1 comes first.
				return o1.order - o2.order;
			}
		});
		return r;
	}

	private static void loadEpisodes(ArrayList<Episode> r, File dir)
	{
		// A folder with no config text file is searched recursively, so episodes can sit at any
		// depth.
		for (File subDir : dir.listFiles())
		{
			if (!subDir.isDirectory()) continue;
			Pair<File, String> f = Calc.findTextFile(subDir, "config");
			if (f.a == null)
			{
				loadEpisodes(r, subDir);
			}
			else
			{
				// Each file is read with the charset that findTextFile reported for it.
				SERIALIZER.setCharset(Charset.forName(f.b));
				Episode ep = SERIALIZER.read(f.a);
				ep.folder = subDir;
				// Invalid episodes have already logged their warnings in validate and are left
				// out.
				if (ep.validate()) r.add(ep);
			}
		}
	}

	/**
	 * Transient, so the serializer skips it; loadEpisodes sets it after reading.
	 */
	public transient File	folder;
	public int	order;

	/**
	 * Empty arrays are the defaults when the config omits the key and counter lists.
	 */
	public String[] requirements = util.Calc.EMPTY_STR;

	public String title = null;
	public String description = null;

	public String map = null;
	public String checkpoint = null;
	public PonyData player = PonyData.SULPHUR;

	public String loadTexture = null;
	public String[] keys = util.Calc.EMPTY_STR;
	public String[] counters = util.Calc.EMPTY_STR;

	private boolean validate()
	{
		boolean fail = false;
		// Each missing field sets fail and logs its own warning; present fields log nothing, and all
		// problems show up at once.
		if (title == null) { fail = true; System.err.println("Warning: No title for " + folder); }
		if (description == null) { fail = true; System.err.println("Warning: No description for " + folder); }
		if (map == null) { fail = true; System.err.println("Warning: No map for " + folder); }
		if (checkpoint == null) { fail = true; System.err.println("Warning: No checkpoint for " + folder); }
		return !fail;
	}

	public SaveState createSaveState()
	{
		GlobalKeys.GlobalKeysState g = new GlobalKeys.GlobalKeysState(keys, counters);
		// The save is stamped with the current time and named after the episode folder.
		return new SaveState(false, title, new Date().getTime(), folder.getName(), player, loadTexture, title, map, checkpoint, g);
	}
}
