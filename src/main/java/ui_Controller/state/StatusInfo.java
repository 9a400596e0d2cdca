/*
 * Pairs a numeric status code, starting at 0, with an optional message.
 */
package ui_Controller.state;

public class StatusInfo {
	public int statusCode = 0;
	public String statusMessage = null;
}
