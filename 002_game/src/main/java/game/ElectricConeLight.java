/*
 * A placeable lamp model that registers a light cone with the world's shadows on every step in
 * which it is on and its section mask overlaps the world's. Outside editing it also keeps a flare
 * particle whose brightness grows as the camera lines up with the lamp's z axis. Link messages
 * TriggerOn and TriggerOff switch it by swapping its material and playing a relay sound. start
 * sets the initial state from requireOnEvent, and reset turns the lamp back on. The cached cone
 * matrix is dropped whenever the transform or length changes, so the next step rebuilds it.
 */
package game;

import audio.Audio;

import game.environment.World;
import game.particles.OrthoParticle;

import graphics.GFX;
import graphics.Tex;

import main.Scene;

import mechanics.PN;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.StartResettable;

import util.Calc;
import util.Compass;
import util.V3D;

public class ElectricConeLight extends FreeRotateableStaticModel implements Linkable, Customizable, StartResettable{
	
	private boolean isOn;
	private boolean requireOnEvent;
	/**
	 * Becomes true once the lamp has stepped inside the active section, so the off relay sound
	 * plays only after that has happened since start or reset.
	 */
	private boolean firstStep;
	/**
	 * Cached result of addLightCone; null means the cone is rebuilt on the next active step.
	 */
	private float[] lightMatrix;
	
	private float length;
	
	private OrthoParticle flare;
	
	public static enum Parameters{
		@PN("Length") LENGTH,
		@PN("Require ON event") REQUIRE_ON_EVENT,;
	}
	
	public ElectricConeLight(V3D pos){
		super(pos,"electricConeLight.obj",null,32,true);
		materialName[0]="electricLamp.mtl";
		isOn=true;
		requireOnEvent=false;
		length=320;
	}
	
	private float flareIntensity=0;
	
	@Override
	public void step(){
		if(getSectionMask().overlaps(World.me.getSectionMask())){
			firstStep=true;
			if(isOn){
				if(lightMatrix==null)
					lightMatrix=World.me.shadows().addLightCone(pos,z,length*0.75f*Math.min(xScale,yScale)/zScale,length);
				else
					World.me.shadows().addLightCone(lightMatrix);
				
				if(WorldEditor.me.isEditingEnabled())
					noFlare();
				else{
					if(flare==null||flare.isDestroyed()){
						// A new flare starts at intensity 0 and so is invisible until the camera
						// lines up.
						flareIntensity=0;
						flare=new OrthoParticle(pos.clone()){Tex tex2;{
							imageSpeed=0;
							tex=GFX.spr("sparkStar");
							tex2=GFX.spr("sparkSphere");
							color=new float[]{1,1,1,0};
							xScale=ElectricConeLight.this.xScale;
							yScale=ElectricConeLight.this.yScale;
							angle=0.5f;
							zBufferOffset=-0.5f;
						}
							@Override
							public void render(){
								Scene.particlePosition(iPos(),windowPos,this.zBufferOffset);
								
								// fades out towards the screen edges
								float ca=1-(float)Math.max(Math.abs(windowPos.p[0]/Scene.width-0.5),Math.abs(windowPos.p[1]/Scene.height-0.5))*2*0.9166667f;
								
								// Alpha is held at 0 while the colour scales with intensity
								// squared and the edge fade.
								color[0]=flareIntensity*flareIntensity*ca;
								color[1]=color[0];
								color[2]=color[0];
								color[3]=0;
								
								{
									float iZ=iZ();
									// scale is Scene.width divided by 2·iZ·tangent, so the sprites
									// shrink as depth grows.
									double r2=2*iZ*Camera.me.getAngleTangent();
									float scale=(float)(Scene.width/r2);
									
									PointSpriteRenderer.me.putSprite(windowPos,iZ,scale+1,tex,(int)image,color,Compass.CENTER,xScale/4,yScale/96,angle);
									PointSpriteRenderer.me.putSprite(windowPos,iZ,scale+1,tex,(int)image,color,Compass.CENTER,xScale/3,yScale/64,-angle);
									// Two star sprites turned in opposite directions, plus a
									// sphere whose size also follows the flare intensity.
									PointSpriteRenderer.me.putSprite(windowPos,iZ,scale+ca,tex2,(int)image,color,Compass.CENTER,xScale*flareIntensity/4,yScale*flareIntensity/6,0);
								}
							}
						};
					}
					
					// The base is the clamped dot product of the lamp-to-camera direction with z,
					// times about 0.75 plus a tiny random flicker, passed through signedPow with
					// exponent 2.
					float ta=(float)Calc.signedPow(Math.max(0,Camera.me.pos.clone().sub(pos).normalize().dot(z))*(0.749+0.001*Math.random()),2);
					
					// rise immediately, fade out slowly
					if(flareIntensity<=ta||ta<0)
						flareIntensity=ta;
					else
						flareIntensity-=1/60f;
					flare.visible=flareIntensity>0;
					flare.pos.set(pos).add(z,zScale*0.4f-1);
				}
			}else{
				noFlare();
			}
		}else{
			noFlare();
		}
		super.step();
		// A moving lamp reports a transform change on each step, and mask 1 falls within the bits
		// that clear the cached cone.
		if(!speed.isZero())
			transformationChanged((byte)1);
	}
	
	@Override
	public void destroy(){
		noFlare();
		super.destroy();
	}
	
	private void noFlare(){
		if(flare!=null){
			if(!flare.isDestroyed())
				flare.destroy();
			flare=null;
		}
	}
	
	public boolean isOn(){return isOn;}
	
	@Override
	public void render(){
		super.render();
	}
	
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException{
		// The lamp only receives links and never sends them.
		throw new IllegalArgumentException(this+" cannot have outgoing links...");
	}
	
	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException{
		return true;
	}
	
	@Override
	public void breakLink(Linkable other){
		throw new IllegalArgumentException(this+" cannot break link because it cannot have outgoing links...");
	}
	
	@Override
	public Linkable[] getLinks(){
		return new Linkable[0];
	}
	
	@Override
	public void setLinks(Linkable[] links){}
	
	@Override
	public Object push(Linkable source,Object message){
		// Returns true only when the message changes the state; a repeated on or off message is
		// ignored.
		if(message==Linkable.DefaultMessage.TriggerOn&&!isOn){
			materialName[0]="electricLamp.mtl";
			isOn=true;
			Audio.play("relay1",pos,1,speed,1);
			return true;
		}else if(message==Linkable.DefaultMessage.TriggerOff&&isOn){
			materialName[0]="electricLampOff.mtl";
			isOn=false;
			if(firstStep)
				Audio.play("relay2",pos,1,speed,1);
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public void sendInitialMessage(){}
	
	@Override
	public void transformationChangedExt(byte mask){
		// Any of the low three mask bits invalidates the cached cone.
		if((mask&7)!=0)
			lightMatrix=null;
	}
	
	@Override
	public void setParameterValue(Enum<?> propertyName,Object value) throws Operation.OperationFailedException{
		if(propertyName==Parameters.LENGTH)
			lightMatrix=null;
		if(propertyName==Parameters.LENGTH)
			length=(float)value;
		else if(propertyName==Parameters.REQUIRE_ON_EVENT)
			requireOnEvent=(boolean)value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName){
		if(propertyName==Parameters.LENGTH)return length;
		else if(propertyName==Parameters.REQUIRE_ON_EVENT)return requireOnEvent;
		else return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName){
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames(){
		return Parameters.values(); 
	}
	
	@Override
	public void start(){
		firstStep=false;
		// With requireOnEvent set, the lamp starts off and waits for a TriggerOn message.
		isOn=!requireOnEvent;
		if(!isOn)
			materialName[0]="electricLampOff.mtl";
	}
	
	@Override
	public void reset(){
		firstStep=false;
		// Always turns the lamp on, whatever requireOnEvent says.
		isOn=true;
		materialName[0]="electricLamp.mtl";
	}
	
}
