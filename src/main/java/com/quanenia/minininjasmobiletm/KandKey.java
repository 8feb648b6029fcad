/*
 * Gets text from the soft keyboard through a full-screen EditText laid over the activity. The game
 * thread calls getState, which runs the listening step on the UI thread and blocks until the
 * current text comes back. Pressing Done, or Enter in single-line mode, hides the editor and sets
 * complete. KeyboardIsDone then reports this once and resets the state for the next entry. All
 * state is static, and setActivity must run before any other call.
 */
package com.quanenia.minininjasmobiletm;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

class KandKey
{
	static boolean listening = false ;
	static KandActivity act ;
	static EditText edit = null ;
	static InputMethodManager inManager ;
	static boolean single_line = true ;
	static boolean complete ;

	static void setActivity(KandActivity a)
	{
		act = a ;
		inManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	/**
	 * The first call creates the EditText and adds it to the activity's content; later calls clear
	 * it and show it again.
	 */
	static void enableEdit()
	{
		
		if(edit == null)
		{
			edit = new EditText(act.getApplicationContext()) ;
			
			edit.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int id, KeyEvent e)
				{
					boolean handled = false ;
					if (e != null)
					{
						// Enter counts only in single-line mode, so in multi-line mode it inserts
						// a line break instead of finishing.
						if(single_line && e.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						{
							handled = true ;
						}
					}
					if(id == EditorInfo.IME_ACTION_DONE || handled)
					{
						// toggleSoftInput flips the keyboard's visibility, so this hides the
						// keyboard that enableEdit opened with the same call.
						inManager.toggleSoftInput(0, 0);
						v.setVisibility(View.INVISIBLE);
						complete = true ;
					}
					// Only the Enter case is reported as handled, so a Done action still gets the
					// default editor processing.
					return handled ;
				}
			});
			
			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			
			act.addContentView(edit, param);
		}
		else
		{
			edit.setText("");
			edit.setVisibility(View.VISIBLE);
		}
		
		edit.requestFocus();
		inManager.toggleSoftInput(0, 0);
	}
	
	static void listenKey()
	{
		// Opens the editor only once per entry; listening stays true until KeyboardIsDone consumes
		// the completion.
		if(!listening)
		{
			enableEdit() ;
			listening = true ;
			complete = false ;
		}
	}
	
	static void SetSingleLineMode(boolean val)
	{
		single_line =val ;
	}
	
	static String getState()
	{
		ClassGetState t = new ClassGetState();
		
		// The EditText is read on the UI thread, and this thread waits on t until run() has stored
		// the text.
		act.runOnUiThread(t) ;
		
		while(t.str == null)
		{
			try
			{
				synchronized(t)
				{
					// The check is repeated under t's lock, so a notify sent before this thread
					// starts waiting is not lost.
					if(t.str == null) t.wait() ;
				}
			}
			catch(Exception e)
			{
				Log.e("KERNEL", "Keyboard Wait Excepton: "+e.getMessage());
			}
		}
		return t.str ;
	}
	
	static private class ClassGetState implements Runnable
	{
		public String str = null ;
		public void run()
		{
			listenKey() ;
			synchronized(edit)
			{
				// String.valueOf never returns null, so an empty field still gives "" and ends the
				// wait loop in getState.
				str = String.valueOf(edit.getText());
				synchronized(this)
				{
					this.notify();
				}
			}
		}
	}
	
	static boolean KeyboardIsDone()
	{
		// Consumes the flag, so it returns true once per finished entry, and the next getState
		// opens the editor again.
		if(complete)
		{
			complete = false ;
			listening = false ;
			return true ;
		}
		return false ;
	}
}
