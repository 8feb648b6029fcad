package com.quanenia.minininjasmobiletm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.lorrovan.sdk.Lorrovan;
import com.lorrovan.sdk.LorrovanActivity;
import com.lorrovan.sdk.LorrovanCallbacks;
import com.lorrovan.sdk.LorrovanDigitalItem;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.AdNetwork;
import stubs.AmazonLicensing;
import stubs.AmazonStore;
import stubs.GoogleLicensing;
import stubs.GoogleStore;
import stubs.SamsungStore;

/**
 * The launcher activity: hosts the native engine through Kernel and the GL view it draws in, and
 * answers the engine's calls that need Android.
 */
public class KandActivity extends LorrovanActivity
{
	public static KandGL2View view;
	public static Context context;

	/**
	 * One slot per request id of HttpRequest.GetDataFromUrl (ids 0 to 15).
	 */
	public static class HttpResponse
	{
		public String ReponseBody = "";
		public int Code = 0;
	}
	public static HttpResponse[] httpResponses = new HttpResponse[16];
	static
	{
		for (int i = 0; i < httpResponses.length; i++) httpResponses[i] = new HttpResponse();
	}

	/**
	 * Stores HttpRequest's answer in its slot. Code: 3 pending (HttpRequest), 1 the body arrived,
	 * 2 the request failed (the body holds the error text), 0 cleared (Kernel.ClearResponse).
	 */
	public Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			httpResponses[msg.arg1].ReponseBody = (String) msg.obj;
			httpResponses[msg.arg1].Code = (msg.what == 1) ? 1 : 2;
		}
	};
	public boolean allowToasts = true;
	public int sigEvents;
	public SharedPreferences.Editor yEditor;

	Kernel ker;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;

		ker = new Kernel(this);
		ApplicationInfo info = getApplicationInfo();
		ker.localelanguage = Locale.getDefault().getLanguage();
		ker.appsourcedir = info.sourceDir;
		ker.applibdir = info.nativeLibraryDir;
		ker.appdatadir = info.dataDir;
		ker.packagename = getPackageName();
		ker.deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		ker.macaddress = wifi.getConnectionInfo().getMacAddress();
		try
		{
			ker.compilationtime = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e("KERNEL", "No package info: " + e.getMessage());
		}

		KandKey.setActivity(this);
		KandKey.edit = null;
		KandKey.listening = false;
		KandMP3.activity = this;
		KandSensors.setContext(getApplicationContext());
		KandSensors.setKernel(ker);
		ker.alInit();

		SharedPreferences preferences = getSharedPreferences("apprater", MODE_PRIVATE);
		sigEvents = preferences.getInt("sigEvents", 0);
		yEditor = preferences.edit();

		new FlurryAgent.Builder().build(this, getString(R.string.flurry_api_key));
		Lorrovan.setDelegate(new GameCallbacks());
		Map<String, Object> options = new HashMap<String, Object>();
		options.put("server_url", getString(R.string.lorrovan_server_url));
		Lorrovan.setApiKey(this, getString(R.string.lorrovan_api_key), options);

		view = new KandGL2View(this, ker, this);
		setContentView(view);
	}

	/**
	 * Called by the renderer once the first GL surface exists: the game loop runs on its own thread.
	 */
	public void launchThread()
	{
		ker.setGlInfo(KandGL2View.GPU);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				ker.rungame();
			}
		}, "KandGame").start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The pointer that went down or up gets that action, the others move.
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_POINTER_DOWN) action = MotionEvent.ACTION_DOWN;
		if (action == MotionEvent.ACTION_POINTER_UP) action = MotionEvent.ACTION_UP;
		for (int i = 0; i < event.getPointerCount(); i++)
		{
			int pointerAction = (i == event.getActionIndex()) ? action : MotionEvent.ACTION_MOVE;
			ker.TouchEventHandler(pointerAction, event.getPointerId(i), (int) event.getX(i), (int) event.getY(i));
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			ker.menuButtonPressed();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			ker.searchButtonPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Lorrovan takes the back press first; otherwise the engine gets it, and ends the game itself
	 * through exitSafely when it wants to.
	 */
	@Override
	public void onBackPressed()
	{
		if (!Lorrovan.handleOnBackPressed())
		{
			ker.backButtonPressed();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		view.onPause();
		ker.pauseMusic();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		view.onResume();
		ker.resumeMusic();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		KandSensors.release();
	}

	/**
	 * The game's answers to Lorrovan: digital items go through the engine, and toasts wait while
	 * a round is played.
	 */
	class GameCallbacks extends LorrovanCallbacks
	{
		@Override
		public void lorrovanToastNotificationsPending()
		{
			if (allowToasts) Lorrovan.showToastNotifications();
		}

		@Override
		public boolean lorrovanCanGrantDigitalProductItem(LorrovanDigitalItem item)
		{
			return ker.lorrovanTunnelCanGrantDigitalProductId(item.productId());
		}

		@Override
		public void lorrovanGrantDigitalProductItem(LorrovanDigitalItem item)
		{
			ker.lorrovanTunnelGrantDigitalProductId(item.productId(), item.quantity());
		}
	}

	// Dialogs, text, app rater, sharing

	/**
	 * Called on the engine's thread: the dialog is built on the UI thread. With exit_app_flag 1 its
	 * button ends the activity.
	 */
	public void Alert(final int exit_app_flag, final String title, final String text, final String btn_text)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new AlertDialog.Builder(KandActivity.this)
					.setTitle(title)
					.setMessage(text)
					.setCancelable(false)
					.setPositiveButton(btn_text, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (exit_app_flag == 1) finish();
						}
					})
					.show();
			}
		});
	}

	/**
	 * One button per option under the message; the index of the one pressed goes to the engine.
	 * An AlertDialog shows no item list beside a message, so the buttons are its custom view.
	 */
	public void yShowDialog(String title, String message, String[] options)
	{
		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(false)
			.create();
		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < options.length; i++)
		{
			final int option = i;
			Button button = new Button(this);
			button.setText(options[i]);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					ker.NativeDialogClickedOption(option);
				}
			});
			buttons.addView(button);
		}
		dialog.setView(buttons);
		dialog.show();
	}

	/**
	 * The app's string resource named key, or the key itself when there is none.
	 */
	public String getLocalizedString(String key)
	{
		int id = getResources().getIdentifier(key, "string", getPackageName());
		return id == 0 ? key : getString(id);
	}

	/**
	 * Called on the engine's thread at the end of a round. The rater comes once the significant
	 * events reach the app_rater experiment's threshold, at the end-of-game screen, unless the
	 * player has rated or said never.
	 */
	public void isItTime()
	{
		int threshold = ker.lorrovanBridgeGetExperimentIntegerFromMap("app_rater", "significant_events_until_prompt");
		boolean done = getSharedPreferences("apprater", MODE_PRIVATE).getBoolean("dontshowagain", false);
		if (threshold > 0 && sigEvents >= threshold && !done && ker.isAtEndOfGameScreen())
		{
			ker.showAppRaterDialog();
		}
	}

	/**
	 * Rate opens the app's store page, later starts the count again, never stops the prompts;
	 * rating stops them too.
	 */
	public void appRaterDialog()
	{
		new AlertDialog.Builder(this)
			.setTitle(R.string.apprater_title)
			.setMessage(R.string.apprater_message)
			.setPositiveButton(R.string.apprater_rate, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					yEditor.putBoolean("dontshowagain", true);
					yEditor.apply();
					ker.OpenExternalLink("market://details?id=" + getPackageName());
				}
			})
			.setNeutralButton(R.string.apprater_later, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					sigEvents = 0;
					yEditor.putInt("sigEvents", sigEvents);
					yEditor.apply();
				}
			})
			.setNegativeButton(R.string.apprater_never, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					yEditor.putBoolean("dontshowagain", true);
					yEditor.apply();
				}
			})
			.show();
	}

	/**
	 * Shares the text through the app the player picks among those that take plain text.
	 */
	public void tweet(String text)
	{
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(share, null));
	}

	// Downloads

	ProgressDialog progressDialog;

	/**
	 * Kernel.downloadOnSDCard calls these from its download thread: the dialog lives on the UI
	 * thread, and shows the progress in percent.
	 */
	public void StartProgressDialog(final String title, int optionFlag, final int progress)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progressDialog = new ProgressDialog(KandActivity.this);
				progressDialog.setTitle(title);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(100);
				progressDialog.setProgress(progress);
				progressDialog.show();
			}
		});
	}

	public void UpdateProgressDialog(final int progress)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progressDialog.setProgress(progress);
			}
		});
	}

	public void DismissProgressDialog()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progressDialog.dismiss();
			}
		});
	}

	// Purchases and licence

	GoogleStore googleStore = new GoogleStore();
	AmazonStore amazonStore = new AmazonStore();
	SamsungStore samsungStore = new SamsungStore();
	GoogleLicensing googleLicensing = new GoogleLicensing();
	AmazonLicensing amazonLicensing = new AmazonLicensing();

	public void RequestPurchase(String sku)
	{
		ker.purchaseover = purchaseResult(googleStore.purchase(sku), sku);
	}

	public void RequestAmazonPurchase(String sku)
	{
		ker.amzpurchaseover = purchaseResult(amazonStore.purchase(sku), sku);
	}

	public void RequestSamsungPurchase(String group, String name)
	{
		ker.smgpurchaseover = purchaseResult(samsungStore.purchase(group, name), name);
	}

	/**
	 * The end of Kernel's purchase wait: 1 bought (the engine has the item first), 2 not bought.
	 */
	int purchaseResult(boolean bought, String sku)
	{
		if (!bought) return 2;
		ker.applyBoughtInStore(sku);
		return 1;
	}

	public void queryGoogleInventory()
	{
		for (String sku : googleStore.inventory())
		{
			ker.applyBoughtInStore(sku);
		}
	}

	/**
	 * The result ends Kernel's wait: 1 licensed, 2 refused; the detail is the service's answer.
	 */
	public void CheckLicense()
	{
		int answer = googleLicensing.check();
		ker.licenceresultdetail = answer;
		ker.licenceresult = (answer == GoogleLicensing.LICENSED) ? 1 : 2;
	}

	public void CheckAmazonLicense()
	{
		int answer = amazonLicensing.check();
		ker.amzlicenceresultdetail = answer;
		ker.amzlicenceresult = (answer == AmazonLicensing.LICENSED) ? 1 : 2;
	}

	// Ads

	AdNetwork adNetwork = new AdNetwork();

	public void GetAd(String id, int flag)
	{
		adNetwork.load(id);
	}

	public boolean isAdAvailable(boolean log)
	{
		boolean available = adNetwork.isReady();
		if (log) Log.d("KERNEL", "Ad available: " + available);
		return available;
	}

	public void StopAd()
	{
		adNetwork.stop();
	}

	/**
	 * Plays the loaded ad on the UI thread; at its end the engine hears of it with the phase it is in.
	 */
	public void showVideoAd()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				adNetwork.show(new AdNetwork.Listener()
				{
					@Override
					public void completed()
					{
						ker.VideoAdCompleted(ker.phaseState);
					}
				});
			}
		});
	}

	// Web view

	WebView webView;
	int webViewId;
	final Map<Integer, byte[]> webViewData = new ConcurrentHashMap<Integer, byte[]>();
	final Map<Integer, byte[]> webViewErrors = new ConcurrentHashMap<Integer, byte[]>();

	/**
	 * The script interface "KandPage": a loaded page hands its content here (see WebViewLoadUrl).
	 */
	class WebViewPage
	{
		@JavascriptInterface
		public void content(int id, String html)
		{
			webViewData.put(id, html.getBytes());
		}
	}

	/**
	 * Loads the page in the one web view over the game, hidden or shown. Once loaded, the page's
	 * content is kept under its id, and so is a load error.
	 */
	public void WebViewLoadUrl(int id, String url, int is_hidden)
	{
		if (webView == null)
		{
			webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.addJavascriptInterface(new WebViewPage(), "KandPage");
			webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageFinished(WebView view, String url)
				{
					view.loadUrl("javascript:KandPage.content(" + webViewId + ", document.documentElement.outerHTML)");
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
					webViewErrors.put(webViewId, description.getBytes());
				}
			});
			addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		webViewId = id;
		webViewData.remove(id);
		webViewErrors.remove(id);
		webView.setVisibility((is_hidden != 0) ? View.INVISIBLE : View.VISIBLE);
		webView.loadUrl(url);
	}

	public void WebViewClose()
	{
		if (webView != null)
		{
			((ViewGroup) webView.getParent()).removeView(webView);
			webView.destroy();
			webView = null;
		}
	}

	public void WebViewDeleteCookies()
	{
		CookieManager.getInstance().removeAllCookie();
	}

	public long getLengthOfDataFromWebView(int id)
	{
		return getDataFromWebView(id).length;
	}

	public byte[] getDataFromWebView(int id)
	{
		byte[] data = webViewData.get(id);
		return (data != null) ? data : new byte[0];
	}

	public byte[] getErrorFromWebView(int id)
	{
		byte[] error = webViewErrors.get(id);
		return (error != null) ? error : new byte[0];
	}
}
