package com.melneno.sem.billing;

/**
 * The result of an in-app billing operation: a response code (0 is success, negative codes are the
 * helper's own) and a message.
 */
public final class IabResult
{
    public final int response;
    public final String message;

    public IabResult(int response, String message)
    {
        this.response = response;
        this.message = message;
    }

    /**
     * Only 0 is success. Every other code, positive from the store or negative from the helper, is
     * a failure.
     */
    public final boolean isSuccess()
    {
        return response == 0;
    }

    public final boolean isFailure()
    {
        return !isSuccess();
    }

    @Override
    public final String toString()
    {
        // For example, "IabResult: User canceled. (response: -1005:User cancelled)".
        return "IabResult: " + message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }
}
