/*
 * Mutable holder for one share request's text, link, content and outcome, with -1 marking request
 * and result codes not yet set.
 */
package GeneralFunction.share;

import ThirdParty.social.ShareContent;

import com.facebook.d;

public class ShareInfo {
	public String title = null;
	public String text = null;
	public String link = null;
	public d linkContent = null;
	public String hashtag = null;
	public ShareContent shareContent = null;
	public boolean shared = false;
	public int resultCode = -1;
	public int requestCode = -1;
	public boolean enabled = true;
}
