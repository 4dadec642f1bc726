/*
 * Extends the AND gate so that enough incoming ON messages switch it on, unless a named global key
 * is already set or is added during play. push only updates the triggered set and nextState;
 * dispatchMessage then forwards that state to outgoing links and records it as currState. start
 * registers it as a global key listener and reset unregisters it, so keyAdded acts only between
 * those two calls.
 */
package game.esoteric;

import game.PointSpriteRenderer;

import graphics.GFX;

import mechanics.GlobalKeys;
import mechanics.KeySetListener;
import mechanics.PN;
import mechanics.editor.Linkable;

import util.Compass;
import util.V3D;

@Linkable.HelpText("Sends an ON message when (at least) the indicated number of incoming links send a positive message,"
		+ "and the indicated \"defeat key\" is not in the global keyset. If the conditions are not met, then an OFF "
		+ "message is (optionally) sent.")
public class SpawnerOn extends AndGate implements KeySetListener {

	/**
	 * When true, dispatchMessage sends only ON messages; the constructor sets it true.
	 */
	boolean onlyOn;
	String defeatKeyName;
	
	enum Parameters {
		@PN("Required # Inputs On")
		MIN_INPUTS_ON, 
		
		@PN("Reject Until Triggered")
		REJECT_UNTIL_TRIGGERED, 
		
		@PN("Trigger On Only")
		ONLY_ON, 
		
		@PN("Defeat Key Name")
		DEFEAT_KEY_NAME,
	};
	
	public SpawnerOn(V3D pos, @PN("Defeat key") String defeatKeyName) {
		super(pos, 1);
		this.defeatKeyName = defeatKeyName;
		tex = GFX.spr("iconEnemyOn");
		onlyOn = true;
	}
	
	public Object push(Linkable source, Object message){
		if(message.equals(Linkable.DefaultMessage.TriggerOn)){
			// add runs before the key check, so a source is recorded even when the defeat key
			// makes this call return false.
			if(!triggered.add(source) || GlobalKeys.hasKey(defeatKeyName)){
				return false; //already triggered by this source, or the defeat key is set
			}
			// With minInputsOn=2, the first ON returns !rejectUntilTriggered and the second sets
			// nextState and returns true.
			if(triggered.size() >= minInputsOn){
				nextState = true;
				return true;
			}else{
				return !rejectUntilTriggered;
			}
		}
		if(message.equals(Linkable.DefaultMessage.TriggerOff)){
			// Only a source already in the set can withdraw; nextState drops once the set falls
			// below minInputsOn.
			if(!triggered.remove(source)) return false;
			if(triggered.size() < minInputsOn){
				nextState = false;
			}	
			return true;
		}
		return false; //wrong message type
	}
	
	@Override
	protected void dispatchMessage(){
		if(nextState || !onlyOn){
			for(Linkable l : links.getLinks()){
				l.push(this, Linkable.DefaultMessage.valueOf(nextState));
			}
		}
		currState = nextState;
	}

	@Override
	public void start() {
		super.start();
		GlobalKeys.addKeyListener(this);
	}

	@Override
	public void reset(){
		super.reset();
		GlobalKeys.removeKeyListener(this);
	}
	
	public void render(){
		PointSpriteRenderer.me.put3D(pos, 0, tex, (int)image, GFX.WHITE, Compass.CENTER,1,1, 0f);
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) {
		if (propertyName.equals(Parameters.MIN_INPUTS_ON)){
			this.minInputsOn = (Integer) value;
		} else if (propertyName.equals(Parameters.REJECT_UNTIL_TRIGGERED)){
			this.rejectUntilTriggered = (Boolean) value;
		} else if (propertyName.equals(Parameters.DEFEAT_KEY_NAME)){
			this.defeatKeyName = (String) value;
		} else if (propertyName.equals(Parameters.ONLY_ON)){
			this.onlyOn = (Boolean) value;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName.equals(Parameters.MIN_INPUTS_ON)){
			return this.minInputsOn;
		} else if (propertyName.equals(Parameters.REJECT_UNTIL_TRIGGERED)){
			return this.rejectUntilTriggered;
		} else if (propertyName.equals(Parameters.DEFEAT_KEY_NAME)){
			return this.defeatKeyName;
		} else if (propertyName.equals(Parameters.ONLY_ON)){
			return this.onlyOn;
		}
		return null;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}
	
	
	@Override
	public void keyAdded(String keySetName, String key) {
		
		// Stored names go through GlobalKeys.format before comparing with the listener's key; the
		// triggered set is left as is, so only nextState is forced off.
		if(key.equals(GlobalKeys.format(defeatKeyName))){
			
			nextState = false;
		}
		
		
	}

	
}
