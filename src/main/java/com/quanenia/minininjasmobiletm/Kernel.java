/*
 * Connects a native game engine with Android: the native methods hand input, rendering, lifecycle
 * and store results to the loaded libraries, and the Java methods wrap services of the owning
 * KandActivity (GL uploads, HTTP, downloads, notifications, ads, web views, store and license
 * checks, Lorrovan experiments). GL work is wrapped in small Runnables and queued on
 * KandActivity.view, so callers return before the native upload runs. Purchase and license calls
 * reset a public int field to 0, ask the activity to start the work, then poll that field once a
 * second until other code writes a nonzero result. Most methods go through the activity passed to
 * the constructor, so a Kernel must be built with a live KandActivity before they are used.
 */
package com.quanenia.minininjasmobiletm;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.lorrovan.sdk.Lorrovan;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Map;

public class Kernel 
{
	/**
	 * Runs once when the class initializes, so every native method below is bound before first
	 * use; if any of the three libraries cannot be found, System.loadLibrary throws
	 * UnsatisfiedLinkError and the class fails to initialize.
	 */
	static
	{
		Log.d("KERNEL", "KAND loading VFP");
		System.loadLibrary("vfp");
		Log.d("KERNEL", "KAND VFP loaded");
		Log.d("KERNEL", "KAND loading NEON");
		System.loadLibrary("neon");
		Log.d("KERNEL", "KAND NEON loaded");
		Log.d("KERNEL", "KAND loading KAND");
		System.loadLibrary("kand");
		Log.d("KERNEL", "KAND loaded");
	}
	
	//Fonctions natives du kernel appelaes par java
		
	public native void TouchEventHandler(int action,int pointerId,int x,int y);
	public native void menuButtonPressed();
	public native void searchButtonPressed();
	public native void glInit();
	public native void glRender();
	public native void glResize(int p_x,int p_y,float p_angle_x,float p_angle_y);
	public native void alInit();
	public native void NativeTexFree(int texidx);
	public native void NativeTexCreate(int texidx,int pagex,int pagey,int type,int mip,int ptr);
	public native void NativeVboCreate(int gf,int gfg,int p_vbo_indice, int p_vertex_qt);
	public native void NativeTexSubImage(int curtex,int x,int y,int sx,int sy,int mip,int ptr);
	public native void applyBoughtInStore(String sku);
	public native void NativeDialogClickedOption(int option);
	public native boolean GyroUpdateHandler(float xcheck, float ycheck,float zcheck);
	public native boolean ShaderReload();
	public native void setDownloadProgress(float value);
	public native void DrawItEnd();

    public native void pauseMusic();
    public native void resumeMusic();
    public native void VideoAdCompleted(int phasestate);
    
	public native void rungame();
	public native void backButtonPressed();
	
	public native boolean isAtEndOfGameScreen();
	public native int inGameCurrencyForProductId(String pId);
	public native boolean lorrovanTunnelGrantDigitalProductId(String pId, int digitalPriceId);
	public native boolean lorrovanTunnelCanGrantDigitalProductId(String pId);

   
	/**
	 * Inner (non-static) class so run() can call the enclosing Kernel's native method; it keeps a
	 * copy of the argument until the view runs it.
	 */
	public class TexFreeMethod implements Runnable
	   {
		   private int p_texidx;
		   public TexFreeMethod(int texidx) {
			   this.p_texidx = texidx;
		      }

		   @Override
		      public void run() {
			   NativeTexFree(this.p_texidx);
		      }

	   }

	   /**
	    * Keeps all six arguments as given, including the int ptr, and passes them unchanged to
	    * NativeTexCreate when the view runs the event.
	    */
	   public class TexCreateMethod implements Runnable
	   {
		   private int p_texidx;
		   private int p_pagex;
		   private int p_pagey;
		   private int p_type;
		   private int p_mip;
		   private int p_ptr;
		   public TexCreateMethod(int texidx,int pagex,int pagey,int type,int mip,int ptr) {
			   this.p_texidx = texidx;
			   this.p_pagex = pagex;
			   this.p_pagey = pagey;
			   this.p_type = type;
			   this.p_mip = mip;
			   this.p_ptr = ptr;

		      }

		   @Override
		      public void run() {
			   NativeTexCreate(this.p_texidx, this.p_pagex, this.p_pagey, this.p_type, this.p_mip, this.p_ptr);
		      }

	   }

	   public class VboCreateMethod implements Runnable
	   {
		   private int p_gf;
		   private int p_gfg;
		   private int p_vertex_qt;
		   private int p_vbo_indice;
		   public VboCreateMethod(int gf,int gfg,int vertex_qt,int vbo_indice) {
			   this.p_gf = gf;
			   this.p_gfg = gfg;
			   this.p_vertex_qt = vertex_qt;
			   this.p_vbo_indice = vbo_indice;

		      }

		   @Override
		      public void run() {
			   NativeVboCreate(this.p_gf, this.p_gfg, this.p_vertex_qt,this.p_vbo_indice);
		      }

	   }

	   /**
	    * Same pattern for a partial texture update: x, y, sx, sy, mip level and the int ptr are
	    * kept until run() forwards them to NativeTexSubImage.
	    */
	   public class TexSubImageMethod implements Runnable
	   {
		   private int curtex;
		   private int x;
		   private int y;
		   private int sx;
		   private int sy;
		   private int p_mip;
		   private int p_ptr;
		   public TexSubImageMethod(int curtex,int x,int y,int sx,int sy,int mip,int ptr) {
			   this.curtex = curtex;
			   this.x = x;
			   this.y = y;
			   this.sx = sx;
			   this.sy = sy;
			   this.p_mip = mip;
			   this.p_ptr = ptr;

		      }

		   @Override
		      public void run() {
			   NativeTexSubImage(this.curtex, this.x, this.y, this.sx, this.sy, this.p_mip, this.p_ptr);
		      }

	   }
    
    
	/**
	 * Blocks the caller until a frame has been drawn: it raises KandGL2View.drawing, asks the view
	 * to render, then polls every millisecond until the flag is lowered again (this class never
	 * lowers it itself), and only then calls DrawItEnd.
	 */
	public void DrawIt() {
		KandGL2View.drawing = true;
		KandActivity.view.requestRender();
		while (KandGL2View.drawing) {this.Sleep(1);}
			DrawItEnd();
	}

	/**
	 * An interruption ends the sleep early and is only logged; Thread.sleep clears the thread's
	 * interrupt status when it throws.
	 */
	public void Sleep(int msec){
		try {
			Thread.sleep(msec);
		} catch (Exception e ) {
	       	 	Log.e("KERNEL", "Thead.sleep Exception: " + e.getMessage());	
				}
	}
	   
	/**
	 * The four methods from here to TexSubImage return at once; the native call runs later, when
	 * KandActivity.view processes its queued events, so the texture or buffer is not ready when
	 * the caller resumes.
	 */
	public void TexFree(int p_texidx){
		KandActivity.view.queueEvent(new TexFreeMethod(p_texidx));
	}
	   
	public void TexCreate(int p_texidx,int p_pagex,int p_pagey,int p_type,int p_mip,int p_ptr){
		KandActivity.view.queueEvent(new TexCreateMethod(p_texidx,p_pagex,p_pagey,p_type,p_mip,p_ptr));
	}
	
	public void VboCreate(int p_gf,int p_gfg, int p_vertex_qt,int p_vbo_indice){
		KandActivity.view.queueEvent(new VboCreateMethod(p_gf,p_gfg,p_vertex_qt,p_vbo_indice));
	}
	
	public void TexSubImage(int curtex,int x,int y,int sx,int sy,int p_mip,int p_ptr){
		KandActivity.view.queueEvent(new TexSubImageMethod(curtex, x, y, sx, sy, p_mip, p_ptr));
	}
	
	/**
	 * Written by other code once a license check finishes; CheckLicense treats 0 in licenceresult
	 * as still pending.
	 */
	public int licenceresult;
	public int licenceresultdetail;
	public long compilationtime;

	public String GetLocaleLanguage()
	{
		return this.localelanguage;
	}
	public String GetAppSourceDir()
	{
		return this.appsourcedir;
	}
	public String GetPackageName()
	{
		return this.packagename;
	}
	public String GetAppLibDir()
	{
		return this.applibdir;
	}
	public String GetAppDataDir()
	{
		return this.appdatadir;
	}
	/**
	 * Joins the two fields with '@', so "m" and "d" give "m@d"; a field never set appears as
	 * "null".
	 */
	public String GetMacAddress()
	{
		return this.macaddress + "@" + this.deviceid;
	}

	/**
	 * Returns whatever KandKey.getState() reports; it opens nothing here.
	 */
	public String StartKeyboard()
	{
		return KandKey.getState();
	}
    
	public boolean KeyboardIsDone()
	{
		return KandKey.KeyboardIsDone();
	}
    
	public void KeyboardSetMode(boolean mode)
	{
		KandKey.SetSingleLineMode(mode);
	}

	public int amzlicenceresult;
	public int amzlicenceresultdetail;

    /**
     * changePhase compares the int it receives with these ordinals, so the constants' order is the
     * numbering shared with the caller: MAINMENU is 1 and DOJOMENU is 3, and reordering them
     * changes which phases match.
     */
    enum Phase 
    {
        MAINMENU_PHASE_MAINMENU_SPLASHSCREEN,
        MAINMENU_PHASE_MAINMENU,
        MAINMENU_PHASE_MAINMENU_FACEBOOK_FRIENDS,
        MAINMENU_PHASE_DOJOMENU,
        MAINMENU_PHASE_DOJOMENU_OUTFITS,
        MAINMENU_PHASE_DOJOMENU_CHARMS,
        MAINMENU_PHASE_DOJOMENU_KUJISCROLLS,        
        MAINMENU_PHASE_DOJOMENU_PETS,
        MAINMENU_PHASE_DOJOMENU_STATS,
        MAINMENU_PHASE_DOJOMENU_SPECIALS,
        MAINMENU_PHASE_DOJOMENU_ACHIEVEMENTS,
        MAINMENU_PHASE_DOJOMENU_OPTIONS,
        MAINMENU_PHASE_DOJOMENU_CREDITS,
        MAINMENU_PHASE_LAST,
    };

	private String cpuinfo;
	private String glinfo;
	public void setCpuInfo(String infos)
	{
		this.cpuinfo = infos;
	}
	public void setGlInfo(String infos)
	{
		this.glinfo = infos;
	}
	/**
	 * Blocks the calling thread until purchaseover becomes nonzero, checking once a second; the
	 * reset to 0 comes before the request so an old result cannot end the wait early.
	 */
	public long RequestPurchase(String sku)
	{
		//Mets un flag que l'on lache la boucle que si le flag de fin est a vrai 
		purchaseover = 0;
		act.RequestPurchase(sku);
		while(purchaseover == 0){Sleep(1000);}
		// A result of -1 gets one extra 2.5 s chance to change; if it is still -1 afterwards it is
		// turned into 3, so this method never returns -1, while another value written during that
		// pause is returned as it is.
		if (purchaseover == -1) { Sleep(2500); }
		if (purchaseover == -1) {purchaseover = 3;}
			return purchaseover;
	}

	/**
	 * Same wait as RequestPurchase on amzpurchaseover, but without the -1 handling: any nonzero
	 * value, -1 included, is returned unchanged.
	 */
	public long RequestAmazonPurchase(String sku)
	{
		//Mets un flag que l'on lache la boucle que si le flag de fin est a vrai 
		amzpurchaseover = 0;
		act.RequestAmazonPurchase(sku);
		while(amzpurchaseover == 0){Sleep(1000);}
		
			return amzpurchaseover;
	}

	/**
	 * Polls smgpurchaseover once a second and returns the first nonzero value; a result that never
	 * comes blocks the caller for good.
	 */
	public long RequestSamsungPurchase(String sKUGroup, String sKUName)
	{
		smgpurchaseover = 0;
		act.RequestSamsungPurchase(sKUGroup, sKUName);
		while(smgpurchaseover == 0){Sleep(1000);}
		return smgpurchaseover;
	}
	/**
	 * With a nonzero returnimmediatly it starts the check and returns 0 at once, and the caller
	 * then polls GetCheckLicenseResult, which stays 0 until licenceresult is written.
	 */
	public long CheckLicense(int returnimmediatly)
	{
		licenceresult = 0;
		licenceresultdetail = 0;
		act.CheckLicense();
		
		if (returnimmediatly !=0){return 0;}
		while(licenceresult == 0){Sleep(1000);}
		
			// Packs both values into one number with the detail in the upper bits: result 2 with
			// detail 1 gives 2 + 1*256 = 258.
			return licenceresult+licenceresultdetail*256;
	}

	/**
	 * Non-blocking read of the same packing; returns 0 while the check is pending or has not been
	 * started.
	 */
	public long GetCheckLicenseResult()
	{
		return licenceresult+licenceresultdetail*256;
	}



	/**
	 * Same protocol as CheckLicense, on the amz fields and act.CheckAmazonLicense, with the same
	 * result + detail*256 packing.
	 */
	public long CheckAmazonLicense(int returnimmediatly)
	{
		amzlicenceresult = 0;
		amzlicenceresultdetail = 0;

		act.CheckAmazonLicense();
		
		if (returnimmediatly !=0){return 0;}
		while(amzlicenceresult == 0){Sleep(1000);}
		
			return amzlicenceresult+amzlicenceresultdetail*256;
	}

	public long GetCheckAmazonLicenseResult()
	{
		return amzlicenceresult+amzlicenceresultdetail*256;
	}


	/**
	 * Any failure, such as no app being able to open the URL, is printed and swallowed, so the
	 * caller gets no signal that nothing opened.
	 */
	public void OpenExternalLink(String url)
	{
		 try
		 {
			 Intent i = new Intent(Intent.ACTION_VIEW);
			 i.setData(Uri.parse(url));
			 i.addCategory(Intent.CATEGORY_BROWSABLE);
			 // NEW_TASK lets startActivity be called from a context that is not an activity.
			 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 
			 KandActivity.context.startActivity(i); 
		 }
		 catch (Exception e){
			 	e.printStackTrace();
			 	}
	}
	
	/**
	 * True while the keyguard restricts input, i.e. the lock screen is showing.
	 */
	public boolean IsScreenLocked()
	{
		KeyguardManager myKM = (KeyguardManager)KandActivity.context.getSystemService(Context.KEYGUARD_SERVICE);
		return myKM.inKeyguardRestrictedInputMode();
	}
    
	//Fonctions internes utilisees par la class kernel,pas de contrap en sortie

	public Kernel(KandActivity act) 
	{
		// Every purchase, license, download, notification, ad and web view method uses this
		// reference, so a null here makes them throw.
		this.act=act;
	}
	
	public String localelanguage;
	public String appsourcedir;
	public String packagename;	
	public String applibdir;
	public String appdatadir;
	public String deviceid;
	public String macaddress;
	/**
	 * Zero means pending; each Request*Purchase method resets its own field and waits for other
	 * code to set it.
	 */
	public int purchaseover;
	public int amzpurchaseover;
	public int smgpurchaseover;
	
	 private KandActivity act = null;
	 
	//Partie webServeur avec image internet
	
	public long GetCompilationTime()
    {
    	return compilationtime;
    }
	
	/**
	 * The id picks the slot in KandActivity.httpResponses that the three response methods below
	 * read and clear.
	 */
	public void GetUrlData(int id,String url, int session_timeout,int operation_timeout)
    {
    	HttpRequest.GetDataFromUrl(id, url, session_timeout,operation_timeout,act);
    }
	
	/**
	 * Reads the slot directly, so id must be a valid index into KandActivity.httpResponses and the
	 * slot must already hold an object.
	 */
	public String GetResponseBody(int id)
	{
		return KandActivity.httpResponses[id].ReponseBody;
	}

	/**
	 * Returns the numeric code as text, e.g. 404 becomes "404", and "0" after ClearResponse.
	 */
	public String GetResponseCode(int id)
	{
		return KandActivity.httpResponses[id].Code+"";
	}


	/**
	 * Resets the slot to an empty body and code 0 so a later read of the same id does not return
	 * the previous reply.
	 */
	public void ClearResponse(int id)
	{
		KandActivity.httpResponses[id].ReponseBody = "";
		KandActivity.httpResponses[id].Code = 0;
	}
	
	
	public void printHttpError(int error_index) 
	{
		HttpError.getError(error_index);
	}

    /**
     * 1 while a download thread is running; the worker sets it back to 0 when it finishes, whether
     * or not the transfer succeeded.
     */
    private int dlFlag = 0;
    public void downloadOnSDCard(final String title,final String url, final String file_name, final int optionFlag, final int fileSize, final float startPrgrss, final float endPrgrss){
    	Log.d("KERNEL", "downloadOnSDCard: "+fileSize+"Bytes, Min:"+startPrgrss+" max:"+endPrgrss);

    	// Allows one download at a time: dlFlag is set here, before the worker thread starts.
    	if (dlFlag == 0){
    		dlFlag = 1;
    		Thread n = new Thread(new Runnable() 
    		{
				@Override
				public void run() 
				{  
					// Progress values run on the caller's scale from startPrgrss to endPrgrss, and
					// the dialog gets them as percent: 0.25 becomes 25.
					setDownloadProgress(startPrgrss);
					act.StartProgressDialog(title,optionFlag,(int)(startPrgrss*100));
					Log.d("KERNEL", "KAND Telecharge "+url+" vers "+file_name);
					HttpAccess http_access = new HttpAccess(url, optionFlag,Kernel.this,act);
					try 
					{
						Class<?> systemprop = Class.forName("android.os.SystemProperties");
						Method get = systemprop.getMethod("get", String.class);	
						String ser = (String)get.invoke(systemprop, "ro.serialno");
						String prod = (String)get.invoke(systemprop, "ro.product.name");

					} catch (Exception e) 
					{
						Log.w("KERNEL", "Error while retrieving properties");
					}
					http_access.openConnection();
					// A null path marks a failed transfer; then the dialog is not moved to
					// endPrgrss, but it is still dismissed below.
					String file_path = http_access.writeStreamToSDCard(file_name, startPrgrss, endPrgrss);
					http_access.close();
					if (file_path == null) Log.e("KERNEL", "Probleme pendant le telechargement");
					else {
						act.UpdateProgressDialog((int)(endPrgrss*100));
					}
					act.DismissProgressDialog();
					// The flag is cleared before the final progress value of 2.0f is reported, and
					// both happen on failure as well as on success.
					dlFlag = 0;
					setDownloadProgress(2.0f);
				}
			});
    		n.start();
    	} else Log.e("KERNEL", "Carte Sd est deja en cours d'ecriture!");
    } 
	
	/**
	 * Forwards the flag and texts to the activity's dialog unchanged.
	 */
	public void Alert(int exit_app_flag,String title,String text,String btn_text)
	{
		act.Alert(exit_app_flag,title,text,btn_text);
	}

	/**
	 * param selects the Flurry call: 0 logs a plain event, 1 starts a timed event and 2 ends it;
	 * any other value logs nothing and raises an alert.
	 */
	public void LogFlurryEvent(String id, int param) {

		if(param == 0) {
			FlurryAgent.logEvent(id);
			return;
		}
		if(param == 1) {
			FlurryAgent.logEvent(id, true);
			return;
		}
		if(param == 2) {
			FlurryAgent.endTimedEvent(id);
			return;
		}

		// It's good to know if someone has sent an illegal parameter
		String error_string = "Error : " + id + " : bad parameter 'param' passed to LogEvent";
		// Passes 1 as exit_app_flag, so a bad param is reported through the same dialog with that
		// flag set.
		Alert(1, "Error",  error_string, "OK");
	}
	
	/**
	 * Looks up the system vibrator on each call and vibrates for the given number of milliseconds.
	 */
	public void VibrGo(int p_time_millis){
		// Get instance of Vibrator from current Context
		Vibrator v = (Vibrator) act.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for x milliseconds
		v.vibrate(p_time_millis);
		}
	
	public void VibrStop(){
		// Get instance of Vibrator from current Context
		Vibrator v = (Vibrator) act.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		v.cancel();
	}


	/**
	 * Schedules a one-shot broadcast to AlarmReceiver that carries the notification's icon, sound
	 * and lights defaults, auto-cancel flag, app name, body and a "Notif <id>" tag as extras.
	 */
	public void PostNotif(int time_delay,int id,String notifBody)	
	{
		
	    Calendar cal = Calendar.getInstance(); 
		Context context = act.getApplicationContext();
		 AlarmManager alrmmgnr =  (AlarmManager) act.getSystemService(Context.ALARM_SERVICE); 
		 Intent intent = new Intent(context, AlarmReceiver.class);
		 //putExtra is a way to pass information from an activity to another activity.
		 intent.putExtra("icon", R.drawable.icon);
		 intent.putExtra("defaults", 
		        Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS );
		 intent.putExtra("flag",Notification.FLAG_AUTO_CANCEL);
		 String name=act.getResources().getString(R.string.app_name);
		 intent.putExtra("contentTitle", name);
		 intent.putExtra("contentText", notifBody);
		 
		 intent.putExtra("Tag", "Notif "+ id);
		 // id is the request code, and FLAG_CANCEL_CURRENT drops any earlier PendingIntent with
		 // the same id, so posting id 5 twice keeps only the second body.
		 PendingIntent sender = PendingIntent.getBroadcast(context,  id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		 // The delay is in seconds from now, e.g. 3600 fires about an hour later; RTC_WAKEUP wakes
		 // the device at that wall-clock time.
		 cal.add(Calendar.SECOND, time_delay);       
		 Log.d("KERNEL", "Set alarm : " + notifBody);
		 alrmmgnr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),sender);
		}
	
	/**
	 * Rebuilds the same target and request code as PostNotif; extras are not part of PendingIntent
	 * matching, so this finds the alarm posted with that id.
	 */
	public void CancelNotif(int id)
	{
		Context context = act.getApplicationContext();
        AlarmManager alrmmgnr =  (AlarmManager) act.getSystemService(Context.ALARM_SERVICE); 
		Intent intent = new Intent(context, AlarmReceiver.class);

		PendingIntent sender = PendingIntent.getBroadcast(context,  id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		alrmmgnr.cancel(sender);
	}
	
	public void GetAd(String id,int flag){
		act.GetAd(id,flag);
	}
	
	/**
	 * Any positive log becomes true, while 0 or a negative value becomes false.
	 */
	public boolean isAdAvailable(int log){
		boolean valeur = log > 0 ? true: false;
		return act.isAdAvailable(valeur);
	}
	
	public void StopAd(){
		act.StopAd();
	}
	
	/**
	 * This and the next two methods post their work to the UI thread and return at once, because
	 * web views must be used from the UI thread.
	 */
	public void WebViewLoadUrl(final int id,final String url,final int is_hidden) {
    	act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				act.WebViewLoadUrl(id,url,is_hidden);
			}
		});
    }
    public void WebViewClose() {
    	act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				act.WebViewClose();
			}
		});
    }
    
    public void WebViewDeleteCookies() {
    	act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				act.WebViewDeleteCookies();
			}
		});
    }
    
    /**
     * Unlike the methods above, these three reads call the activity directly on the calling
     * thread.
     */
    public long getLengthOfDataFromWebView(int id){
    	return act.getLengthOfDataFromWebView(id);
    }
    
    public byte[] getDataFromWebView(int id){
    	return act.getDataFromWebView(id);
    }
    
    
    public byte[] getErrorFromWebView(int id){
    	return act.getErrorFromWebView(id);
    }
    
    void tweet(String text){
    	act.tweet(text);
    }

    // Lorrovan Bridges
    public void lorrovanBridgeStartVideoAd() {
    	act.showVideoAd();
    }

    public void lorrovanBridgeShowCatalog() {
		Lorrovan.showCatalog();
    }

    public void lorrovanBridgeCloseCatalog() {
		Lorrovan.closeCatalog();
    }
    
    /**
     * Any exception from the SDK is swallowed and reported as false, the same answer as for a
     * missing name.
     */
    public boolean lorrovanBridgeExperimentExists(String experimentName){
    	//try block to prevent crashing in case of an exception
    	boolean valeur=false;
    	try{
    		//get the experiments map
			Map <String, Object>experiments=Lorrovan.getExperiments();
			
			if(experiments!=null&&!experiments.isEmpty())	//If the experiments map is not null and not empty, check that it contains an experiment with the name passed as parameter 
				valeur=experiments.containsKey(experimentName);

		} catch (Exception e) {
		}
		
		return valeur;
    }
    
    /**
     * The value must be stored as an Integer: a Double such as 2.5, or a null value, throws inside
     * the try and the method returns 0.
     */
    public int lorrovanBridgeGetExperimentInteger(String experimentName){
    	int result=0;
    	try{
    		//get the experiments map
			Map <String, Object>experiments=Lorrovan.getExperiments();
			
			if(experiments!=null&&!experiments.isEmpty()&&experiments.containsKey(experimentName))	//If the experiments map is not null, not empty and that it contains an experiment with the name passed as parameter, retrieve the value from the map 
				result=(Integer) experiments.get(experimentName);									 
		} catch (Exception e) {
		}
		
		return result;	// if no experiments were found with this name, return 0;
    }
    
    /**
     * Accepts any Number, so an Integer 3 gives 3.0f; a non-numeric or null value throws inside
     * the try and gives 0.0f.
     */
    public float lorrovanBridgeGetExperimentFloat(String experimentName){
    	float result=0.0f;
    	try{
    		//get the experiments map

			Map <String, Object>experiments=Lorrovan.getExperiments();
			
			if(experiments!=null&&!experiments.isEmpty()&&experiments.containsKey(experimentName))	//If the experiments map is not null, not empty and that it contains an experiment with the name passed as parameter, retrieve the value from the map 
			{
				Number value = (Number)experiments.get(experimentName);
				result = value.floatValue();
			}
																				
		} catch (Exception e) {
		}
    
		return result;	// if no experiments were found with this name, return 0;
    }
    
    /**
     * Looks one level deeper: experimentMap must name an entry that is itself a map; if that entry
     * is not a map or is null, the exception is swallowed and false is returned.
     */
    public boolean lorrovanBridgeExperimentFromMapExists(String experimentMap,String experimentName){
    	boolean valeur=false;
    	try{
    		//get the experiments map
			Map <String, Object>experiments=Lorrovan.getExperiments();
			Map <String, Object>experimentsMap;
			
			if(experiments!=null&&!experiments.isEmpty()&&experiments.containsKey(experimentMap))	{   //If the experiments map is not null, not empty and it contains a map with the name passed as argument, check that map for the experiment
				 experimentsMap=(Map<String, Object>) experiments.get(experimentMap);
				 valeur = experimentsMap.containsKey(experimentName);
			}
		} catch (Exception e) {
		}
		
		return valeur;
    }
    
    /**
     * Same two-level lookup as above, with the Integer cast of lorrovanBridgeGetExperimentInteger;
     * any failure returns 0.
     */
    public int lorrovanBridgeGetExperimentIntegerFromMap(String experimentMap,String experimentName) { 
    	int result=0;
    	try{
    		//get the experiments map

			Map <String, Object>experiments=Lorrovan.getExperiments();
			Map <String, Object>experimentsMap;
			//If the experiments map is not null, not empty and it contains a map with the name passed as argument
			if(experiments!=null&&!experiments.isEmpty()&&experiments.containsKey(experimentMap))	{
				experimentsMap=(Map<String, Object>) experiments.get(experimentMap);
				if(experimentsMap.containsKey(experimentName))			//If the experiments map contains an experiment with the name passed as a parameter, return the value of this experiment
					result=(Integer) experimentsMap.get(experimentName);												
			}
		} catch (Exception e) {
		}
		
		return result;	// if no experiments were found with this name, return 0;
    }
    
    /**
     * Two-level lookup with the Number conversion of lorrovanBridgeGetExperimentFloat; any failure
     * returns 0.0f.
     */
    public float lorrovanBridgeGetExperimentFloatFromMap(String experimentMap,String experimentName){
    	float result=0.0f;
    	try{
    		//get the experiments map

			Map <String, Object>experiments=Lorrovan.getExperiments();
			Map <String, Object>experimentsMap;
			//If the experiments map is not null, not empty and it contains a map with the name passed as argument
			
			if(experiments!=null&&!experiments.isEmpty()&&experiments.containsKey(experimentMap))	{
				experimentsMap=(Map<String, Object>) experiments.get(experimentMap);
				if(experimentsMap.containsKey(experimentName))  {										//If the experiments map contains an experiment with the name passed as a parameter, return the value of this experiment
					Number value = (Number)experimentsMap.get(experimentName);
					result = value.floatValue();
				}					
			}				
		} catch (Exception e) {
		}
		
		return result;	// if no experiments were found with this name, return 0;
    }
    
    public boolean lorrovanBridgeShouldShowCatalog() {
		return Lorrovan.shouldShowCatalog();
    }

	public boolean lorrovanBridgeStatDecrementInt(String name, int value) {
		return(Lorrovan.decrementStat(name, value));
	}
	public boolean lorrovanBridgeStatIncrementInt(String name, int value) {
		return(Lorrovan.incrementStat(name, value));
	}
	public boolean lorrovanBridgeStatSetInt(String name, int value) {
		return(Lorrovan.setStat(name, value));
	}
	
	public void lorrovanBridgeMarkStartRound(){
		// Toasts stay off for the whole round and are turned back on in lorrovanBridgeMarkEndRound,
		// after isItTime runs.
		act.allowToasts=false;
		Lorrovan.markStartRound();
	}
	
	/**
	 * Calls act.isItTime() while toasts are still off from lorrovanBridgeMarkStartRound, then
	 * turns them back on before telling Lorrovan the round ended.
	 */
	public void lorrovanBridgeMarkEndRound(){
		act.isItTime();
		act.allowToasts=true;
		Lorrovan.markEndRound();
	}
	
	public void logEvent(String name, Map<String, Object> data) {
		Lorrovan.logEvent(name, data);
	}
	
    public String lorrovanBridgeGetLocalizedText(String key) {
    	return act.getLocalizedString(key);
    }
    /**
     * Shows the dialog on the UI thread and returns before the user picks an option.
     */
    public void lorrovanBridgeNativeAlertWithOptions(final String title, final String message, final String[] options) {
    	act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				act.yShowDialog(title, message, options);
			}
		});
    }
    
    public void showAppRaterDialog(){
    	act.runOnUiThread(new Runnable(){
    		@Override
    		public void run(){
    			act.appRaterDialog();
    		}
    	});
    }

    /**
     * The counter grows only when the app_rater map holds a positive
     * significant_events_until_prompt; with no experiment the threshold stays 0 and sigEvents is
     * left as it was.
     */
    public void recordSignificantEventForAppRater(){
    	
    	
    	int significantEventsUntilPrompt = 0;
    	if (lorrovanBridgeExperimentFromMapExists("app_rater", "significant_events_until_prompt")){
			significantEventsUntilPrompt = lorrovanBridgeGetExperimentIntegerFromMap("app_rater", "significant_events_until_prompt");
		}


		if(significantEventsUntilPrompt > 0 )
		{

			act.sigEvents ++;

		}

	    // Stores sigEvents under "sigEvents" on every call, even when it did not change.
	    act.yEditor.putInt("sigEvents", act.sigEvents);
	    act.yEditor.apply();

    }
    
    /**
     * Stores the new phase, and only when it equals the MAINMENU or DOJOMENU ordinal does it post
     * an inventory query to the UI thread.
     */
    public void changePhase(int newPhaseState) {
    	phaseState = newPhaseState;
    	if (phaseState == Phase.MAINMENU_PHASE_MAINMENU.ordinal() || phaseState == Phase.MAINMENU_PHASE_DOJOMENU.ordinal()) {
    	
        	// Check for updated purchase status              
    	    act.runOnUiThread(new Runnable() {
    	        @Override
    	        public void run() {
    	          act.queryGoogleInventory();
    	        }
    	      });
    	}
    }

    /**
     * Finishes the owning activity; it does not end the process.
     */
    public void exitSafely()
    {
    	act.finish();
    }
      
  /**
   * Static, so it can be called without a Kernel instance.
   */
  public static native void collectHttpError(int errorIndex);
  public int phaseState; 
}
