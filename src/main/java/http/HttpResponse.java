/*
 * Receives a parsed status and header codes; the caller allocates body before receiveResponse
 * reads into it.
 */
package http;

public class HttpResponse {
	
    public HttpHeader header = null;
    public byte[] body = null;
    public int statusCode = 0;

    public HttpResponse() {
        header = new HttpHeader();
        body = null;
    }
    
    public void clear() {
    	statusCode = 0;
        header.clear();
        body = null;
    }
    
}
