/*
 * Reads the accelerometer and passes its latest reading to the Kernel at a fixed rate. Sensor
 * events overwrite dx, dy and dz with values negated and scaled by standard gravity. A one-thread
 * scheduler calls run freq times per second, and run passes the latest values to
 * Kernel.GyroUpdateHandler. setContext must be called before construction and setKernel before the
 * first scheduled run; release stops only the most recently built instance.
 */
package com.quanenia.minininjasmobiletm;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class KandSensors implements SensorEventListener, Runnable
{
	private ScheduledExecutorService shedul;
	/**
	 * This initializer runs at construction and uses the static appContext, so setContext must
	 * come first.
	 */
	private SensorManager manager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
	private static Context	appContext;
	private static Kernel ker ;
	
	private float dx ;
	private float dy ;
	private float dz ;
	
	private static int anti_spam = 0 ;
	private static KandSensors current ;
	
	public KandSensors(int freq)
	{
		Sensor g = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		manager.registerListener(this,g, SensorManager.SENSOR_DELAY_GAME);
		shedul = Executors.newScheduledThreadPool(1);
		// The period is 1000000/freq microseconds: freq=60 gives 16666 µs. freq=0 throws
		// ArithmeticException, and freq above 1000000 gives a period of 0, which
		// scheduleAtFixedRate rejects.
		shedul.scheduleAtFixedRate(this, 1000000/freq, 1000000/freq, TimeUnit.MICROSECONDS);
		
		// Each axis reads 1.0 until the first sensor event arrives.
		dx = 1.0f ;
		dy = 1.0f ;
		dz = 1.0f ;
		current = this ;
	}

	/**
	 * Called when the activity is destroyed: the last sensors object stops listening and its
	 * scheduler thread ends.
	 */
	static void release()
	{
		if(current != null)
		{
			current.manager.unregisterListener(current);
			current.shedul.shutdown();
			current = null ;
		}
	}

	public static void setContext(Context c)
	{
		appContext = c ;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Valeurs inversees et normalisees par la gravite
		dx = -event.values[0] / SensorManager.GRAVITY_EARTH;
		dy = -event.values[1] / SensorManager.GRAVITY_EARTH;
		dz = -event.values[2] / SensorManager.GRAVITY_EARTH;
	}
	
	static public void setKernel(Kernel k)
	{
		ker = k ;
	}
	
	public void run()
	{
		if ( ker.GyroUpdateHandler(dx, dy, dz) )
		{
			// This sleep blocks the only scheduler thread, and fixed-rate runs never overlap, so
			// updates pause for a second each time the handler returns true.
			try { java.lang.Thread.sleep(1000); }
			catch(Exception e) { Log.e("KERNEL", "Sensors Thead.sleep Exception: "+e.getMessage()) ;}
		}
	}
}
