/*
 * Asks whether to save, then chains screens: a name entry screen, an overwrite confirmation when a
 * save with that name exists, and a result screen that reports success or the error. Every path
 * ends in finish, which either returns straight to the game or opens the root menu, depending on
 * exitDirectlyToGame. The save waits on the Future from SaveState.save for up to 10 seconds.
 */
package menu;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import mechanics.SaveState;

public class SaveGameDialogScreen extends ConfirmScreen {
	public SaveGameDialogScreen(MenuMan menuMan,SaveState currentSaveState,boolean exitDirectlyToGame) {
		super(menuMan,new MenuAction(){@Override public void run(boolean mouse){
			menuMan.showMenu(new FileNameEntryScreen(menuMan,text(SaveGameDialogScreen.class,"SaveGameTitle","Save Game"),currentSaveState.saveName,
					new StringEntryScreen.StringAction(){public void run(String s,boolean mouse){
						// The name is set before the existence check, so the state carries the
						// chosen name on both branches.
						currentSaveState.setName(s);
						if(SaveState.exists(s)) {
							// ask before overwriting an existing save
							MenuMan.playTraverse();
							menuMan.showMenu(new ConfirmScreen(menuMan,new MenuAction(){@Override public void run(boolean mouse){
								trySaveOverwrite(menuMan,currentSaveState,s,exitDirectlyToGame,mouse);
							}},new MenuAction(){@Override public void run(boolean mouse){
								// Declining the overwrite restarts the whole dialog with the same
								// state instead of returning to name entry.
								menuMan.showMenu(new SaveGameDialogScreen(menuMan,currentSaveState,exitDirectlyToGame),mouse);
							}},text(SaveGameDialogScreen.class,"SaveOverwrite1","Overwrite?"),
							text(SaveGameDialogScreen.class,"SaveOverwrite2","The save file"),text(SaveGameDialogScreen.class,"SaveOverwrite3","\""+s+"\""),text(SaveGameDialogScreen.class,"SaveOverwrite4"," already exists."),text(SaveGameDialogScreen.class,"SaveOverwrite5","Do you want to overwrite it?")),mouse);
						}
						else trySaveOverwrite(menuMan,currentSaveState,s,exitDirectlyToGame,mouse);
					}},new MenuAction(){@Override public void run(boolean mouse){
						// Cancelling name entry skips saving and goes straight to finish.
						MenuMan.playBack();
						finish(menuMan,exitDirectlyToGame,mouse);
					}}),mouse);
		}},new MenuAction(){@Override public void run(boolean mouse){
			finish(menuMan,exitDirectlyToGame,mouse);
		}},text(SaveGameDialogScreen.class,"SavePromptTitle","Save Game?"),text(SaveGameDialogScreen.class,"SavePrompt","Do you want to save the game?"));
	}
	protected static void finish(MenuMan menuMan,boolean exitDirectlyToGame,boolean mouse) {
		// goBack returns to the game; otherwise the root menu is shown.
		if(exitDirectlyToGame) menuMan.goBack(null);
		else menuMan.showMenu(menuMan.createRootMenu(),mouse);
	}
	private static void trySaveOverwrite(MenuMan menuMan,SaveState currentSaveState,String s,boolean exitDirectlyToGame,boolean mouse) {
		Exception err;
		try {
			assert currentSaveState!=null;
			Future<Exception> tmp=currentSaveState.save(s);
			assert tmp!=null;
			// The Future yields null on success or the Exception the save hit; a timeout,
			// interruption or any exception thrown here is caught below and handled the same way
			// as a returned error.
			err=tmp.get(10000,TimeUnit.MILLISECONDS);
		} catch (Exception e) {err=e;System.err.println("Warning: failed to complete save op:");e.printStackTrace();}
		if(err==null) {
			MenuMan.playConfirm();
			MenuAction finishRunnable=new MenuAction(){@Override public void run(boolean mouse){ finish(menuMan,exitDirectlyToGame,mouse); }};
			menuMan.showMenu(new ConfirmScreen(menuMan,finishRunnable,
					text(SaveGameDialogScreen.class,"Saved1","Game Saved"),
					text(SaveGameDialogScreen.class,"Saved2","The save file \"[_1]\" was successfully written.",s)),mouse);
		}
		else {
			MenuMan.playInvalid();
			menuMan.showMenu(new ConfirmScreen(menuMan,new MenuAction(){@Override public void run(boolean mouse){ finish(menuMan,exitDirectlyToGame,mouse); }},
					text(SaveGameDialogScreen.class,"SaveError1","Error"),
					text(SaveGameDialogScreen.class,"SaveError2","The save file \"[_1]\" could not be written:",s),err.toString()),mouse);
		}
	}
}
