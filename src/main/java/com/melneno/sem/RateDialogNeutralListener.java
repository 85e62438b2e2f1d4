/*
 * Reports a press of the rating dialog's neutral button to the activity as response code 1.
 */
package com.melneno.sem;

import android.content.DialogInterface;

final class RateDialogNeutralListener implements DialogInterface.OnClickListener
{
    final SEMActivity activity;

    RateDialogNeutralListener(SEMActivity a)
    {
        activity = a;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        activity.requestAppReivewResponse(1);
    }
}
