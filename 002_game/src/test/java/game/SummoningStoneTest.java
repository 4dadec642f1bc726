package game;

import static org.junit.Assert.assertEquals;

import game.environment.World;

import mechanics.MapData;
import mechanics.editor.Linkable;

import org.junit.After;
import org.junit.Test;
import org.objenesis.ObjenesisStd;

public class SummoningStoneTest {

	@After
	public void dropWorld() {
		// World.me is static, so it is cleared so that later tests do not meet this bare world.
		World.me = null;
	}

	/** A stone that a link switched off while its sticker was missing stays disabled when the sticker arrives. */
	@Test
	public void switchedOffStoneStaysOffWhenStickerArrives() {
		ObjenesisStd objenesis = new ObjenesisStd(); // the constructors need GL
		World.me = objenesis.newInstance(World.class); // GlobalKeys names key sets by the current map
		World.me.currentMap = new MapData();
		SummoningStone stone = objenesis.newInstance(SummoningStone.class);
		stone.stickerName = "star";
		stone.on = true;
		stone.st = 1; // ST_DISABLED: started without its sticker
		// Switched off while disabled; the sticker then arrives below.
		stone.push(null, Linkable.DefaultMessage.TriggerOff);
		stone.keyAdded("GhostStarStickers", "star");
		// 1 is still disabled: the sticker must not turn it back on.
		assertEquals(1, stone.st);
	}
}
