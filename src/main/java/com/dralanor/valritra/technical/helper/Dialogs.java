package com.dralanor.valritra.technical.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dralanor.valritra.VTheme;

public class Dialogs
{
    /**
     * Convenience OnClickListener that does nothing when clicked.
     */
    public static final DialogInterface.OnClickListener NULL_ONCLICK_LISTENER = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
            // Do nothing on click!
        }
    };
    
	/**
	 * Shows the dialog right away and returns it, and the caller must dismiss it. The spinner
	 * drawable comes from the current theme.
	 */
	public static ProgressDialog showIndeterminateProgressDialog(Context context, String message)
	{
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
        progressDialog.setIndeterminateDrawable(context.getResources().getDrawable(VTheme.getThemedDrawableIdFromRootName("vloading", context)));
		progressDialog.show();
		return progressDialog;
	}

    /**
     * An empty message shows only the spinner.
     */
    public static ProgressDialog showIndeterminateProgressDialog(Context context)
    {
        return showIndeterminateProgressDialog(context, "");
    }
}
