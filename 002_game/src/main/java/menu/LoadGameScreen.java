/*
 * Shows the save files as a scrolling list of rows, each paired with a delete button on its left,
 * plus two tall buttons on the right that toggle hiding autosaves and return to the root menu.
 * rebuildList fills deleteList and scrollingList in step, so one index names the same save in both
 * lists, and every navigation override relies on that. Rendering runs in separate passes: buttons
 * and icons first, then names, then per-save stats, then an empty-list notice. Toggling autosaves
 * sets flash, and the row passes then reveal rows again over the following steps.
 */
package menu;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import game.Blob;

import graphics.GFX;

import java.util.ArrayList;

import main.Main;

import mechanics.SaveState;
import mechanics.books.Book;
import mechanics.books.BookCollection;
import mechanics.books.BookLogic;

import util.Calc;

/** Lists the save files with a delete button per row, plus toggles to hide autosaves and to go back.
 *  */
public class LoadGameScreen extends ScrollingMenuScreen<SaveState,Configurable>{

	/**
	 * Row-hiding countdown: render draws at most maxButtonsV-flash rows and each step lowers it by
	 * one. With maxButtonsV=6 a toggle sets 7, so no rows show at first, then rows come back one
	 * per step until all six show after seven steps.
	 */
	private byte flash=0;
	/**
	 * Parallel to scrollingList: entry j is the delete button for the save in scrollingList entry
	 * j.
	 */
	ArrayList<Selectable<SaveState>> deleteList=new ArrayList<>();
	
	/**
	 * Created as a field initializer, so it runs after the superclass constructor and sees its
	 * yOffset. down() reads cancelButton, which the constructor sets before any navigation can
	 * happen.
	 */
	private Selectable<Object> hideAutosavesButton=new Selectable<Object>(null,560,yOffset,48,148){
		@Override
		public Selectable<?> left() {
			if(scrollingList.isEmpty())return null;
			// Going left lands in the upper half of the visible page. With scroll=10 and
			// maxButtonsV=6, a preferred row of 14 becomes 12. The row is then clamped to the last
			// existing entry.
			int y=getPreferredY();
			if(y>=scroll+maxButtonsV/2)
				y=Math.max(0, scroll+maxButtonsV/2-1);
			return scrollingList.get(Math.min(y, scrollingList.size()-1));
		}
		@Override
		public Selectable<?> down() {
			return cancelButton;
		}
		@Override
		public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
			if(!isStillHighlighted) {
				return false;
			}else {
				MenuMan.playConfirm();
				Main.winSettings.hideAutosaves=!Main.winSettings.hideAutosaves;
				// The list is rebuilt right away, so rows appear or disappear at once and scroll
				// is clamped to the new length.
				rebuildList();
				flash=(byte)(maxButtonsV+1);
				return true;
			}
		}
		@Override
		public void highlight() {
			highlight=this;
		}
	};
	private Selectable<Object> cancelButton;
		
	public LoadGameScreen(MenuMan menuMan) {
		super(menuMan, 448, 48);
		int yy=196;
		
		// Its height runs from yy down to the bottom of the list area
		// (32+buttonHeight*maxButtonsV), filling the space below the autosave toggle.
		cancelButton=new Selectable<Object>(null,560,yy,48,32+buttonHeight*maxButtonsV-yy){
			@Override
			public Selectable<?> left() {
				if(scrollingList.isEmpty())return null;
				int y=getPreferredY();
				// This is the mirror of the toggle's left(): it lands in the lower half of the
				// page, at least scroll+maxButtonsV/2, clamped to the last row.
				if(y<scroll+maxButtonsV/2)
					y=scroll+maxButtonsV/2;
				return scrollingList.get(Math.min(y, scrollingList.size()-1));
			}
			@Override
			public Selectable<?> up() {
				return hideAutosavesButton;
			}
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if(!isStillHighlighted) {
					return false;
				}else {
					escape(mouse);
					return true;
				}
			}
			@Override
			public void highlight() {
				highlight=this;
			}
		};
		
		// The lists must be filled before a highlight is picked. With no saves, the cancel button
		// is the only useful target.
		rebuildList();
		if(scrollingList.isEmpty()){
			highlight=cancelButton;
		}else{
			// The remembered row can be past the end after saves are deleted or autosaves hidden,
			// so it is clamped to the last row.
			int theIndex=Math.min(getPreferredY(),scrollingList.size()-1);
			highlight=scrollingList.get(theIndex);
			scrollTo(theIndex);//call this after...
		}
	}
	
	private void rebuildList(){
		deleteList.clear();
		scrollingList.clear();
		
		SaveState[] states=SaveState.loadList();
		// i walks every loaded save, while j counts only the kept ones, so the indices baked into
		// each button pair stay dense (0,1,2,…) even when autosaves are skipped.
		for(int i=0,j=0;i<states.length;i++){
			SaveState s = states[i];
			if(!Main.winSettings.hideAutosaves || !s.isAutoSave()) {
				deleteList.add(genDeleteButton(s, j));
				scrollingList.add(genSelectableSave(s,j));
				j++;
			}
		}
		// The list may now be shorter than before, so scroll is clamped after filling it.
		clampScroll();
	}
	private Selectable<SaveState> genSelectableSave(SaveState s,int index){
		// The y of -1 is never used, because y() is overridden to place the row from its index and
		// the current scroll.
		return new Selectable<SaveState>(s,xOffset+32,-1,buttonWidth,buttonHeight){
			@Override
			public Selectable<SaveState> up() {
				return element(index-1);
			}
			@Override
			public Selectable<SaveState> down() {
				return element(index+1);
			}
			@Override
			public Selectable<?> left() {
				return deleteList.get(index);
			}
			@Override
			public Selectable<?> right() {
				// Rows in the lower half of the page go right to the cancel button, and rows in
				// the upper half go to the autosave toggle. This matches how those two buttons
				// choose a row when going left.
				if(index>=scroll+maxButtonsV/2)
					return cancelButton;
				return hideAutosavesButton;
			}
			
			@Override
			public int y() {
				// With scroll=3, row 5 sits two row heights below yOffset, and rows above scroll
				// get negative offsets.
				return yOffset+buttonHeight*(index-scroll);
			}
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if(!isStillHighlighted) {
					return false;
				}else {
					MenuMan.playConfirm();
					menuMan.goBackAndLoadSaveState(thing);
					return true;
				}
			}
			@Override
			public void highlight() {
				highlight=this;
				// Remembering the row lets the next LoadGameScreen (built after a delete or on
				// return) start at the same place.
				setPreferredY(index);
				scrollTo(index);
			}
		};
	}
	private Selectable<SaveState> genDeleteButton(SaveState s,int index){
		// The button is 30 wide and 46 tall and sits one pixel inside the row's left edge and top;
		// y() supplies the vertical position.
		return new Selectable<SaveState>(s,xOffset+1,-1,30,46){
			@Override
			public Selectable<SaveState> up() {
				// Up and down move only among delete buttons, with the index passed through
				// Calc.cyclic together with the list size.
				return deleteList.get(Calc.cyclic(index-1, deleteList.size()));
			}
			@Override
			public Selectable<SaveState> down() {
				return deleteList.get(Calc.cyclic(index+1, deleteList.size()));
			}
			@Override
			public Selectable<?> right() {
				return scrollingList.get(index);
			}
			@Override
			public int y() {
				return yOffset+1+buttonHeight*(index-scroll);
			}
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if(!isStillHighlighted) {
					return false;
				}else {
					MenuMan.playErase();
					// Each outcome (deleted, failed after the error notice, or cancelled) ends by
					// showing a new LoadGameScreen, so the list is reloaded from
					// SaveState.loadList rather than edited in place.
					menuMan.showMenu(new ConfirmScreen(menuMan, new MenuAction() {
						public void run(boolean mouse) {
							if(thing.delete()) {
								menuMan.showMenu(new LoadGameScreen(menuMan),mouse);
							}else {
								menuMan.showMenu(new ConfirmScreen(menuMan, new MenuAction() {
									public void run(boolean mouse) {
										menuMan.showMenu(new LoadGameScreen(menuMan),mouse);
									}
								}, text("DeleteError1","Error"), text("DeleteError2","Failed to delete the file...")) ,mouse);
							}
						}
					}, new MenuAction() {
						public void run(boolean mouse) {
							menuMan.showMenu(new LoadGameScreen(menuMan),mouse);
						}
					}, text("Delete1","Delete"), text("Delete2","The following save will be deleted: "), text("Delete3","\"[_1]\"",thing), text("Delete4","Is this ok?")) ,mouse);
					return true;
				}
			}
			@Override
			public boolean secondaryRelease(boolean mouse, boolean isStillHighlighted) {
				// Secondary click only prints the save's details to standard output, and returns
				// false.
				System.out.println(thing.details());
				return false;
			}
			@Override
			public void highlight() {
				highlight=this;
				setPreferredY(index);
				scrollTo(index);//call this after...
			}
		};
	}
	@Override
	protected void escape(boolean mouse) {
		MenuMan.playBack();
		// Back always goes to the root menu built by menuMan, not to whatever screen opened this
		// one.
		menuMan.showMenu(menuMan.createRootMenu(), mouse);
	}
	@Override
	public void stepWithoutConfiguration() {
		super.stepWithoutConfiguration();
		if(flash>0)
			flash--;
	}
	@Override
	public void render(GL2 gl, float interp) {
		super.render(gl, interp);
		{
			
			MenuMan.drawButton(gl, hideAutosavesButton, highlight, mouseHover, false);
			MenuMan.drawCheckmark(gl, hideAutosavesButton.x()+12, hideAutosavesButton.y()+hideAutosavesButton.height() - 32+4,22, Main.winSettings.hideAutosaves);
			
			MenuMan.drawButton(gl, cancelButton, highlight, mouseHover, false);
			gl.glColor3f(1, 1, 1);
			gl.glPushMatrix();
			// The cancel icon and all side labels are drawn rotated 90 degrees so they read
			// vertically along the tall narrow buttons.
			gl.glTranslated(cancelButton.x()+(cancelButton.width()-24)/2+24, 0, 0);
			gl.glRotated(90, 0, 0, 1);
			MenuMan.drawIcon(gl, cancelButton.y()+cancelButton.height()-28,0,24,24,GFX.tex("m_goback").tex[0]);
			gl.glPopMatrix();
			
			int tyOffset=16+kirsty48.getFont().getSize()/5;
			gl.glPushMatrix();
			gl.glTranslated(hideAutosavesButton.x(), 32, 0);
			gl.glTranslatef(tyOffset, 9, 0);
			gl.glRotated(90, 0, 0, 1);
			// The text renderer's y axis points the other way from the menu's, so text passes flip
			// y. Offsets inside the flipped space are therefore negated, such as
			// -yOffset-buttonHeight*y.
			gl.glScalef(1, -1, 0);
			kirsty48.setColor(1, 1, 1, 1);
			kirsty48.begin3DRendering();
			kirsty48.draw3D(text("HideAutosaves1","Hide"), 0, 1, 0, .5f);
			kirsty48.draw3D(text("HideAutosaves2","autosaves"), 0, -19, 0, .5f);
			kirsty48.draw3D(text("Go Back",null), cancelButton.y()-hideAutosavesButton.y(), -9, 0, .5f);
			kirsty48.end3DRendering();
			gl.glPopMatrix();
			
		}
		
		//stars, trash icon, 
		for(int i=scroll,y=0;i<scrollingList.size() && y<maxButtonsV-flash;i++,y++){
			Selectable<SaveState> cs=deleteList.get(i);
			MenuMan.drawButton(gl, cs==highlight, mouseHover, false, cs.x(), cs.y(), cs.width(), cs.height());
			gl.glColor3f(1, 1, 1);
			MenuMan.drawIcon(gl, cs.x()+4,cs.y()+10,24,24,GFX.tex("m_trash").tex[0]);
			cs=scrollingList.get(i);
			MenuMan.drawButton(gl, cs==highlight, mouseHover, false, cs.x(), cs.y(), cs.width(), cs.height());
			
			int y0;
			y0=cs.y()+30;
			gl.glColor3f(1, 1, 1);
			int x0=cs.x()+buttonWidth/2-120+14;
			GFX.drawRectangle(x0,y0,x0+13,y0+14, GFX.tex("starSticker"), 0);
			gl.glColor3f(.75f, 1, .75f);
			x0=cs.x()+buttonWidth/2-80+15;
			GFX.drawRectangle(x0,y0,x0+11,y0+14, GFX.tex("document"), 0);
			gl.glColor3f(1, 1, 0);
			x0=cs.x()+buttonWidth/2-40+13;
			GFX.drawRectangle(x0,y0-2,x0+16,y0+16, GFX.tex("radiant"), 2);

		}

		//names
		int txOffset=8,tyOffset=16+kirsty48.getFont().getSize()/5,txBorder=16;
		gl.glPushMatrix();
		gl.glTranslatef(txOffset, tyOffset, 0);
		gl.glScalef(1, -1, 0);
		kirsty48.setColor(1, 1, 1, 1);
		kirsty48.begin3DRendering();
		for(int i=scroll,y=0;i<scrollingList.size() && y<maxButtonsV-flash;i++,y++){
			Selectable<SaveState> cs=scrollingList.get(i);
			SaveState cont=cs.thing;
			String str=cont.getHumanReadableName();
			kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, buttonWidth-txOffset-txBorder, .5f), cs.x(), -yOffset-buttonHeight*y, 0, .5f);
		}
		kirsty48.end3DRendering();
		gl.glPopMatrix();
		
		//save info

		TextRenderer font = GFX.gfx.polyglott32.rasterizer;
		txOffset=8;tyOffset=36+font.getFont().getSize()/5;txBorder=16;
		gl.glPushMatrix();
		gl.glTranslatef(txOffset, tyOffset, 0);
		gl.glScalef(1, -1, 0);
		font.setColor(1, 1, 1, 1);
		font.begin3DRendering();
		for(int i=scroll,y=0;i<scrollingList.size() && y<maxButtonsV-flash;i++,y++){
			Selectable<SaveState> cs=scrollingList.get(i);
			SaveState cont=cs.thing;
			
			// nDocuments counts every page, in every book whose name is in the save's "Global
			// Keys" set, that the book's logic reports as present for this save's keys. A save
			// with no such set counts zero.
			String[] defK = cont.keySets.keySetStrings.get("Global Keys"); //  todo: magic string
			Integer nBlobsMaybe = cont.keySets.counterInts.get(Blob.yBlobCounter());
			// Saves that never set the blob counter show zero.
			int nBlobs = nBlobsMaybe == null ? 0 : nBlobsMaybe;
			
			String[] starSet=cont.keySets.keySetStrings.get("StarStickers");
			int nStars = starSet==null?0:starSet.length;
			
			int nDocuments=0;
			Book[] books = BookCollection.getBooks();
			for(int j=0;j<books.length;j++){
				Book book = books[j];
				if(defK!=null && Calc.contains(defK,book.getName())){
					BookLogic logic = book.getBookLogic();
					for(int k=0;k<book.size();k++){
						if(logic.hasPage(book,k,cont.keySets)){
							nDocuments++;
						}
					}
				}
			}
			
			font.draw3D(text("NumStars","x[_1]",nStars), cs.x()+buttonWidth/2-80-20, -yOffset-buttonHeight*y, 0, .5f);
			font.draw3D(text("NumDocuments","x[_1]",nDocuments), cs.x()+buttonWidth/2-40-20, -yOffset-buttonHeight*y, 0, .5f);
			font.draw3D(text("NumBlobs","x[_1]",nBlobs), cs.x()+buttonWidth/2-20, -yOffset-buttonHeight*y, 0, .5f);
			String str = cont.getHumanReadableDate();
			font.draw3D(MenuMan.fitWidth(font, str, buttonWidth/2-txOffset-20-100, .5f), cs.x(), -yOffset-buttonHeight*y, 0, .5f);
			str = cont.episodeTitle;
			if(str==null)
				str=text("DevMode","Developer Mode");
			// Text is drawn at half scale, so half of the bounds width is the on-screen width.
			// Starting at buttonWidth-txBorder-strW right-aligns the title against the row's inner
			// border.
			int strW = (int)(font.getBounds(str).getWidth()/2);
			font.draw3D(MenuMan.fitWidth(font, str, buttonWidth/2-txBorder, .5f), cs.x()+buttonWidth-txBorder-strW, -yOffset-buttonHeight*y, 0, .5f);
		}
		font.end3DRendering();
		gl.glPopMatrix();
		
		
		String str=null;
		if(scrollingList.isEmpty()){
			str=text("NoSaves","You have no saves.");
		}
		if(str!=null){//showing the text should be last...
			tyOffset=kirsty48.getFont().getSize()/5;
			// tw is the half-scale text width. The strip spans tw/2+pad on each side of midx, so
			// both the strip and the text are centred on the list area.
			int tw=(int)(kirsty48.getBounds(str).getWidth()/2);
			int bh=16,midx=xOffset+buttonWidth/2,midy=yOffset+maxButtonsV*buttonHeight/2,pad=42;
			
			gl.glColor4f(0, 0, 0, .5f);
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glVertex2f(midx-tw/2-pad,midy-bh+tyOffset);
			gl.glVertex2f(midx-tw/2-pad,midy+bh+tyOffset);
			gl.glVertex2f(midx+tw/2+pad,midy-bh+tyOffset);
			gl.glVertex2f(midx+tw/2+pad,midy+bh+tyOffset);
			gl.glEnd();
			
			gl.glPushMatrix();
			gl.glTranslated(midx-tw/2, midy+tyOffset, 0);
			gl.glTranslatef(0, tyOffset, 0);
			gl.glScalef(1, -1, 0);
			kirsty48.setColor(1, 1, 1, 1);
			kirsty48.begin3DRendering();
			kirsty48.draw3D(str, 0, 0, 0, .5f);
			kirsty48.end3DRendering();
			gl.glPopMatrix();
		}
		
	}
	public void putSelectables(ArrayList<Selectable<?>> buf) {
		super.putSelectables(buf);
		// Only delete buttons of the visible page are added for input: indices scroll up to
		// scroll+maxButtonsV, capped at the list size.
		buf.addAll(deleteList.subList(scroll, Math.min(deleteList.size(), scroll+maxButtonsV)));
		buf.add(cancelButton);
		buf.add(hideAutosavesButton);
	}
	@Override
	public void destroy() {}
}
