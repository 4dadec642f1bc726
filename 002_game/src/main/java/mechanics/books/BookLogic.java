/*
 * Decides which pages of a book can be opened and whether a page counts as read, from page keys
 * looked up in GlobalKeys; the front and default page indices build on hasPage.
 */
package mechanics.books;

import java.util.HashMap;

import mechanics.GlobalKeys;

import util.Calc;

public class BookLogic {
	private static HashMap<Class<? extends BookLogic>,BookLogic> instances=new HashMap<Class<? extends BookLogic>,BookLogic>();
	
	/**
	 * Returns the instance cached for type if the map holds one, otherwise a new one from its
	 * no-args constructor.
	 */
	public static BookLogic instance(Class<? extends BookLogic> type) throws InstantiationException, IllegalAccessException {
		BookLogic logic=instances.get(type);
		if (logic==null) {
			logic=type.newInstance();
		}
		return logic;
	}
	
	public static BookLogic instance() {
		BookLogic logic=instances.get(BookLogic.class);
		if (logic==null) logic=new BookLogic();
		return logic;
	}
	
	public final boolean hasPage(Book book, int page) {
		return hasPage(book, page, null);
	}

	/**
	 * A keyless page is always available; with a state given, only its "Global Keys" set is
	 * checked. Out-of-range indices log a stack trace and return false.
	 */
	public boolean hasPage(Book book, int page, GlobalKeys.GlobalKeysState state) {
		if (page<0||page>=book.size()) {
			new Throwable("Warning: page out of bounds: "+page+"/"+book.size()).printStackTrace();
		} else {
			Page p=book.getPage(page);
			String pKey=p.getKey();
			if (pKey==null) {
				return true;
			}
			if (state==null) {
				return GlobalKeys.hasKey(pKey);
			} else {
				String[] defaultKeyset=state.keySetStrings.get("Global Keys");
				if (defaultKeyset!=null&&Calc.contains(defaultKeyset, pKey)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean isPageRead(Book book, int page) {
		if (page<0||page>=book.size()) {
			new Throwable("Warning: page out of bounds: "+page+"/"+book.size()).printStackTrace();
		} else {
			Page p=book.getPage(page);
			String pKey=p.getKey();
			// A keyless page is tracked by the book name in the "ReadBooks" set.
			return GlobalKeys.hasKey("ReadBooks", pKey==null?book.getName():pKey);
		}
		return false;
	}

	public int getFrontPageIndex(Book book) {
		// First available page, or 0 when none is.
		for (int i=0; i<book.size(); i++) {
			if (hasPage(book, i)) {
				return i;
			}
		}
		return 0;
	}

	public int getDefaultPageIndex(Book book) {
		return getFrontPageIndex(book);
	}
}
