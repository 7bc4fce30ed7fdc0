/**
 * Pairs a request code and payload with the listener for its reply.
 */
public final class Request
{
    public int requestCode = 0;
    public String requestData;
    public ResponseListener responseListener;

    public Request(int requestCode, String requestData, ResponseListener responseListener)
    {
        this.requestCode = requestCode;
        this.requestData = requestData;
        this.responseListener = responseListener;
    }

}
