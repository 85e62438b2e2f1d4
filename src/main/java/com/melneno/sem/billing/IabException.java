package com.melneno.sem.billing;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException carries the
 * IabResult (an error) that caused it.
 */
public final class IabException extends Exception
{
    /**
     * The result behind the error; its message also becomes the exception message.
     */
    IabResult result;

    public IabException(int response, String message)
    {
        this(new IabResult(response, message));
    }

    public IabException(int response, String message, Exception cause)
    {
        this(new IabResult(response, message), cause);
    }

    /**
     * Takes a prebuilt result; a null cause means there is none.
     */
    private IabException(IabResult r)
    {
        this(r, null);
    }

    private IabException(IabResult r, Exception cause)
    {
        super(r.message, cause);
        result = r;
    }

}
