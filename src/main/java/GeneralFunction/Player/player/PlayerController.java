package GeneralFunction.Player.player;

import android.content.Context;
import android.widget.MediaController;

/**
 * The play/pause/seek bar of the 360 player in file mode; it keeps whether it is shown and
 * which state its play button shows, as the player sets them.
 */
public class PlayerController extends MediaController {
	public boolean pathHasT = false;
	public int position = 0;

	private boolean showing = false;
	private boolean playButtonShown = false;

	public PlayerController(Context context, SphericalVideoPlayer player)
	{
		super(context);
	}

	public boolean getMediaControllerShowingStatus()
	{
		return showing;
	}

	public void setMediaControllerShowingStatus(boolean showing)
	{
		this.showing = showing;
	}

	public void setMediaControllerPlayButtonStatus(boolean shown)
	{
		playButtonShown = shown;
	}
}
