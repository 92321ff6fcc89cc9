/*
 * Holds the status code and body of one HTTP exchange.
 */
package unnamed;

public class HttpResponse {
    private String body;
    private int statusCode;

    /**
     * The default response has status code -1 and an empty body rather than null.
     */
    public HttpResponse() {
        setStatusCode(-1);
        setBody("");
    }

    /**
     * The body is stored as given, so it can be null.
     */
    public HttpResponse(int statusCode, String body) {
        setStatusCode(statusCode);
        setBody(body);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
