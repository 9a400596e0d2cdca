/*
 * Builds 4x4 transforms as flat 16-float arrays, with translation in elements 12 to 14, and
 * composes them with multiplyMatrices. rotationMatrix multiplies X, Y and Z rotations in a fixed
 * order. getEulerAngles reads angles back from elements 0, 4, 8, 9 and 10 of such a matrix.
 */
package GeneralFunction;

public class MatrixUtils {

	public static float[] orthoMatrix(int w, int h, int d) {
		// Scales x by 2/w and y by -2/h, with -1 and 1 in the translation slots. So x 0..w maps to
		// -1..1 and y 0..h flips to 1..-1; for w=800, x=400 gives 0.
		float m[] = { 2f / w, 0, 0, 0, 0, -2f / h, 0, 0, 0, 0, 2f / d, 0, -1,
				1, 0, 1 };
		return m;
	}

	public static float[] scaleMatrix(int x, int y, int z) {
		float m[] = { x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1 };
		return m;
	}

	public static float[] translateMatrix(int x, int y, int z) {
		float m[] = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, x, y, z, 1 };
		return m;
	}

	public static float[] rotateXMatrix(double angle) {
		float m[] = { 1, 0, 0, 0, 0, (float) Math.cos(angle),
				(float) Math.sin(angle), 0, 0, (float) -Math.sin(angle),
				(float) Math.cos(angle), 0, 0, 0, 0, 1 };
		return m;
	}

	public static float[] rotateYMatrix(double angle) {
		float m[] = { (float) Math.cos(angle), 0, (float) -Math.sin(angle), 0,
				0, 1, 0, 0, (float) Math.sin(angle), 0, (float) Math.cos(angle),
				0, 0, 0, 0, 1 };
		return m;
	}

	public static float[] rotateZMatrix(double radians) {
		float cos = (float) Math.cos(radians);
		float sin = (float) Math.sin(radians);
		float m[] = { cos, sin, 0, 0, 
					  -sin, cos, 0, 0, 
					  0, 0, 1, 0, 
					  0, 0, 0, 1 };
		return m;
	}

	public static float[] rotationMatrix(float x_radians, float y_radians,
			float z_radians)
			// Builds a rotation matrix from x, y, z euler angles in radians.
	{
		float rotM[];
		float xM[];

		xM = rotateXMatrix(x_radians);
		float yM[] = rotateYMatrix(y_radians);

		// yM comes first, so the product is yM·xM by index.
		rotM = multiplyMatrices(yM, xM);

		// xM is reused to hold the Z rotation, which is then applied as the left factor of the
		// running product.
		xM = rotateZMatrix(z_radians);

		rotM = multiplyMatrices(xM, rotM);

		return rotM;
	}

	// Multiplies two 4x4 matrices stored row by row.
	public static float[] multiplyMatrices(float[] a, float[] b) {
		int size = 4;
		float[] result = new float[16];
		for (int row = 0; row < size; row++) {
			for (int col = 0; col < size; col++) {
				// Each entry sums a's row times b's column, so the result is a·b and swapping the
				// arguments generally changes it.
				result[row * 4 + col] = a[row * 4 + 0] * b[0 * 4 + col]
										+ a[row * 4 + 1] * b[1 * 4 + col]
										+ a[row * 4 + 2] * b[2 * 4 + col]
										+ a[row * 4 + 3] * b[3 * 4 + col];
			}
		}
		return result;
	}

	public static float[] getEulerAngles(float[] rotm) {
		float[] ret = new float[3];
		// Each angle is negated after atan2; the sqrt term keeps the middle angle's cosine
		// non-negative, limiting it to -π/2..π/2.
		ret[0] = (float) -Math.atan2(rotm[9], rotm[10]);
		ret[1] = (float) -Math.atan2(-rotm[8], Math.sqrt((rotm[9] * rotm[9])
													+ (rotm[10] * rotm[10])));
		ret[2] = (float) -Math.atan2(rotm[4], rotm[0]);
		return ret;
	}

}
