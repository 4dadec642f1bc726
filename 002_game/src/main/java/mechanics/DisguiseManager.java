/*
 * Builds a list of every PonyData not marked NOT_SELECTABLE and restores the saved position from
 * the global counter. Index 0 means the player's normal appearance; any other index dresses
 * Player.me in that entry.
 */
package mechanics;

import game.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import main.Main;

import util.OwgEnum;

public class DisguiseManager
{
	public static final String	DISGUISE_COUNTER	= "disguiseIndex";

	ArrayList<PonyData>	disguiseList	= new ArrayList<>();
	int					disguiseIndex;

	public DisguiseManager()
	{
		//Fill the list
		for (PonyData item : OwgEnum.values(PonyData.class))
			if (!item.quirks.contains(PonyQuirk.NOT_SELECTABLE)) disguiseList.add(item);
		// The saved index is read with 0 and the list size as bounds.
		disguiseIndex = GlobalKeys.getCounterValue(DISGUISE_COUNTER, 0, disguiseList.size());
		// Since 0 means no disguise, the list's first entry is never applied as a disguise.
		if (disguiseIndex != 0) applyDisguise();
	}

	protected void applyDisguise()
	{
		PonyData newAppearance = disguiseList.get(disguiseIndex);
		if (newAppearance.wingArmature == null)
		{
			// An entry without wings is cloned under a new name, so the wing files are set on the
			// copy and not on the shared value.
			newAppearance = newAppearance.clone(false, newAppearance.name + "(Disguise)");
			newAppearance.wingArmature = "ponyWings.bvh";
			newAppearance.wingModel = "mechaWings.obj";
		}
		Player.me.setAppearance(newAppearance);

	}

	public List<PonyData> getList()
	{
		return Collections.unmodifiableList(disguiseList);
	}

	public int getIndex()
	{
		return disguiseIndex;
	}

	public void setIndex(int index)
	{
		disguiseIndex = index;
		// The index is saved before the appearance changes.
		GlobalKeys.setCounterValue(DISGUISE_COUNTER, index);
		if (index != 0) applyDisguise();
		else Player.me.setAppearance(Main.getPlayerAppearance());
	}

	/**
	 * Reverts the player back to their normal look if disguised
	 */
	public void dispose()
	{
		if (disguiseIndex != 0) Player.me.setAppearance(Main.getPlayerAppearance());
	}

}
