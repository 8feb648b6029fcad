package com.quanenia.minininjasmobiletm;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

/**
 * <b>Cette classe représente un lecteur MP3.</b> 
 * Pour l'utiliser, il suffit de déclarer une instance de KandMP3 
 * puis d'utiliser la methode  PlayMP3().
 */
public class KandMP3
{
	public static KandActivity activity ; //Reference vers l'activity
	private AssetFileDescriptor afd = null ; //Representation du MP3.
	public	static AssetManager asset = null ; //Representation de la localisation dans 'Assets'.
	private AsyncMediaPlayer player ;

	/**
	 * Constructeur de KandMP3
	 */
	public KandMP3()
	{
		// asset is static and is taken from activity once, so activity must be set before the
		// first instance is built.
		if(asset == null)
		{
			asset = activity.getAssets() ;
		}
		player = new AsyncMediaPlayer(this) ;
		player.init() ;
	}

	/**
	 * @param path Chemin d'acces du fichier.
	 * @param nb_loop Nombre de repetitions
	 * @param dB Niveau de son.
	 */
	public void PlayMP3(String path, int nb_loop, float dB)
	{
		// Turns a play count into a repeat count: 3 becomes 2, 0 stays 0, and any negative value
		// becomes -1.
		if(nb_loop > 0) nb_loop -- ;
		else if(nb_loop < 0) nb_loop = -1 ;
		player.play(path, nb_loop, dB) ;
	}

	public void PauseMP3()
	{
		player.pause() ;
	}

	public void ResumeMP3()
	{
		player.resume() ;
	}
	
	public void StopMP3()
	{
		player.stop() ;
	}

	public void SetVolumeMP3(float dB)
	{
		player.setVolume(dB, dB) ;
	}
}
