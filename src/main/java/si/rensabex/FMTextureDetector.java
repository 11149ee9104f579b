/*
 * Shows a GL surface only so it can read the device's OpenGL extension string. From that string it
 * picks one compressed texture format, records it in the install state and moves on to FMDownload.
 * If no known format matches, it raises a critical error instead.
 */
package si.rensabex;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import calrovex.fm15.R;

public class FMTextureDetector extends Activity
{
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		
		// The view exists only to get a GL context; its renderer draws nothing.
		GLTextureView gl_view = new GLTextureView(this);
		setContentView(gl_view);
	}
	
	public void set_texture_format (GLTextureType texture_type)
	{
		InstallState install_state = InstallState.getInstance(); 
		// Records the chosen format in the object returned by InstallState.getInstance(), before
		// FMDownload starts and reads the install state.
		install_state.set_download_file_strings(texture_type);
		
		// Start next activity
		Intent next_intent = new Intent(this, FMDownload.class);
		startActivity(next_intent);
		// Finishing removes the detector from the back stack, so going back does not run detection
		// again.
		finish();
	}

	private class GLTextureView extends GLSurfaceView
	{
		public GLTextureView(FMTextureDetector detector)
		{
			super (detector);
			setRenderer (new GLQueryTextureRenderer(detector));
		}
	}
	
	private class GLQueryTextureRenderer implements GLSurfaceView.Renderer
	{
		private FMTextureDetector detector;
		
		public GLQueryTextureRenderer(FMTextureDetector detector)
		{
			this.detector = detector;
		}
		
		/**
		 * The order of the checks sets priority. For example, a string listing both the AMD ATC
		 * extension and ETC1 yields ATITC, because that check runs first. ETC1 is checked last.
		 */
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			// Check texture format
			String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
			
			// Starting value only; each branch below either assigns a format or returns.
			GLTextureType texture_type = GLTextureType.PVRTC;
			if (extensions.contains("GL_IMG_texture_compression_pvrtc"))
			{
				texture_type = GLTextureType.PVRTC;
			}
			else if (extensions.contains("GL_AMD_compressed_ATC_texture") || extensions.contains("GL_ATI_texture_compression_atitc"))
			{
				texture_type = GLTextureType.ATITC;
			}
			else if (extensions.contains("GL_OES_texture_compression_S3TC") ||
				extensions.contains("GL_EXT_texture_compression_s3tc") ||
				extensions.contains("GL_EXT_texture_compression_dxt1") ||
				extensions.contains("GL_EXT_texture_compression_dxt3") ||
				extensions.contains("GL_EXT_texture_compression_dxt5"))
			{
				texture_type = GLTextureType.S3TC;
			}
			else if (extensions.contains("OES_compressed_ETC2_RGB8_texture") ||
				extensions.contains("OES_compressed_ETC2_sRGB8_texture") ||
				extensions.contains("OES_compressed_ETC2_punchthroughA_RGBA8_texture") ||
				extensions.contains("OES_compressed_ETC2_punchthroughA_sRGB8_alpha_texture") ||
				extensions.contains("OES_compressed_ETC2_RGBA8_texture") ||
				extensions.contains("OES_compressed_ETC2_sRGB8_alpha8_texture"))
			{
				texture_type = GLTextureType.ETC2;
			}
			else if (extensions.contains ("GL_KHR_texture_compression_astc_hdr") ||
				extensions.contains("GL_KHR_texture_compression_astc_ldr") ||
				extensions.contains("GL_OES_texture_compression_astc"))
			{
				texture_type = GLTextureType.ASTC;
			}
			else if (extensions.contains("GL_OES_compressed_ETC1_RGB8_texture"))
			{
				texture_type = GLTextureType.ETC1;
			}
			else
			{
				android.util.Log.e("FMTextureDetector", "Unknown texture format found: " + extensions);
				// Returns without calling set_texture_format, so no download is started.
				FMCriticalError.criticalError(FMTextureDetector.this, getResources().getString(R.string.texture_unknown_header), getResources().getString(R.string.texture_unknown_text));
				return;
			}
			
			detector.set_texture_format(texture_type);
		}
		
		public void onDrawFrame(GL10 unused)
		{
		}
		
		public void onSurfaceChanged(GL10 unused, int width, int height)
		{
		}
	}
}
