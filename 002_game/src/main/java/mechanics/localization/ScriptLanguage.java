/*
 * Looks up text for one map script by prefixing its keys with "map.script.". text asks the lexicon
 * of the script's source language, and biText pairs that result with the lexicon at index 1 -
 * sourceLanguageIndex.
 */
package mechanics.localization;

import main.Main;

public class ScriptLanguage
{
	public final String keyPrefix;
	public final int sourceLanguageIndex;
	
	
	public ScriptLanguage(String mapName, String scriptName, int sourceLanguageIndex)
	{
		this.keyPrefix = mapName + "." + scriptName + "."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		this.sourceLanguageIndex = sourceLanguageIndex;
	}
	
	
	public String text(String localKey, String nativeStub, Object... args)
	{
		String key;
		// A null stub means localKey is already a full key and is used without the prefix.
		// Otherwise map "town", script "intro" and key "greet" give "town.intro.greet".
		if(nativeStub == null)
			key = localKey;
		else
			key = (keyPrefix + localKey);
		return Main.langs[sourceLanguageIndex].text(Main.sourceLangs[sourceLanguageIndex], key, nativeStub, args);
	}
	
	
	public BiString biText(String localKey, String nativeStub, Object... args)
	{
		String key;
		if(nativeStub == null)
			key = localKey;
		else
			key = (keyPrefix + localKey);
		
		return new BiString(
			Main.langs[sourceLanguageIndex].text(Main.sourceLangs[sourceLanguageIndex], key, nativeStub, args),
			Main.langs[1-sourceLanguageIndex].text(Main.sourceLangs[sourceLanguageIndex], key, nativeStub, args));
	}
}
