package game.esoteric;

import game.Camera;

import java.io.IOException;

import mechanics.SimpleScriptAddon;

import owg.shallowserializer.ShallowSerializer;

import util.Calc;
import util.V3D;

/**
 * A simple {@link SimpleScriptAddon}-based camera operator that animates the camera along a defined path.
 * The camera position, look direction, and roll, as well as the virtual field of view are defined for each keyframe
 * using a {@link DataMarker} in the level editor.
 * Position and rotation can each be interpolated linearly, along a directly computed spline, or along a sampled spline
 * (see {@link #setUsePosSpline(byte)} and {@link #setUseRotSpline(byte)}).
 * Animation speed can be controlled on-the-fly, meaning that the camera can be paused and reversed arbitrarily
 * by setting the frame velocity using {@link #setSpeed(double)}.
 *
 */
public class DollyOperator implements SimpleScriptAddon
 {
 /** The data markers defining the camera parameters for each of the track keyframes */
 private          DataMarker[] track;
 /** World-space positions for each track keyframe */
 private          V3D [] positions;
 /** Rotation angles defining the camera angle for each track keyframe */
 private          V3D [] eulers;
 /** Non-position track parameters, currently just camera FOV */
 private          CameraProperties[] properties;
 /** Note: This section is only created if posSpline = SPLINE_SAMPLED */
 private          V3D [] positionsSamples; // Sampled locations along the position spline, for length-based sampling
 /**
  * Only allocated in SPLINE_SAMPLED position mode; null until the first sampled step after
  * setTrack.
  */
 private       double [] positionsLengths; // Cumulative world-space lengths up to each sample
 /** Note: This section is only created if rotSpline = SPLINE_SAMPLED */
 private          V3D [] eulersSamples; // Sampled locations along the rotation spline, for length-based sampling
 /** Cumulative lengths up to each sample along the rotation spline */
 private       double [] eulersLengths;

 /** The current animation progress as a fraction of the total track length */
 double prog;
 /** The current animation speed as a fraction of the total track length per frame */
 double speed;
 /** Tracks whether the operator is actively updating the camera's position */
 boolean active=false;

 public static final byte SPLINE_NONE=0, SPLINE_DIRECT=1, SPLINE_SAMPLED=2;

 /** The parent script that this addon is bound to, for updating/destroying */
 PythonScript parent;

 /**
  * Defines the position interpolation method to use (between SPLINE_NONE, SPLINE_DIRECT, and SPLINE_SAMPLED).
  * With SPLINE_SAMPLED, points are first sampled evenly along the spline parameter. Then, when performing
  * interpolation in the {@link #step()} method, a binary search over the cumulative sample lengths finds the proper
  * segment, which is interpolated linearly.
  */
 byte posSpline = SPLINE_DIRECT;
 /**
  * Defines the rotation interpolation method to use (between SPLINE_NONE, SPLINE_DIRECT, and SPLINE_SAMPLED).
  * With SPLINE_SAMPLED, points are first sampled evenly along the spline parameter. Then, when performing
  * interpolation in the {@link #step()} method, a binary search over the cumulative sample lengths finds the proper
  * segment, which is interpolated linearly.
  */
 byte rotSpline = SPLINE_DIRECT;

 /** Set this option to true to apply a soft easing start using a quarter-cosine function. */
 boolean smoothStart=false;
 /** Set this option to true to apply a soft easing stop using a quarter-cosine function. */
 boolean smoothEnd=true;

 public DollyOperator( DataMarker...track)
  {this(null,track);}
 public DollyOperator(PythonScript parent, DataMarker...track)
  {this.parent=parent;
   setTrack(track);
   }

 /**
  * Deactivates and detaches from the parent script, so start() must be called again before the
  * camera moves. Cached samples are dropped so they are rebuilt for the new keyframes.
  */
 public void setTrack( DataMarker... newTrack)
  {active=false;
   if(parent!=null)parent.removeAddon(this);
   positionsSamples=null;
   positionsLengths=null;
   eulersSamples=null;
   eulersLengths=null;
   track=newTrack;
   positions=new V3D[track.length];
   eulers=new V3D[track.length];
   properties=new CameraProperties[track.length];
   for(int i=0;i<eulers.length;i++)
    {positions[i]=track[i].getPosition();
     // Calculate Euler angles
     final V3D x=track[i].getXVector().clone().normalize();
     // Yaw is the heading of the look vector in the horizontal plane. Pitch is the elevation
     // angle, taken from the horizontal length against the negated z component.
     double yaw=Calc.dir(0,0,x.x(),x.y());
     double pitch=Calc.dir(0,0,Calc.dist(x.x(),x.y()),-x.z());

     final V3D simZ,simY;
     // A reference up axis parallel to the look vector would give a zero cross product, so X is
     // used when looking straight along Z.
     if(x.isMultipleOf(V3D.Z))simZ=V3D.X.clone();
     else simZ=V3D.Z.clone();
     simY=simZ.createCross(x).normalize();
     simZ.setCross(x,simY);

     // The angle gives only a magnitude. Its sign comes from which side of the reference frame the
     // marker's Y vector lies on.
     final byte rollSign=(byte)((simZ.dot(track[i].getYVector())>=0)?1:-1);
     double roll=rollSign*(simY.angle(track[i].getYVector()));
     // Unwrap the angles relative to the previous keyframe so interpolation takes the shortest path
     if(i>0)
      {yaw=eulers[i-1].x()+Calc.dirDiff(eulers[i-1].x(),yaw);
       pitch=eulers[i-1].y()+Calc.dirDiff(eulers[i-1].y(),pitch);
       roll=eulers[i-1].z()+Calc.dirDiff(eulers[i-1].z(),roll);
       }
     eulers[i]=new V3D(yaw,pitch,roll);
     CameraProperties props=new CameraProperties();
     properties[i]=props;
     // Parse any provided properties
     String[] data=track[i].getData();
     // An empty data array, or one blank line, leaves the default FOV of 45. A parse failure is
     // printed and also keeps the defaults.
     if(data.length>1 || (data.length>0 && data[0].length()>0))
      {try {CameraProperties.serializer.read(Calc.stringInputStream(data), props);}
       catch(IOException err) {err.printStackTrace();}
       }
     }
   }

 /**
  * Define whether to use splining for motion of both position and rotation.
  * @param b true for {@link #SPLINE_DIRECT}, false for {@link #SPLINE_NONE}
  */
 public void setUseSpline(boolean b)
  {posSpline=rotSpline=(b?SPLINE_DIRECT:SPLINE_NONE);}

 /** Defines whether to use a spline curve for path motion.
  * @param mode one of {@link #SPLINE_NONE}, {@link #SPLINE_DIRECT}, or {@link #SPLINE_SAMPLED}
  * @see #posSpline
  */
 public void setUsePosSpline(byte mode)
  {posSpline=mode;}

 /** Defines whether to use a spline curve for camera direction rotation.
  * @param mode one of {@link #SPLINE_NONE}, {@link #SPLINE_DIRECT}, or {@link #SPLINE_SAMPLED}
  * @see #rotSpline
  */
 public void setUseRotSpline(byte mode)
  {rotSpline=mode;}

 public void setSmoothStart(boolean b)
  {smoothStart=b;}
 public void setSmoothEnd(boolean b)
  {smoothEnd=b;}

 /**
  * Begin manual-controlled animation.
  * @param totalFrames number of frames over which the motion will take place.
  */
 public void start(int totalFrames)
  {prog=0;
   // Zero frames leaves the camera still at the first keyframe instead of dividing by zero.
   if(totalFrames==0)speed=0;
   else speed=1./totalFrames;
   Camera.me.setMovementMode(1,true,positions[0]);
   Camera.me.setTargetMode(2,null);
   Camera.me.look( track[0].getXVector(), track[0].getZVector());
   // FOV is stored in degrees and converted to radians here and in step().
   Camera.me.setCameraAngle(properties[0].fovy*((float)(Math.PI/180)),true);
   active=true;
   if(parent!=null)parent.addAddon(this);
   }

 /**
  * Defines the progress speed
  * @param speed creeping speed between 0 and 1 (representing fraction of total animation length per frame)
  */
 public void setSpeed(double speed) {this.speed=speed;}

 public void pause()
  {speed=0;}
 public void stop()
  {if(parent!=null)parent.removeAddon(this);
   Camera.me.setMovementMode(0,true,null);
   Camera.me.setTargetMode(0,null);
   speed=0;
   active=false;
   if(parent!=null)parent.removeAddon(this);
   }

 @Override public void beginStep()
  {}
 @Override public void step()
  {if(!active)return;
   // Progress is clamped to [0,1], and speed is zeroed at either end so the animation stops there,
   // including when running in reverse.
   prog+=speed;
   if(prog<0) {prog=0;speed=0;}
   if(prog>1) {prog=1;speed=0;}
   final V3D pos=new V3D();
   final V3D euler=new V3D();
   double modProg=prog;

   // smoothStart/smoothEnd support for linear-time progressions
   final double range=(track.length-1);
   // A single keyframe has no range, so easing is skipped.
   if(range>0)
    {if(smoothStart)
      {modProg=linearToRoundedStart(modProg*range,range)/range;
       assert (modProg>=0 && modProg<=range):prog+"->"+modProg+" out of range 0 - "+range;
       }
     if(smoothEnd)
      {modProg=1-linearToRoundedStart((1-modProg)*range,range)/range;
       assert (modProg>=0 && modProg<=range):prog+"->"+modProg+" out of range 0 - "+range;
       }
     }

   // Choose the floor index for interpolating non-spatial parameters (FOV, etc.)
   final double ep=modProg*(track.length-1);
   // At modProg=1 the base index is the last keyframe, so the else branches below avoid reading
   // index base+1.
   final int base=(int)ep;
   final double extra=ep-base;
   final float fovy;
   if(base<track.length-1)
    fovy=properties[base].fovy+(properties[base+1].fovy-properties[base].fovy)*(float)extra;
   else fovy=properties[base].fovy;
   if(posSpline==SPLINE_DIRECT)
    {Calc.computeSimpleSplinePoint(positions,modProg,pos);}
   else if(posSpline==SPLINE_SAMPLED)
    {validatePositionsSamples();
     sample(positionsSamples,positionsLengths,modProg,pos);
     }
   else
    {if(base<track.length-1)
      {pos.set(positions[base]).makeAverage(positions[base+1],extra);
       }
     else pos.set(positions[base]);
     }
   if(rotSpline==SPLINE_DIRECT)
    {Calc.computeSimpleSplinePoint(eulers,modProg,euler);}
   else if(rotSpline==SPLINE_SAMPLED)
    {validateEulersSamples();
     sample(eulersSamples,eulersLengths,modProg,euler);
     }
   else
    {if(base<track.length-1)
      {euler.set(eulers[base]).makeAverage(eulers[base+1],extra);
       }
     else euler.set(eulers[base]);
     }

   final float yaw=(float)euler.x(),pitch=(float)euler.y(),roll=(float)euler.z();
   final float[][] z=Calc.makeZMatrix(yaw);
   final float[][] y=Calc.makeYMatrix(pitch);
   // Roll is negated to match the sign convention used when it was derived in setTrack. The
   // rotation order is yaw, then pitch, then roll.
   final float[][] x=Calc.makeXMatrix(-roll);
   final float[][] cam=Calc.matrixMultiply3(z,y);
   Calc.matrixMultiply3OptFirst(cam,x);

   Camera.me.pos.set(pos);
   // The camera axes are the columns of the composed rotation matrix.
   Camera.me.x.set(cam[0][0],cam[1][0],cam[2][0]);
   Camera.me.y.set(cam[0][1],cam[1][1],cam[2][1]);
   Camera.me.z.set(cam[0][2],cam[1][2],cam[2][2]);
   Camera.me.setCameraAngle(fovy*(float)(Math.PI/180.d));
   }

 private void validatePositionsSamples()
  {if(positionsSamples==null)
    {final int len=1+15*(track.length-1);
     positionsSamples=new V3D[len];
     positionsLengths=new double[len];
     genSamples(positions,positionsSamples,positionsLengths);
     }
   }
 private void validateEulersSamples()
  {if(eulersSamples==null)
    {final int len=1+15*(track.length-1);
     eulersSamples=new V3D[len];
     eulersLengths=new double[len];
     genSamples(eulers,eulersSamples,eulersLengths);
     }
   }
 /**
  * Samples evenly in spline parameter and records the cumulative chord length, so lengths stays
  * non-decreasing and lengths[0] is 0.
  */
 private void genSamples(V3D[] src, V3D[] dst, double[] lengths)
  {dst[0]=new V3D();
   Calc.computeSimpleSplinePoint(src,0,dst[0]);
   lengths[0]=0;
   double len=0;
   for(int i=1;i<dst.length;i++)
    {float frac=((float)i)/(dst.length-1);
     dst[i]=new V3D();
     Calc.computeSimpleSplinePoint(src,frac,dst[i]);
     len+=dst[i-1].distance(dst[i]);
     lengths[i]=len;
     }
   }
 private void sample(V3D[] samples, double[] lengths, double f, V3D dst)
  {int i=(int)(f*(samples.length-1));
   final double total=lengths[samples.length-1];
   // f changes from a fraction of the path to an absolute length.
   f=f*total;
   if(f<=0) {dst.set(samples[0]);return;}
   if(f>=total) {dst.set(samples[samples.length-1]);return;}
   // Binary search for the segment containing the requested length
   int lo=0,hi=samples.length-1;
   int k=0;
   // The loop is capped at the sample count so degenerate lengths cannot cause an endless search.
   // The asserts check the result only when assertions are enabled.
   for(;k<samples.length;k++)
    {if(lengths[i]>f) {hi=i;i=(lo+hi)/2;}
     else if(f>lengths[i+1]) {lo=i;i=(lo+hi)/2;}
     else break;
     }
   assert k<samples.length:"Iteration limit exceeded: f="+f+", i="+i+", lengths=["+lengths[i]+", "+lengths[i+1]+"], lo="+lo+", hi="+hi+", upper="+samples.length;
   assert lengths[i]<=f && lengths[i+1]>=f:"Bad search result: f="+f+", i="+i+", lengths=["+lengths[i]+", "+lengths[i+1]+"], lo="+lo+", hi="+hi+", upper="+samples.length;
   // Equal neighbouring lengths cannot reach this line, because the early returns and the search
   // leave lengths[i]<f<=lengths[i+1].
   double fracFrac=(f-lengths[i])/(lengths[i+1]-lengths[i]);
   dst.set(samples[i]).makeAverage(samples[i+1],fracFrac);
   }
 @Override public void endStep()
  {}
 @Override public void sendInitialMessage()
  {}
 @Override public void reset()
  {}

 /**
  * Modifies any 1D function so that the start is a slow ease-in using a quarter-period cosine and the end is a normal linear progression
  */
 public static double linearToRoundedStart(double y,double yRange)
  {double newY;
   // Below y=1 this is a quarter-cosine. Above it, a line with slope π/2 continues the curve,
   // which matches the cosine's slope at 1 so there is no kink.
   if(y<1) newY=1-Math.cos(y*Math.PI/2);
   else newY=1+(y-1)*Math.PI/2;
   // Rescaling makes yRange map back to yRange. For example, with yRange=3, newRange=1+2π/2≈4.14.
   double newRange=1+(yRange-1)*Math.PI/2;
   return newY*yRange/newRange;
   }

 public static class CameraProperties
  {public static ShallowSerializer<CameraProperties> serializer=new ShallowSerializer(CameraProperties.class);
   @ShallowSerializer.Comment("Vertical camera field of view, in degrees.")
   public float fovy=45;
   }
 }
