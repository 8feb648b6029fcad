/*
 * Hosts the kernel's OpenGL drawing. The renderer forwards surface creation, resizing and each
 * frame to the Kernel held in static fields, and passes the display's dpi on resize. Because the
 * render mode is when-dirty, frames are drawn only when requested.
 */
package com.quanenia.minininjasmobiletm;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer reads the static ker and act, which only the constructor taking a Kernel sets. The
 * last view built wins.
 */
class KandGL1View extends GLSurfaceView
{
	/**
	 * This flag is cleared on the GL thread after every frame, so it reads false once a frame has
	 * finished drawing.
	 */
	public static boolean drawing = false;
	private static String TAG = "KandGL1View";
	private static final boolean DEBUG = true;
    private static Kernel ker;
    private static KandActivity act;
    
    public KandGL1View(Context context, boolean translucent, int depth, int stencil)
    {
        super(context);
        init(translucent, depth, stencil);
    }

	public KandGL1View(Context context, Kernel K, KandActivity A)
	{
		super(context);
		ker = K;
		act = A;
		init(false, 0, 0);
	}
	
    private void init(boolean translucent, int depth, int stencil)
    {
        setRenderer(new Renderer());
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
    
    private static class Renderer implements GLSurfaceView.Renderer
    {
        public void onDrawFrame(GL10 gl)
        {
            ker.glRender();
            
            drawing = false;
        }

        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            
            act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            
            ker.glResize(width, height, metrics.xdpi, metrics.ydpi);
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            // glInit runs before launchThread, and both run again whenever the GL surface is
            // recreated.
            ker.glInit();
            act.launchThread();
        }
    }
}
