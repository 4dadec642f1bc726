/*
 * Counts how many linked enemies have reported defeat and tells its own outgoing links whether
 * that count has reached the target. The triggered map holds each source's last message, so an OFF
 * counts only after that source has sent an ON, and a later ON from a counted source takes the
 * defeat back. The editor sets the target, an optional global key, output inversion and a
 * defeat-only switch. sendInitialMessage announces the below-target state, and reset empties the
 * count and map for the next run.
 */
package game.esoteric;

import game.Entity;
import game.PointSpriteRenderer;

import graphics.GFX;

import java.util.HashMap;

import mechanics.GlobalKeys;
import mechanics.PN;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

@Linkable.HelpText("Sends an ON message when the indicated number of enemies with incoming links have been defeated."
		+ "The OFF message is sent when less of them (or zero) have been defeated. These can optionally be inverted, and it may only send the message on defeat, with no messages otherwise. Also, a global key may optionally be added on defeat"
		+ "(if it is not empty).")
public class SpawnerOff extends Entity implements Placeable, Linkable, StartResettable, Customizable {
	
	final LinkState links = new LinkState(this);
	
	
	int numEnemiesDefeated;
	int numEnemies;
	
	String defeatKey;
	
	boolean invertOutput;
	
	/**
	 * When true, only the reached-target message is sent; the initial message and the one sent on
	 * dropping below target are suppressed.
	 */
	boolean onlyDefeat;
	
	
	//mapping from entities to whether they have been defeated or not (TRUE if defeated)
	HashMap<Linkable, Boolean> triggered;
	
	
	
	enum Parameters {
		@PN("Number of Enemies")
		NUM_ENEMIES,
		
		@PN("Defeat Key Name")
		DEFEAT_KEY_NAME,
		
		@PN("Invert Output")
		INVERT_OUTPUT,
		@PN("Only Defeat Message")
		DEFEAT_MESSAGE_ONLY
	};

	public SpawnerOff(V3D pos, @PN("Number of enemies") int numEnemies) {
		super(pos);
		numEnemiesDefeated = 0;
		this.numEnemies = numEnemies;
		tex = GFX.spr("iconEnemyOff");
		setDepth(0x10080);
		triggered = new HashMap<Linkable, Boolean>();
		defeatKey = "";
		invertOutput = false;
		onlyDefeat = false;
	}
	
	@Override
	public Object push(Linkable source, Object message) {
		if(message.equals(Linkable.DefaultMessage.TriggerOn)){
			// A FALSE entry means this source is currently counted as defeated, so its ON undoes
			// that defeat; a null entry from an unseen source changes nothing.
			if(triggered.get(source) == Boolean.FALSE) {
				numEnemiesDefeated--;
				// Fires only on the step from exactly numEnemies down to numEnemies-1: with
				// numEnemies=2 and both counted, one ON brings the count to 1 and sends OFF (ON
				// when inverted) once, and a second ON sends nothing.
				if(numEnemiesDefeated == numEnemies-1 && !onlyDefeat) {
					for(Linkable l : links.getLinks()){
						l.push(this, invertOutput ? Linkable.DefaultMessage.TriggerOn : Linkable.DefaultMessage.TriggerOff);
					}
				}
			}
			// An ON is always accepted and marks the source with TRUE, which a following OFF needs
			// before it can be counted.
			triggered.put(source, Boolean.TRUE);
			return true;
		}else if(message.equals(Linkable.DefaultMessage.TriggerOff)){
			// OFFs from sources that never sent ON, and repeated OFFs, fall through and are
			// rejected.
			if(triggered.get(source) == Boolean.TRUE){
				triggered.put(source, Boolean.FALSE);
				numEnemiesDefeated++;
				// Equality means the key and message go out once per crossing: with numEnemies=2,
				// ON from A and B, then OFF from both, reaches 2 on the second OFF.
				if(numEnemiesDefeated == numEnemies){
					if(!defeatKey.isEmpty()) GlobalKeys.addKey(defeatKey);
					for(Linkable l : links.getLinks()){
						l.push(this,  invertOutput ? Linkable.DefaultMessage.TriggerOff : Linkable.DefaultMessage.TriggerOn);
					}
				}
				return true;
			}
		}
		return false;	
	}
	
	
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) {
		if (propertyName.equals(Parameters.NUM_ENEMIES)){
			this.numEnemies = (Integer) value;
		} else if (propertyName.equals(Parameters.DEFEAT_KEY_NAME)){
			this.defeatKey = (String) value;
		} else if (propertyName.equals(Parameters.INVERT_OUTPUT)){
			this.invertOutput = (Boolean) value;
		} else if (propertyName.equals(Parameters.DEFEAT_MESSAGE_ONLY)){
			this.onlyDefeat = (Boolean) value;
		}
	}

	
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName.equals(Parameters.NUM_ENEMIES)){ 
			return this.numEnemies;
		} else if (propertyName.equals(Parameters.DEFEAT_KEY_NAME)){
			return this.defeatKey;
		} else if (propertyName.equals(Parameters.INVERT_OUTPUT)){
			return this.invertOutput;
		} else if (propertyName.equals(Parameters.DEFEAT_MESSAGE_ONLY)){
			return this.onlyDefeat;
		}
		return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true; //all parameters always enabled
	}
	
	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}
	

	@Override
	public void start() {
		visible = false;
	}


	@Override
	public void reset(){
		visible = true;
		// Count and map are cleared together because each counted defeat matches one FALSE entry
		// in the map.
		numEnemiesDefeated = 0;
		triggered.clear();
	}
	
	
	public void render(){
		PointSpriteRenderer.me.put3D(pos, 0, tex, (int)image, GFX.WHITE, Compass.CENTER,1,1, 0f);
	}
	
	
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}
	

	@Override
	public boolean acceptLink(Linkable source) {
		links.failIfRecursive(source);
		return true;
	}

	@Override
	public void breakLink(Linkable other) {
		links.breakLink(other);

	}

	@Override
	public Linkable[] getLinks() {
		return links.getLinks();
	}
	
	public void setLinks(Linkable[] links){
		this.links.setLinks(links);
	}


	@Override
	public void sendInitialMessage() {  
		// Sends the below-target message at startup, swapped when inverted, so linked entities
		// begin in the not-yet-defeated state.
		if(!onlyDefeat) {
			for(Linkable l : links.getLinks()){
				l.push(this, invertOutput ? Linkable.DefaultMessage.TriggerOn : Linkable.DefaultMessage.TriggerOff);
			}
		}
	}


	@Override
	public void transformationChanged(byte mask) {}

	@Override
	public void forceEagerEvaluation() {}

}
