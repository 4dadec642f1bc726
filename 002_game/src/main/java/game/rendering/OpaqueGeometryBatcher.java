package game.rendering;

import game.Entity;
import game.environment.World;

import graphics.AtlasSprite;
import graphics.BlendMode;
import graphics.HPRF;
import graphics.Material;
import graphics.MatrixStack;
import graphics.Model;
import graphics.MtlTags;
import graphics.Mtllib;
import graphics.Tex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import mechanics.SectionMask;
import mechanics.SectionMaskListener;

import util.Calc;
import util.V3D;

/**An Entity which stores models into RenderBatches, one batch per material, and renders those batches.
 * Models that are put in are handed back as RenderUnits to manipulate; a Model yields one RenderUnit per face material.
 */
public class OpaqueGeometryBatcher extends Entity implements SectionMaskListener {
  /**The directory under which render batch size optimization profiles are saved.*/
  public static final String BATCH_OPT_DIR = "res/generated/batchOpt";
  /**The file name suffix for materials of the render batches for a given map */
  private static final String MATS_FILE_SUFFIX = "_batchMats.txt";
  /**The file name suffix for the sizes in number of vertex and index elements of the render batches for a given map,
   * in the same order as the materials in the materials file.*/
  private static final String SIZE_FILE_SUFFIX = "_batchSizes.dat";

  /**
   * Most recently constructed instance.
   */
  public static OpaqueGeometryBatcher me;

  /**
   * Keyed by Material.renderBatchComparator, so materials that compare equal share one batch.
   */
  TreeMap<Material, RenderBatch> batchByParams;

  public OpaqueGeometryBatcher() {
    // Fixed depth value passed to Entity.
    super(new V3D(), 2147483635);
    isPermanent = true;
    me = this;

    batchByParams = new TreeMap<>(Material.renderBatchComparator);

    World.me.addSectionMaskListener(this);
  }
  /**Add a HPRF, with a material.
   */
  public RenderUnit putModel(RenderUnitOwner owner, HPRF model, boolean enabled, Material mat, float[] color, MatrixStack modelMatrix, MatrixStack textureMatrix) {
    //Put in batch and return
    RenderBatch b = getBatch(mat);

    //If texture material is an atlas sprite, we need to remap the texture matrix
    if (mat.diffuseTex instanceof AtlasSprite) {
      // Rewritten so texture coordinates land inside the sprite's area of the atlas.
      textureMatrix = textureMatrixForSprite(textureMatrix, (AtlasSprite)mat.diffuseTex, mat.subImage);
    }
    return b.put(owner, model, enabled, modelMatrix, textureMatrix, color);
  }

  /**A call to putModel which creates the material automatically.*/
  public RenderUnit putModel(RenderUnitOwner owner, HPRF model, boolean enabled, Tex tex, int subImage, float[] color, MatrixStack modelMatrix, MatrixStack textureMatrix) {
    Material mat = genMaterial(tex, subImage);
    return putModel(owner, model, enabled, mat, color, modelMatrix, textureMatrix);
  }

  /**Put the model in using its own face materials, returning one RenderUnit per material.*/
  public RenderUnit[] putModel(RenderUnitOwner owner, Model model, boolean enabled, MatrixStack modelMatrix, MatrixStack textureMatrix) {
    return putModel(owner, model, enabled, model.getFaceMaterials(), modelMatrix, textureMatrix);
  }

  /**Put the given Model in the given RenderBatch with the given model and texture matrices.
   * @param enabled Initially enabled?
   * @param faceMaterials The set of materials which should be applied to the model. Does <b>not</b> need to be the same array that is in the model,
   * but needs one material per face material of the model. Must be provided.
   */
  public RenderUnit[] putModel(RenderUnitOwner owner, Model model, boolean enabled, Material[] faceMaterials, MatrixStack modelMatrix, MatrixStack textureMatrix) {
    assert (faceMaterials.length == model.getNumFaceMaterials()) : model.getNumFaceMaterials()+" materials required for "+model.fname+", got "+faceMaterials.length;

    RenderUnit[] r = new RenderUnit[faceMaterials.length];
    // Face materials cover consecutive index ranges; each range begins where the previous one
    // ended.
    int startIndex = 0, endIndex;
    for (int i = 0; i < r.length; i++) {
      endIndex = model.getFaceMaterialEndIndex(i);

      RenderBatch b = getBatch(faceMaterials[i]);

      //If texture material is an atlas sprite, we need to remap the texture matrix
      MatrixStack tm;
      if (faceMaterials[i].diffuseTex instanceof AtlasSprite) {
        tm = textureMatrixForSprite(textureMatrix, (AtlasSprite)faceMaterials[i].diffuseTex, faceMaterials[i].subImage);
      }
      else {
        tm = textureMatrix;
      }

      // Each unit is colored by its material's diffuse color.
      r[i] = b.put(owner, model, enabled, startIndex, endIndex, modelMatrix, tm, faceMaterials[i].diffuseColor);

      startIndex = endIndex;
    }
    return r;
  }

  /**A call to putModel which creates the material automatically.*/
  public RenderUnit putModel(RenderUnitOwner owner, Model model, boolean enabled, Tex textureOverride, int subImage, float[] colorization, MatrixStack modelMatrix, MatrixStack textureMatrix) {
    Material mat = genMaterial(textureOverride, subImage);
    return putModel(owner, model, enabled, mat, colorization, modelMatrix, textureMatrix);
  }

  /**A call to putModel which assumes there is only one material, of which all faces of the model are a submesh.*/
  public RenderUnit putModel(RenderUnitOwner owner, Model model, boolean enabled, Material mat, float[] colorization, MatrixStack modelMatrix, MatrixStack textureMatrix) {
    RenderBatch b = getBatch(mat);

    //If texture material is an atlas sprite, we need to remap the texture matrix
    if (mat.diffuseTex instanceof AtlasSprite) {
      textureMatrix = textureMatrixForSprite(textureMatrix, (AtlasSprite)mat.diffuseTex, mat.subImage);
    }

    if (colorization == null)  colorization = mat.diffuseColor;

    //Assumes only a single material for the entire model!
    return b.put(owner, model, enabled, 0, model.getFaceMaterialEndIndex(model.getFaceMaterials().length-1), modelMatrix, textureMatrix, colorization);
  }

  /**Writes the materials of the non-empty batches into {@value #BATCH_OPT_DIR} as mapDataName + {@value #MATS_FILE_SUFFIX}, and
   * their maximum vertex and index data lengths, in the same order, as mapDataName + {@value #SIZE_FILE_SUFFIX}.
   * @param mapDataName Map data name
   */
  public void writeBatchSizes(String mapDataName) {
    File dir = new File(BATCH_OPT_DIR);
    if (!dir.exists())  Calc.mkdirs(dir);

    String matsName = mapDataName + MATS_FILE_SUFFIX;

    File fM = new File(dir, matsName);
    File fS = new File(dir, mapDataName + SIZE_FILE_SUFFIX);

    System.out.print("Writing: "+fM+" and "+fS+"... ");

    PrintStream psM = null;
    DataOutputStream dsS = null;
    try {
      Calc.ensureWritable(fM);
      Calc.ensureWritable(fS);

      psM = new PrintStream(new FileOutputStream(fM));
      dsS = new DataOutputStream(new FileOutputStream(fS));

      // A copy, so pruning entries below leaves the live batches untouched.
      TreeMap<Material, RenderBatch> fineBatches = new TreeMap<>(batchByParams);

      //Remove batches which contain no data, or whose texture has no addressability
      Iterator<RenderBatch> it = fineBatches.values().iterator();
      while (it.hasNext())
      {
        RenderBatch e = it.next();
        if (e.maxVDataLength == 0 && e.maxIDataLength == 0)
        {
          it.remove();
          continue;
        }
        // Batches whose texture reports no addressability are also left out of the profile.
        if (e.material.diffuseTex != null && e.material.diffuseTex.getAddressability() == null)
        {
          it.remove();
        }
      }

      MtlTags tagState = new MtlTags();

      psM.println("# Render Batch materials for map \""+mapDataName+"\", in the same order as the corresponding batchSizes file.");
      psM.println("# Note: This file contains materials without unique names and so is not a properly structured mtllib.");
      //Write all materials in map order, then the max verts and indices in the same order
      for (Material m : fineBatches.keySet()) {
        psM.println();
        m.writeMtl(psM, tagState);
      }

      // Iterating the same TreeMap keeps sizes aligned with the material order written above.
      for (RenderBatch b: fineBatches.values()) {
        dsS.writeInt(b.maxVDataLength);
        dsS.writeInt(b.maxIDataLength);
      }

      System.out.println("Success");
    }
    catch (IOException e) {
      System.out.println("Failure");
      e.printStackTrace();
    }
    finally {
      Calc.forceClose(psM);
      Calc.forceClose(dsS);
    }
  }

  /**Reads the batch materials and sizes written by {@link #writeBatchSizes(String)} and ensures batches with
   * those capacities exist for the listed materials.
   * 
   * Batches whose materials are not listed get their maximum sizes reset to 0.
   * 
   * @param mapDataName Map data name
   */
  public void readBatchSizes(String mapDataName) {
    TreeSet<Material> handledMats = new TreeSet<>(Material.renderBatchComparator);

    String matsName = mapDataName + MATS_FILE_SUFFIX;

    if (new File(BATCH_OPT_DIR, matsName).exists()) {
      System.out.print("Reading batch materials and sizes for "+mapDataName);
      // With a materials file but no sizes file, the FileNotFoundException below is only reported,
      // and all batches are reset.
      List<Material> batchMats = Mtllib.readMats(null, new File(BATCH_OPT_DIR, matsName));
      if (batchMats == null) {
        System.out.println("Failure");
      }
      else {
        File fS = new File(BATCH_OPT_DIR, mapDataName + SIZE_FILE_SUFFIX);
        DataInputStream dsS = null;
        try {
          dsS = new DataInputStream(new FileInputStream(fS));

          int[] vSizes = new int[batchMats.size()], iSizes = new int[batchMats.size()];
          for (int i = 0; i < batchMats.size(); i++) {
            vSizes[i] = dsS.readInt();
            iSizes[i] = dsS.readInt();
          }

          //Ensure there are no more contents
          int eof = dsS.read();
          if (eof != -1) {
            // Throwing after the read loop leaves sizes unapplied, since application follows this
            // check.
            throw new IOException("Expected end of file: "+fS+" at byte: "+batchMats.size()*2*4+", got: "+eof);
          }

          for (int i = 0; i < batchMats.size(); i++) {
            //Put into map or check if default is already present
            RenderBatch b = batchByParams.get(batchMats.get(i));

            if (b == null) {
              b = genBatch(batchMats.get(i), vSizes[i], iSizes[i]);
            }
            else {
              boolean bufferChanged = false;
              // Capacity only grows; the max lengths are overwritten even when smaller.
              bufferChanged |= b.vData.ensureCapacity(vSizes[i]);
              b.maxVDataLength = vSizes[i];
              bufferChanged |= b.iData.ensureCapacity(iSizes[i]);
              b.maxIDataLength = iSizes[i];
              if (bufferChanged)  b.model = null;
            }
            handledMats.add(batchMats.get(i));
          }
        }
        catch (IOException e) {
          if (e instanceof FileNotFoundException) {
            System.out.println("File "+fS+" doesn't exist...");
          }
          else {
            System.out.println("Failure");
            e.printStackTrace();
          }
        }
        finally {
          Calc.forceClose(dsS);
        }
      }
    }

    //In any case, reset the sizes of all batches that were not listed in the files
    for (RenderBatch b : batchByParams.values()) {
      // Runs on every path, including failed reads, so only batches confirmed by the files keep
      // sizes.
      if (!handledMats.contains(b.material)) {
        b.maxVDataLength = 0;
        b.maxIDataLength = 0;
      }
    }
  }

  private RenderBatch getBatch(Material mat) {
    RenderBatch b = batchByParams.get(mat);
    if (b == null) {
      b = genBatch(mat, 0, 0);
    }
    return b;
  }

  private RenderBatch genBatch(Material mat, int minimumVCapacity, int minimumICapacity) {
    //Batches are limited to just one texture per batch; the atlas.
    if (mat.diffuseTex instanceof AtlasSprite) {
      Tex atlasTex = ((AtlasSprite)mat.diffuseTex).getAtlasTexture(mat.subImage);
      mat = mat.copy("batchmat:"+atlasTex, 0);
      mat.diffuseTex = atlasTex;
      //Atlases always reference only the subimage you request
      mat.subImage = 0;
    }

    RenderBatch b = new RenderBatch(mat, minimumVCapacity, minimumICapacity);
    // The key is the replaced material, so later lookups with the original sprite material rely on
    // the comparator treating them alike.
    batchByParams.put(mat, b);
    return b;
  }

  @Override
  public void render() {
    // Batches are drawn with replace blending, and normal blending is restored afterwards for
    // later entities.
    BlendMode.REPLACE.set();

    //Render every batch that has units
    for (RenderBatch b : batchByParams.values()) {
      if (!b.allRenderUnits.isEmpty()) {
        b.material.enable();
        b.render();
        b.material.disable();
      }
    }

    BlendMode.NORMAL.set();
  }

  @Override
  public void sectionChanged(Entity source, SectionMask oldMask, SectionMask newMask) {
    // Batches are told only when the mask actually differs.
    if (!oldMask.equals(newMask)) {
      //Tell every batch that the world mask has changed
      for (RenderBatch b: batchByParams.values()) {
        b.worldMaskUpdated();
      }
    }
  }

  /**Generates a material for the tex and subImage given, with just the {@link Material#diffuseTex} and {@link Material#subImage} params set.
   *  This material may be used to get a RenderBatch from a Tex, or may be stored in some other material keeping array instead.
   */
  public static Material genMaterial(Tex tex, int subImage) {
    Material mat = new Material(OpaqueGeometryBatcher.class.getSimpleName(), "batchmat:"+((tex == null) ? "null" : tex.name), 0);
    mat.diffuseTex = tex;
    mat.subImage = subImage;
    return mat;
  }

  /**Applies an atlas subimage to the texture matrix by scaling & translating it using the sprite and subImage provided.
 * @param basis If null is passed, a new matrix is used as the basis. Otherwise, a copy of the matrix is used as the basis.
 */
protected static MatrixStack textureMatrixForSprite(MatrixStack basis, AtlasSprite sprite, int subImage) {
    // Uses a single-level stack; copying basis keeps the caller's matrix unmodified.
    MatrixStack ret = new MatrixStack(1, (basis == null ? "" : basis.name)+sprite.name+"TM");
    if (basis != null) {
      ret.set(basis.getArray());
    }

    AtlasSprite.SubImage sub = sprite.subImages[subImage];

    // Scaling by the subimage size, then adding its origin to the translation column (elements 12
    // and 13 in column-major order), maps 0 to 1 onto tx0 to tx1; for tx0 0.25 and tx1 0.5, u 0.5
    // becomes 0.375.
    ret.scalef(sub.tx1 - sub.tx0, sub.ty1 - sub.ty0, 1);
    float[] values = ret.getArray();
    values[12] += sub.tx0;
    values[13] += sub.ty0;

    return ret;
  }
}
