/*
 * Draws the object immediately with fixed-function OpenGL on each render call and caches nothing,
 * so invalidation, change and visibility notices do nothing and validate only forces the object's
 * model evaluation. render picks a level of detail and sets blend mode, colour and transform. When
 * that level uses the generated material, it also applies the texture, transparency, lighting and
 * culling state. It then draws the model and undoes each change it made.
 */
package game.staticmodel;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.rendering.RenderUnit;

import graphics.AtlasSprite;
import graphics.BlendMode;
import graphics.GFX;
import graphics.Material;
import graphics.Tex;

/**
 * {@link RenderStrategy} that doesn't optimize for merged rendering.
 *
 */

public class ForwardStrategy extends RenderStrategy {
	
	public ForwardStrategy(Static obj) {
		super(obj);
	}

	@Override
	public void invalidate() {
		
	}

	@Override
	public void modelOrMaterialChanged(int slot) {
		
	}

	@Override
	public void transformChanged() {
		
	}

	@Override
	public void visualChanged() {
		
	}

	@Override
	public void validate() {
		obj.forceEagerModelEvaluation();
	}

	@Override
	public void setVisible(boolean b) {
		
	}

	@Override
	public RenderUnit[] getRenderUnits() {
		return RenderUnit.NONE;
	}

	@Override
	public void render() {
		// Level 0 is used inside the world's detail range and level 1 outside it.
		int lod = (World.me.isInDetailRange(obj.getPosition())) ? 0 : 1;
		if (obj.hasModel(lod)) {
			BlendMode bm = obj.getBlendMode();
			if (bm != BlendMode.NORMAL) {
				bm.set();
			}
			
			GL2 gl = GFX.gl;
			gl.glColor4fv(obj.getColor(), 0);
			
			gl.glPushMatrix();
			obj.loadTransform();
			// These flags record which GL state was changed, so that only that state is restored
			// after drawing.
			boolean useTM = false;
			boolean shadeless = false;
			boolean doublesided = false;
			Material.TransparencyMode transparency = null;
			Tex tex = obj.getTexture(0);
			
			if (obj.useGenMaterial(lod)) {				
				int subImage = obj.getSubImage(0);
				if (tex != null) {
					float hRepeat = obj.getHRepeat(0);
					float vRepeat = obj.getVRepeat(0);
		
					if (tex instanceof AtlasSprite) {
						// Atlas sprites need not only repetition but also image offset
						gl.glMatrixMode(GL2.GL_TEXTURE);
						gl.glPushMatrix();
						AtlasSprite.SubImage sub = ((AtlasSprite) tex).subImages[subImage];
						// Texture coordinates are moved to the sub-image origin and scaled by
						// repeat times the sub-image size: with tx0 0.5, tx1 0.75 and hRepeat 2, u
						// = 1 maps to 0.5 + 2 × 0.25 = 1.0.
						gl.glTranslatef(sub.tx0, sub.ty0, 0);
						gl.glScalef(hRepeat * (sub.tx1 - sub.tx0), vRepeat * (sub.ty1 - sub.ty0), 1);
						useTM = true;
					} else {
						// The texture matrix is pushed only when some factor differs from 1;
						// otherwise there is neither a push nor a pop.
						if (hRepeat != 1 || vRepeat != 1 || tex.xMult != 1 || tex.yMult != 1) {
							gl.glMatrixMode(GL2.GL_TEXTURE);
							gl.glPushMatrix();
							gl.glScalef(hRepeat * tex.xMult, vRepeat * tex.yMult, 1);
							useTM = true;
						}
					}
					tex.enable(subImage);
				}
				transparency = obj.getTransparencyMode();
				transparency.enable();
				
				if (obj.isShadeless()) {
					shadeless = true;
					gl.glDisable(GL2.GL_LIGHTING);
				}
				if (obj.isDoublesided()) {
					doublesided = true;
					gl.glDisable(GL2.GL_CULL_FACE);
				}
			}
			
			obj.forwardRenderModel(lod);					

			// Restore parameters
			if (shadeless) gl.glEnable(GL2.GL_LIGHTING);				
			if (doublesided) gl.glEnable(GL2.GL_CULL_FACE);
			if (transparency != null) {
				transparency.disable();
			}
			if (obj.useGenMaterial(lod) && tex != null) {
				tex.disable();
			}
			if (useTM) {
				// Restore texture transformation
				gl.glPopMatrix();
				gl.glMatrixMode(GL2.GL_MODELVIEW);
			}
			gl.glPopMatrix();
			
			// The blend mode is reset to NORMAL only when it was changed above.
			if (bm != BlendMode.NORMAL) {
				BlendMode.NORMAL.set();
			}
		}
	}

	@Override
	public boolean isSupported(Static.Parameters property) {
		if (property == Static.Parameters.DOUBLESIDED || property == Static.Parameters.SHADELESS || property == Static.Parameters.TRANSPARENCY) {
			// Material parameters are editable when either level of detail uses the generated
			// material.
			return obj.useGenMaterial(0) || obj.useGenMaterial(1);
		} else {
			return true;
		}
	}

}
