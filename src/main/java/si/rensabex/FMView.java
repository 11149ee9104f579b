/*
 * A focusable SurfaceView that sends keyboard input to native code. It tells the soft keyboard to
 * send raw key events rather than edited text, then splits each key-down into a character or a key
 * code.
 */
package si.rensabex;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class FMView extends SurfaceView 
{
	public FMView(Context context) 
	{
		super(context);
		setFocusableInTouchMode(true);
	}
	public FMView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setFocusableInTouchMode(true);
	}
	
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) 
	{
		// TYPE_NULL asks the input method to send plain key events, not composed text, and the
		// flags turn off full-screen extract mode and any action button.
		outAttrs.inputType = InputType.TYPE_NULL;
		outAttrs.imeOptions =  EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE; 
		outAttrs.actionLabel = null; 
		
		// Passing false to the base class selects its dummy mode, meant for a view that is not a
		// full text editor.
		return new FMInputConnection(this);
	} 
	
	public boolean onCheckIsTextEditor ()
	{
		return false;
	}
	
	@Override
  	public boolean dispatchKeyEvent(KeyEvent event) 
  	{ 
  		int unicode_char = event.getUnicodeChar();
  		int key_code = event.getKeyCode();
  		int action = event.getAction();
  		boolean is_volume_key = (key_code == KeyEvent.KEYCODE_VOLUME_UP || key_code == KeyEvent.KEYCODE_VOLUME_DOWN);
  		
  		// Every key other than volume is consumed, including key-up events, which are otherwise
  		// ignored.
  		boolean result = true;
  		if (is_volume_key)
  		{
  			// Volume keys are left to the super implementation
  			result = super.dispatchKeyEvent(event);
  		}
  		else
  		{
  			if (action == KeyEvent.ACTION_DOWN)
  			{
				// For example, 'a' arrives as character 97, while Enter always goes as its key
				// code even though it has a character. Keys with neither are dropped.
				if (unicode_char != 0 && key_code != KeyEvent.KEYCODE_ENTER) onKeyEventUnicodeCharNative(unicode_char);
				else if (key_code != 0) onKeyEventKeyCodeNative(key_code); // Some keys may or may not have unicode associated
  			}
  			else if (action == KeyEvent.ACTION_MULTIPLE)
  			{
  				// ACTION_MULTIPLE carries a whole string, and each of its chars is sent on in
  				// order as a character.
  				String str = event.getCharacters();
  				if (str != null)
  				{
  					char[] characters = str.toCharArray();
  					for (int i = 0; i < characters.length; ++ i)
  					{
	  					onKeyEventUnicodeCharNative(characters[i]);
  					}
  				}
  			}
		}
		
  		return result; 
  	} 
  	
  	private class FMInputConnection extends BaseInputConnection 
  	{ 
		public FMInputConnection(FMView view) 
		{
	  		super(view, false);
		} 
  	} 

	private native void onKeyEventUnicodeCharNative (int unicode_char);
	private native void onKeyEventKeyCodeNative (int key_code);
}
