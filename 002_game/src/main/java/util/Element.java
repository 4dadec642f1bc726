package util;

import java.util.Arrays;
import java.util.HashMap;

public class Element {
	public static HashMap<String,Element> elementBySymbol = new HashMap<>();
	public static Element[] elementByIndex = new Element[118];
	static void element(String name, String symbol, int number) {
		Element e = new Element(name, symbol, (byte) number);
		elementBySymbol.put(symbol, e);
		elementByIndex[number-1] = e;
	}
	
	public final String name;
	public final String symbol;
	public final byte number;
	
	public static void main(String[] args) {
		for (Element e : elementByIndex) {
			System.out.print(e.symbol+": ");
			int[] orbs = e.getElectronConfigurationByOrbitals();
			int electrons = 0;
			for (int i = 0; i < orbs.length; i++) {
				electrons += orbs[i];
				if (i != 0)
					System.out.print(", ");
				System.out.print(orbitalOrder[i].toString()+orbs[i]);
			}
			System.out.println();
			assert electrons == e.number : "Element "+e+" has "+electrons+" electrons...";
		}
	}
	
	private int[] configByOrbitals = null;
	private int[] configByShells = null;
	
	protected Element(String name, String symbol, byte number) {
		this.name = name;
		this.symbol = symbol;
		this.number = number;
	}
	
	@Override
	public String toString() {
		return symbol+number;
	}
	
	public static class OrbitalSet {
		private static char[] names = {'s','p','d','f'};
		private byte nameIndex = -1;
		private byte shellIndex;
		public OrbitalSet(char name, int shellIndex) {
			for (int i = 0; i < names.length; i++) {
				if (name == names[i]) {
					this.nameIndex = (byte) i;
					break;
				}
			}
			assert nameIndex != -1;
			this.shellIndex = (byte) shellIndex;
		}
		@Override
		public String toString() {
			return String.valueOf(shellIndex+1) + names[nameIndex];
		}
		public int getShellIndex() {
			return shellIndex;
		}
		public int capacity() {
			return (1 + 2*nameIndex)*2;
		}
	}
	private static OrbitalSet orb(String orbital) {
		return new OrbitalSet(orbital.charAt(1), orbital.charAt(0) - '1');
	}
	
	public int[] getElectronConfigurationByOrbitals() {
		if (configByOrbitals == null) {
			int[] fill = new int[orbitalOrder.length];
			int count = number;
			int numOrbs = 0;
			while (count > 0) {
				int cap = orbitalOrder[numOrbs].capacity();
				if (count < cap)
					cap = count;
				fill[numOrbs] += cap;
				count -= cap;
				numOrbs++;
			}
			//special corrections
			int[] err = exceptionsBySymbol.get(symbol);
			if (err != null) {
				int errIndex = err[0];
				int numErrors = err.length-1;
				numOrbs = errIndex + numErrors;
				for (int i = 0; i < numErrors; i++)
					fill[errIndex + i] = err[1+i];
			}
			this.configByOrbitals = Arrays.copyOf(fill, numOrbs);
		}
		return configByOrbitals;
	}
	
	public int[] getElectronConfigurationByShell() {
		if (configByShells == null) {
			int[] orbFill = getElectronConfigurationByOrbitals();
			int[] config = new int[8];
			int numShells = 0;
			for (int i = 0; i < orbFill.length; i++) {
				numShells = Math.max(numShells, orbitalOrder[i].shellIndex + 1);
				config[orbitalOrder[i].shellIndex] += orbFill[i];
			}
			this.configByShells = Arrays.copyOf(config, numShells);
		}
		return configByShells;
	}
	
	static final HashMap<String, int[]> exceptionsBySymbol;
	static {
		element("Hydrogen", "H", 1);
		element("Helium", "He", 2);
		
		element("Lithium", "Li", 3);
		element("Beryllium", "Be", 4);
		
		element("Boron", "B", 5);
		element("Carbon", "C", 6);
		element("Nitrogen", "N", 7);
		element("Oxygen", "O", 8);
		element("Fluorine", "F", 9);
		element("Neon", "Ne", 10);
		
		element("Sodium", "Na", 11);
		element("Magnesium", "Mg", 12);
		
		element("Aluminium", "Al", 13);
		element("Silicon", "Si", 14);
		element("Phosphorus", "P", 15);
		element("Sulphur", "S", 16);
		element("Chlorine", "Cl", 17);
		element("Argon", "Ar", 18);
		
		element("Potassium", "K", 19);
		element("Calcium", "Ca", 20);
		
		element("Scandium", "Sc", 21);
		element("Titanium", "Ti", 22);
		element("Vanadium", "V", 23);
		element("Chromium", "Cr", 24);
		element("Manganese", "Mn", 25);
		element("Iron", "Fe", 26);
		element("Cobalt", "Co", 27);
		element("Nickel", "Ni", 28);
		element("Copper", "Cu", 29);
		element("Zinc", "Zn", 30);
		
		element("Gallium", "Ga", 31);
		element("Germanium", "Ge", 32);
		element("Arsenic", "As", 33);
		element("Selenium", "Se", 34);
		element("Bromine", "Br", 35);
		element("Krypton", "Kr", 36);
		
		element("Rubidium", "Rb", 37);
		element("Strontium", "Sr", 38);
		
		element("Yttrium", "Y", 39);
		element("Zirconium", "Zr", 40);
		element("Niobium", "Nb", 41);
		element("Molybdenum", "Mo", 42);
		element("Technetium", "Tc", 43);
		element("Ruthenium", "Ru", 44);
		element("Rhodium", "Rh", 45);
		element("Palladium", "Pd", 46);
		element("Silver", "Ag", 47);
		element("Cadmium", "Cd", 48);
		
		element("Indium", "In", 49);
		element("Tin", "Sn", 50);
		element("Antimony", "Sb", 51);
		element("Tellurium", "Te", 52);
		element("Iodine", "I", 53);
		element("Xenon", "Xe", 54);
		
		element("Caesium", "Cs", 55);
		element("Barium", "Ba", 56);
		
		element("Lanthanum", "La", 57);
		element("Cerium", "Ce", 58);
		element("Praseodymium", "Pr", 59);
		element("Neodymium", "Nd", 60);
		element("Promethium", "Pm", 61);
		element("Samarium", "Sm", 62);
		element("Europium", "Eu", 63);
		element("Gadolinium", "Gd", 64);
		element("Terbium", "Tb", 65);
		element("Dysprosium", "Dy", 66);
		element("Holmium", "Ho", 67);
		element("Erbium", "Er", 68);
		element("Thulium", "Tm", 69);
		element("Ytterbium", "Yb", 70);
		element("Lutetium", "Lu", 71);
		
		element("Hafnium", "Hf", 72);
		element("Tantalum", "Ta", 73);
		element("Tungsten", "W", 74);
		element("Rhenium", "Re", 75);
		element("Osmium", "Os", 76);
		element("Iridium", "Ir", 77);
		element("Platinum", "Pt", 78);
		element("Gold", "Au", 79);
		element("Mercury", "Hg", 80);
		
		element("Thallium", "Tl", 81);
		element("Lead", "Pb", 82);
		element("Bismuth", "Bi", 83);
		element("Polonium", "Po", 84);
		element("Astatine", "At", 85);
		element("Radon", "Rn", 86);
		
		element("Francium", "Fr", 87);
		element("Radium", "Ra", 88);
		
		element("Actinium", "Ac", 89);
		element("Thorium", "Th", 90);
		element("Protactinium", "Pa", 91);
		element("Uranium", "U", 92);
		element("Neptunium", "Np", 93);
		element("Plutonium", "Pu", 94);
		element("Americium", "Am", 95);
		element("Curium", "Cm", 96);
		element("Berkelium", "Bk", 97);
		element("Californium", "Cf", 98);
		element("Einsteinium", "Es", 99);
		element("Fermium", "Fm", 100);
		element("Mendelevium", "Md", 101);
		element("Nobelium", "No", 102);
		element("Lawrencium", "Lr", 103);
		
		element("Rutherfordium", "Rf", 104);
		element("Dubnium", "Db", 105);
		element("Seaborgium", "Sg", 106);
		element("Bohrium", "Bh", 107);
		element("Hassium", "Hs", 108);
		element("Meitnerium", "Mt", 109);
		element("Darmstadtium", "Ds", 110);
		element("Roentgenium", "Rg", 111);
		element("Copernicium", "Cp", 112);
		
		element("Ununtrium", "Uut", 113);
		element("Ununquadium", "Uuq", 114);
		element("Ununpentium", "Uup", 115);
		element("Ununhexium", "Uuh", 116);
		element("Ununseptium", "Uus", 117);
		element("Ununoctium", "Uuo", 118);
		
		exceptionsBySymbol = new HashMap<>();
		//4s=1,3d=5
		exceptionsBySymbol.put("Cr", new int[]{5,1,5});
		//4s=1,3d=10
		exceptionsBySymbol.put("Cu", new int[]{5,1,10});
		//5s=1,4d=4
		exceptionsBySymbol.put("Nb", new int[]{8,1,4});
		//5s=1,4d=5
		exceptionsBySymbol.put("Mo", new int[]{8,1,5});
		//5s=1,4d=7
		exceptionsBySymbol.put("Ru", new int[]{8,1,7});
		//5s=1,4d=8
		exceptionsBySymbol.put("Rh", new int[]{8,1,8});
		//5s=0,4d=10
		exceptionsBySymbol.put("Pd", new int[]{8,0,10});
		//5s=1,4d=10
		exceptionsBySymbol.put("Ag", new int[]{8,1,10});
		//6s=2,4f=0,5d=1
		exceptionsBySymbol.put("La", new int[]{11,2,0,1});
		//6s=2,4f=1,5d=1
		exceptionsBySymbol.put("Ce", new int[]{11,2,1,1});
		//6s=2,4f=7,5d=1
		exceptionsBySymbol.put("Gd", new int[]{11,2,7,1});
		//6s=1,4f=14,5d=9
		exceptionsBySymbol.put("Pt", new int[]{11,1,14,9});
		//6s=1,4f=14,5d=10
		exceptionsBySymbol.put("Au", new int[]{11,1,14,10});
		//7s=2,5f=0,6d=1
		exceptionsBySymbol.put("Ac", new int[]{15,2,0,1});
		//7s=2,5f=0,6d=2
		exceptionsBySymbol.put("Th", new int[]{15,2,0,2});
		//7s=2,5f=2,6d=1
		exceptionsBySymbol.put("Pa", new int[]{15,2,2,1});
		//7s=2,5f=3,6d=1
		exceptionsBySymbol.put("U", new int[]{15,2,3,1});
		//7s=2,5f=4,6d=1
		exceptionsBySymbol.put("Np", new int[]{15,2,4,1});
		//7s=2,5f=7,6d=1
		exceptionsBySymbol.put("Cm", new int[]{15,2,7,1});
	}
	public static OrbitalSet[] orbitalOrder;
	static {
		orbitalOrder = new OrbitalSet[]{
			orb("1s"),
			orb("2s"),
			orb("2p"),
			orb("3s"),
			orb("3p"),
			orb("4s"),
			orb("3d"),
			orb("4p"),
			orb("5s"),
			orb("4d"),
			orb("5p"),
			orb("6s"),
			orb("4f"),
			orb("5d"),
			orb("6p"),
			orb("7s"),
			orb("5f"),
			orb("6d"),
			orb("7p"),
			orb("8s")
		};
	}

}
