/*
 * An AndGate built with argument 1 and its own icon; it exposes only the REJECT_UNTIL_TRIGGERED
 * editor parameter and uses getName() as its string form.
 */
package game.esoteric;

import graphics.GFX;

import util.V3D;

public class OrGate extends AndGate
{
	public OrGate(V3D pos)
	{
		super(pos, 1);
		tex = GFX.spr("iconOr");
	}

	@Override
	public Enum<?>[] getParameterNames()
	{
		return new Enum[] {Parameters.REJECT_UNTIL_TRIGGERED};
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
