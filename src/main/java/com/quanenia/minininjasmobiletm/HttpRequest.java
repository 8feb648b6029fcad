package com.quanenia.minininjasmobiletm;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class HttpRequest
{
	// Exécute requête HTTP Get sur le Web
	//	- id : id du contenu dans la structure HttpResponse (voir KandActivity.java)
	//	- url : URL
	//	- length : taille de la réponse attendue
	//	- timeout : durée de timeout en secondes
	//	- act : lien vers contexte KandActivity
	
	public static void GetDataFromUrl(final int id, final String url, final int length, final int timeout, final KandActivity act)
	{
		// Runs on the caller's thread before the request starts. id must be a valid index into
		// httpResponses.
		KandActivity.httpResponses[id].ReponseBody = "";
		KandActivity.httpResponses[id].Code = 3;
		
		// The message is handled on the handler's own thread, not the request thread.
		final Handler handler = act.handler;
	    Thread n = new Thread(new Runnable() {
	    public void run() 
	    {
			try
			{
				HttpGet request = new HttpGet(url);
				HttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is established.
				// The default value is zero, that means the timeout is not used.
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeout * 1000);
				// Set the default socket timeout (SO_TIMEOUT) 
				// in milliseconds which is the timeout for waiting for data.
				HttpConnectionParams.setSoTimeout(httpParameters, timeout * 1000);
				//DefaultHttpClient
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				//HttpResponse
				HttpResponse response = httpclient.execute(request);
				
				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK)
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					
					handler.sendMessage(handler.obtainMessage(1, id, length, out.toString()));
				}
				else
				{
					//Closes the connection.
					response.getEntity().getContent().close();
					Log.e("KERNEL", url + " : " + statusLine.getReasonPhrase());
					handler.sendMessage(handler.obtainMessage(0, id, length, "Http error : " + statusLine.getStatusCode()));
				}
				httpclient.getConnectionManager().shutdown();
      		}
      		catch (Exception e)
      		{
      			Log.e("KERNEL", url + " : " + e.getMessage());
      			handler.sendMessage(handler.obtainMessage(0, id, length, e.toString()));
    		}
	      }
	    });  
	    n.start();
	}
}
