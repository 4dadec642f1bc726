/*
 * Holds a loaded book's folder, name, logic, source language, display flags and ordered pages, all
 * fixed at construction. The package-private constructor limits creation to mechanics.books.
 */
package mechanics.books;

import java.io.File;

import mechanics.localization.SourceLang;

public class Book {
	final File folder;
	final String name;
	public final boolean hideMissingPages;
	public final boolean generatePreviews;

	final BookLogic bookLogic;
	final SourceLang sourceLang;

	final Page[] pages;

	Book(File folder, String name, BookLogic bookLogic, SourceLang sourceLang, boolean hideMissingPages,
			boolean generatePreviews, Page[] pages) {
		this.folder = folder;
		this.name = name;
		this.bookLogic = bookLogic;
		this.sourceLang = sourceLang;
		this.hideMissingPages = hideMissingPages;
		this.generatePreviews = generatePreviews;
		this.pages = pages;
	}

	public String getName() {
		return name;
	}

	public int size() {
		return pages.length;
	}

	public Page getPage(int index) {
		return pages[index];
	}

	/**
	 * Linear search comparing each page's key, returning the first match or null when none
	 * matches; a null key throws NullPointerException once there is at least one page.
	 */
	public Page getPage(String key) {
		for (int i = 0; i < size(); i++) {
			Page p = getPage(i);
			if (key.equals(p.getKey()))
				return p;
		}
		return null;
	}

	public BookLogic getBookLogic() {
		return bookLogic;
	}

	public SourceLang getSourceLang() {
		return sourceLang;
	}

	public File getFolder() {
		return folder;
	}

	@Override
	public String toString() {
		return getName();
	}

}
