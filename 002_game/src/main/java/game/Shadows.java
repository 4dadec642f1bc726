/*
 * Draws stencil-volume shadows and additive light cones as full-screen overlays. beginStep empties
 * both lists, so addShadow and addLightCone must be called again each step before render or
 * renderConeLights. Both use the private render, which counts volume faces into the stencil buffer
 * in two passes. It then paints a quad over every pixel with a nonzero count: half-transparent
 * black for shadows, white with BRIGHTEN blending for cones. ShadowObject rebuilds its volume from
 * the caster position and ground height in prepare, while LightObject keeps a fixed matrix.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;

import java.util.LinkedList;

import util.V3D;

public class Shadows extends Entity {
    LinkedList<ShadowObject>shadowCasters;
    LinkedList<LightObject>lightCasters;
    public Shadows(){
        super(new V3D(), 1073741822);
        isPermanent=true;
        shadowCasters=new LinkedList<>();
        lightCasters=new LinkedList<>();
        visible=true;
    }

    @Override
    public void beginStep() {
        super.beginStep();
        shadowCasters.clear();
        lightCasters.clear();
    }

    public void render(){
        // Black at alpha 0.5 halves the brightness of shadowed pixels under normal blending.
        render(shadowCasters,new float[]{0,0,0,0.5f},BlendMode.NORMAL);
    }

    void renderConeLights(){
        // With no cones, the stencil clear and both passes are skipped.
        if(lightCasters.isEmpty()) return;
        render(lightCasters, GFX.WHITE,BlendMode.BRIGHTEN);
    }

    private void render(LinkedList<? extends ShadowRenderable> shadows, float[] c, BlendMode bm) {
        GL2 gl= GFX.gl;
        gl.glColor3f(1,1,1);

        // stencil volumes: count back faces up, front faces down
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glClearStencil(0);
        gl.glClear(GL2.GL_STENCIL_BUFFER_BIT);
        gl.glEnable(GL2.GL_STENCIL_TEST);
        gl.glStencilFunc(GL2.GL_ALWAYS, 0, 0xFF);
        // The second argument is the depth-fail operation, so the count rises only where a back
        // face lies behind the scene surface.
        gl.glStencilOp(GL2.GL_KEEP, GL2.GL_INCR, GL2.GL_KEEP);
        // Depth and color writes are off, so the volumes change only the stencil buffer.
        gl.glDepthMask(false);
        gl.glColorMask(false, false, false, false);

        GFX.swapCullFace();

        for(ShadowRenderable shadow:shadows){
            // prepare runs only in the first pass, so both passes use the same position and
            // height.
            shadow.prepare();
            shadow.render(gl);
        }

        GFX.swapCullFace();

        // Front faces behind the scene decrement the count, leaving a nonzero value only where the
        // visible surface lies inside a volume.
        gl.glStencilOp(GL2.GL_KEEP, GL2.GL_DECR, GL2.GL_KEEP);

        for(ShadowRenderable shadow:shadows){
            shadow.render(gl);
        }

        // fill every pixel with a nonzero stencil value using a full-screen quad
        gl.glStencilFunc(GL2.GL_NOTEQUAL, 0, 0xFF);
        gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);
        gl.glColorMask(true, true, true, true);
        gl.glDisable(GL2.GL_DEPTH_TEST);
        gl.glDisable(GL2.GL_CULL_FACE);
        gl.glColor4fv(c, 0);
        bm.set();
        gl.glPushMatrix();
        // Identity modelview and projection draw the unit square directly in clip space,
        // independent of the camera.
        gl.glLoadIdentity();
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        GFX.unitSquare.render();
        gl.glPopMatrix();
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPopMatrix();
        // Restores the state changed above, leaving lighting enabled and normal blending whatever
        // was set before.
        gl.glEnable(GL2.GL_DEPTH_TEST);
        gl.glEnable(GL2.GL_CULL_FACE);
        gl.glDisable(GL2.GL_STENCIL_TEST);
        gl.glEnable(GL2.GL_LIGHTING);
        gl.glDepthMask(true);
        BlendMode.NORMAL.set();
    }

    public void addShadow(Entity caster,double d){
        // The default extra height is 64 plus half the size: d=32 gives 80.
        shadowCasters.add(new ShadowObject(caster,V3D.ZERO,d,64+d/2,GFX.unitCone2));
    }

    public void addShadow(Entity caster,V3D offset,double d){
        shadowCasters.add(new ShadowObject(caster,offset,d,64+d/2,GFX.unitCone2));
    }

    public void addShadow(Entity caster,V3D offset,double d,double extraHeight,HPRF model){
        shadowCasters.add(new ShadowObject(caster,offset,d,extraHeight,model));
    }

    public float[] addLightCone(V3D pos,V3D dir,float scale,float length){
        V3D x=dir.clone().normalize();
        V3D z;
        // Uses Y as the helper axis when dir is within about 45 degrees of Z, so the cross product
        // never degenerates.
        if(Math.abs(x.z())>0.707){
            z= V3D.Y.clone();
        }else{
            z= V3D.Z.clone();
        }
        // y = z × x and then z = x × y give an orthonormal basis around dir, which is then scaled
        // by the cone's width.
        V3D y=z.createCross(x).normalize();
        z.setCross(x,y);
        z.multiply(scale);
        y.multiply(scale);
        x.multiply(length/2f);
        // The cone is centred halfway along its length; the third column, -x, maps the unit cone's
        // axis onto the direction at half length.
        V3D p=pos.clone().add(x);
        // column-major transform mapping the unit cone onto the light cone
        float[] matrix=new float[]{
                (float)z.x(),(float)z.y(),(float)z.z(),0,
                (float)y.x(),(float)y.y(),(float)y.z(),0,
                (float)-x.x(),(float)-x.y(),(float)-x.z(),0,
                (float)p.x(),(float)p.y(),(float)p.z(),1
        };
        lightCasters.add(new LightObject(matrix));
        // The returned matrix can be passed back to addLightCone(float[]) on later steps without
        // recomputing it.
        return matrix;
    }
    public void addLightCone(float[]matrix){
        lightCasters.add(new LightObject(matrix));
    }

    private class ShadowObject implements ShadowRenderable{
        final Entity caster;
        final HPRF model;
        final V3D offset;
        final double scale;
        final double extraHeight;
        V3D position;
        double height;
        ShadowObject(Entity caster, V3D offset,double scale,double extraHeight,HPRF model){
            this.model=model;
            this.caster=caster;
            this.offset=offset;
            this.scale=scale;
            this.extraHeight=extraHeight;
        }
        @Override
        public void prepare(){
            // A null caster places the volume at the origin plus its offset.
            position=caster==null?V3D.ZERO:caster.iPos();
            double g=gameState.getWorld().getGround(position.p[0]+offset.p[0],position.p[1]+offset.p[1],position.p[2]+offset.p[2],true,World.me.getSectionMask());
            // Height is extraHeight plus half the height above ground: a caster 100 above ground
            // with extraHeight 80 gives 130.
            height=extraHeight+(position.p[2]+offset.p[2] -g)/2;
        }
        public void render(GL2 gl){
            gl.glPushMatrix();
            gl.glTranslated(position.p[0]+offset.p[0],position.p[1]+offset.p[1],position.p[2]+offset.p[2]-height);
            // The volume is lowered by height and scaled by -height along z, with y mirrored by
            // the negative scale.
            gl.glScaled(scale,-scale,-height);
            model.render();
            gl.glPopMatrix();
        }
    }
    private class LightObject implements ShadowRenderable{
        float[]m;
        LightObject(float[]m){
            this.m=m;
        }
        @Override
        public void prepare() {

        }
        @Override
        public void render(GL2 gl) {
            gl.glPushMatrix();
            // The stored matrix is multiplied onto the current modelview, so the cone is placed in
            // world space.
            gl.glMultMatrixf(m,0);
            GFX.unitCone2.render();
            gl.glPopMatrix();
        }
    }

    private interface ShadowRenderable{
        void prepare();
        void render(GL2 gl);
    }
}
