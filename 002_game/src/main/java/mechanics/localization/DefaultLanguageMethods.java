/*
 * Methods that Language registers in its interpreter by name. Each reads from the owning Language
 * or from a PonyData.
 */
package mechanics.localization;

import java.util.List;

import mechanics.PonyData;

import util.Calc;

public class DefaultLanguageMethods {
	
	public final Language lang;
	
	public DefaultLanguageMethods (Language lang) {
		this.lang = lang;
	}
	
	public String lookup (String key) {
		// A null stub makes the key its own fallback text.
		return lang.lookup(key, null);
	}
	
	public String name (PonyData pony) {
		return pony.name;
	}
	
	public String name (PonyData pony, int index) {
		List<String> names = pony.getAllNames();
		// The index is passed through Calc.cyclic with the name count before the get.
		return names.get(Calc.cyclic(index, names.size()));
	}
	
	public String name (PonyData pony, int index, Case characterCase) {
		List<String> names = pony.getAllNames();
		return characterCase.process(names.get(Calc.cyclic(index, names.size())));
	}
	
}
