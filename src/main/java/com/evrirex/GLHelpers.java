/*
 * Helpers for OpenGL ES 2.0: compile a shader, link a program, report the latest GL error, and
 * narrow a buffer of int triangle indices to 16 bits. A shader or link failure is logged with the
 * driver's info log and the object is deleted, so callers only check for 0 or false. These helpers
 * call GLES20 and so need a thread with a current GL context.
 */
package com.evrirex;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class GLHelpers {
	private static String TAG = "GLHelpers";

	/**
	 * Returns 0 on failure: when glCreateShader fails, and when compilation fails, in which case
	 * the shader has already been deleted.
	 */
	public static int loadShader(int type, String shaderSrc) {
		int shader = 0;
		int[] compiled = new int[1];

		shader = GLES20.glCreateShader(type);

		if (shader == 0)
			return shader;

		GLES20.glShaderSource(shader, shaderSrc);

		GLES20.glCompileShader(shader);

		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);

		if (compiled[0] == 0) {
			String infoLog;

			infoLog = GLES20.glGetShaderInfoLog(shader);
			Log.e(TAG, "Error while compiling shader: " + infoLog);

			GLES20.glDeleteShader(shader);
			shader = 0;
		}

		return shader;

	}

	/**
	 * On failure the program object is deleted, so the caller's handle is no longer valid and must
	 * not be used or deleted again.
	 */
	public static boolean linkProgram(int progObj) {
		boolean result = false;
		GLES20.glLinkProgram(progObj);
		int[] linked = new int[1];
		GLES20.glGetProgramiv(progObj, GLES20.GL_LINK_STATUS, linked, 0);
		if (linked[0] == 0) {
			String infoLog = GLES20.glGetProgramInfoLog(progObj);
			Log.e(TAG, "Error while linking program: " + infoLog);
			GLES20.glDeleteProgram(progObj);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Returns true when there is no error. glGetError returns and clears one error flag per call,
	 * so a single call reports only one of possibly several pending errors.
	 */
	public static boolean checkGLError() {
		boolean result;
		int errorCode = GLES20.glGetError();
		if (errorCode == GLES20.GL_NO_ERROR) {
			result = true;
		} else {
			String errStr;
			switch (errorCode) {
				case GLES20.GL_INVALID_ENUM:
					errStr = "GL_INVALID_ENUM";
					break;
				case GLES20.GL_INVALID_VALUE:
					errStr = "GL_INVALID_VALUE";
					break;
				case GLES20.GL_INVALID_OPERATION:
					errStr = "GL_INVALID_OPERATION";
					break;
				case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION:
					errStr = "GL_INVALID_FRAMEBUFFER_OPERATION";
					break;
				case GLES20.GL_OUT_OF_MEMORY:
					errStr = "GL_OUT_OF_MEMORY";
					break;
				default:
					errStr = "UNSPECIFIED_ERROR";
					break;
			}
			Log.e(TAG, "Error in GL generated: " + errStr);
			result = false;
		}
		return result;
	}

	/**
	 * Reads trlN*3 ints from trlData's current position, in trlData's own byte order, and writes
	 * each one as a short. The output holds 6 bytes per triangle in native order and is rewound to
	 * position 0.
	 */
	public static ByteBuffer convToUShortTrlData(ByteBuffer trlData, int trlN) {
		ByteBuffer outTrlData = ByteBuffer.allocateDirect(trlN * 3 * 2);
		outTrlData.order(ByteOrder.nativeOrder());
		ShortBuffer tOutTrlData = outTrlData.asShortBuffer();
		IntBuffer tTrlData = trlData.asIntBuffer();
		for (int trlInd = 0; trlInd < trlN; trlInd++) {
			for (int k = 0; k < 3; k++) {
				int inInd = tTrlData.get();
				// Keeps the low 16 bits: 65535 becomes the short -1, whose bits read as unsigned
				// give 65535 again, while 65536 becomes 0.
				short outInd = convToUShort(inInd);
				tOutTrlData.put(outInd);
			}

		}
		outTrlData.position(0);
		return outTrlData;
	}

	private static short convToUShort(int val) {
		return (short) (val & 0xFFFF);
	}

}
