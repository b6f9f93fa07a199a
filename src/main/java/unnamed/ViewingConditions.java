/*
 * Holds precomputed colour-appearance parameters for one set of viewing conditions. A shared
 * DEFAULT instance is built once, during class initialisation, from AbstractDataAccess.whitePoint,
 * colorMatrix and backgroundLuminance(). Those must be ready before ViewingConditions is first
 * used, or the static block throws and the class fails to initialise. The constructor only stores
 * its arguments and keeps the array as given without copying it.
 */
package unnamed;

public final class ViewingConditions {
    public static final ViewingConditions DEFAULT;
    public final float adaptingWhite;
    public final float backgroundRatio;
    public final float baseExponentialNonlinearity;
    public final float chromaticAdaptationFactor;
    public final float achromaticResponseScale;
    public final float fLRoot;
    public final float luminanceLevelAdaptation;
    public final float nc;
    public final float[] rgbDFactors;
    public final float surroundFactor;

    // Default conditions derived from the shared white point and colour matrix.
    static {
        // whitePoint needs at least three entries, and colorMatrix needs at least three rows of
        // three.
        float[] whitePoint = AbstractDataAccess.whitePoint;
        float adaptingLuminance = (float) (AbstractDataAccess.backgroundLuminance() * 63.66197723675813d / 100.0d);
        float[][] matrix = AbstractDataAccess.colorMatrix;
        float whiteX = whitePoint[0];
        float whiteY = whitePoint[1];
        float whiteZ = whitePoint[2];
        float[] row0 = matrix[0];
        float[] row1 = matrix[1];
        float[] row2 = matrix[2];
        // The white point mapped through the matrix, one dot product per row; rW, gW and bW later
        // divide 100, so none may be zero.
        float rW = row0[0] * whiteX + row0[1] * whiteY + row0[2] * whiteZ;
        float gW = row1[0] * whiteX + row1[1] * whiteY + row1[2] * whiteZ;
        float bW = whiteX * row2[0] + whiteY * row2[1] + whiteZ * row2[2];
        // Adaptation degree: with adaptingLuminance 0 the exp term is about 0.633, which gives
        // about 1 − 0.176 = 0.824, and the clamp below keeps the result within 0 to 1.
        float degree = (1.0f - (float) Math.exp((-adaptingLuminance - 42.0f) / 92.0f) * 0.2777778f) * 1.0f;
        if (degree > 1.0f) {
            degree = 1.0f;
        } else if (degree < 0.0f) {
            degree = 0.0f;
        }
        // Each channel blends toward 100 divided by its white value: degree 1 gives 100/rW, and
        // degree 0 gives 1.
        float rD = 100.0f / rW * degree + 1.0f - degree;
        float gD = 100.0f / gW * degree + 1.0f - degree;
        float bD = 100.0f / bW * degree + 1.0f - degree;
        float[] rgbD = {rD, gD, bD};
        // k4 shrinks fast as luminance grows; at luminance 0, k4 is 1 and fl is 0, so fLRoot is 0
        // as well.
        float k = 1.0f / (5.0f * adaptingLuminance + 1.0f);
        float k4 = k * k * k * k;
        float k4F = 1.0f - k4;
        float fl = 0.1f * k4F * k4F * (float) Math.cbrt(adaptingLuminance * 5.0d) + k4 * adaptingLuminance;
        // Background luminance over the white point's second component; it feeds z and nbb, so it
        // must be positive for the root and the power.
        float backgroundRatio = AbstractDataAccess.backgroundLuminance() / whitePoint[1];
        float z = (float) Math.sqrt(backgroundRatio) + 1.48f;
        float nbb = 0.725f / (float) Math.pow(backgroundRatio, 0.2d);
        // The white's adapted responses are compressed with exponent 0.42 and then mapped by
        // 400x/(x+27.13), which stays below 400.
        float[] rgbAFactors = {(float) Math.pow(rgbD[0] * fl * rW / 100.0d, 0.42d),
                (float) Math.pow(rgbD[1] * fl * gW / 100.0d, 0.42d), (float) Math.pow(rgbD[2] * fl * bW / 100.0d, 0.42d)};
        float[] rgbA = {rgbAFactors[0] * 400.0f / (rgbAFactors[0] + 27.13f), rgbAFactors[1] * 400.0f / (rgbAFactors[1] + 27.13f), 400.0f * rgbAFactors[2] / (rgbAFactors[2] + 27.13f)};
        // The first channel is weighted 2, the second 1 and the third 0.05, and the sum is scaled
        // by nbb.
        float aw = (rgbA[2] * 0.05f + (rgbA[0] * 2.0f + rgbA[1])) * nbb;
        // Argument order matters: the first slot gets the background ratio, nbb fills both the
        // third and fourth, and z goes last.
        DEFAULT = new ViewingConditions(backgroundRatio, aw, nbb, nbb, 0.69f, 1.0f, rgbD, fl, (float) Math.pow(fl, 0.25d), z);
    }

    public ViewingConditions(float backgroundRatio, float adaptingWhite, float baseExponentialNonlinearity, float chromaticAdaptationFactor, float surroundFactor, float nc, float[] rgbDFactors, float luminanceLevelAdaptation, float fLRoot, float achromaticResponseScale) {
        this.backgroundRatio = backgroundRatio;
        this.adaptingWhite = adaptingWhite;
        this.baseExponentialNonlinearity = baseExponentialNonlinearity;
        this.chromaticAdaptationFactor = chromaticAdaptationFactor;
        this.surroundFactor = surroundFactor;
        this.nc = nc;
        this.rgbDFactors = rgbDFactors;
        this.luminanceLevelAdaptation = luminanceLevelAdaptation;
        this.fLRoot = fLRoot;
        this.achromaticResponseScale = achromaticResponseScale;
    }
}
