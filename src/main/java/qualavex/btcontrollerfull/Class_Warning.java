/*
 * Shows an alert dialog whose single OK button only dismisses it. The two-argument form uses the
 * localized warning title; ShowRememberChoiceMsg uses the info title and a fixed message. Only the
 * three-argument form checks for a null context; the other two read resources from the context
 * before calling it.
 */
package qualavex.btcontrollerfull;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Class_Warning
{
	public static void Show(Context context, String strWarning)
	{
		Show(context, strWarning, context.getResources().getString(R.string.warning));
	}

	public static void Show(final Context context, String strWarning, String strTitle)
	{
		if (context != null)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(strTitle);
			alert.setMessage(strWarning);
			alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				// No action is needed; AlertDialog dismisses itself when a button is clicked.
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			});
			alert.show();
		}
		else
		{
			Tools.stat("Class_Warning", "CONTEXT IS NULL!");
		}
	}
	
	public static void ShowRememberChoiceMsg(Context context)
	{
		Show(context, context.getResources().getString(R.string.remember_choice_warning_text), context.getResources().getString(R.string.info));
	}
}
