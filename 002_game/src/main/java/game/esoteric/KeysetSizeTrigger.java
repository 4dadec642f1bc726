/*
 * Reuses the CounterTrigger logic to fire on the number of keys in a named GlobalKeys set, storing
 * that set's name in the inherited counter field. Each keyAdded callback reads the set size again
 * and passes it to countChanged, while getValue supplies the size on demand.
 */
package game.esoteric;

import graphics.GFX;

import mechanics.GlobalKeys;
import mechanics.KeySetListener;
import mechanics.PN;

import util.V3D;

public class KeysetSizeTrigger extends CounterTrigger implements KeySetListener {

	public enum AdditionalParameters {
		@PN("Keyset")
		KEYSET;
	}
	
	public KeysetSizeTrigger(V3D pos, @PN("Keyset") String keyset) {
		super(pos, keyset);
        tex = GFX.spr("iconKeysetSize");
	}
	
	/**
	 * Returns the inherited parameters in their order, with the first one, COUNTER, replaced by
	 * KEYSET; the assert guards that ordering.
	 */
	@Override
	public Enum<?>[] getParameterNames() {
		CounterTrigger.Parameters[] p = CounterTrigger.Parameters.values();
		assert p[0] == CounterTrigger.Parameters.COUNTER;
		Enum[] r = new Enum[p.length];
		r[0] = AdditionalParameters.KEYSET;
		System.arraycopy(p, 1, r, 1, p.length-1);
		return r;
	}
	
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		if (propertyName == AdditionalParameters.KEYSET)
			return true;
		return super.isParameterEnabled(propertyName);
	}

	/**
	 * KEYSET reads and writes the inherited COUNTER value, so the set name and the counter are one
	 * stored value.
	 */
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == AdditionalParameters.KEYSET)
			return super.getParameterValue(CounterTrigger.Parameters.COUNTER);
		return super.getParameterValue(propertyName);
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) {
		if (propertyName == AdditionalParameters.KEYSET)
			super.setParameterValue(CounterTrigger.Parameters.COUNTER, value);
		else
			super.setParameterValue(propertyName, value);
	}

	@Override
	protected void registerListener() {
		GlobalKeys.addKeyListener(counter, this);
	}

	@Override
	protected void unregisterListener() {
		GlobalKeys.removeKeyListener(counter, this);
	}

	@Override
	protected int getValue() {
		return GlobalKeys.getKeySetSize(counter);
	}

	@Override
	public void keyAdded(String keySetName, String key) {
		countChanged(GlobalKeys.getKeySetSize(counter));
	}

}
