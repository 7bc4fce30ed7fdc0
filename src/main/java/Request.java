/**
 * Pairs a request's sequence number and payload with the listener for its reply.
 */
public final class Request
{
    public int seq = 0;
    public String requestData;
    public ResponseListener responseListener;

    public Request(int seq, String requestData, ResponseListener responseListener)
    {
        this.seq = seq;
        this.requestData = requestData;
        this.responseListener = responseListener;
    }

}
