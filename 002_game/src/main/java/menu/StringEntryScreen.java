package menu;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import graphics.GFX;

import gui.GuiUtil;

import io.IOH;
import io.IOHEvent;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

import util.Calc;

public abstract class StringEntryScreen extends MenuScreen<Configurable>{
	
	protected static char CHAR_SPACE      = ' ';
	protected static char CHAR_BACKSPACE  = (char) 8;
	protected static char CHAR_OK         = (char) 25;
	protected static char CHAR_NEXT_CHARSET = (char) 15;
	protected static char CHAR_LEFT = (char) 17;
	protected static char CHAR_RIGHT = (char) 18;
	
	protected static byte SC_NONE         = 0b00; //Are no special characters included in this charset?
	protected static byte SC_SPACE        = 0b01; //Is a space included in this charset?
	
	public static char[][] DEFAULT_UPPERCASE    = new char[][]{{'1','2','3','4','5','6','7','8','9','0'},
															   {'Q','W','E','R','T','Y','U','I','O','P'},
															   {'A','S','D','F','G','H','J','K','L','\''},
															   {'Z','X','C','V','B','N','M',',','.','_'}};
	public static char[][] toLowerCase(char[][] chars){
		char[][] r = new char[chars.length][];
		for(int i = 0; i < chars.length; i++){
			r[i] = new char[chars[i].length];
			for(int j = 0; j < chars[i].length; j++){
				r[i][j] = Character.toLowerCase(chars[i][j]);
			}
		}
		return r;
	}
	public static char[][] DEFAULT_LOWERCASE = toLowerCase(DEFAULT_UPPERCASE);
	
	public static class CharacterSet{
		public final String internalName, displayName;
		public final char[][] chars; //NOTE: No NPEs or empty lists!
		public final byte specialCharsMask;
		public CharacterSet(String internalName, String displayName, byte specialCharsMask, char[][] chars){
			this.internalName = internalName;
			this.displayName = displayName;
			this.specialCharsMask = specialCharsMask;
			this.chars = chars;
		}
	}
	
	
	public static CharacterSet[] FILE_NAME_CHARS = new CharacterSet[]{new CharacterSet("Uppercase File Name Chars", "ABC", SC_SPACE, DEFAULT_UPPERCASE),
																	  new CharacterSet("Lowercase File Name Chars", "abc", SC_SPACE, DEFAULT_LOWERCASE)};
	
	//STATIC:
	private static HashMap<Class<?>, Integer> preferredX        = new HashMap<Class<?>, Integer>();
	private static HashMap<Class<?>, Integer> preferredCharset  = new HashMap<Class<?>, Integer>();
	
	//TODO: Adjust these to VisualizeOptions so people can have different look&feels!
	protected final FontRenderContext NULL_FRC = new FontRenderContext(new AffineTransform(), true, false);
	protected static int TEXT_FIELD_PADDING = 5;
	
	//INSTANCE:
	protected final CharacterSet[] characterSets; //NOTE: No NPEs or empty lists!
	protected int characterSetIndex;
	
	Selectable<Character>[][] keyboard;
	Selectable<Character> btnSpace, btnBack, btnOk, btnCancel, btnNextCharset, btnLeft, btnRight;
	ArrayList<Selectable<Character>> bottomButtons;
	Selectable<Character> btnTextField;
	
	protected TextRenderer font = GFX.gfx.anon48.rasterizer;
	
	protected int lengthLimit;
	protected StringBuilder text; //no stringnodes for us, so use this instead
	protected int selectionStart, caret; //if these two are different numbers, they define a selection interval.
	//the caret position: the spot where new text goes if you type! And backspace will delete the character before the caret, and
	//delete will remove the character after it.
	
	//LAYOUT:
	//TODO: Replace with an RTree for these:
	//NOTE: All coordinates are in menuspace!
	protected final String name;
	protected final StringAction okAction;
	protected final MenuAction cancelAction;
	
	protected int textFieldHeight = 32;
	protected int textFieldPadding = 16;
	protected int buttonWidth = 48, buttonHeight = 32;
	protected int xOffset = (640-(buttonWidth*10))/2, yOffset = 72;
	
	//TODO: Need to support surrogate pairs... Use a tree for character access? :(
	public StringEntryScreen(MenuMan menuMan, String name, String defaultText, StringAction okAction, MenuAction cancelAction, int lengthLimit, final CharacterSet... characterSets){
		super(menuMan);
		
		useSecondaryControllerButtonsAsEscape = false;
		
		this.name = name;
		this.characterSets = characterSets;
		
		
		this.okAction = okAction;
		this.cancelAction = cancelAction;
		this.lengthLimit = lengthLimit;
		
		// Capacity is one more than the limit, since an insert may briefly exceed it before
		// truncation.
		text = new StringBuilder(lengthLimit+1);
		text.append(defaultText);
		// Starts with an empty selection at the end of the default text.
		caret = text.length();
		selectionStart = text.length();
		
		//TEXT FIELD:
		btnTextField = new Selectable<Character>(null, xOffset, yOffset, 640-xOffset*2, textFieldHeight){
			// A mouse press sets the selection anchor; drag and release then move the caret, so a
			// click with no drag gives an empty selection at that point.
			public void primaryPress(boolean mouse){
				super.primaryPress(mouse);
				if(mouse){
					Point p = menuMan.windowToMenuSpace(IOH.mouseX(), IOH.mouseY());
					selectionStart = getIndexForX(p.x);
				}
			}
			
			public void primaryDrag(){
				super.primaryDrag();
				
				Point p = menuMan.windowToMenuSpace(IOH.mouseX(), IOH.mouseY());
				caret = getIndexForX(p.x);
			}
			public boolean isPrimaryDraggable(){
				return true;
			}
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted){
				if(mouse){
					Point p = menuMan.windowToMenuSpace(IOH.mouseX(), IOH.mouseY());
					caret = getIndexForX(p.x);
					return true;
				}
				else{
					// Non-mouse releases never act on the text field.
					if(!isStillHighlighted)return false;
					return false;
				}
			}
			public void highlight(){
				highlight = this;
				setPreferredY(0);
			}
			public Selectable<?> up(){
				// Uses bottomButtons.size() as the upper bound, so a preferred X equal to the size
				// would be out of range; preferred X normally stays below it.
				return bottomButtons.get(Math.min(getPreferredX(), bottomButtons.size()));
			}
			public Selectable<?> down(){
				return keyboard[0][getPreferredX()];
			}
		};
		setCharacterSet(getPreferredCharset());
		//letter keys: handled in setCharacterSet() since it's a generic function!
		
		//NEXT CHARSET:
		//Additional challenge: Detect if
		//special characters are supported, make sure sure not to add them!
		//(Maybe have a SC_SPACE included mask?)
		bottomButtons = new ArrayList<Selectable<Character>>();
		// Bottom-row column layout: charset 0, space 1-3, left 4, right 5, back 6, OK 7-8, cancel
		// 9, ten columns in all.
		btnNextCharset = bottomButton(CHAR_NEXT_CHARSET, 0, 1, new ButtonAction(){
			@Override public boolean run(boolean mouse){
				// Cycling needs at least two sets; with one the button does nothing.
				if(characterSets.length < 2){ return false; } //TODO: Play the denial sound
				setCharacterSet(Calc.cyclic(characterSetIndex+1, characterSets.length));
				return true;
			}
		});
		
		//SPACE:
		btnSpace = bottomButton(CHAR_SPACE, 1, 3, new ButtonAction(){
			public boolean run(boolean mouse){
				return insertChar(CHAR_SPACE);
			}
		});
		
		btnLeft = bottomButton(CHAR_LEFT, 4, 1, new ButtonAction(){
			public boolean run(boolean mouse){
				return shiftCaretPosition((byte)-1, true);
			}
		});
		btnRight = bottomButton(CHAR_RIGHT, 5, 1, new ButtonAction(){
			public boolean run(boolean mouse){
				return shiftCaretPosition((byte)1, true);
			}
		});
		
		//BACKSPACE:
		btnBack = bottomButton(CHAR_BACKSPACE, 6, 1, new ButtonAction(){
			public boolean run(boolean mouse){
				if(backspace()){ return true; }
				//TODO: Else play denied sound
				return false;
			}
		});
		
		//OK:
		btnOk = bottomButton(CHAR_OK, 7, 2, new ButtonAction(){
			public boolean run(boolean mouse){
				if(!textIsValid(text)){ return false; } //TODO: Play the denial sound
				okAction.run(text.toString(), mouse);
				return true;
			}
		});
		
		//CANCEL:
		btnCancel = bottomButton(CHAR_BACKSPACE, 9, 1, new ButtonAction(){
			public boolean run(boolean mouse){
				if(cancelAction != null){
					cancelAction.run(mouse);
				}
				return true;
			}
		});
		
		// Preferred Y 0 means the text field, 1..keyboard.length are key rows, and larger values
		// mean the bottom row.
		if(getPreferredY() == 0){
			highlight = btnTextField;
		}
		else if(getPreferredY() > keyboard.length){
			highlight = bottomButtons.get(Math.min(getPreferredX(), bottomButtons.size()));
		}
		else{
			Selectable[] row = keyboard[getPreferredY()-1];
			highlight = row[Math.min(getPreferredX(), row.length)];
		}
	}
	
	//DATA APPLICATION:
	//Returns true if anything was deleted:
	protected boolean delete(){
		// Removes the range between caret and selectionStart, whichever order they are in, and
		// collapses both to its left end.
		if(caret != selectionStart){
			text.delete(Math.min(caret, selectionStart), Math.max(caret, selectionStart));
			caret = Math.min(caret, selectionStart);
			selectionStart = caret;
			return true;
		}
		// With no selection, removes the character after the caret; at the end of the text nothing
		// happens and false is returned.
		if(caret < text.length()){
			text.delete(caret, caret+1);
			return true;
		}
		return false;
	}
	
	//Returns true if anything was deleted:
	protected boolean backspace(){
		// With a selection, backspace acts like delete and removes only the selected range.
		if(caret != selectionStart){
			//Intelligently perform a delete operation instead (backspace with a selection range = delete the highlighted text)
			return delete();
		}
		if(caret > 0){
			text.delete(caret-1, caret);
			caret--;
			// Safe because caret equals selectionStart here, so both stay equal after the move.
			selectionStart--;
			return true;
		}
		return false;
	}
	
	//Returns false if no change was made, e.g. if shifting left would have shifted the caret position to a negative position:
	protected boolean shiftCaretPosition(byte dir/*1 = right, -1 = left. 0 whatever*/, boolean destroySelection){
		// With a selection and destroySelection set, the first press only collapses the selection
		// to its end in the direction of travel and does not move further.
		if(selectionStart != caret && destroySelection){
			//If we're going to remove the selection, go to the left or right end in the direction of travel instead:
			if(dir == -1){
				caret = Math.min(caret, selectionStart);
			}
			else{
				caret = Math.max(caret, selectionStart);
			}
			selectionStart = caret;
			return true;
		}
		// With destroySelection false (Shift held) only the caret moves, so selectionStart stays
		// as the anchor and the selection grows or shrinks.
		return setCaretPosition(caret+dir, destroySelection);
	}
	/**
	 * Rejects positions outside 0..text.length() and leaves state unchanged, returning false.
	 */
	protected boolean setCaretPosition(int c, boolean destroySelection){
		if(c < 0){
			//TODO: We don't have proper support for surrogate pairs!
					//(If we add it, we shouldn't allow characters that are more than the max length, obviously)
			return false;
		}
		if(c > text.length()){
			//TODO: We don't even have proper support for the "max length!"
					//(If we add it, we shouldn't allow characters over the max length, obviously)
			return false;
		}
		
		caret = c;
		if(destroySelection){
			selectionStart = c;
		}
		
		return true;
	}
	/**
	 * Typing over a selection replaces it, so the selection is deleted first and the caret then
	 * sits where it began.
	 */
	protected boolean insertChar(char c){
		if(caret != selectionStart){
			delete();
		}
		
		
		// The limit is checked against the text length, so a full text refuses the insert wherever
		// the caret is.
		if(text.length() >= lengthLimit){
			//TODO: Report that we can't type more at the moment, play the denial sound
			return false; //We can't fit anything more
		}
		//UNTESTED ASSUMPTION:
		//Our length is the same as our lengthLimit. We'll get a fail on the first
		//insertion and cut the text to that length. We never allow text lengths outside that range.
		
		text.insert(caret, c);
		// Both ends move together so an empty selection stays empty after the insert.
		caret++;
		selectionStart++;
		
		// Keeps text.length() at most lengthLimit after every insert.
		if(text.length() >= lengthLimit){
			//Just to fix the issue with combining characters.
			text.setLength(lengthLimit);
		}
		
		//TODO: Double check that this is right if we insert something half-way through a multi-unit character code
		
		//TODO: Play a typing sound here
		
		
		return true;
	}
	//END DATA APPLICATION
	
	private Selectable<Character> bottomButton(final char thing, final int x, final int w, final ButtonAction buttonAction){
		// All bottom buttons share one row along the bottom edge of the 640x360 menu space; x and
		// w are counted in key columns.
		Selectable<Character> s = new Selectable<Character>(thing, xOffset+buttonWidth*x, 360-yOffset-buttonHeight, buttonWidth*w, buttonHeight){
			public void highlight(){
				highlight = this;
				// keyboard.length+1 as preferred Y marks the bottom row, since key rows use y+1 and
				// the text field uses 0.
				setPreferredY(keyboard.length+1);
				
				// Clamps the remembered column into this button's span so moving up returns above
				// it.
				if(getPreferredX() < x){
					setPreferredX(x);
				}
				if(getPreferredX() >= x+w){
					setPreferredX(x+w-1);
				}
			}
			
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted){
				if(!isStillHighlighted){
					return false; //Oops... we never really pressed it?
				}
				return buttonAction.run(mouse);
			}
			public Selectable<?> up(){
				return keyboard[keyboard.length-1][Math.min(getPreferredX(), keyboard[keyboard.length-1].length-1)];
			}
			public Selectable<?> left(){
				// Wraps around: left from column 0 goes to the last button and right from the end
				// goes to the first.
				return bottomButtons.get(Calc.cyclic(x-1, bottomButtons.size()));
			}
			public Selectable<?> right(){
				return bottomButtons.get(Calc.cyclic(x+w, bottomButtons.size()));
			}
			public Selectable<?> down(){
				return btnTextField;
			}
		};
		// A button w columns wide takes w consecutive slots, so bottomButtons indices match key
		// columns and x-1 or x+w lead to the neighbouring button.
		for(int i = 0; i < w; i++){
			bottomButtons.add(s);
		}
		return s;
	}
	
	protected void setCharacterSet(int index){
		characterSetIndex = index;
		CharacterSet cs = characterSets[index];
		final int h = cs.chars.length;
		// Rows are centred using the first row's width, so every set needs a non-empty first row.
		final int fw = h == 0 ? 0 : cs.chars[0].length; //the maximum width we support in a row, though individual rows could be less. The function that gets the up or down key is responsible for aligning to the right side at this point!
		
			keyboard = new Selectable[h][];
			for(int j = 0; j < h; j++){
				final int y = j;
				int w = cs.chars[y].length;
				keyboard[y] = new Selectable[w];
				for(int i = 0; i < w; i++){
					final int x = i;
					// Rows start below the text field plus padding, so rows with fewer keys are
					// aligned to the left of the first row's width.
					keyboard[y][x] = new Selectable<Character>(cs.chars[y][x], (640-(fw*buttonWidth))/2 + x*buttonWidth, this.yOffset+this.textFieldHeight+textFieldPadding+buttonHeight*y, buttonWidth, buttonHeight){
						public Selectable<?> up(){
							if(y == 0){
								return btnTextField;
							}
							// Rows above may be shorter, so the column is clamped to their last
							// key.
							return keyboard[y-1][Math.min(x, keyboard[y-1].length-1)];
						}
						public Selectable<?> down(){
							if(y == h-1){
								return bottomButtons.get(Math.min(x, bottomButtons.size()));
							}
							return keyboard[y+1][Math.min(x, keyboard[y+1].length-1)];
						}
						// Left and right wrap within the row.
						public Selectable<?> left(){
							if(x == 0){
								return keyboard[y][w-1];
							}
							return keyboard[y][x-1];
						}
						public Selectable<?> right(){
							if(x == w-1){
								return keyboard[y][0];
							}
							return keyboard[y][x+1];
						}
						
						public boolean primaryRelease(boolean mouse, boolean isStillHighlighted){
							if(!isStillHighlighted){
								return false; //Oops... we never really pressed it?
							}
							return insertChar(thing);
						}
						// Only controller secondary presses act as backspace; mouse secondary
						// clicks do nothing.
						public boolean secondaryRelease(boolean mouse, boolean isStillHighlighted){
							if(isStillHighlighted && !mouse){
								//Backspace:
								return backspace();
							}
							//TODO: Just undo any text that's been added? I dunno
							return false;
						}
						
						// Stores the column and row+1 so that a new character set or a new screen
						// of the same class comes back to the same spot.
						public void highlight(){
							highlight = this;
							setPreferredX(x);
							setPreferredY(y+1);
						}
					};
				}
			}
	}
	
	
	public void render(GL2 gl, float interp){
		//TEXT FIELD:
		//Need a control for the textbox itself so we can drag for the caret and click to reposition the caret:
		MenuMan.drawButton(gl, btnTextField, null, mouseHover, highlight == btnTextField);
		
		//KEYBOARD:
		for(Selectable<Character>[] bs : keyboard){
			for(Selectable<Character> b : bs){
				MenuMan.drawButton(gl, b, highlight, mouseHover, false);
			}
		}
		
		//EXTRA BUTTONS:
		drawBottomButton(gl, btnNextCharset, characterSets.length > 1);
		drawBottomButton(gl, btnSpace, true);
		// Enabled when a move is possible or a selection can be collapsed.
		drawBottomButton(gl, btnLeft, (caret > 0 || caret != selectionStart));
		drawBottomButton(gl, btnRight, (caret < text.length() || caret != selectionStart));
		drawBottomButton(gl, btnBack, caret > 0 || caret != selectionStart);
		drawBottomButton(gl, btnOk, textIsValid(text));
		drawBottomButton(gl, btnCancel, true);
		
		gl.glColor3f(1,1,1);
		MenuMan.drawIcon(gl, btnBack.x()+((buttonWidth-24)/2), btnBack.y()+((buttonHeight-24)/2), 24, 24, GFX.tex("m_backspace").tex[0]);
		MenuMan.drawIcon(gl, btnOk.x()+((((int)(buttonWidth*1.25))-24)/2), btnOk.y()+((buttonHeight-24)/2), 24, 24, GFX.tex("m_accept").tex[0]);
		MenuMan.drawIcon(gl, btnCancel.x()+((buttonWidth-24)/2), btnBack.y()+((buttonHeight-24)/2), 24, 24, GFX.tex("m_cancel").tex[0]);
		
		//TITLE TEXT:
		//Font color comes from menuMan's skin
		int txOffset = -16;
		int tyOffset = buttonHeight/2 + (int)(dueDate96.getFont().getSize()*.44f);
		
		
		gl.glPushMatrix();
			gl.glTranslatef(txOffset, tyOffset, 0);
			
			gl.glScalef(1, -1, 0);
			
			dueDate96.begin3DRendering();
				drawName();
			dueDate96.end3DRendering();
		gl.glPopMatrix();
		
		tyOffset = buttonHeight/2 + font.getFont().getSize()/6;
		txOffset = TEXT_FIELD_PADDING;
		
		//Highlight
		gl.glColor4f(0.25f, 0.40f, 0.75f, 0.50f);
		
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			// Draws the selection band between the two ends; with no selection its width is zero.
			int x0 = getCharacterX(Math.min(caret, selectionStart));
			int x1 = getCharacterX(Math.max(caret, selectionStart));
			gl.glVertex2f(btnTextField.x()+txOffset + x0, btnTextField.y());
			gl.glVertex2f(btnTextField.x()+txOffset + x0, btnTextField.y()+buttonHeight);
			gl.glVertex2f(btnTextField.x()+txOffset + x1, btnTextField.y());
			gl.glVertex2f(btnTextField.x()+txOffset + x1, btnTextField.y()+buttonHeight);
		gl.glEnd();
		
		
		
		gl.glPushMatrix();
		
			gl.glScalef(1,-1,0);
			font.setColor(1,1,1,1);
			
			font.begin3DRendering();
			{
				font.draw3D(text, btnTextField.x()+txOffset, -btnTextField.y() - tyOffset, 0, 0.5f);
				// Blinks the caret, visible for 19 of every 30 ticks of sixtystage.
				if(menuMan.sixtystage % 30 <= 18){
					// Shifts left by half the glyph's x-bounds offset to centre the caret on the
					// gap between characters.
					int caretX = getCharacterX(caret) - ((int)(font.getBounds("|").getX()/2));
					font.draw3D("|", btnTextField.x()+txOffset + (caretX), -btnTextField.y() - tyOffset, 0, 0.5f);
				}
				for(Selectable<Character>[] bs : keyboard){
					for(Selectable<Character> b : bs){
						drawButtonText(font, b, buttonWidth, tyOffset, String.valueOf(b.thing));
					}
				}
				// Labels the button with the set that pressing it would switch to.
				drawButtonText(font, btnNextCharset, buttonWidth, tyOffset, characterSets[Calc.cyclic(characterSetIndex+1, characterSets.length)].displayName);
				drawButtonText(font, btnSpace, buttonWidth*3, tyOffset, text("EntrySpace", "Space"));
				drawButtonText(font, btnLeft, buttonWidth, tyOffset, text("EntryArrowLeft", "<-"));
				drawButtonText(font, btnRight, buttonWidth, tyOffset, text("EntryArrowRight", "->"));
				drawButtonText(font, btnOk, (int)(buttonWidth*2.5), tyOffset, text("EntryConfirm", "OK!"));
			}
			font.end3DRendering();
			
		gl.glPopMatrix();
	}
	
	protected boolean textIsValid(CharSequence text){
		if(text.length() > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Maps a menu-space x to a caret index from 0 to text.length(); clicks past the end give
	 * text.length(), clicks left of the field give 0.
	 */
	private int getIndexForX(int x){
		//todo: binary search for speedup?
		
		x -= (btnTextField.x()+TEXT_FIELD_PADDING);
		
		int lastX = getCharacterX(0);
		for(int i = 1; i <= text.length(); i++){
			int currX = getCharacterX(i);
			
			// Snaps to the nearest gap: a click left of the midpoint between two character edges
			// lands before that character, otherwise after it.
			if(x < (lastX+currX)/2/*average?*/){
				return i-1;
			}
			
			lastX = currX;
		}
		
		return text.length();
	}
	private int getCharacterX(int index){
		Rectangle2D bds = font.getFont().getStringBounds(text.subSequence(0, index).toString(), NULL_FRC);
		
		return (int)(bds.getWidth()/2);
	}
	
	private void drawBottomButton(GL2 gl, Selectable<Character> btn, boolean enabled){
		if(enabled){
			MenuMan.drawButton(gl, btn, highlight, mouseHover, false);
		}
		else{
			MenuMan.drawButton(gl, btn, null, mouseHover, highlight == btn);
		}
	}
	private void drawButtonText(TextRenderer font, Selectable<Character> b, int width, int tyOffset, String str){
		Rectangle2D bds = font.getBounds(str);
		// Centres text in a button of the given width; width is divided by 4 because the text is
		// drawn at half scale, so half of half.
		int txOffset = width/2 + ((int)(-bds.getX()/2 - (bds.getWidth()/4)));
		font.draw3D(str, b.x()+txOffset, -b.y() - tyOffset, 0, 0.5f);
	}
	/**
	 * Draws four offsets in a lighter skin colour as an outline, then the name in skin colour in
	 * the centre.
	 */
	protected void drawName(){
		dueDate96.setColor(1-menuMan.skin[0]/2, 1-menuMan.skin[1]/2, 1-menuMan.skin[2]/2, 1);
		dueDate96.draw3D(name, xOffset+3, -3, 0, 0.5f);
		dueDate96.draw3D(name, xOffset+3, 3, 0, 0.5f);
		dueDate96.draw3D(name, xOffset, 0, 0, 0.5f);
		dueDate96.draw3D(name, xOffset+6, 0, 0, 0.5f);
		dueDate96.setColor(menuMan.skin[0], menuMan.skin[1], menuMan.skin[2], 1);
		dueDate96.draw3D(name, xOffset+3, 0, 0, 0.5f);
	}
	
	public void putSelectables(ArrayList<Selectable<?>> buf){
		buf.add(btnTextField);
		for(Selectable<Character>[] bs : keyboard){
			for(Selectable<Character> b : bs){
				buf.add(b);
			}
		}
		
		Selectable<Character> p = null;
		for(Selectable<Character> b : bottomButtons){
			// Adds each button once, since wide buttons fill several slots in a row.
			if(b != p){ buf.add(b); } //(Wide buttons fill several slots in a row, so add each one only once)
			p = b;
		}
	}
	
	
	/**
	 * eventType 0 is handled as a key press; letters are matched after applying Shift, so a set
	 * containing the typed case is found and selected.
	 */
	protected void handleWithoutConfiguration(IOHEvent e){
		if(e.eventType == 0){
			char keyChar = e.keyChar;
			if(e.isShiftDown()){
				keyChar = Character.toUpperCase(keyChar);
			}
			else{
				keyChar = Character.toLowerCase(keyChar);
			}
			
			//Loop through our character set and if it exists, highlight the key:
			boolean found = false;
			int charset = 0;
			int row = 0;
			int column = 0;
			// Searches every set in order and stops at the first match, so a character present in
			// several sets selects the lowest-indexed one.
			outer:
			while(charset < characterSets.length){
				char[][] set = characterSets[charset].chars;
				for(row = 0; row < set.length; row++){
					for(column = 0; column < set[row].length; column++){
						if(set[row][column] == keyChar){
							found = true;
							break outer;
						}
					}
				}
				charset++;
			}
			if(found){
				// Switches to the matching set before highlight, because keyboard is rebuilt by
				// setCharacterSet and row and column refer to that set.
				if(characterSetIndex != charset){
					//Load the character set for the input...
					setCharacterSet(charset);
				}
				
				//And now use the index to chain to type it:
				keyboard[row][column].highlight();
				insertChar(keyChar);
				return;
			}
			
			//ELSE:
			//Okay, is this a special character?
			if(e.code == KeyEvent.VK_SPACE){
				btnSpace.highlight();
				insertChar(CHAR_SPACE);
				return;
			}
			if(e.code == KeyEvent.VK_BACK_SPACE){
				btnBack.highlight();
				backspace();
				return;
			}
			
			if(e.code == KeyEvent.VK_DELETE){
				btnBack.highlight();
				delete();
				return;
			}
			
			if(e.code == KeyEvent.VK_HOME){
				btnLeft.highlight();
				setCaretPosition(0, !e.isShiftDown());
				return;
			}
			if(e.code == KeyEvent.VK_END){
				btnRight.highlight();
				setCaretPosition(text.length(), !e.isShiftDown());
				return;
			}
			
			if(e.code == KeyEvent.VK_LEFT){
				btnLeft.highlight();
				shiftCaretPosition((byte)-1, !e.isShiftDown());
				return;
			}
			if(e.code == KeyEvent.VK_RIGHT){
				btnRight.highlight();
				shiftCaretPosition((byte)1, !e.isShiftDown());
				return;
			}
			
			// Enter and Escape do not return, so control goes on to the clipboard checks and the
			// key-event test below.
			if(e.code == KeyEvent.VK_ENTER){
				btnOk.highlight();
				if(textIsValid(text)){
					okAction.run(text.toString(), false);
				}
			}
			
			if(e.code == KeyEvent.VK_ESCAPE){
				btnCancel.highlight();
				if(cancelAction != null){
					cancelAction.run(false);
				}
			}
			
			//Clipboards!
			if((e.code == KeyEvent.VK_C || e.code == KeyEvent.VK_X) && (e.isControlDown()) && (caret != selectionStart)){
				String toCopy = text.substring(Math.min(caret, selectionStart), Math.max(caret, selectionStart));
				
				if(GuiUtil.setClipboard(toCopy) && e.code == KeyEvent.VK_X){
					delete();
				}
				
				//Technically this gets sent to OS even if it fails, but I mean, nothing we can do about that I guess?
				//Unless we enter some stupid waiting thing and don't check until both the select and delete are done? Meh, let's just assume it's better to allow errors:
			}
			if(e.code == KeyEvent.VK_V && (e.isControlDown())){
				try{
					//Pasta time!
				    Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
				    if(data instanceof String && !((String)data).isEmpty()){
				    	//Is it something we can interpret as a string?
				    	
				    	String str = (String)data;
				    	// Characters not in any set are skipped; pasting stops at the first failed
				    	// insert, which happens once the length limit is reached.
				    	for(int i = 0; i < str.length(); i++){
				    		char c = str.charAt(i);
				    		if(isCharSupported(c)){
				    			if(!insertChar(c)){ break; }
				    		}
				    	}
				    	
				    	return;
				    }
				}
				catch(Exception err){
					//Clipboard unavailable, unsupported data, or a security exception:
					System.err.println("Warning: Could not paste clipboard data:");
					err.printStackTrace();
				}
				//Also, there's some way to interpret HTML data as a string. For now, we can't get it, because we're just looking for DataFlavor.stringFlavor
			}
		}
		
		// Key events are consumed here; other events go to the base menu handling.
		if(!e.isKeyEvent()){
			super.handleWithoutConfiguration(e);
		}
	}
	
	//Can we type the specific character? (Should really be abstract, since charset support can vary for all sorts of reasons)
	//This requires that the listening screen check for failure (return value from insertChar else break)
	private boolean isCharSupported(char c){
		for(int charset = 0; charset < characterSets.length; charset++){
			char[][] set = characterSets[charset].chars;
			for(int row = 0; row < set.length; row++){
				for(int column = 0; column < set[row].length; column++){
					if(set[row][column] == c){ return true; }
				}
			}
		}
		return false;
	}
	
	
	public void destroy(){
	}
	
	/**
	 * Preferences are kept per menuKey() in static maps, so they outlast this screen instance.
	 */
	public void setPreferredX(int value){
		preferredX.put(menuKey(), value);
	}
	/**
	 * Defaults to column 0 when nothing has been stored for this key.
	 */
	public int getPreferredX(){
		Integer x = preferredX.get(menuKey());
		if(x == null){ return 0; }
		return x.intValue();
	}
	
	public void setPreferredCharset(int value){
		preferredCharset.put(menuKey(), value);
	}
	/**
	 * Defaults to set 0 when nothing has been stored; the value must be a valid index into
	 * characterSets.
	 */
	public int getPreferredCharset(){
		Integer csi = preferredCharset.get(menuKey());
		if(csi == null){ return 0; }
		return csi.intValue();
	}
	
	protected interface ButtonAction{ public boolean run(boolean mouse); }
	public interface StringAction{ public void run(String input, boolean mouse); }
	
	/**
	 * cancelAction may be null here; the Cancel button makes the same check.
	 */
	protected void escape(boolean mouse){
		if(cancelAction != null){
			cancelAction.run(mouse);
		}
	}
}
