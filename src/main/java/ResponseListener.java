/**
 * Receives the answer to one request, from the socket session or the HTTP client.
 */
public interface ResponseListener
{
    public void handleResponse(String request, String response);

    public void onError(String reason);
}
