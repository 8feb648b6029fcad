/*
 * Numbers HTTP download failures by their position in this list. sendError passes a constant's
 * ordinal to Kernel.collectHttpError, and getError turns such a number back into a logged name, so
 * reordering the constants changes every reported code.
 */
package com.quanenia.minininjasmobiletm;

import android.util.Log;

public enum HttpError
{
	NO_ERROR,							
	INVALID_URL,							
	CANNOT_OPEN_CONNECTION,				
	BAD_PROTOCOL,						
	CONNECTION_PROBLEM,					
	CANNOT_GET_RESPONSE_CODE,			
	CANNOT_GET_INPUT_STREAM,			
	NO_RESPONSE,
	SDCARD_NOT_MOUNTED,
	SDCARD_READ_ONLY,
	SDCARD_FULL,
	FILE_CREATION_FAILED,
	FILE_NOT_FOUND,
	CANNOT_READ_INPUT_STREAM,
	CANNOT_CLOSE_BUFFERS,
	CANNOT_CLOSE_INPUT_STREAM;
	
	public static void getError(int error_index)
	{
		HttpError[] errorList = HttpError.values();

	   	// Index 0 is NO_ERROR and is only logged at debug level.
	   	if((error_index < 0) || (error_index >= errorList.length)) 
	   	{
	   		Log.e("KERNEL", "Error HTTP "+error_index+" : Unknown Error");
	   	}
	   	else if (error_index == 0)
	   	{
	   		Log.d("KERNEL", "No HTTP Error");
	   	}
	   	else
	   	{
	   		HttpError err = errorList[error_index];
    	
	   		Log.e("KERNEL", "Error HTTP "+error_index+" : "+err.toString());
	   	}
	}
	
	public static void sendError(HttpError err)
	{
		int error_index = err.ordinal();
		
		Kernel.collectHttpError(error_index);
	}
}
