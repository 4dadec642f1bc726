/*
 * Builds the title screen: a column of buttons that open the episode, load, options and (when any
 * exist) mods screens, or quit. When it is the first screen of its MenuMan, it starts the title
 * music and fades in from black over fifteen steps. It also draws the release number in the
 * bottom-right corner, in a shade chosen against the menu skin. gotoMainMenu is the way back from
 * play: it resets session state and pushes a new MenuMan that spawns this screen.
 */
package menu;

import audio.Audio;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import game.Overlay;
import game.Root;

import graphics.GFX;

import java.util.ArrayList;

import main.GameStateManager;
import main.Main;

public class MainMenu extends FixedNavigationScreen{
	
	public static void gotoMainMenu(){
		Root.sessionTime=0;
		Audio.stopMusic(0);
		GameStateManager.setLoadTextureOverride(GFX.tex("black16"));
		// Sends the game to the exit checkpoint so world state is reset before the menu takes
		// over.
		Root.gotoCheckpoint(null, null, null, null, "exitWorld", "exitCheckpoint", 0, null);//reset stuff
		
		Overlay.me.white=-1;
		// The spawner builds the first screen once the MenuMan exists, since the screen's
		// constructor needs it.
		GameStateManager.pushGameState(new MenuMan(false, new MenuMan.MenuSpawner() {
			public MenuScreen<?> createMenu(MenuMan m) { return new MainMenu(m); }
		}));
	}
	
	private ArrayList<Selectable<ButtonInfo>> allButtons;
	
	float blackness=0;
	public MainMenu(MenuMan menuMan) {
		super(menuMan,text(MainMenu.class,"MenuTitle","Sulphur Nimbus"));
		yOffset+=16;
		boolean hasMods=!ModsScreen.isEmpty(ModsScreen.MenuContext.MAIN_MENU);
		// Without the mods button there is one fewer row, so each button grows by 8 to fill the
		// space.
		if(!hasMods)buttonHeight+=8;
		
		// A null currentScreen means this is the first menu shown, such as after gotoMainMenu, so
		// only then do the music start and the fade from black run.
		if(menuMan.currentScreen==null){//blackness animation
			menuMan.musicMultiplier=1;
			menuMan.updateMusicVolume();//hack
			Audio.playMusic(1, 0, .5, new String[]{"Title/Title0.ogg","Title/Title1.ogg"});
			blackness=1;
		}
		
		allButtons=new ArrayList<>();
		button(text("New Game",null),new MenuAction(){
			public void run(boolean mouse) {
				menuMan.showMenu(new EpisodeSelectScreen(menuMan),mouse);
			}
		},GFX.tex("m_play").tex[0]);
		button(text("ContinueButton","Continue"),new MenuAction(){
			public void run(boolean mouse) {
				menuMan.showMenu(new LoadGameScreen(menuMan),mouse);
			}
		},GFX.tex("m_reload").tex[0]);
		button(text("Options",null),new MenuAction(){
			public void run(boolean mouse) {
				menuMan.showMenu(new OptionsScreen(menuMan),mouse);
			}
		},GFX.tex("m_options").tex[0]);
		if(hasMods) {
			button(text("Mods",null),new MenuAction(){
				public void run(boolean mouse) {
					menuMan.showMenu(new ModsScreen(menuMan,ModsScreen.MenuContext.MAIN_MENU),mouse);
				}
			},GFX.tex("m_mods").tex[0]);
		}
		button(text("Quit",null),new MenuAction(){
			public void run(boolean mouse) {
				Main.quit();
			}
		},GFX.tex("m_quit").tex[0]);

		// The remembered row picks the start button. It must be below the button count, which is
		// four without mods and five with them.
		highlight=allButtons.get(getPreferredY());
	}
	@Override
	protected ArrayList<Selectable<ButtonInfo>> getAllButtons() {
		return allButtons;
	}
	@Override
	protected void escape(boolean mouse) {
		// The title screen has nothing to go back to, so escape only plays the invalid sound.
		MenuMan.playInvalid();
	}
	@Override
	protected void stepWithoutConfiguration() {
		super.stepWithoutConfiguration();
		
		if(blackness>0)
			blackness=Math.max(0,blackness-1/15f);
	}
	@Override
	public void render(GL2 gl, float interp) {
		super.render(gl, interp);
		if(blackness>0){
			gl.glColor4f(0, 0, 0, blackness);
			// Covers the whole 640×360 menu area.
			GFX.drawRectangle(0, 0, 640, 360);
		}
		
		
		TextRenderer font = GFX.gfx.polyglott32.rasterizer;
		String str = text("ReleaseNo","Release [_1] - [_2]",Main.releaseNo,Main.releaseTimestamp);
		// The text is drawn at half scale, so half the bounds width is the on-screen width, which
		// is used to anchor it 4 pixels from the right edge.
		int strW=(int)Math.ceil(font.getBounds(str).getWidth()/2);
		int strH=font.getFont().getSize()/3;
		
		//bottom-right corner
		gl.glPushMatrix();
		gl.glTranslatef(640-strW-4, 360-strH+4, 0);
		gl.glScalef(1, -1, 0);
		// A missing skin, or a skin whose RGB sum is below 1.5 (dark), gets white text, and
		// lighter skins get black.
		float shade = (menuMan.skin==null||menuMan.skin[0]+menuMan.skin[1]+menuMan.skin[2]<1.5)?1f:0f;
		font.setColor(shade, shade, shade, 0.5f);
		font.begin3DRendering();
		font.draw3D(str, 0, 0, 0, 0.5f);
		font.end3DRendering();
		gl.glPopMatrix();
	}
}
