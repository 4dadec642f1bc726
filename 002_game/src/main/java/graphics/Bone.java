/*
 * Stores one joint of an animated skeleton and turns per-frame keyframe data into a current
 * orientation (units) and position, which can then be applied to OpenGL or to single points.
 * Keyframes live in one flat float array of fixed-size blocks, filled after the enable calls have
 * fixed the block size. compute derives a bone's pose from its parent's freshly computed pose and
 * then recurses into the children list that setParent maintains. Mirroring reads the mirror bone's
 * data, so findMirror must run first, and optional post matrices and offsets adjust the result.
 */
package graphics;

import java.util.Iterator;
import java.util.LinkedList;

import util.Calc;

public class Bone {

 /**
  * Post-matrix modes used by compute: EARLY multiplies postMatrix onto the local rotation before
  * parenting, EARLY_APPLY_TO_LOCATION also rotates the positional offset by it, and LATE applies
  * it after the parent's units are combined.
  */
 public static final byte PM_OFF=0,PM_EARLY=1,PM_EARLY_APPLY_TO_LOCATION=3,PM_LATE=2;
 private Bone parent;
 public Bone mirrorBone;
 public Armature armature;
 public String name;
 public int index;
 
 public float[] undeformedPosition;
 public float[] offsetFromParent;
 public float[] currentPosition;

 public boolean relativeUnits;
 public boolean mirrorPosition;
 /**
  * Keyframe blocks, blockSize floats per frame, laid out as position, then rotation, then scale,
  * each 3 floats and present only if enabled.
  */
 float[] data;
 boolean posData,rotData,scaData;
 public float scale;
 public float[][] units;
 float[][] oldUnits;
 
 public float[][] postMatrix;
 public byte postMatrixMode;
 public float[] postOffset;
 public boolean usePostOffset;
 
 private int blockSize;
 /**
  * Write cursor for addData, reset by setFrameNumber.
  */
 private int currentDataPosition;
 private LinkedList<Bone> children = new LinkedList<Bone>();
 
 /**
  * When set, compute ignores the interpolate argument and snaps straight to the new pose.
  */
 private boolean lockInterp;
 
 public Bone(Armature armature,Bone parent,String bName,int bIndex) {
  this.armature=armature;
  if (parent!=null)
   setParent(parent);
  name=bName;
  index=bIndex;
  blockSize=0;
  units=new float[][] {{1f,0,0},{0,1f,0},{0,0,1f}};
  oldUnits=new float[][] {{1f,0,0},{0,1f,0},{0,0,1f}};
  postMatrix=new float[][] {{1f,0,0},{0,1f,0},{0,0,1f}};
  postMatrixMode=PM_OFF;
  postOffset=new float[] {0,0,0};
  usePostOffset=false;
  offsetFromParent=new float[] {0,0,0};
  currentPosition=new float[] {0,0,0};
  posData=false;
  rotData=false;
  scaData=false;
  data=null;
  scale=1f;
  relativeUnits=true;
  mirrorPosition=true;
  lockInterp=false;
 }
 /**
  * The keyframe array is shared with dataSrc, not copied, while pose arrays are cloned and
  * post-matrix state starts reset; mirrorBone is left null so findMirror must be called again.
  */
 public Bone(Armature armature,Bone dataSrc) {
  mirrorBone=null;
  this.armature=armature;
  name=dataSrc.name;
  index=dataSrc.index;
  lockInterp=dataSrc.lockInterp;
  
  undeformedPosition=dataSrc.undeformedPosition.clone();
  offsetFromParent=dataSrc.offsetFromParent.clone();
  currentPosition=dataSrc.currentPosition.clone();
  relativeUnits=dataSrc.relativeUnits;
  mirrorPosition=dataSrc.mirrorPosition;
  data=dataSrc.data;
  posData=dataSrc.posData;
  rotData=dataSrc.rotData;
  scaData=dataSrc.scaData;
  scale=dataSrc.scale;
  units=Calc.clone2D(dataSrc.units);
  oldUnits=Calc.clone2D(units);
  postMatrix=new float[][] {{1f,0,0},{0,1f,0},{0,0,1f}};
  postMatrixMode=PM_OFF;
  postOffset=new float[] {0,0,0};
  usePostOffset=false;
  blockSize=dataSrc.blockSize;
  currentDataPosition=dataSrc.currentDataPosition;
 }
 /**
  * The parent's undeformedPosition must already be set, since the rest position here is
  * accumulated from it; the offset array itself is kept, not copied.
  */
 public void setOffsetFromParent(float[] offset) {
  if (parent==null) {
   undeformedPosition=offset;
  } else {
   undeformedPosition=Calc.add(parent.undeformedPosition,1f,offset,1f);
  }
  currentPosition[0]=undeformedPosition[0];
  currentPosition[1]=undeformedPosition[1];
  currentPosition[2]=undeformedPosition[2];
  offsetFromParent=offset;
 }
 
 /**
  * Each enable call grows the block by 3 floats only once, so it must happen before setFrameNumber
  * sizes the data array.
  */
 public void enablePosData() {
  if (!posData) blockSize+=3;
  posData=true;
 }
 public void enableRotData() {
  if (!rotData) blockSize+=3;
  rotData=true;
 }
 public void enableScaData() {
  if (!scaData) blockSize+=3;
  scaData=true;
 }
 public void transformTo(float[] refPosition,float[] workMatrix) {
  if (workMatrix==null) workMatrix=new float[16];
  computeTransform(refPosition,workMatrix);
  GFX.gl.glMultMatrixf(workMatrix,0);
 }
 /**
  * Builds a column-major 4x4 matrix as glMultMatrixf expects: column k holds units column k, and
  * the translation maps refPosition, taken relative to the rest position, through units and onto
  * currentPosition.
  */
 public void computeTransform(float[] refPosition,float[] dstMatrix) {
  float[] v={
   refPosition[0]-undeformedPosition[0],
   refPosition[1]-undeformedPosition[1],
   refPosition[2]-undeformedPosition[2]
  };
  Calc.rotationMatrixPostMultiplyOpt(units,v);
  
  dstMatrix[ 0]=units[0][0]; 	dstMatrix[ 1]=units[1][0]; 	dstMatrix[ 2]=units[2][0]; 	dstMatrix[ 3]=0;
  dstMatrix[ 4]=units[0][1]; 	dstMatrix[ 5]=units[1][1]; 	dstMatrix[ 6]=units[2][1]; 	dstMatrix[ 7]=0;
  dstMatrix[ 8]=units[0][2]; 	dstMatrix[ 9]=units[1][2]; 	dstMatrix[10]=units[2][2]; 	dstMatrix[11]=0;
  dstMatrix[12]=currentPosition[0]+v[0]; 		dstMatrix[13]=currentPosition[1]+v[1];  dstMatrix[14]=currentPosition[2]+v[2];  	dstMatrix[15]=1;
 }
 /**
  * Same mapping as computeTransform but for one point: units times (refPosition -
  * undeformedPosition) plus currentPosition.
  */
 public float[] getPositionFor(float[] refPosition) {
  float[] v={
   refPosition[0]-undeformedPosition[0],
   refPosition[1]-undeformedPosition[1],
   refPosition[2]-undeformedPosition[2]
  };
  Calc.rotationMatrixPostMultiplyOpt(units,v);
  
  v[0]+=currentPosition[0];
  v[1]+=currentPosition[1];
  v[2]+=currentPosition[2];
  return v;
 }
 public void rotateZ(float rads) {//angle should be radians
  float cz=(float)Math.cos(rads);
  float sz=(float)Math.sin(rads);
  float[][] rz=new float[][] {{cz,-sz,0},{sz,cz,0},{0,0,1}};
  Calc.matrixMultiply3OptFirst(units,rz);
 }
 public void scaleZ(float factor) {
  units[0][2]*=factor;
  units[1][2]*=factor;
  units[2][2]*=factor;
 }
 /**
  * Moves along column axis of units, so the step follows the bone's current orientation and scale.
  */
 public void moveLocal(int axis,float distance) {
  currentPosition[0]+=units[0][axis]*distance;
  currentPosition[1]+=units[1][axis]*distance;
  currentPosition[2]+=units[2][axis]*distance;
 }
 public void restoreRestPose() {
  units[0][0]=1;   units[0][1]=0;   units[0][2]=0;
  units[1][0]=0;   units[1][1]=1;   units[1][2]=0;
  units[2][0]=0;   units[2][1]=0;   units[2][2]=1;
  currentPosition[0]=undeformedPosition[0];
  currentPosition[1]=undeformedPosition[1];
  currentPosition[2]=undeformedPosition[2];
  postMatrixMode=PM_OFF;
  postMatrix[0][0]=1f;   postMatrix[1][0]=0;   postMatrix[2][0]=0;
  postMatrix[0][1]=0;   postMatrix[1][1]=1f;   postMatrix[2][1]=0;
  postMatrix[0][2]=0;   postMatrix[1][2]=0;   postMatrix[2][2]=1f;
  usePostOffset=false;
  postOffset[0]=0;
  postOffset[1]=0;
  postOffset[2]=0;
  scale=1f;
 }
 /**
  * Parent data must already be computed for this frame because parent.units and
  * parent.currentPosition are read; the recursive flag handles that by walking down from the
  * caller.
  */
 public void compute(int frame,float interpolate,boolean mirror,boolean recursive) {
  if (lockInterp) interpolate=1f;
  for (int i=0;i<3;i++) {
   System.arraycopy(units[i],0,oldUnits[i],0,3);
  }
  // currentPosition is replaced by a new array below, so this reference keeps the previous frame's
  // values for interpolation.
  float[] oldPosition=currentPosition;
  float[] add;
  Bone src;
  if (mirror)
   src=mirrorBone;
  else
   src=this;
  // Frame offset into the source bone's block array; the flags checked below are this bone's own,
  // so the mirror bone must share its layout.
  int off=src.blockSize*frame;
  if (posData) {
   add=new float[] {src.data[off],src.data[off+1],src.data[off+2]};
   off+=3;
  } else {
   add=src.offsetFromParent.clone();
  }
  // Builds a rotation from three Euler angles; mirroring negates the Y and Z sines, which flips
  // those rotations across the X axis.
  if (rotData) {
   // rotation data is stored in degrees
   float cx=(float)Math.cos(src.data[off]*0.017453292f),sx=(float)Math.sin(src.data[off]*0.017453292f);
   float cy=(float)Math.cos(src.data[off+1]*0.017453292f),sy=(float)Math.sin(src.data[off+1]*0.017453292f)*(mirror?-1:1);
   float cz=(float)Math.cos(src.data[off+2]*0.017453292f),sz=(float)Math.sin(src.data[off+2]*0.017453292f)*(mirror?-1:1);
   units[0][0]=cy*cz;         units[0][1]=-cy*sz;         units[0][2]=sy;
   units[1][0]=cx*sz+sy*cz*sx;units[1][1]=cx*cz-sx*sy*sz; units[1][2]=-sx*cy;
   units[2][0]=sx*sz-sy*cz*cx;units[2][1]=sx*cz+cx*sy*sz; units[2][2]=cx*cy;
  } 
  if (hasScaleData()) {
   float x=getXScale(frame);
   float y=getYScale(frame);
   float z=getZScale(frame);
   // Scale on this one named parent is divided back out of the child's scale per axis.
   if (parent!=null && parent.name.equals("Anus.Center_DUMPSCALE_XYZ")) {
    x/=parent.getXScale(frame);
    y/=parent.getYScale(frame);
    z/=parent.getZScale(frame);
   }
   units[0][0]*=x; units[1][0]*=x; units[2][0]*=x;
   units[0][1]*=y; units[1][1]*=y; units[2][1]*=y;
   units[0][2]*=z; units[1][2]*=z; units[2][2]*=z;
  }
  // Mirroring reflects the offset across the X plane.
  if (mirror && mirrorPosition)
   add[0]*=-1;
  if (postMatrixMode==PM_EARLY || postMatrixMode==PM_EARLY_APPLY_TO_LOCATION) {
   Calc.matrixMultiply3OptLast(postMatrix,units); 
  }
  if (postMatrixMode==PM_EARLY_APPLY_TO_LOCATION) {
   Calc.rotationMatrixPostMultiplyOpt(postMatrix,add);
  }
  // Uniform scale multiplies every entry, after any early post matrix, so it scales that matrix's
  // contribution too.
  if (scale!=1f) {
   for (int i=0;i<3;i++) {
    for (int j=0;j<3;j++) {
     units[i][j]*=scale;
    }
   }
  }
  if (parent==null) {
   currentPosition=add;
  } else {
   if (relativeUnits)
    Calc.matrixMultiply3OptLast(parent.units,units);
   // The local offset is rotated into the parent's frame and added to the parent's current
   // position.
   currentPosition=Calc.add(parent.currentPosition,1f,Calc.rotationMatrixPostMultiply(parent.units,add),1f);
  }
  if (postMatrixMode==PM_LATE)
   Calc.matrixMultiply3OptLast(postMatrix,units);
  // Blends each units column with last frame's; without scale data the blended column is rescaled
  // to the new column's length, e.g. new (0,1,0) and old (1,0,0) at 0.5 give (0.5,0.5,0), length
  // 0.707, rescaled to about (0.707,0.707,0).
  if (interpolate!=1f) {
   float len,oldLen;
   for (int i=0;i<3;i++) {
    len=0;
    oldLen=0;
    for (int j=0;j<3;j++) {
     oldLen+=units[j][i]*units[j][i];
     units[j][i]=units[j][i]*interpolate+oldUnits[j][i]*(1f-interpolate);
     len+=units[j][i]*units[j][i];
    }
    if (!hasScaleData()) {
     oldLen=(float)Math.sqrt(oldLen);
     len=(float)Math.sqrt(len);
     if (len!=0) {
      for (int j=0;j<3;j++) {
       units[j][i]*=oldLen/len;
      }
     } else {
      // A column that blends to zero length cannot be rescaled, so the previous column is kept
      // instead.
      units[2][i]=oldUnits[2][i];
      units[1][i]=oldUnits[1][i];
      units[0][i]=oldUnits[0][i];
     }
    }
    currentPosition[i]=currentPosition[i]*interpolate+oldPosition[i]*(1f-interpolate);
   }
  }
  // The post offset is added after interpolation, so it is never blended.
  if (usePostOffset) {
   currentPosition[0]+=postOffset[0];
   currentPosition[1]+=postOffset[1];
   currentPosition[2]+=postOffset[2];
  }
  if (recursive) {
   for (Bone b:children) {
    b.compute(frame,interpolate,mirror,true);
   }
  }
 }
 public String toString() {
  return name+", ";
 }
 /**
  * Sizes storage for all frames at the current block size and restarts addData at frame 0.
  */
 public void setFrameNumber(int frames) {
  data=new float[blockSize*frames];
  currentDataPosition=0;
 }
 /**
  * Copies one block from frames starting at position; calls must come in frame order.
  */
 public void addData(float[] frames,int position) {
  System.arraycopy(frames,position,data,currentDataPosition,blockSize);
  currentDataPosition+=blockSize;
 }
 public void setPositionData(int frame,float x,float y,float z) {
  if (!posData) System.err.println("No location data for that bone!");
  int off=frame*blockSize;
  data[off]=x;
  data[off+1]=y;
  data[off+2]=z;
 }
 /**
  * Rotation values sit after the position triple when position data exists.
  */
 public void setRotationData(int frame,float x,float y,float z) {
  if (!rotData) System.err.println("No rotation data for that bone!");
  int off=frame*blockSize;
  if (posData)
   off+=3;
  data[off]=x;
  data[off+1]=y;
  data[off+2]=z;
 }
 public void setScaleData(int frame,float x,float y,float z) {
  if (!scaData) System.err.println("No scale data for that bone!");
  int off=frame*blockSize;
  if (posData)
   off+=3;
  if (rotData)
   off+=3;
  data[off]=x;
  data[off+1]=y;
  data[off+2]=z;
 }
 public int getBlockSize() {
  return blockSize;
 }
 /**
  * Pairs bones by swapping the ".R"/".L" suffix through the armature; any other bone mirrors
  * itself.
  */
 public void findMirror() {
  if (name.endsWith(".R")) {
   mirrorBone=armature.getBone(name.substring(0,name.length()-2)+".L");
  } else if (name.endsWith(".L")) {
   mirrorBone=armature.getBone(name.substring(0,name.length()-2)+".R");
  } else {
   mirrorBone=this;
  }
 }
 
 public float getX(int frame) {
  if (!posData) System.err.println("No location data for that bone!");
  int off=frame*blockSize;
  return data[off];
 }
 public float getY(int frame) {
  if (!posData) System.err.println("No location data for that bone!");
  int off=frame*blockSize;
  return data[off+1];
 }
 public float getZ(int frame) {
  if (!posData) System.err.println("No location data for that bone!");
  int off=frame*blockSize;
  return data[off+2];
 }
 
 public float getXRot(int frame) {
  if (!rotData) System.err.println("No rotation data for that bone!");
  int off=frame*blockSize;
  if (posData)
   off+=3;
  return data[off];
 }
 public float getYRot(int frame) {
  if (!rotData) System.err.println("No rotation data for that bone!");
  int off=frame*blockSize;
  if (posData)
   off+=3;
  return data[off+1];
 }
 public float getZRot(int frame) {
  if (!rotData) System.err.println("No rotation data for that bone!");
  int off=frame*blockSize;
  if (posData)
   off+=3;
  return data[off+2];
 }
 
 /**
  * Scale follows position and rotation; e.g. with position and scale only, blockSize is 6 and
  * frame 2's X scale is at 2*6+3 = 15.
  */
 public float getXScale(int frame) {
  if (!scaData) System.err.println("No scale data for that bone!");
  int off=frame*blockSize;
  if (posData)
   off+=3;
  if (rotData)
   off+=3;
  return data[off];
 }
 public float getYScale(int frame) {
  if (!scaData) System.err.println("No scale data for that bone!");
  int off=frame*blockSize;
  if (posData)
   off+=3;
  if (rotData)
   off+=3;
  return data[off+1];
 }
 public float getZScale(int frame) {
  if (!scaData) System.err.println("No scale data for that bone!");
  int off=frame*blockSize;
  if (posData)
   off+=3;
  if (rotData)
   off+=3;
  return data[off+2];
 }
 public boolean hasPosData() {
  return posData;
 }
 public boolean hasScaleData() {
  return scaData;
 }
 public void copyPostMatrix(float[][] src) {
  for (int i=0;i<3;i++) {
   System.arraycopy(src[i],0,postMatrix[i],0,3);
  }
 }
 /**
  * Also registers this bone in the parent's child list, which recursive compute walks.
  */
 public void setParent(Bone bone) {
  parent=bone;
  bone.children.add(this);
 }
 public Bone getParent() {
  return parent;
 }
 /**
  * Recursive marks only direct children, not deeper descendants.
  */
 public void lockInterp(boolean recursive) {
  lockInterp=true;
  if (recursive) {
   for (Bone b:children) {
    b.lockInterp=true;
   }
  }
 }
 public int numChildren() {
  return children.size();
 }
 public Bone getChild(int i) {
  return children.get(i);
 }
}
