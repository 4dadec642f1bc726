package game;

import graphics.GFX;
import graphics.Model;
import graphics.Tex;

import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.ModelExchangeable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;
import mechanics.editor.Texturable;

import util.V3D;

/** Placeholder object with a default model and texture. **/
public class Dummy extends Entity implements
   Colorable, Customizable, FixedRotateable, FreeRotateable, Linkable,
   ModelExchangeable, Placeable, Scaleable, StartResettable,
   Texturable.TextureAnimatable, Texturable.TextureRepeatable,
   Texturable
   {
   /** Default model name **/
   private static final String DEFAULT_MODEL_NAME = "tetrahedron.obj";
   /** Default model **/
   private static final Model DEFAULT_MODEL =
      StaticModel.procureStaticModel(DEFAULT_MODEL_NAME);

   /** Constructor from position **/
   public Dummy(V3D pos)
      {
      super(pos);
      // The default texture can be replaced through setTexture. Slot numbers are ignored, since
      // there is only one slot.
      tex = GFX.tex("leavesGradient");
      }

   /** Set texture **/
   public void setTexture(int slot, Tex newTexture, int subImage)
      { tex = newTexture;image = subImage; }

   /** Get texture **/
   public Tex getTexture(int slot)
      { return tex; }

   /** Get sub-image **/
   public int getSubImage(int slot)
      { return (int)image; }

   /** Allow texture null **/
   public boolean allowTextureNull(int slot)
      { return true; }

   /** Get texture description **/
   public String getTextureDescription(int slot)
      { return "Face"; }

   /** Get num texture slots **/
   public int getNumTextureSlots()
      { return 1; }

   /** Get texture filter **/
   public String getTextureFilter()
      { return null; }

   /** Set repeat **/
   public void setRepeat(int slot, float hRepeat, float vRepeat)
      { }

   /** Get h repeat **/
   public float getHRepeat(int slot)
      { return 1.0F; }

   /** Get v repeat **/
   public float getVRepeat(int slot)
      { return 1.0F; }

   /** Set image speed **/
   public void setImageSpeed(int slot, float imageSpeed)
      { this.imageSpeed = imageSpeed; }

   /** Get image speed **/
   public float getImageSpeed(int slot)
      { return imageSpeed; }

   /** Start **/
   public void start()
      { }

   /** Reset **/
   public void reset()
      { }

   /** Set dimensions **/
   public void setScale(float xScale, float yScale, float zScale)
      { this.xScale = xScale;this.yScale = yScale; }

   /** Get z scale **/
   public float getZScale()
      { return 1.0F; }

   /** Transform changed **/
   public void transformationChanged(byte mask)
      { }

   /** Force eager evaluation **/
   public void forceEagerEvaluation()
      { }

   /** Set model **/
   public void setModel(int slot, String newModelName, String mtllibOverride)
      { }

   /** Get model **/
   public Model getModel(int slot)
      { return DEFAULT_MODEL; }

   /** Get model name **/
   public String getModelName(int slot)
      { return DEFAULT_MODEL_NAME; }

   /** Get MTL file **/
   public String getMTL(int slot)
      { return "default.mtl"; }

   /** Get special MTLs **/
   public String[] getSpecialMTLs()
      { return null; }

   /** Allow model null **/
   public boolean allowModelNull(int slot)
      { return true; }

   /** Get model description **/
   public String getModelDescription(int slot)
      { return "Dummy"; }

   /** Get model num slots **/
   public int getNumModelSlots()
      { return 1; }

   /** Get model filter **/
   public String getModelFilter()
      { return null; }

   /** Add link **/
   public void addLink(Linkable other) throws IllegalArgumentException
      { }

   /** Accept link **/
   public boolean acceptLink(Linkable source) throws IllegalArgumentException
      { return true; }

   /** Break link **/
   public void breakLink(Linkable other)
      { }

   /** Get links **/
   public Linkable[] getLinks()
      { return new Linkable[0]; }

   /** Set links **/
   public void setLinks(Linkable[] links)
      { }

   /** Push link **/
   public Object push(Linkable source, Object message)
      { return this; }

   /** Send initial message **/
   public void sendInitialMessage()
      { }

   /** Get x vector **/
   public V3D getXVector()
      { return V3D.X.clone(); }

   /** Get y vector **/
   public V3D getYVector()
      { return V3D.Y.clone(); }

   /** Get z vector **/
   public V3D getZVector()
      { return V3D.Z.clone(); }

   /** Get rotation **/
   public double getRotation()
      { return (double)angle; }

   /** Set rotation **/
   public void setRotation(double rotation)
      { angle = (float)rotation; }

   /** Get axis angle x **/
   public double getAxisX()
      { return 0.0D; }

   /** Get axis angle y **/
   public double getAxisY()
      { return 0.0D; }

   /** Get axis angle z **/
   public double getAxisZ()
      { return 1.0D; }

   /** Set value for a parameter **/
   public void setParameterValue(Enum<?> propertyName, Object value) throws
      Operation.OperationFailedException
      { }

   /** Get value for a parameter name **/
   public Object getParameterValue(Enum<?> propertyName)
      { return 0; }

   /** Get parameter names **/
   public Enum<?>[] getParameterNames()
      { return new Enum[0]; }

   /** Is a parameter enabled **/
   public boolean isParameterEnabled(Enum<?> propertyName)
      { return true; }

   /** Get color **/
   public float[] getColor()
      { return GFX.WHITE; }
   }
