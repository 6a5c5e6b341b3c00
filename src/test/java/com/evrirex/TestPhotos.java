package com.evrirex;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Photos made by the tests: what a pinhole camera of known focal length sees. */
final class TestPhotos {
	static final int WIDTH = 800;
	static final int HEIGHT = 600;
	static final double FOCAL = 700;
	static final double CX = 400;
	static final double CY = 300;
	/** The scan's scene: a near rectangle in front of a far background, each with its own texture. */
	static final int NEAR_LEFT = 300, NEAR_RIGHT = 560, NEAR_TOP = 170, NEAR_BOTTOM = 430;
	static final int NEAR_SHIFT = 36, FAR_SHIFT = 12;

	private TestPhotos() {
	}

	/**
	 * Photos of a chessboard of rows x cols unit squares on a white margin one square wide, seen
	 * from n poses turned up to 22.5 degrees about x and 20 about y; JPEG files in name order.
	 */
	static File chessboards(File dir, int rows, int cols, int n) throws IOException {
		for (int i = 0; i < n; ++i) {
			double ax = Math.toRadians(((i % 4) - 1.5) * 15), ay = Math.toRadians(((i / 4) % 3 - 1) * 20);
			double az = Math.toRadians((i % 3 - 1) * 5), z = 16 + (i % 2) * 3;
			double[][] r = multiply(rotation(2, az), multiply(rotation(1, ay), rotation(0, ax)));
			// The board's centre sits z in front of the camera: t = (0, 0, z) - R * centre.
			double[] t = new double[3];
			for (int k = 0; k < 3; ++k) {
				t[k] = (k == 2 ? z : 0) - r[k][0] * cols / 2. - r[k][1] * rows / 2.;
			}
			double[][] k = {{FOCAL, 0, CX}, {0, FOCAL, CY}, {0, 0, 1}};
			double[][] toBoard = inverse(multiply(k, new double[][] {
					{r[0][0], r[0][1], t[0]}, {r[1][0], r[1][1], t[1]}, {r[2][0], r[2][1], t[2]}}));
			BufferedImage photo = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
			for (int v = 0; v < HEIGHT; ++v) {
				for (int u = 0; u < WIDTH; ++u) {
					int sum = 0;
					for (int s = 0; s < 4; ++s) {
						double pu = u + 0.25 + 0.5 * (s % 2), pv = v + 0.25 + 0.5 * (s / 2);
						double w = toBoard[2][0] * pu + toBoard[2][1] * pv + toBoard[2][2];
						double x = (toBoard[0][0] * pu + toBoard[0][1] * pv + toBoard[0][2]) / w;
						double y = (toBoard[1][0] * pu + toBoard[1][1] * pv + toBoard[1][2]) / w;
						boolean onBoard = x >= 0 && x < cols && y >= 0 && y < rows;
						boolean onMargin = x >= -1 && x < cols + 1 && y >= -1 && y < rows + 1;
						sum += onBoard ? (((int) Math.floor(x) + (int) Math.floor(y)) % 2 == 0 ? 0 : 255)
								: onMargin ? 255 : 110;
					}
					photo.getRaster().setSample(u, v, 0, sum / 4);
				}
			}
			ImageIO.write(photo, "jpg", new File(dir, String.format("board%02d.jpg", i)));
		}
		return dir;
	}

	/**
	 * The scan's two photos: the second after the camera moved to the right, so the near
	 * rectangle shifts left by NEAR_SHIFT pixels and the background by FAR_SHIFT.
	 */
	static File stereoPair(File dir) throws IOException {
		for (int photo = 0; photo < 2; ++photo) {
			BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < HEIGHT; ++y) {
				for (int x = 0; x < WIDTH; ++x) {
					int nearX = x + photo * NEAR_SHIFT;
					boolean near = nearX >= NEAR_LEFT && nearX < NEAR_RIGHT && y >= NEAR_TOP && y < NEAR_BOTTOM;
					image.setRGB(x, y, near ? texture(1, nearX, y) : texture(2, x + photo * FAR_SHIFT, y));
				}
			}
			ImageIO.write(image, "jpg", new File(dir, "scene" + photo + ".jpg"));
		}
		return dir;
	}

	/** A random colour for each 3 x 3 pixel block. */
	private static int texture(int seed, int x, int y) {
		int h = (x / 3) * 73856093 ^ (y / 3) * 19349663 ^ seed * 83492791;
		h ^= h >>> 13;
		h *= 0x5bd1e995;
		h ^= h >>> 15;
		return h & 0xFFFFFF;
	}

	private static double[][] rotation(int axis, double angle) {
		double c = Math.cos(angle), s = Math.sin(angle);
		int a = (axis + 1) % 3, b = (axis + 2) % 3;
		double[][] r = new double[3][3];
		r[axis][axis] = 1;
		r[a][a] = c;
		r[a][b] = -s;
		r[b][a] = s;
		r[b][b] = c;
		return r;
	}

	private static double[][] multiply(double[][] p, double[][] q) {
		double[][] m = new double[3][3];
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < 3; ++j) {
				for (int k = 0; k < 3; ++k) {
					m[i][j] += p[i][k] * q[k][j];
				}
			}
		}
		return m;
	}

	private static double[][] inverse(double[][] m) {
		double[][] inv = new double[3][3];
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < 3; ++j) {
				int i1 = (j + 1) % 3, i2 = (j + 2) % 3, j1 = (i + 1) % 3, j2 = (i + 2) % 3;
				inv[i][j] = m[i1][j1] * m[i2][j2] - m[i1][j2] * m[i2][j1];
			}
		}
		double det = m[0][0] * inv[0][0] + m[0][1] * inv[1][0] + m[0][2] * inv[2][0];
		for (double[] row : inv) {
			for (int j = 0; j < 3; ++j) {
				row[j] /= det;
			}
		}
		return inv;
	}
}
