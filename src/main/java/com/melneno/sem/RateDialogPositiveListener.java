/*
 * For the rating dialog's positive button, opens the store page and then reports response code 0
 * to the activity.
 */
package com.melneno.sem;

import android.content.DialogInterface;

final class RateDialogPositiveListener implements DialogInterface.OnClickListener
{
    final SEMActivity activity;

    RateDialogPositiveListener(SEMActivity a)
    {
        activity = a;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        activity.openStorePage("");
        activity.requestAppReivewResponse(0);
    }
}
