/*
 * Shows a confirmation screen announcing an unlocked item. The body reads "You have unlocked:", a
 * blank line, the item name and another blank line, followed by the chosen category's how-to
 * lines, under the category title. showUnlockScreen queues a new game state holding its own
 * MenuMan whose spawner builds this screen, along with a callback that plays the unlock sound.
 */
package menu;

import audio.Audio;

import main.Scene;

import util.Calc;
import util.OwgEnum;

public class UnlockScreen extends ConfirmScreen {
	
	/**
	 * Each category supplies a title plus the lines explaining where to find the unlock;
	 * categories come in singular and plural pairs, for one item or several.
	 */
	public static class Category extends OwgEnum<Category> {
		
		public final String title;
		public final String[] howTo;
		
		public Category(String title, String...howTo) {
			this.title = title;
			this.howTo = howTo;
		}
		
		public static final Category
		
		EPISODE = new Category(text(UnlockScreen.class, "CategoryEpisode1", "New Gameplay Arc"),
				text(UnlockScreen.class, "CategoryEpisode2", "You can access it from the New Game menu.")),
		EPISODES = new Category(text(UnlockScreen.class, "CategoryEpisodes1", "New Gameplay Arcs"),
				text(UnlockScreen.class, "CategoryEpisodes2", "You can access them from the New Game menu.")),
		EXTRA = new Category(text(UnlockScreen.class, "CategoryExtra1", "Feature Unlocked"),
				text(UnlockScreen.class, "CategoryExtra2", "You can access it from the Extras menu.")),
		EXTRAS = new Category(text(UnlockScreen.class, "CategoryExtras1", "Features Unlocked"),
				text(UnlockScreen.class, "CategoryExtras2", "You can access them from the Extras menu.")),
		MELINDA_MAGIC = new Category(text(UnlockScreen.class, "CategoryMelindaMagic1", "Feature Unlocked"),
				text(UnlockScreen.class, "CategoryMelindaMagic2", "Talk to Melinda in the castle library to get it.")),
		MELINDA_MAGICS = new Category(text(UnlockScreen.class, "CategoryMelindaMagics1", "Features Unlocked"),
				text(UnlockScreen.class, "CategoryMelindaMagics2", "Talk to Melinda in the castle library to get them.")),
		NEW_GAME_MAGIC = new Category(text(UnlockScreen.class, "CategoryNewGameMagic1", "Feature Unlocked"),
				text(UnlockScreen.class, "CategoryNewGameMagic2", "Start a new game to receive it.")),
		NEW_GAME_MAGICS = new Category(text(UnlockScreen.class, "CategoryNewGameMagics1", "Features Unlocked"),
				text(UnlockScreen.class, "CategoryNewGameMagics2", "Start a new game to receive them."));
		
	}
	
	public UnlockScreen(MenuMan menuMan, MenuAction onComplete, Category itemType, String item) {
		// For EXTRA and item "X" the body becomes "You have unlocked:", "", "X", "", "You can
		// access it from the Extras menu.".
		super(menuMan, onComplete, itemType.title, Calc.mergeArrays(String.class, new String[][] {
			{ text(UnlockScreen.class, "UnlockText", "You have unlocked:"), "", item, "" }, itemType.howTo }));
		// Set after super because the field is inherited and can only be changed once the
		// superclass constructor has run.
		xOffset = 8;
	}
	
	public static void showUnlockScreen(final Category itemType, final String item) {
		showUnlockScreen(itemType, item, null);
	}
	
	public static void showUnlockScreen(final Category itemType, final String item, final Runnable onComplete) {
		// The first Runnable plays the unlock sound; the second argument is the menu state holding
		// the screen.
		Scene.pushGameStateAsap(
			new Runnable() {
				@Override
				public void run() {
					Audio.play("unlock", null, 0.33, null, 1);
				}
			},
			new MenuMan(true, new MenuMan.MenuSpawner() {
				@Override
				public MenuScreen<?> createMenu(final MenuMan m) {
					return new UnlockScreen(m, new MenuAction() {
						@Override
						public void run(boolean mouse) {
							// Confirming leaves the screen and runs onComplete, which is null when
							// the two-argument overload was used.
							m.goBack(onComplete);
						}
					}, itemType, item);
				}
			})
		);
	}
	
}
