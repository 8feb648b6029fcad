/*
 * Sets up the OpenGL ES 2.0 surface that the game draws on. The view stores the Kernel and
 * KandActivity in static fields so that its two nested classes can use them. ConfigChooser asks
 * EGL for every config with at least 5 bits per RGB channel, then keeps a winner by comparing
 * configs in pairs. MyRenderer passes the GL thread's create, resize and draw callbacks to the
 * Kernel. Frames are drawn only when requested, because the render mode is RENDERMODE_WHEN_DIRTY.
 */
package com.quanenia.minininjasmobiletm;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class KandGL2View extends GLSurfaceView
{
	
	/**
	 * Set by each constructor call, so building a second view replaces the Kernel and activity
	 * that both nested classes use.
	 */
	private static Kernel ker ;
	private static KandActivity act ;
	/**
	 * Cleared on the GL thread after every rendered frame.
	 */
	public static boolean drawing = false ;
	/**
	 * Holds the GL_RENDERER string read when the surface is created; empty until then.
	 */
	static String GPU = "" ;
	
	/**
	 * Picks the EGL config for the surface: it filters with s_configAttribs2, then runs a pairwise
	 * elimination in configsBattle.
	 */
	private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser
	{
		protected int mRedSize;
        protected int mGreenSize;
        protected int mBlueSize;
        protected int mAlphaSize;
        /**
         * The requested depth is kept here, but the 16-bit depth minimum is enforced by
         * verifConfig.
         */
        protected int mDepthSize;
        protected int mStencilSize;
        private static int EGL_OPENGL_ES2_BIT = 0x0004;
		/**
		 * Minimum requirements only: eglChooseConfig also returns configs with more bits than
		 * these, so 8888 configs pass alongside 565 ones.
		 */
		private static int[] s_configAttribs2 =
		{
			EGL10.EGL_RED_SIZE, 5, //Informe le nombres de bits pour chaque canal de couleur du buffer
			EGL10.EGL_GREEN_SIZE, 5, //daffichage possible.
			EGL10.EGL_BLUE_SIZE, 5,
			EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
			EGL10.EGL_NONE
		};
		/**
		 * Reused by every findConfigAttrib call as the out-parameter for eglGetConfigAttrib.
		 */
		private int[] mValue = new int[1]; //attribut temporaire
		
	    public ConfigChooser(int r, int g, int b, int a, int depth, int stencil)
	    {
	       mRedSize = r;
	       mGreenSize = g;
	       mBlueSize = b;
	       mAlphaSize = a;
	       mDepthSize = depth;
	       mStencilSize = stencil;
	    }
	    
	    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
	    {
	    	int[] num_config = new int[1];
	    	
			//Reduction de la liste de configurations, on recupere le nb de config.
			egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);
			
			int numConfigs = num_config[0];
			
			if (numConfigs <= 0)
			{
				throw new IllegalArgumentException(
					"No configs match configSpec");
			}
			
			Log.d("KERNEL",numConfigs+" configurations trouvees.");

			// Sized from the first pass so the second call can fill every match.
			EGLConfig[] configs = new EGLConfig[numConfigs];
			
			//Ajout des configurations reduites a EGLConfig[].
			egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);
			
			
	    	EGLConfig bestConfig = null ;
	    	
	    	bestConfig = configs[0];
	    	
	    	// Each config in turn challenges the current winner; the survivor of this
	    	// left-to-right elimination becomes the surface config.
	    	for(int i = 1 ; i < numConfigs ; i++)
	    	{
	    		bestConfig = configsBattle(bestConfig, configs[i], egl, display);
	    	}
	        
	    	// Checked after the elimination, so a depth below 16 is caught whichever config won.
	    	verifConfig(egl, display, bestConfig);
	        printConfig(egl, display, bestConfig);
	        return bestConfig ;
	    }
	    
	    /**
	     * Returns a unless b wins the first rule on which the two configs differ, tried in this
	     * order: colour bits, depth, stencil, depth encoding, max swap interval, samples. If all
	     * of them are equal, a is kept.
	     */
	    private EGLConfig configsBattle(EGLConfig a, EGLConfig b, EGL10 egl, EGLDisplay display)
	    {
	    	EGLConfig bestConfig = a ;
	    	int da, sa, sr, sg, sb, ssr, ssg, ssb, cb, db, sa_b, sr_b, sg_b, sb_b, egl_sampl_a, egl_sampl_b ;
	    	
	    	findConfigAttrib(egl, display, a, EGL10.EGL_CONFIG_CAVEAT, 0);
	        findConfigAttrib(egl, display, b, EGL10.EGL_CONFIG_CAVEAT, 0);

	        sr = findConfigAttrib(egl, display, a, EGL10.EGL_RED_SIZE, 0);
	        sg = findConfigAttrib(egl, display, a, EGL10.EGL_GREEN_SIZE, 0);
	        sb = findConfigAttrib(egl, display, a, EGL10.EGL_BLUE_SIZE, 0);
	        sa = findConfigAttrib(egl, display, a, EGL10.EGL_ALPHA_SIZE, 0);
	        	
	        sr_b = findConfigAttrib(egl, display, b, EGL10.EGL_RED_SIZE, 0);
	        sg_b = findConfigAttrib(egl, display, b, EGL10.EGL_GREEN_SIZE, 0);
	        sb_b = findConfigAttrib(egl, display, b, EGL10.EGL_BLUE_SIZE, 0);
	        sa_b = findConfigAttrib(egl, display, b, EGL10.EGL_ALPHA_SIZE, 0);
	        	
	        // Colour rule. If both RGBA totals are at most 16, the larger RGB sum wins: 5550 (15)
	        // loses to 5650 (16). Otherwise the smaller RGBA total wins: 8888 (32) against 5650
	        // (16) picks the 5650 config.
	        if(sr != sr_b || sg != sg_b || sb != sb_b || sa != sa_b)
	        {
	            if(sr+sg+sb+sa <=16 && sr_b+sg_b+sb_b + sa_b <=16)
	            {
	            	if(sr+sg+sb < sr_b+sg_b+sb_b)
		            {
		            	bestConfig = b ;
		            }
	            }
	            else if(sr+sg+sb+sa > sr_b+sg_b+sb_b + sa_b)
	            {
	            	bestConfig = b ;
	            }
	        }
	        else
	        {
	            da = findConfigAttrib(egl, display, a, EGL10.EGL_DEPTH_SIZE, 0);
	            db = findConfigAttrib(egl, display, b, EGL10.EGL_DEPTH_SIZE, 0);
	    	        
	            if(da != db)
	    	    {
	    	        // The deeper buffer wins: da=16, db=24 picks b, and da=24, db=16 keeps a.
	    	        bestConfig = Math.abs(da) <= Math.abs(db) ? b : a ;
	    	    }
	            else
	            {
	                ssr = findConfigAttrib(egl, display, a, EGL10.EGL_STENCIL_SIZE, 0);
	                ssg = findConfigAttrib(egl, display, b, EGL10.EGL_STENCIL_SIZE, 0);
	                	
		            if(ssr != ssg)
		            {
		                // a keeps its place only if its stencil size equals the requested
		                // mStencilSize; otherwise b takes over, even if b also differs from the
		                // request.
		                if(ssr != mStencilSize)
		                {
		                	bestConfig = b ;
		                }
		            }
		            else
		            {
		                // 0x30E2 = EGL_DEPTH_ENCODING_NV, 0x30E3 = EGL_DEPTH_ENCODING_NONLINEAR_NV
		                ssb = findConfigAttrib(egl, display, a, 0x30E2, 0);
		                ssg = findConfigAttrib(egl, display, b, 0x30E2, 0);
		                	
		                if(ssb != ssg)
			            {
		                	// a is kept only when its encoding attribute is the nonlinear value;
		                	// any other differing value hands the win to b.
		                	if(ssb != 0x30E3)
		                	{
		                		bestConfig = b ;
		                	}
			            }
		                else
		                {
		                	// 0x303C = EGL_MAX_SWAP_INTERVAL
		                	cb = findConfigAttrib(egl, display, a, 0x303C, 0);
			                db = findConfigAttrib(egl, display, b, 0x303C, 0);
		                		
		                	if(cb != db)
		                	{
		                		// The config with the smaller maximum swap interval wins.
		                		if(cb >= db)
		                		{
		                			bestConfig = b ;
		                		}
		                	}
		                	else
		                	{
				                egl_sampl_a = findConfigAttrib(egl, display, a, EGL10.EGL_SAMPLES, 0);
				                egl_sampl_b = findConfigAttrib(egl, display, b, EGL10.EGL_SAMPLES, 0);
				                if(egl_sampl_a != egl_sampl_b)
				              	{
				                	// The config with fewer samples wins, so configs without
				                	// multisampling are preferred.
				                	if(egl_sampl_a >= egl_sampl_b)
				                	{
				                		bestConfig = b ;
				                	}
				                }
		                	}
		                }
		            }	
	            }
	        }
	        
	    	return bestConfig;
	    }
	    
	    /**
	     * Returns defaultValue (0 at every call site) when EGL cannot report the attribute, so
	     * failed queries compare as zero.
	     */
	    private int findConfigAttrib
	    	(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue)
	    {
	    	//retourne la valeur d'attibut de la configuration en entree.
	    	if (egl.eglGetConfigAttrib(display, config, attribute, mValue))
			{
				return mValue[0];
			}
			return defaultValue;
	    }
	    
	    /*
	     * Verifie que la configuration choisie a un buffer de profondeur d'au moins 16 bits.
	     * Sinon l'application affiche une erreur et se bloque.
	     */
	    private void verifConfig(EGL10 egl, EGLDisplay display, EGLConfig config)
	    {
	    	int dep = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0) ;
	    	if(dep < 16)
	    	{
	    	 	// Shows the alert, then spins forever, so chooseConfig never returns and no
	    	 	// surface is created.
	    	 	act.Alert(1, "Error", "Invalid depth size:"+dep, "OK");
	    	 	while(true);
	    	}
	    }
	    
	    private void printConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
	    {
	    	int numConfigs = configs.length;
	    	for (int i = 0; i < numConfigs; i++)
	    	{
	    		printConfig(egl, display, configs[i]);
	    	}
	    }
	
	    @SuppressWarnings("unused")
		private void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config)
	    {
	    	int[] attributes =
	    	{
	    		EGL10.EGL_BUFFER_SIZE,
	    		EGL10.EGL_ALPHA_SIZE,
	    		EGL10.EGL_BLUE_SIZE,
	    		EGL10.EGL_GREEN_SIZE,
	    		EGL10.EGL_RED_SIZE,
	    		EGL10.EGL_DEPTH_SIZE,
	    		EGL10.EGL_STENCIL_SIZE,
	    		EGL10.EGL_CONFIG_CAVEAT,
	    		EGL10.EGL_CONFIG_ID,
	    		EGL10.EGL_LEVEL,
	    		EGL10.EGL_MAX_PBUFFER_HEIGHT,
	    		EGL10.EGL_MAX_PBUFFER_PIXELS,
	    		EGL10.EGL_MAX_PBUFFER_WIDTH,
	    		EGL10.EGL_NATIVE_RENDERABLE,
	    		EGL10.EGL_NATIVE_VISUAL_ID,
	    		EGL10.EGL_NATIVE_VISUAL_TYPE,
	    		0x3030, // EGL_PRESERVED_RESOURCES
	    		EGL10.EGL_SAMPLES,
	    		EGL10.EGL_SAMPLE_BUFFERS,
	    		EGL10.EGL_SURFACE_TYPE,
	    		EGL10.EGL_TRANSPARENT_TYPE,
	    		EGL10.EGL_TRANSPARENT_RED_VALUE,
	    		EGL10.EGL_TRANSPARENT_GREEN_VALUE,
	    		EGL10.EGL_TRANSPARENT_BLUE_VALUE,
	    		0x3039, // EGL_BIND_TO_TEXTURE_RGB
	    		0x303A, // EGL_BIND_TO_TEXTURE_RGBA
	    		0x303B, // EGL_MIN_SWAP_INTERVAL
	    		0x303C, // EGL_MAX_SWAP_INTERVAL
	    		EGL10.EGL_LUMINANCE_SIZE,
	    		EGL10.EGL_ALPHA_MASK_SIZE,
	    		EGL10.EGL_COLOR_BUFFER_TYPE,
	    		EGL10.EGL_RENDERABLE_TYPE,
	    		0x3042, // EGL_CONFORMANT
	    		0x30E2, // EGL_DEPTH_ENCODING_NV
	    		0x30E3, // EGL_DEPTH_ENCODING_NONLINEAR_NV
	    	};
	    	
	    	// Read by the same index as attributes, so both arrays must keep the same order and
	    	// length.
	    	String[] names =
	    	{
	    		"EGL_BUFFER_SIZE",
	    		"EGL_ALPHA_SIZE",
	    		"EGL_BLUE_SIZE",
	    		"EGL_GREEN_SIZE",
	    		"EGL_RED_SIZE",
	    		"EGL_DEPTH_SIZE",
	    		"EGL_STENCIL_SIZE",
	    		"EGL_CONFIG_CAVEAT",
	    		"EGL_CONFIG_ID",
	    		"EGL_LEVEL",
	    		"EGL_MAX_PBUFFER_HEIGHT",
	    		"EGL_MAX_PBUFFER_PIXELS",
	    		"EGL_MAX_PBUFFER_WIDTH",
	    		"EGL_NATIVE_RENDERABLE",
	    		"EGL_NATIVE_VISUAL_ID",
	    		"EGL_NATIVE_VISUAL_TYPE",
	    		"EGL_PRESERVED_RESOURCES",
	    		"EGL_SAMPLES",
	    		"EGL_SAMPLE_BUFFERS",
	    		"EGL_SURFACE_TYPE",
	    		"EGL_TRANSPARENT_TYPE",
	    		"EGL_TRANSPARENT_RED_VALUE",
	    		"EGL_TRANSPARENT_GREEN_VALUE",
	    		"EGL_TRANSPARENT_BLUE_VALUE",
	    		"EGL_BIND_TO_TEXTURE_RGB",
	    		"EGL_BIND_TO_TEXTURE_RGBA",
	    		"EGL_MIN_SWAP_INTERVAL",
	    		"EGL_MAX_SWAP_INTERVAL",
	    		"EGL_LUMINANCE_SIZE",
	    		"EGL_ALPHA_MASK_SIZE",
	    		"EGL_COLOR_BUFFER_TYPE",
	    		"EGL_RENDERABLE_TYPE",
	    		"EGL_CONFORMANT",
	    		"EGL_DEPTH_ENCODING_NV",
	    		"EGL_DEPTH_ENCODING_NONLINEAR_NV",
	    	};
	    	
	    	int[] value = new int[1];
	    	for (int i = 0; i < attributes.length; i++)
	    	{
	    		int attribute = attributes[i];
	    		String name = names[i];
	    		
			  // When a query fails, eglGetError is called repeatedly until it reports EGL_SUCCESS,
			  // which drains the pending EGL errors.
			  if (!egl.eglGetConfigAttrib(display, config, attribute, value))
			  {
				   while (egl.eglGetError() != EGL10.EGL_SUCCESS);
			  }
	    	}
	    }
	    	  
	  }
	   
	   
	   /**
	    * Appelle les methodes glRender(), glInit() ou glResize() selon les evenements
	    */
	   private static class MyRenderer implements GLSurfaceView.Renderer
	   {
		   private boolean _isGameThreadStarted = false;
		   private int _width = 0;
		   private int _height = 0;
		   private float _xdpi = 0;
		   private float _ydpi = 0;		
	
			/**
			 * Runs on the GL thread each time a frame is requested, because the view is in
			 * RENDERMODE_WHEN_DIRTY.
			 */
			public void onDrawFrame(GL10 gl)
			{
				ker.glRender() ;
				drawing = false ;
			}
	
			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height)
			{
				Log.d("KERNEL", "OPENGL onSurfaceChanged")  ;
				DisplayMetrics dm = new DisplayMetrics();
				// Reads the display density from the activity so that glResize gets the dpi
				// together with the pixel size.
				act.getWindowManager().getDefaultDisplay().getMetrics(dm);

				// Exact comparison with the last size and dpi: a repeat callback with the same
				// width, height and density skips glResize.
				if(_width != width || _height != height || _xdpi != dm.xdpi || _ydpi != dm.ydpi)
				{
					Log.d("KERNEL", "onSurfaceChanged, resetting surface" ) ;
					_width   = width;
					_height  = height;
					_xdpi    = dm.xdpi;
					_ydpi    = dm.ydpi;
					ker.glResize(width, height, dm.xdpi, dm.ydpi);
				}
			}
	
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config)
			{
				// Read here because glGetString needs the GL context, which exists only from this
				// callback on.
				GPU = gl.glGetString(GL10.GL_RENDERER) ;
				Log.d("KERNEL", "OPENGL onSurfaceCreated") ;
				
				// glInit runs on every surface creation because the GL context can be recreated;
				// the game thread is launched only on the first one, and a context made again
				// gets its shaders reloaded.
				ker.glInit() ;
				
				if (!_isGameThreadStarted)
				{
					act.launchThread();
					_isGameThreadStarted = true;
				}
				else
				{
					ker.ShaderReload();
				}
			}
	   }
	   /////////////////// END Class MyRenderer
	   
	
   
	//Le rendu est controle manuellement pendant la boucle du jeu
	MyRenderer ninRenderer = new MyRenderer();
   
	/**
	 * Constructeur.
	 * Inialise les paramètres contextuels d'OpenGL2.0 et ajoute le moteur de rendu.
	 * Déclare le mode de rendu manuel.
	 * @param context
	 * @param k
	 * @param a
	 */
	public KandGL2View(Context context, Kernel k, KandActivity a)
	{
		super(context);

		// Must be set before setRenderer, because the renderer callbacks read these static fields.
		ker = k ;
		act = a ;
		
		Log.d("KERNEL", "KAND searching screen init") ;
        // Requests an ES 2.0 context; GLSurfaceView requires this before setRenderer.
        setEGLContextClientVersion(2);
        // The preserve call exists only from API level 11, hence the guard; when EGL still loses
        // the context, onSurfaceCreated reloads the shaders.
        if(Build.VERSION.SDK_INT >= 11) this.setPreserveEGLContextOnPause(true);
        
        // The chooser must be installed before setRenderer, which starts the GL thread.
        setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, 16, 0));
        
        setRenderer(ninRenderer);
        // setRenderMode needs the GL thread that setRenderer created, so this order cannot be
        // swapped.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
}
