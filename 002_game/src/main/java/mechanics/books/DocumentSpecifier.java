/*
 * Pairs a book key with a page key as a value object whose equality and hash cover both keys,
 * either of which may be null, so two specifiers naming the same page compare equal and can serve
 * as map or set keys; the static serializer is built from this class.
 */
package mechanics.books;

import owg.shallowserializer.ShallowSerializer;

/**
 * Basically a book:page pair.
 */
public class DocumentSpecifier {
	public static final ShallowSerializer<DocumentSpecifier> SERIALIZER = new ShallowSerializer<>(DocumentSpecifier.class);

	public String bookKey = null;
	public String pageKey = null;

	public DocumentSpecifier() {
	}

	public DocumentSpecifier(String bookKey, String pageKey) {
		this.bookKey = bookKey;
		this.pageKey = pageKey;
	}

	/**
	 * Uses the usual 31-based combination with a null key contributing 0, which keeps it
	 * consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bookKey == null) ? 0 : bookKey.hashCode());
		result = prime * result + ((pageKey == null) ? 0 : pageKey.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		DocumentSpecifier other = (DocumentSpecifier) obj;
		if (bookKey == null) {
			if (other.bookKey != null) {
				return false;
			}
		} else if (!bookKey.equals(other.bookKey)) {
			return false;
		}
		if (pageKey == null) {
			if (other.pageKey != null) {
				return false;
			}
		} else if (!pageKey.equals(other.pageKey)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Null keys print as "null", so book "a" with no page gives "a:null".
		return bookKey + ":" + pageKey;
	}
}
