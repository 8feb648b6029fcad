/*
 * Downloads one HTTP response to a file on external storage and reports progress along the way.
 * The expected order is the constructor, any addData calls, openConnection, writeStreamToSDCard,
 * then close. openConnection sends the collected pairs as a URL-encoded body and keeps the
 * response stream and its declared length in fields, which the write step then reads. Each failure
 * is reported through HttpError.sendError and ends that step, so later steps return null instead
 * of throwing.
 */
package com.quanenia.minininjasmobiletm;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpAccess
{
	// ==================================================
	// Variables de classes
	// ==================================================
	private URL					url;	/* URL pour la conexion */
	/**
	 * Holds the form fields sent as the request body. Because it is a HashMap, a repeated key
	 * keeps its last value and the field order on the wire is not fixed.
	 */
	private Map<String, String>	data;	/* Donnees a envoyer */
	private InputStream			stream;	/* Stream de connexion */
	/**
	 * The response size declared by the server, or -1 when it is unknown. It drives both the
	 * free-space check and the progress ratio.
	 */
	private int					ContentLength;
	
	private Kernel 				KJ;
	private KandActivity		KACT;
	private float 				Progression;
	
	// ==================================================
	// Constructeur
	// ==================================================
	public HttpAccess(String address, int option, Kernel K, KandActivity A)
	{
		KJ   = K;
		KACT = A;
		
		data = new HashMap<String, String>();
		
		try
		{
			// If parsing fails, url stays null and openConnection does nothing, so stream stays
			// null and the download returns null.
			url	= new URL(address);
		}
		catch (MalformedURLException e)
		{
			HttpError.sendError(HttpError.INVALID_URL);
			Log.d("KERNEL", "INVALID_URL "+e.toString());
		}	
	}
	
	// ==================================================
	// Methodes principales
	// ==================================================
	
	/* Ajout d'une donnee a envoyer */
	public void addData(String key,String value)
	{
		data.put(key,value);
	}
	
	/*
	 * Ouverture de la connexion
	 */
	public void openConnection()
	{		
		if(url != null)
		{
			Log.d("KERNEL", "Initialisation de la connexion..." );
			URLConnection conn;
			OutputStreamWriter osw = null;
			// Encodage des donnees
			try
			{
				conn = url.openConnection();
				String donnees = "";
				for(String key : data.keySet() )
				{
					Log.d("KERNEL",""+key+" = "+data.get(key) );
					// Each pair is followed by an '&', so {a=1, b="x y"} gives a=1&b=x+y& in some
					// order.
					donnees += URLEncoder.encode(key,"UTF-8") + "=" + URLEncoder.encode(data.get(key),"UTF-8") + "&";
				}
			
				// Connection
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(10000);
				// Enabling output makes an HTTP connection send a POST. The body is written and
				// the writer closed before the response is requested.
				conn.setDoOutput(true);
				osw = new OutputStreamWriter(conn.getOutputStream());
				osw.write(donnees);
				osw.flush();
				osw.close();
			}
			catch (IOException e)
			{
				if(osw != null) try { osw.close(); } catch(IOException c) { }
				HttpError.sendError(HttpError.CANNOT_OPEN_CONNECTION);
				Log.d("KERNEL", "CANNOT_OPEN_CONNECTION "+e.toString());
				return;
			}
		
			// Reponse
			Log.d("KERNEL", "Reponse obtenue");
		
			try
			{
				// getInputStream waits for the response. On an HTTP connection it throws for error
				// status codes, which ends up reported as CANNOT_GET_INPUT_STREAM.
				stream		 = conn.getInputStream();
			}
			catch(Exception e)
			{
				HttpError.sendError(HttpError.CANNOT_GET_INPUT_STREAM);
				Log.d("KERNEL", "CANNOT_GET_INPUT_STREAM "+e.toString());
				return;
			}
			ContentLength = conn.getContentLength();
			
			Log.d("KERNEL", "Flux d'information recu");
		}
	}
	
	//Ecriture du flux de donnee dans un fichier
	public String writeStreamToSDCard(String a_file_name, float minProg, float maxProg)
	{
		String filepath;
		int t = 0;
		
		// Controle de la connexion
		if(stream == null)
		{
			filepath = null;
		}
		else
		{
			Log.d("KERNEL", "Verification des permissions");
			
			// Test d'existance de la carte SD
			String state = Environment.getExternalStorageState();
			
			if (!state.equals(Environment.MEDIA_MOUNTED) )
			{
				HttpError.sendError(HttpError.SDCARD_NOT_MOUNTED);
				Log.e("KERNEL", "SDCARD_NOT_MOUNTED");
				filepath = null;
			}
			else
			{
				File root = Environment.getExternalStorageDirectory();
				Log.d("KERNEL", "Carte SD trouvee : "+root);
				
				// Verification des droits d'ecritures
				if (!root.canWrite() )
				{
					HttpError.sendError(HttpError.SDCARD_READ_ONLY);
					Log.e("KERNEL", "SDCARD_READ_ONLY");
					filepath = null;
				}
				else
				{
					// Comparaison des tailles de fichiers
					Log.d("KERNEL", "Download size : " + ContentLength);
					// An unknown length (-1) always passes this check. When the free space can't
					// be read, getStorageAvailableSpace returns -1, and then any known length,
					// even 0, is rejected as SDCARD_FULL.
					if(ContentLength > HttpAccess.getStorageAvailableSpace(root.getAbsolutePath()))
					{
						HttpError.sendError(HttpError.SDCARD_FULL);
						Log.e("KERNEL", "SDCARD_FULL");
						filepath = null;
					}
					else
					{
						// Creation du fichier de destination
						Log.d("KERNEL", "Creation du fichier");
						File f = new File(a_file_name);
						Log.d("KERNEL", "Creation du fichier"+a_file_name);
						filepath = f.getAbsolutePath();
						Log.d("KERNEL", "filepath = " + filepath);
						
						// Verification de present
						if(f.exists() )
						{
							Log.d("KERNEL", "fileSize = "+f.length());
							f.delete();
						}
						else
						{
							//Creation de tous les dossiers si besoin
							if(!f.getParentFile().exists())
								f.getParentFile().mkdirs();
						}
						//Creation du fichier de destination
						try
						{
							f.createNewFile();
						}
						catch (IOException e)
						{
							HttpError.sendError(HttpError.FILE_CREATION_FAILED);
							Log.d("KERNEL", "%@", e);
							return null;
						}
						
						// Telechargement
						Log.d("KERNEL", "Telechargement");
						BufferedOutputStream buf;
						try
						{
							buf = new BufferedOutputStream(new FileOutputStream(f));
						}
						catch(FileNotFoundException e)
						{
							HttpError.sendError(HttpError.FILE_NOT_FOUND);
							Log.e("KERNEL", "FILE_NOT_FOUND"+e.toString());
							return null;
						}
						BufferedInputStream isr = new BufferedInputStream(stream);
						int nbread                = 0;
						byte[] buffer            = new byte[2048];
						
						try
						{						
							// read returns -1 at end of stream and never 0 here, because the
							// buffer is not empty, so the loop ends exactly at the end of the
							// data.
							while ((nbread = isr.read(buffer)) > 0)	// Lecture des donnees
							{
								t += nbread;
								buf.write(buffer,0,nbread);		// Ecriture sur la sortie
								
								// Raz du buffer
								buffer = new byte[2048];
								
								// Progression du telechargement
								Progression = ContentLength > 0 ? ((t * 1.0f) / ContentLength * (maxProg - minProg) + minProg) : minProg;
								KJ.setDownloadProgress(Progression);
								KACT.UpdateProgressDialog((int)(Progression * 100));
							}
						}
						catch(IOException e)
						{
							HttpError.sendError(HttpError.CANNOT_READ_INPUT_STREAM);
							Log.e("KERNEL", "CANNOT_READ_INPUT_STREAM"+e.toString());
							try { buf.close(); } catch(IOException c) { }
							return null;
						}							
						
						String message = "lu " + t +" octets";
						Log.d("KERNEL", message);
						
						// Fermeture des flux
						Log.d("KERNEL", "Fermeture des buffers");
						try
						{
							// Only the success path closes both streams here. The error paths
							// above close buf themselves, and leave the response stream for
							// close().
							buf.close();
							isr.close();
						}
						catch(IOException e)
						{
							HttpError.sendError(HttpError.CANNOT_CLOSE_BUFFERS);
							Log.e("KERNEL", "CANNOT_CLOSE_BUFFERS"+e.toString());
							return null;
						}
						
						// Fin du telechargement
						Log.d("KERNEL", "Telechargement termine");
					}
				}
			}
		}
		// This is the absolute path of the written file on success, and null when any check
		// failed.
		return filepath;
	}
	
	/*
	 * Fermeture du centre de gestion de connexion
	 */
	public void close()
	{
		if(stream != null)
		{
			try
			{
				Log.d("KERNEL", "Fermeture du flux");
				stream.close();
				stream = null;
			}
			catch(IOException e)
			{
				HttpError.sendError(HttpError.CANNOT_CLOSE_INPUT_STREAM);
				Log.e("KERNEL", "CANNOT_CLOSE_INPUT_STREAM "+e.toString());
			}
		}
	}
		
    /**
     * Returns the free space in bytes of the file system holding StoragePath, or -1 if it can't be
     * read. Both counts are widened to long before multiplying: 1,000,000 blocks of 4096 bytes is
     * 4,096,000,000, which is past the int limit of 2,147,483,647.
     */
    public static long getStorageAvailableSpace(String StoragePath)
    {
            long availableSpace = -1L;
            try
            {
                    StatFs stat = new StatFs(StoragePath);
                    stat.restat(StoragePath);
                    
                    int availblocks = stat.getAvailableBlocks();
                    
                    Log.d("KERNEL", "Available block : " + availblocks);
                    
                    int blocksize = stat.getBlockSize();
                    
                    Log.d("KERNEL", "Block size : " + blocksize);
                    
                    availableSpace = (long) availblocks * (long) blocksize;
                    
                    Log.d("KERNEL", "Available space : " + availableSpace);
            }
            catch(Exception e)
            {
                    Log.e("KERNEL", "StorageError", e);
            }
            return availableSpace;
    }
}
