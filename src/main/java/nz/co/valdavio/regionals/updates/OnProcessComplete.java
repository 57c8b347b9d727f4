package nz.co.valdavio.regionals.updates;

/**
 * A listener that will be notified when an asynchronous
 * process completes.
 */
public interface OnProcessComplete
{
    /**
     * Will be invoked when the asynchronous process
     * completes i.e. the onPostExecute(..) method
     * of an AsyncTask class.
     *
     * @param pResult The value returned by the asynchronous process
     * 
     * @param pException The exception thrown by the asynchronous process, or null if nothing was thrown.
     */
    public void onProcessComplete(Object pResult, CannotCompleteException pException);
}
