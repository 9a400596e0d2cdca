/*
 * Holds the integer codes and length HttpClient uses for four headers; zero means absent.
 */
package http;

public class HttpHeader {
	
	public int connection;
    public int contentType;
    public int contentLength;
    public int transferEncoding;

    public HttpHeader() {
        clear();
    }

    public void clear() {
        connection = 0;
        contentType = 0;
        transferEncoding = 0;
        contentLength = 0;
    }
	
}
