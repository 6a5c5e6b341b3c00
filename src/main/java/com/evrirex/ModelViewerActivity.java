/*
 * Shows a model in a GLSurfaceView and turns it as the user drags. onCreate either takes the model
 * ModelsManager already holds or asks ModelsManager to load one by index with a callback. Either
 * way the model reaches ModelRenderer through setModel. The GL thread reads it on its next frame
 * and uploads it to the GPU once. The save item stores that model with a bitmap built from its
 * texture.
 */
package com.evrirex;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.evrirex.common.Algebra;
import com.evrirex.model.Model;
import com.evrirex.model.ModelsManager;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows a textured model. The MODEL_TYPE extra is CURRENT_MODEL for the model that processing has
 * just set, which can be saved to the gallery, or the index of a saved model to load.
 */
public class ModelViewerActivity extends AppCompatActivity {
	private static final String TAG = "ModelViewerActivity";

	public static final String MODEL_TYPE = "com.evrirex.ModelViewerActivity.ModelType";
	public static final int CURRENT_MODEL = -1;

	private GLSurfaceView mSurfaceView;
	/**
	 * GalleryTest calls the renderer's GL callbacks directly through this field.
	 */
	ModelRenderer mRenderer;
	private int mModelType;
	/**
	 * These hold the last touch position; each move event turns the model by the offset from it.
	 */
	private float mTouchX;
	private float mTouchY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_model_viewer);
		Toolbar toolbar = findViewById(R.id.viewer_toolbar);
		toolbar.setLogo(R.drawable.ic_menu_launcher);
		setSupportActionBar(toolbar);

		mRenderer = new ModelRenderer();
		mSurfaceView = findViewById(R.id.viewer_surface);
		mSurfaceView.setEGLContextClientVersion(2);
		mSurfaceView.setRenderer(mRenderer);
		mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only moves rotate. Down and up events just reset the reference point, so a new
				// drag does not jump by the distance from where the last one ended.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					mRenderer.rotate(event.getX() - mTouchX, event.getY() - mTouchY);
				}
				mTouchX = event.getX();
				mTouchY = event.getY();
				return true;
			}
		});

		// A missing extra counts as CURRENT_MODEL.
		mModelType = getIntent().getIntExtra(MODEL_TYPE, CURRENT_MODEL);
		if (mModelType == CURRENT_MODEL) {
			mRenderer.setModel(ModelsManager.getInstance().getModel());
		} else {
			// Until this callback sets the model, the renderer draws only the clear colour,
			// because onDrawFrame returns early while the model is null.
			ModelsManager.getInstance().loadModel(mModelType, new ModelsManager.MMLoadModelCallback() {
				@Override
				public void onLoadedModel(boolean result) {
					if (result) {
						mRenderer.setModel(ModelsManager.getInstance().getModel());
					} else {
						Toast.makeText(getApplicationContext(), R.string.viewer_load_failed, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSurfaceView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSurfaceView.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_model_viewer, menu);
		// Only the model from a scan is new; a model from the gallery is saved already.
		menu.findItem(R.id.action_viewer_save).setVisible(mModelType == CURRENT_MODEL);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_viewer_save) {
			ModelsManager.getInstance().saveModel(makePreviewImage(ModelsManager.getInstance().getModel()));
			Toast.makeText(getApplicationContext(), R.string.viewer_saved, Toast.LENGTH_SHORT).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The preview is the model's texture, so it does not depend on a drawn GL frame.
	 */
	private static Bitmap makePreviewImage(Model model) {
		if (model == null) {
			return null;
		}
		// There is one int per texel. texData holds three bytes per texel, R, G and B, packed here
		// into opaque ARGB: bytes 0x10, 0x20, 0x30 give 0xFF102030. The & 0xFF masks keep a signed
		// byte such as 0x80 from sign-extending over the higher channels.
		int[] pixels = new int[model.texWidth * model.texHeight];
		for (int k = 0; k < pixels.length; ++k) {
			pixels[k] = 0xFF000000 | (model.texData.get(3 * k) & 0xFF) << 16
					| (model.texData.get(3 * k + 1) & 0xFF) << 8 | (model.texData.get(3 * k + 2) & 0xFF);
		}
		return Bitmap.createBitmap(pixels, model.texWidth, model.texHeight, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Draws the model as Model lays it out: 5 floats a vertex (x, y, z, u, v), 3 ints a triangle
	 * and an RGB texture. The model is framed by its bound box and seen as the camera saw it.
	 */
	static class ModelRenderer implements GLSurfaceView.Renderer {
		/**
		 * This is the number of bytes from one vertex to the next: five 4-byte floats.
		 */
		private static final int VERTEX_STRIDE = 5 * 4;
		private static final String VERTEX_SHADER =
				"uniform mat4 uMVP;\n" +
				"attribute vec4 aPosition;\n" +
				"attribute vec2 aTexCoord;\n" +
				"varying vec2 vTexCoord;\n" +
				"void main() {\n" +
				"  gl_Position = uMVP * aPosition;\n" +
				"  vTexCoord = aTexCoord;\n" +
				"}\n";
		private static final String FRAGMENT_SHADER =
				"precision mediump float;\n" +
				"uniform sampler2D uTexture;\n" +
				"varying vec2 vTexCoord;\n" +
				"void main() {\n" +
				"  gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
				"}\n";

		/**
		 * These fields are written on the UI thread through setModel and rotate, and read on the
		 * GL thread every frame, hence volatile.
		 */
		private volatile Model mModel;
		/**
		 * This is the model whose indices and texture are on the GPU now. Each frame compares it
		 * by identity with mModel, so a new model is uploaded exactly once.
		 */
		private Model mUploadedModel;
		private volatile float mAngleX;
		private volatile float mAngleY;
		private int mProgram;
		private int mMvpLocation;
		private int mTextureLocation;
		private int mTexture;
		private ByteBuffer mIndices;
		private final float[] mProjection = new float[16];
		/**
		 * Both flags are set on the GL thread; GalleryTest reads them to check that the program
		 * linked and that a frame was drawn.
		 */
		boolean mProgramReady;
		boolean mFrameDrawn;

		void setModel(Model model) {
			mModel = model;
		}

		void rotate(float dx, float dy) {
			// A horizontal drag turns about the y axis and a vertical drag about the x axis, at
			// half a degree per pixel: a 90 px drag to the right adds 45 degrees.
			mAngleY += dx / 2;
			mAngleX += dy / 2;
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			GLES20.glClearColor(0.2f, 0.2f, 0.2f, 1.f);
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			// A new surface comes with a new GL context, so the old texture is gone and the next
			// frame must upload the model again.
			mUploadedModel = null;
			int vertexShader = GLHelpers.loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
			int fragmentShader = GLHelpers.loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
			mProgram = GLES20.glCreateProgram();
			GLES20.glAttachShader(mProgram, vertexShader);
			GLES20.glAttachShader(mProgram, fragmentShader);
			// Attribute slots are bound before linking, because glBindAttribLocation takes effect
			// at link time; onDrawFrame feeds slots 0 and 1.
			GLES20.glBindAttribLocation(mProgram, 0, "aPosition");
			GLES20.glBindAttribLocation(mProgram, 1, "aTexCoord");
			// The && short-circuits, so a failed shader skips linking. onDrawFrame draws nothing
			// while this flag is false.
			mProgramReady = vertexShader != 0 && fragmentShader != 0 && GLHelpers.linkProgram(mProgram)
					&& GLHelpers.checkGLError();
			if (!mProgramReady) {
				Log.e(TAG, "The model's shader program could not be built");
			}
			mMvpLocation = GLES20.glGetUniformLocation(mProgram, "uMVP");
			mTextureLocation = GLES20.glGetUniformLocation(mProgram, "uTexture");
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
			// This sets a 45-degree vertical field of view. The height is raised to at least 1, so
			// a zero-height surface does not give an infinite aspect ratio.
			Matrix.perspectiveM(mProjection, 0, 45.f, (float) width / Math.max(height, 1), 0.01f, 1000.f);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			// The volatile is read once, so the whole frame uses one model even if setModel runs
			// meanwhile.
			Model model = mModel;
			if (!mProgramReady || model == null) {
				return;
			}
			if (model != mUploadedModel) {
				upload(model);
			}
			GLES20.glUseProgram(mProgram);

			// Positions start at float 0 and texture coordinates at float 3 of the same buffer,
			// and both step by the 20-byte stride.
			FloatBuffer vertices = model.vertexData.asFloatBuffer();
			GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, VERTEX_STRIDE, vertices);
			GLES20.glEnableVertexAttribArray(0);
			vertices.position(3);
			GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, VERTEX_STRIDE, vertices);
			GLES20.glEnableVertexAttribArray(1);

			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
			GLES20.glUniform1i(mTextureLocation, 0);
			GLES20.glUniformMatrix4fv(mMvpLocation, 1, false,
					modelViewProjection(model.boundBox), 0);
			// Indices are unsigned shorts, three per triangle, so only vertices numbered below
			// 65536 can be addressed.
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, model.trlN * 3, GLES20.GL_UNSIGNED_SHORT, mIndices);
			mFrameDrawn = GLHelpers.checkGLError();
		}

		private void upload(Model model) {
			mIndices = GLHelpers.convToUShortTrlData(model.trlData, model.trlN);
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			mTexture = textures[0];
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			// RGB rows are 3 bytes a pixel, so they need not start on 4-byte boundaries.
			GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, model.texWidth, model.texHeight, 0,
					GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, model.texData);
			// This marks the upload, so later frames reuse mTexture and mIndices instead of
			// uploading again.
			mUploadedModel = model;
		}

		/**
		 * Centres the bound box, turns it by the drag angles, flips the camera's y-down, z-forward
		 * axes into GL's and moves it back until the whole box is in view.
		 */
		private float[] modelViewProjection(float[] boundBox) {
			// boundBox holds min x, y, z followed by max x, y, z.
			float[] min = new float[] {boundBox[0], boundBox[1], boundBox[2]};
			float[] max = new float[] {boundBox[3], boundBox[4], boundBox[5]};
			float[] center = Algebra.mult(Algebra.plus(min, max), 0.5f);
			// The radius has a floor of 1e-3, so a box with no extent still gives a nonzero
			// viewing distance.
			float radius = Math.max(Algebra.norm2(Algebra.minus(max, min)) / 2, 1e-3f);

			float[] modelView = new float[16];
			float[] mvp = new float[16];
			Matrix.setIdentityM(modelView, 0);
			// Matrix calls multiply on the right, so vertices meet these steps in reverse: centre,
			// turn about y, then about x, flip y and z, then push back by 2.5 radii.
			Matrix.translateM(modelView, 0, 0, 0, -radius * 2.5f);
			Matrix.scaleM(modelView, 0, 1, -1, -1);
			Matrix.rotateM(modelView, 0, mAngleX, 1, 0, 0);
			Matrix.rotateM(modelView, 0, mAngleY, 0, 1, 0);
			Matrix.translateM(modelView, 0, -center[0], -center[1], -center[2]);
			// Projection times model-view, so the model-view is applied to a vertex first.
			Matrix.multiplyMM(mvp, 0, mProjection, 0, modelView, 0);
			return mvp;
		}
	}
}
