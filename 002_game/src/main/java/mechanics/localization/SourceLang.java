/*
 * Languages that text can be written in, each with an array index and a name; OTHER has index -1
 * and no name.
 */
package mechanics.localization;

public enum SourceLang
{
	ENGLISH(0, "english"), //$NON-NLS-1$
	NYNORSK(1, "nynorsk"), //$NON-NLS-1$
	
	OTHER(-1, null);
	
	
	public final int langIndex;
	public final String langName;
	
	
	private SourceLang(int index, String name)
	{
		this.langIndex = index;
		this.langName = name;
	}
}
