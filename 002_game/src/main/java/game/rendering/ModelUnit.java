package game.rendering;

import graphics.GFX;
import graphics.MatrixStack;
import graphics.Model;

import java.util.Arrays;

import util.Calc;
import util.V3F;

/**A RenderUnit that represents some set of faces (still represented sequentially) of a Model.
 */
public class ModelUnit extends RenderUnit {
  /**
   * Source model, of which only indices startIndex up to endIndex (exclusive) belong to this unit.
   */
  private Model origModel;
  private int startIndex, endIndex;

  /**Constructor for creation by an {@link OpaqueGeometryBatcher}.
   * 
   * @param enabled Whether this model starts up enabled.
   * @param startIndex Your model may have several materials; set startIndex and endIndex to denote
   * the index range you care about.
   * @param endIndex See startIndex.
   * @param modelMatrix may be null, in which case the vertices and normals are not transformed.
   * @param textureMatrix may be null, in which case the texture coordinates are not transformed.
   * @param defaultColor the color of vertices without a color of their own; null is treated as white.
   */
  public ModelUnit(RenderBatch batch, RenderUnitOwner owner, Model origModel, boolean enabled, int startIndex, int endIndex, MatrixStack modelMatrix, MatrixStack textureMatrix, float[] defaultColor) {
    super(batch, owner, enabled, modelMatrix, textureMatrix, defaultColor);
    this.startIndex = startIndex;
    this.endIndex = endIndex;
    this.origModel = origModel;

    if (defaultColor == null) {
      // Replaces the value the superclass stored, so vertex colors never read a null array.
      this.defaultColor = GFX.WHITE;
    }
  }

  @Override
  int convertVertices() {
    //Original data
    Model m = this.origModel;
    // Converts every vertex of the model, even when this unit covers only some of its faces.
    float[] origVData = m.getTransformedVertices();
    float[] origNData = m.getTransformedNormals();
    float[] origTData = m.getTexCoords();
    float[] origCData = m.getVertexColors();

    int startVOffset = getVOffset();
    int vOffset = startVOffset;

    //Buffer for single items, to avoid creation in loop scope
    float[] buf = new float[4];

    //Iterate over the model's vertices, passing them into the render queue
    int nVerts = origVData.length / 3;
    int tmpS;
    for (int j = 0; j < nVerts; j++) {
      tmpS = vOffset;

      //Vertex
      V3F vertexCoord = new V3F(origVData, j * 3);
      if (modelMatrix != null)  MatrixStack.transform(modelMatrix, vertexCoord.p);

      boolean bufferChanged = batch.vData.set(vOffset, vertexCoord.p, 0, 3);
      vOffset += 3;

      //Normal
      int nBase = j * 3;
      buf[0] = origNData[nBase + 0];
      buf[1] = origNData[nBase + 1];
      buf[2] = origNData[nBase + 2];
      buf[3] = 0;

      if (modelMatrix != null)  MatrixStack.transform(modelMatrix, buf);

      bufferChanged |= batch.vData.set(vOffset, buf, 0, 3);
      vOffset += 3;

      //Color - vertex color if the model has any, otherwise the default color
      if (m.getNVertexColors() == 0) {
        //Set the color to the default color if the model doesn't have a color.
        bufferChanged |= batch.vData.set(vOffset, defaultColor, 0, 3);
      }
      else {
        // The stride is the model's color component count, but only three are copied.
        int cBase = j * m.getNVertexColors();
        bufferChanged |= batch.vData.set(vOffset, origCData, cBase, 3);
      }
      vOffset += 3;

      //Texture coords - missing components are zero
      int tBase = j * m.getNTexCoords();
      buf[3] = 1;
      Arrays.fill(buf, m.getNTexCoords(), 3, 0);//set rest to zero
      // Without texture data the coordinates stay zero apart from the cleared buffer and w of 1.
      if (origTData != null)  Calc.arraycopy(origTData, tBase, buf, 0, m.getNTexCoords());
      if (textureMatrix != null)  MatrixStack.transform(textureMatrix, buf);

      bufferChanged |= batch.vData.set(vOffset, buf, 0, 3);
      vOffset += 3;

      if (bufferChanged)
      {
        batch.model = null;
      }

      assert (vOffset - tmpS == 12) : "Added "+(vOffset - tmpS)+" elements, but this is wrong! Should be "+12;
    }

    batch.vOutdatedRange(startVOffset, vOffset);
    int newVSize = vOffset - startVOffset;

    assert (batch.model == null || (batch.model.getVData() == batch.vData.data && batch.model.getIData() == batch.iData.data)) : "Illegal batch model state: "+
    "model="+batch.model+" & "+batch.model.getVData()+"("+batch.model.getVData().length+") != "+batch.vData.data+"("+batch.vData.data.length+") & "+batch.model.getIData()+"("+batch.model.getIData().length+") != "+batch.iData.data+"("+batch.iData.data.length+")";
    return newVSize;
  }

  @Override
  int convertIndices() {
    assert (batch.addedRenderUnits.contains(this)) : "Cannot convert indices for "+this+" when it has not been added to the batch!";

    //Original data
    Model m = this.origModel;
    int startVOffset = getVOffset();
    int startIOffset = getIOffset();
    int baseVertexNumber = startVOffset / 12;//index of this unit's first vertex within the batch

    int[] origIData = m.getTriangleIndices();
    int iOffset = startIOffset;

    // Copies this unit's range of the model's triangle indices as-is; they are model-local and are
    // offset below.
    if (batch.iData.set(startIOffset, origIData, startIndex, endIndex - startIndex)) {
      batch.model = null;
    }

    //Shift the copied indices into the batch's vertex index space
    for (int i = startIndex; i < endIndex; i++) {
      // Rebasing to batch vertex numbers; model vertex 0 becomes baseVertexNumber.
      batch.iData.data[iOffset] += baseVertexNumber;
      iOffset++;
    }

    batch.iOutdatedRange(startIOffset, iOffset);
    int newISize = iOffset - startIOffset;

    assert (batch.model == null || (batch.model.getVData() == batch.vData.data && batch.model.getIData() == batch.iData.data)) : "Illegal batch model state: "+
    "model="+batch.model+" & "+batch.model.getVData()+"("+batch.model.getVData().length+") != "+batch.vData.data+"("+batch.vData.data.length+") & "+batch.model.getIData()+"("+batch.model.getIData().length+") != "+batch.iData.data+"("+batch.iData.data.length+")";
    return newISize;
  }

  @Override
  String modelString() {
    return this.origModel.fname;
  }

  @Override
  protected void renderOrig() {
    origModel.renderLimited(startIndex, endIndex);
  }
}
