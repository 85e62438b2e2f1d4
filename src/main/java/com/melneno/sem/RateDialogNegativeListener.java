/*
 * Reports a press of the rating dialog's negative button to the activity as response code 2.
 */
package com.melneno.sem;

import android.content.DialogInterface;

final class RateDialogNegativeListener implements DialogInterface.OnClickListener
{
    final SEMActivity activity;

    RateDialogNegativeListener(SEMActivity a)
    {
        activity = a;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        activity.requestAppReivewResponse(2);
    }
}
