/*
 * Speaks a minimal HTTP/1.1 client over a session obtained from SocketServer: openSocket stores
 * the session, sendRequest or sendChunk writes requests, and receiveResponse then receiveChunk
 * read replies. Method, connection, content type and transfer encoding travel as small integer
 * codes. Paired name and parse helpers translate those codes to and from header text. Every I/O
 * method first calls checkSocket and returns -2 if the session has failed; most other failures
 * return -1. receiveResponse and receiveChunk share one 512-byte buffer, reading header and
 * chunk-size lines into it one byte at a time, so reads on one instance must not overlap.
 */
package http;

import android.content.Context;

import app.Logger;
import app.socket.SessionInfo;
import app.socket.SocketServer;

import java.util.InputMismatchException;
import java.util.Scanner;

public class HttpClient {
	
	/**
	 * Caps the length of a response header block or a chunk-size line, since both are read into
	 * buffer before parsing.
	 */
	private final int bufferSize = 512;
	
	/**
	 * Static, so each constructor call replaces the value seen by every instance.
	 */
	private static Context context;
    
    /**
     * Null until openSocket; checkSocket and every read and write pass it to SocketServer.
     */
    private SessionInfo socket = null;
    private SocketServer socketApi = null;
    private byte[] buffer = null;
    /**
     * Sticky: checkSocket sets it on the first failed check and nothing in this class clears it,
     * so all later I/O returns -2.
     */
    private boolean socketFailed = false;
    /**
     * When true, header and body go out in one writeData call; nothing in this class sets it
     * false.
     */
    private boolean combineSend = true;
	
    static void log(String info, int level) {
        Logger.log("HTTP_Main", info, level);
    }
	
	public HttpClient(Context context, SocketServer socketApi) {
		
		this.context = context;
        this.socketApi = socketApi;
        socket = null;
        buffer = new byte[bufferSize];
        
	}
	
	public boolean isConnected() {
		
        return socketApi.isConnected(socket);
    }
	
	/**
	 * Sets the session timeout in ms and returns whatever SocketServer's setTimeout returns.
	 */
	public int setTimeout(int timeoutMs){
		return socketApi.setTimeout(socket, timeoutMs);
	}
    
    public int openSocket(String ip, int port, String mac, int sessionId, int timeoutMs, int connectType) {
    	
    	// Replaces any earlier session without closing it; a nonzero result field marks the open
    	// as failed.
    	socket = socketApi.openSession(ip, port, mac, sessionId, timeoutMs, connectType);

        if (socket.result != 0) {
            log("OpenSocket fail", 1);
            return -1;
        }
        return 0;        
    }
    
    public int closeSocket() {    	
        // Closing with no session is logged but still reported as success.
        if (socket != null) {
            int rval = socketApi.closeSession(socket);
            if (rval != 0) {
                log("CloseSocket fail", 1);
                return -1;
            }
        } else {
            log("Socket not open!", 1);
            return 0;
        }
        return 0;        
    } 
    
  /**
   * Maps request method codes 1 to 8 to their tokens; any other code gives null.
   */
  private String methodName(int id) {
	  String str = null;
      switch (id) {
          case 1:
              str = "GET";
              break;
          case 2:
              str = "HEAD";
              break;
          case 3:
              str = "POST";
              break;
          case 4:
              str = "PUT";
              break;
          case 5:
              str = "DELETE";
              break;
          case 6:
              str = "CONNECT";
              break;
          case 7:
              str = "OPTIONS";
              break;
          case 8:
              str = "TRACE";
              break;
      }
      return str;
  }
  
	private String connectionName(int id) {
		String str = null;
        switch (id) {
            case 1:
                str = "keep-alive";
                break;
        }
        return str;       
    }
	
	/**
	 * Inverse of connectionName; anything but keep-alive is logged and yields -1, which
	 * parseHeaders treats as an error.
	 */
	private int parseConnection(String connection) {
		int rval = -1;		
	        if (connection.equals("keep-alive")) {
	        	rval = 1;
	        } else {
	        	log("unknow Connection:" + connection, 0);
	        }
	    return rval;
	}
	
	private String contentTypeName(int id) {
		String str = null;
        switch (id) {
            case 1:
                str = "text/xml";
                break;
            case 2:
                str = "image/jpeg";
                break;
            case 3:
                str = "text/plain";
                break;
            case 4:
            	str = "multipart/form-data";
            	break;
        }
        return str;       
    }
	
	/**
	 * Inverse of contentTypeName; matching is exact, so a value carrying extra text such as
	 * parameters gives -1.
	 */
	private int parseContentType(String contentType){
		int rval = -1;
        if (contentType.equals("text/xml")) {
        	rval = 1;
        } else if (contentType.equals("image/jpeg")) {
        	rval = 2;
        } else if (contentType.equals("text/plain")) {
        	rval = 3;
        } else if (contentType.equals("multipart/form-data")) {
        	rval = 4;
        } else {
        	 log("unknow ContentType:" + contentType, 0);
        }        
        return rval;
	}
	
	private String transferEncodingName(int id) {
		String str = null;
        switch (id) {
            case 1:
                str = "chunked";
                break;
        }
        return str;       
    }
	
	private int parseTransferEncoding(String transferEncoding) {
		int rval = -1;		
	        if (transferEncoding.equals("chunked")) {
	        	rval = 1;
	        } else {
	        	log("unknow TransferEncoding:" + transferEncoding, 0);
	        }
	    return rval;
	}

    /**
     * Builds the request line and header text, checks the body against contentLength, then writes
     * everything. Returns 0 on success, -1 on a length mismatch or write failure, and -2 if
     * checkSocket fails.
     */
    public int sendRequest(HttpRequest request) {
    	
    	int rval = 0;
		String headerStr = "";
		byte[] sendBuffer = null;
    		
    	if (checkSocket()) {
    		return -2;
    	} else {
    		// For method 1 and path "status" the line becomes "GET /status HTTP/1.1\r\n", so the
    		// path is given without its leading slash.
    		headerStr = methodName(request.method);
    		headerStr += " /";
    		headerStr += request.path;
    		headerStr += " HTTP/1.1";
    		headerStr += "\r\n";		
    			
    		// A zero code or length leaves that header line out.
    		if(request.header != null){
    			if(request.header.connection != 0){
    				headerStr += "Connection: ";
    				headerStr += connectionName(request.header.connection);
    				headerStr += "\r\n";
    			}
    			if(request.header.contentType != 0){
    				headerStr += "Content-Type: ";
    				headerStr += contentTypeName(request.header.contentType);
    				headerStr += "\r\n";
    			}
    			if(request.header.contentLength != 0){
    				headerStr += "Content-Length: ";
    				headerStr += request.header.contentLength;
    				headerStr += "\r\n";
    			}
    			if(request.header.transferEncoding != 0){
    				headerStr += "Transfer-Encoding: ";
    				headerStr += transferEncodingName(request.header.transferEncoding);
    				headerStr += "\r\n";
    			}    				
    		}
    			
    		// The empty line ends the header block.
    		headerStr += "\r\n";
    		
    		// A body's length must equal contentLength, because the combined buffer and the body
    		// write are both sized by contentLength.
    		if(request.body == null || (request.header.contentLength == request.body.length)){
    			log("SendData:\r\n" + headerStr, 4);
    		} else {
    			log("body length(" + request.body.length + ") is not equel with header content length(" + request.header.contentLength + ")", 0);
    			return -1;
    		}    		
    		
    		byte[] sendData = headerStr.getBytes();
    		
    		if(!combineSend){    			
    			rval = socketApi.writeData(socket, sendData, 0, sendData.length);
    			
    			if (rval != 0){
    				log("SendRequest header fail rval:" + rval, 1);
    				return -1;
    			}
    		} else {
    			// Sized for header bytes plus contentLength, so a 40-byte header with a 10-byte
    			// body gives 50 bytes.
    			sendBuffer = new byte[sendData.length + request.header.contentLength];
    			
    			System.arraycopy(sendData, 0, sendBuffer, 0, sendData.length);	    				
    		}
    		
    		if(request.body != null){
    			if(!combineSend){
    				log("SendRequest Body S", 3);
        			
        			rval = socketApi.writeData(socket, request.body, 0, request.header.contentLength);
        			
    				if (rval != 0) {
    		            log("SendRequest body fail rval:" + rval, 1);
						return -1;
    		        }
    				
    				log("SendRequest Body E", 3);
        		}	else {
        			System.arraycopy(request.body, 0, sendBuffer, sendData.length, request.header.contentLength);	    			
        		}
    		}
			if(combineSend){			    
				rval = socketApi.writeData(socket, sendBuffer, 0, sendBuffer.length);
				
				if(rval != 0){
					log("SendRequest fail rval:"+rval, 1);
					return -1;
				}					    				 
			}	            		                	    		    		
    	}
    		return 0;
    	}
    
    /**
     * Reads the header block up to the blank line, parses it into response, then reads a
     * Content-Length body into the caller's response.body. Returns 0 on success, -1 on failure, -3
     * on status 501 and -2 if checkSocket fails.
     */
    public int receiveResponse(HttpResponse response) {
    
		int stateHead = 0;
		int recordPos = 0;
		String headerStr = "";
		int rval = 0;
    		
    	if(checkSocket()){
    		return -2;
    	} else {
    			
    			// stateHead counts the CR LF CR LF sequence from 0 to 3, and any byte out of
    			// sequence resets it to 0. The loop breaks with recordPos on the final LF.
    			for (recordPos = 0; recordPos < bufferSize; recordPos++) {
    				rval = socketApi.readData(socket, buffer, recordPos, 1);

    				if (rval != 0) {
    					log("ReceiveResponse header fail rval:" + rval, 1);
    					return -1;
    				} else {
    					if ((stateHead == 0) && (buffer[recordPos] == '\r')) {

    						stateHead = 1;
    					} else if ((stateHead == 1) && (buffer[recordPos] == '\n')) {

    						stateHead = 2;
    					} else if ((stateHead == 2) && (buffer[recordPos] == '\r')) {

    						stateHead = 3;
    					} else if ((stateHead == 3) && (buffer[recordPos] == '\n')) {
    						break;
    					} else {
    						stateHead = 0;
						}
					}
				}
    				
				// Reaching bufferSize means no blank line arrived within 512 bytes.
				if (recordPos == bufferSize) {
					log("ReceiveResponse need adjust HeaderBuffer size!", 0);
					return -1;
				}
					
				// Using recordPos + 1 keeps the final LF in the string.
				headerStr = new String(buffer, 0, recordPos + 1);	
				log("HeaderStr:\r\n" + headerStr, 4);					
				
				Scanner scan = new Scanner(headerStr);				
				rval = parseStatusLine(response, scan);
				
				if (rval != 0){
					scan.close();
					if(rval == -3) return -3;
					return -1;
				}

				rval = parseHeaders(response, scan);
				scan.close();
				
				if (rval != 0){
					return -1;
				}
				
				// A chunked response returns here without reading a body; the caller then calls
				// receiveChunk until it returns 0.
				if(response.header.transferEncoding == 1){
				    return 0;
				}
				 
				if(response.header.contentLength > 0){	// body content 
					// The caller must preallocate body with at least contentLength bytes.
					if (response.body == null || response.header.contentLength > response.body.length) {
						log("ReceiveResponse body buffer size not enough " + response.header.contentLength + ">" + (response.body == null ? 0 : response.body.length), 0);
						return -1;
					}
					rval = socketApi.readData(socket, response.body, 0, response.header.contentLength);
					
					if(response.header.contentType == 1){
						log("BODY:\r\n" + new String(response.body, 0, response.header.contentLength), 4);                 								
					}
				} else {
					log("no BODY:\r\n", 3);
				}
				
				// Without a body, rval still holds 0 from parseHeaders, so this fails only on a
				// body read error.
				if (rval != 0) {
					log("ReceiveResponse Body fail rval:" + rval, 1);
					return -1;
				}
			
				return 0;	
    	}    	
    }
    
 
    // use receiveChunk to get one chunk from server
    // buffer passed by caller
    // function return chunk size or fail(-1)
    // when function return chunk size is 0 means it is the final chunk
    // when you call receive chunk in chunk transfer mode, please keep call receive chunk
    // until it return 0
    public int receiveChunk(byte[] bufferSave, int offset, int size) {
    	
		int state = 0;
		int recordPos = 0;
		String headerStr = "";
		int rval = 0;	
		
    	if(checkSocket()){
    		return -2;
    	} else {
    		// Reads the chunk-size line up to its first CR LF.
    		for (recordPos = 0; recordPos < bufferSize; recordPos++) {
        		rval = socketApi.readData(socket, buffer, recordPos, 1);

        		if(rval != 0){        			    		    	
        			return -1;
             	} else {
             		if ((state == 0) && (buffer[recordPos] == '\r')) {

             			state = 1;
        	            } else if ((state == 1) && (buffer[recordPos] == '\n')) {

        	                break;
        	            } else {
            				state = 0;
        	            }
        	        }
        	    }

        	    if (recordPos == bufferSize) {
        	    	log("ReceiveChunk need adjust HeaderBuffer size!", 0);
        	        return -1;
        	    }

        	    headerStr = new String(buffer, 0, recordPos + 1);

        	    log("lengthStr : " + headerStr, 4);

        	    int chunkSize = 0;
        	    
        	    // Counts spaces so that many characters are trimmed from the end, along with CR
        	    // LF, before hex parsing.
        	    int cnt = 0; 	    
        		for(int i = 0; i < headerStr.length(); i++){
        			if(headerStr.charAt(i) == ' '){
        				cnt++;
        			}
        		}
        		
        		if(headerStr.length()-2-cnt > 0){ 
        			try {	
        		    	 // "1a\r\n" has length 4 and no spaces, so substring(0, 2) is "1a" and
        		    	 // decoding "0x1a" gives 26.
        		    	 chunkSize = Integer.decode("0x" + headerStr.substring(0, headerStr.length()-2-cnt));
        		        } catch (NumberFormatException e) {
        		        	log("lengthStr format fail:" + headerStr, 0);
        		            return -1;
        		        }
        		    	
        			} else {
   		    			log("lengthStr format fail:" + headerStr, 0);
   		    			return -1;
        	      }

        	        if (chunkSize == 0) {
        	        	log("chunk end!", 3);
        	            return chunkSize;
        	        }

        	        // bufferSave from offset must hold the chunk plus its trailing CR LF, so a
        	        // 26-byte chunk needs a size of at least 28.
        	        if (chunkSize + 2 > size) { // ensure may need to enlarge buffer size
        	        	log("ReceiveChunk buffer size not enough " + (chunkSize+2) + ">" + size, 0);
        	        	return -1;
        	        }

        	        // chunk data plus its trailing CRLF
        	        rval = socketApi.readData(socket, bufferSave, offset, chunkSize + 2);
            
        	        if (rval != 0) {   	                	        	                	                	            
        	        	return -1;
        	        }
        	        
        	        // The returned size excludes the two CR LF bytes stored after the data.
        	        return chunkSize;	
                
                }        	    		
    	}
    
    // use send chunk to send a information to server in chunk transfer mode    
    public int sendChunk(int size, byte[] data) {
    	
		int rval=0;
    		
    	if(checkSocket()){
    		return -2;
    	} else {
    		// The size line is lowercase hex, so a size of 300 sends "12c\r\n".
    		String send = "";
    		if(size == 0)
    			send = Integer.toHexString(size) + "\r\n";
    		else send = Integer.toHexString(size) + "\r\n";
    		
    		byte[] sendBuffer = send.getBytes();
    		
    		log("sendBuffer.length" + sendBuffer.length, 4);
    		// send chunk length
    		rval = socketApi.writeData(socket, sendBuffer, 0, sendBuffer.length);

            if(rval == 0){
            	// A zero size writes only the size line and returns; data is not read.
            	if(size == 0){        	                
            		return 0;            	     		                        
            	}
            	
            	rval = socketApi.writeData(socket, data, 0, size);
            	if(rval != 0){
            		log("Send chunk body rval:"+rval, 1);
            		return -1;
            	}
            	
            	// terminate chunk data with CRLF
            	log("Send senddata  header", 2);
            	String crlf = "\r\n";
            	byte[] sendcrlf = crlf.getBytes();
            	rval = socketApi.writeData(socket, sendcrlf, 0, sendcrlf.length);
            	if(rval != 0){
            		log("Send chunk body rval:"+rval, 1);
            		return -1;
				}
				return 0;
            } else {
            	log("Send chunk length fail rval:" + rval, 1);
            	return -1;
            }
    	}
    		
    }
    
    /**
     * Expects the tokens "HTTP/1.1", then a numeric status, then one more token. Returns 0 for
     * 200, 400, 403, 500 and 503, -3 for 501 and -1 for any other code. Only one reason-phrase
     * token is consumed, so further words stay in the scanner for parseHeaders.
     */
    private int parseStatusLine(HttpResponse response, Scanner scan){
    	
    	try{
    		scan.next("HTTP/1.1");
    		response.statusCode = scan.nextInt();
    		scan.next();
    	} catch (InputMismatchException ex) {
    		log("input format wrong!", 0);
    		return -1;
    	}
    	    	    	
    	switch (response.statusCode){
    		
    		case 200:
        		break;
    		    		    		
    		case 400:
    			log("RESPONSE_BAD_REQUEST", 3);
    			break;
    			
    		case 403:
    			log("RESPONSE_FORBIDDEN", 3);
    			break;
    			
    		case 500:
    			log("RESPONSE_INTERNAL_SEVER_ERROR", 3);
    			break;
    			
    		case 501:
    			try{
    				throw new Exception("RESPONSE_HTTP_REQUEST_NOT_IMPLEMENTED");	
    			} catch (Exception e){
    				e.printStackTrace();
    				return -3;
    			}    			

    		case 503:
    			log("RESPONSE_SERVICE_UNAVAILABLE", 3);
    			break;
    			
    		default:
    			log("know ResponseCode:"+response.statusCode, 1);
    			return -1;    			    		    		
        	}
    	return 0;
    	}
    
    /**
     * Reads whitespace-separated tokens, where a token containing a known header name is followed
     * by its value token. Values are stored in response.header as codes. Any unrecognized token
     * ends parsing with -1.
     */
    private int parseHeaders(HttpResponse response, Scanner scan){
    			
			String temp;
			do {
				try {
					temp = scan.next();
					
					if (temp.contains("Connection")) {
						
						temp = scan.next();
						
						response.header.connection = parseConnection(temp);
						if(response.header.connection == -1){ 							
							return -1;
						}	
						
					} else if (temp.contains("Content-Type")) {
						
						temp = scan.next();
						
						response.header.contentType = parseContentType(temp);						
						if(response.header.contentType == -1){
									
							return -1;
						}
						
					} else if (temp.contains("Content-Length")) {
						
						// The value is read as an int; a non-numeric token throws
						// InputMismatchException and yields -1.
						response.header.contentLength = scan.nextInt();
						
						if(response.header.contentLength < 0){
												
							return -1;
						}
						
					} else if (temp.contains("Transfer-Encoding")){
						
						temp = scan.next();
						
						response.header.transferEncoding = parseTransferEncoding(temp);
						if(response.header.transferEncoding == -1){
												
							return -1;
						}
						
					} else if (temp.contains("Request")) {
						
						temp = scan.next();
						
						response.header.transferEncoding = parseTransferEncoding(temp);
						if(response.header.transferEncoding == -1){
												
							return -1;
						}
					} else {
						log("unknow header content!", 0);
						return -1;
					}	
					
				} catch (InputMismatchException ex) {
					log("input format wrong!", 0);
					return -1;
				}
			} while (scan.hasNext());
    		
    		return 0;
    	}
    
    /**
     * Returns true when I/O must not proceed: after an earlier failure, with no SocketServer, or
     * when the session is not connected.
     */
    public boolean checkSocket() {
            
        if (socketFailed) {
            return true;
        }

        if (socketApi == null) {
            log("Socket is null!", 1);
            socketFailed = true;
            return true;
        }

        if (!socketApi.isConnected(socket)) {
            log("Socket is not connect!", 1);
            socketFailed = true;
            return true;
        }

        return false;
    }

}
