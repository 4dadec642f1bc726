/*
 * Holds a 3x3 float matrix as nine floats in column-major order: offsets 0, 3 and 6 start the x, y
 * and z basis vectors, which postMultiply(V) combines as x*vx + y*vy + z*vz. Most methods change
 * the matrix in place rather than returning a new one, so callers clone first when they still need
 * the old value, as computeAxisAngle does. Matrix products go through computeProduct, which writes
 * into m, so each caller passes a copy of this matrix's own array. toGLMatrix widens the result
 * into the upper-left of a 4x4 column-major array.
 */
package util;

import java.util.Arrays;

/**
 * Matrix 3x3 float
 */
public class Matrix3F {
    
    /**
     * Final fixes only the reference, so any holder of this array, including a caller that passed
     * it to the array constructor, can change entries directly.
     */
    public final float[] m;
    
    /**
     * Keeps the given array itself, not a copy, and checks no length; an array shorter than nine
     * fails only when a missing index is used.
     */
    public Matrix3F(float[] m) {
        this.m = m;
    }
    
    public Matrix3F() {
        this.m = new float[]{1,0,0,0,1,0,0,0,1};
    }
    
    public Matrix3F(float fill) {
        this.m = new float[9];
        // A new array already holds zeros, so filling is skipped for 0.
        if(fill!=0) Arrays.fill(m, fill);
    }
    
    public Matrix3F(float xx, float xy, float xz, float yx, float yy, float yz, float zx, float zy, float zz) {
        this.m = new float[]{xx, xy, xz, yx, yy, yz, zx, zy, zz};
    }
    
    public Matrix3F(V3F vx, V3F vy, V3F vz) {
        this.m = new float[]{vx.x(), vx.y(), vx.z(), vy.x(), vy.y(), vy.z(), vz.x(), vz.y(), vz.z()};
    }
    
    public Matrix3F(V3D vx, V3D vy, V3D vz) {
        this.m = new float[]{(float)vx.x(), (float)vx.y(), (float)vx.z(), (float)vy.x(), (float)vy.y(), (float)vy.z(), (float)vz.x(), (float)vz.y(), (float)vz.z()};
    }
    
    public void identity(){
        m[0]=1; m[1]=0; m[2]=0; 
        m[3]=0; m[4]=1; m[5]=0; 
        m[6]=0; m[7]=0; m[8]=1; 
    }
    
    public void fill(float val){
        Arrays.fill(m, val);
    }
    
    public void fill(float xx, float xy, float xz, float yx, float yy, float yz, float zx, float zy, float zz) {
        m[0] = xx; m[1] = xy; m[2] = xz;
        m[3] = yx; m[4] = yy; m[5] = yz;
        m[6] = zx; m[7] = zy; m[8] = zz;
    }
    
    /**
     * Builds the rotation of angle radians about axis with Rodrigues' formula, which assumes a
     * unit-length axis; e.g. axis (0,0,1) and angle π/2 give c=0, s=1, so m[1]=1 and m[3]=-1, and
     * postMultiply then sends (1,0,0) to (0,1,0).
     */
    public void setAxisAngle(V3D axis, double angle){
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double[] r=axis.p;
        m[0] = (float)(c + r[0] * r[0] * (1 - c));
        m[1] = (float)(r[1] * r[0] * (1 - c) + r[2] * s);
        m[2] = (float)(r[2] * r[0] * (1 - c) - r[1] * s);
        m[3] = (float)(r[0] * r[1] * (1 - c) - r[2] * s);
        m[4] = (float)(c + r[1] * r[1] * (1 - c));
        m[5] = (float)(r[2] * r[1] * (1 - c) + r[0] * s);
        m[6] = (float)(r[0] * r[2] * (1 - c) + r[1] * s);
        m[7] = (float)(r[1] * r[2] * (1 - c) - r[0] * s);
        m[8] = (float)(c + r[2] * r[2] * (1 - c));
    }
    
    public void setAxisAngle(V3F axis, float angle){
        // Same formula in float; cos and sin are computed in double and then narrowed.
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        float[] r=axis.p;
        m[0] = c + r[0] * r[0] * (1 - c);
        m[1] = r[1] * r[0] * (1 - c) + r[2] * s;
        m[2] = r[2] * r[0] * (1 - c) - r[1] * s;
        m[3] = r[0] * r[1] * (1 - c) - r[2] * s;
        m[4] = c + r[1] * r[1] * (1 - c);
        m[5] = r[2] * r[1] * (1 - c) + r[0] * s;
        m[6] = r[0] * r[2] * (1 - c) + r[1] * s;
        m[7] = r[1] * r[2] * (1 - c) - r[0] * s;
        m[8] = c + r[2] * r[2] * (1 - c);
    }
    
    public void setBasisVectors(V3D srcX, V3D srcY, V3D srcZ) {
        // Offsets 0, 3 and 6 are the column positions that postMultiply reads as basis vectors.
        srcX.toFloat(m, 0);
        srcY.toFloat(m, 3);
        srcZ.toFloat(m, 6);
    }
    
    public void setBasisVectors(V3F srcX, V3F srcY, V3F srcZ) {
        srcX.toFloat(m, 0);
        srcY.toFloat(m, 3);
        srcZ.toFloat(m, 6);
    }
    
    public void extractBasisVectors(V3D dstX, V3D dstY, V3D dstZ) {
        dstX.set(m, 0);
        dstY.set(m, 3);
        dstZ.set(m, 6);
    }
    
    public void extractBasisVectors(V3F dstX, V3F dstY, V3F dstZ) {
        dstX.set(m, 0);
        dstY.set(m, 3);
        dstZ.set(m, 6);
    }
    
    public void invert() {
        float tmp0, tmp1, tmp2, tmp3, tmp4, tmp5, tmp6, tmp7, tmp8;
        // The nine cofactors are already laid out in transposed (adjugate) order, so scaling them
        // by 1/determinant yields the inverse directly.
        tmp0 = m[4] * m[8] - m[5] * m[7];
        tmp1 = m[2] * m[7] - m[1] * m[8];
        tmp2 = m[1] * m[5] - m[2] * m[4];
        tmp3 = m[5] * m[6] - m[3] * m[8];
        tmp4 = m[0] * m[8] - m[2] * m[6];
        tmp5 = m[2] * m[3] - m[0] * m[5];
        tmp6 = m[3] * m[7] - m[4] * m[6];
        tmp7 = m[1] * m[6] - m[0] * m[7];
        tmp8 = m[0] * m[4] - m[1] * m[3];
        // Expands the determinant along m[0..2]; e.g. a diagonal of 2s gives tmp0=tmp4=tmp8=4,
        // determinant 8 and diagonal entries of 0.5.
        float determinant = m[0] * tmp0 + m[1] * tmp3 + m[2] * tmp6;
        // a singular matrix falls back to identity
        if(Math.abs(determinant)<=1e-5f) { identity(); return; }
        float invDeterminant = 1 / determinant;
        m[0] = invDeterminant * tmp0;
        m[1] = invDeterminant * tmp1;
        m[2] = invDeterminant * tmp2;
        m[3] = invDeterminant * tmp3;
        m[4] = invDeterminant * tmp4;
        m[5] = invDeterminant * tmp5;
        m[6] = invDeterminant * tmp6;
        m[7] = invDeterminant * tmp7;
        m[8] = invDeterminant * tmp8;
    }
    
    public void transpose() {
        // Swapping the three mirrored pairs transposes in place; the diagonal 0, 4, 8 stays put.
        swap(1, 3);
        swap(2, 6);
        swap(5, 7);
    }
    
    public void swap(int i, int j) {
        float tmp = m[i];
        m[i] = m[j];
        m[j] = tmp;
    }
    
    public void scale(float scale) {
        Calc.multiplyOpt(m, scale);
    }
    
    public void scale(float xScale, float yScale, float zScale) {
        // Each call scales one group of three starting at 0, 3 or 6, so each basis vector gets its
        // own factor.
        Calc.multiplyOpt(m, 0, 3, xScale);
        Calc.multiplyOpt(m, 3, 3, yScale);
        Calc.multiplyOpt(m, 6, 3, zScale);
    }
    
    /**
     * Stores a*b in column-major order: entry (row i, column j) is row i of a dotted with column j
     * of b; writing into m while reading would corrupt the result if a or b were m itself, hence
     * the clones in the callers.
     */
    protected void computeProduct(float[] a, float[] b) {
        for (int i = 0; i < 3; i++) {
            m[i] = a[i] * b[0] + a[3 + i] * b[1] + a[6 + i] * b[2];
            m[3 + i] = a[i] * b[3] + a[3 + i] * b[4] + a[6 + i] * b[5];
            m[6 + i] = a[i] * b[6] + a[3 + i] * b[7] + a[6 + i] * b[8];
        }
    }
    
    public void preMultiply(Matrix3F a) {
        // Sets this matrix to a * this.
        computeProduct(a.m, m.clone());
    }
    
    public void postMultiply(Matrix3F b) {
        // Sets this matrix to this * b.
        computeProduct(m.clone(), b.m);
    }
    
    /**
     * Out = M * V
     * @param v 
     */
    public void postMultiply(V3D v){
        // All three components are read first because each output line needs the original values.
        double x=v.x(), y=v.y(), z=v.z();
        v.x(m[0]*x + m[3]*y + m[6]*z);
        v.y(m[1]*x + m[4]*y + m[7]*z);
        v.z(m[2]*x + m[5]*y + m[8]*z);
    }
    
    /**
     * Out = M * V
     * @param v 
     */
    public void postMultiply(V3F v){
        float x=v.x(), y=v.y(), z=v.z();
        v.x(m[0]*x + m[3]*y + m[6]*z);
        v.y(m[1]*x + m[4]*y + m[7]*z);
        v.z(m[2]*x + m[5]*y + m[8]*z);
    }

    /**
     * Out = V * M
     * @param v 
     */
    public void preMultiply(V3D v){
        // Dots v with each column, which applies the transpose; for a rotation that is the inverse
        // rotation.
        double x=v.x(), y=v.y(), z=v.z();
        v.x(x*m[0] + y*m[1] + z*m[2]);
        v.y(x*m[3] + y*m[4] + z*m[5]);
        v.z(x*m[6] + y*m[7] + z*m[8]);
    }

    /**
     * Out = V * M
     * @param v 
     */
    public void preMultiply(V3F v){
        float x=v.x(), y=v.y(), z=v.z();
        v.x(x*m[0] + y*m[1] + z*m[2]);
        v.y(x*m[3] + y*m[4] + z*m[5]);
        v.z(x*m[6] + y*m[7] + z*m[8]);
    }
    
    public void set(int i, float val){
        m[i]=val;
    }
    
    public float get(int i){
        return m[i];
    }
    
    public float[] toArray(){
        // Returns a copy, so edits to the result do not reach m.
        return m.clone();
    }
    
    @Override
    public String toString() {
        return Arrays.toString(m);
    }
    
    @Override
    public boolean equals(Object obj) {
        // Arrays.equals compares floats bitwise, so NaN entries match, 0.0 differs from -0.0 and
        // no tolerance is applied.
        if(obj instanceof Matrix3F && Arrays.equals(((Matrix3F)obj).m, m)) {
            return true;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return Arrays.hashCode(m);
    }
    
    @Override
    public Matrix3F clone() {
        return new Matrix3F(m.clone());
    }
    
    /**
     * Compute the rotation between {src} and {dst} and put its axis to the {outputAxis}.
     * @param src 
     * @param dst 
     * @param threshold
     * @param outputAxis The rotation axis.
     * @return The rotation angle, or 0 if it does not exceed {threshold}.
     */
    public static float computeAxisAngle(Matrix3F src, Matrix3F dst, float threshold, V3F outputAxis){
        // Working on a clone leaves src unchanged; after preMultiply, tmp is dst times the inverse
        // of src, the rotation taking src to dst.
        Matrix3F tmp = src.clone();
        tmp.invert();
        tmp.preMultiply(dst);
        
        float trace = tmp.m[0] + tmp.m[4] +tmp.m[8];
        // A rotation's trace is 1 + 2cos(angle), so this recovers the angle; e.g. a 90° turn about
        // z has trace 0+0+1 = 1 and angle acos(0) = π/2.
        float angle = (float) Calc.acos((trace - 1.0) / 2.0);
        
        // At or below the threshold, outputAxis is left untouched.
        if(angle <= threshold) return 0;
        
        // The antisymmetric differences equal 2·sin(angle) times the axis; in the 90° z example
        // they give (0, 0, 2), normalized to (0, 0, 1).
        outputAxis.p[0] = tmp.m[5] - tmp.m[7];
        outputAxis.p[1] = tmp.m[6] - tmp.m[2];
        outputAxis.p[2] = tmp.m[1] - tmp.m[3];
        outputAxis.normalize();
        
        return angle;
    }
    
    public float[] toGLMatrix(){
        return toGLMatrix(new float[16]);
    }
    
    public float[] toGLMatrix(float[] mat){
        // Entries 3, 7 and 11 to 14 are never written, so a reused array keeps its old values
        // there while a new one holds zeros.
        mat[0]=m[0]; mat[1]=m[1]; mat[2]=m[2];
        mat[4]=m[3]; mat[5]=m[4]; mat[6]=m[5];
        mat[8]=m[6]; mat[9]=m[7]; mat[10]=m[8];
        mat[15]=1;
        return mat;
    }
    
}
