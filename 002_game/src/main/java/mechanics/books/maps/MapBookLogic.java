package mechanics.books.maps;

import game.Player;
import game.environment.World;

import main.GameStateManager;
import main.Scene;

import mechanics.MapData;
import mechanics.books.Book;
import mechanics.books.BookLogic;
import mechanics.books.Page;

/**
 * A <code>BookLogic</code> which opens the book on the map page whose region
 * contains the {@link Player}, preferring regions with a higher
 * {@link MapRegionData#priority}.
 */
public class MapBookLogic extends BookLogic
{
	public static final String MAP_BOOK = "MapBook";
	
	@Override
	public int getFrontPageIndex (Book book)
	{
		// Outside a running, initialised scene there is no player position to match against.
		if (!GameStateManager.containsClass(Scene.class) || !Scene.me.isInitd())
			return super.getFrontPageIndex(book);
		MapData currentMapData = World.me.getCurrentMapData();
		float maxPriority = Float.NEGATIVE_INFINITY;
		int bestPage = -1;
		for (int i = 0; i < book.size(); i++)
		{
			if (!hasPage(book, i))
				continue;
			Page page = book.getPage(i);
			if (page.getPageRenderer() instanceof MapPageRenderer)
			{
				MapPageAux aux = MapPageAux.getMapPageAux(book, page);
				for (int j = 0; j < aux.getNumRegions(); j++)
				{
					float priority = aux.getRegionData(j).priority;
					// Ties are not skipped, so among equal priorities the last matching region in
					// page order wins.
					if (priority < maxPriority)
						continue;
					if (!aux.getHeader().mapDataName.equals(currentMapData.name))
						continue;
					if (!aux.getRegionLogic(j).isInRegion(Player.me.getSectionMask(), Player.me.getPosition()))
						continue;
					bestPage = i;
					maxPriority = priority;
				}
			}
			// Only set on the first owned page that held no match so far; any later region match
			// overrides it.
			if (bestPage == -1)
				bestPage = i; // Fall back to the first page the player has
		}
		// Reached only when the player owns none of the pages.
		if (bestPage == -1)
			return 0; // If no page is available, just use the first page
		return bestPage;
	}
}
