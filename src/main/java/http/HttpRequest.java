/*
 * Holds one outgoing request, whose path is given without its leading slash; clear resets it for
 * reuse.
 */
package http;

public class HttpRequest {
	
    public String path = null;    
    public HttpHeader header = null;
    public byte[] body = null;
    public int method = 0;
    
	public HttpRequest() {
        path = null;
		header = new HttpHeader();
        body = null;
    }
    
    public void clear() {
    	method = 0;
        path = null;
        header.clear();
        body = null;
    }
    
}
