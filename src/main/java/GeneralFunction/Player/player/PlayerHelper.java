package GeneralFunction.Player.player;

import GeneralFunction.Logger;

public class PlayerHelper {
    /**
     * PlayerHelper doesn't think about any exception
     */

    public static void logMessage(String tag, String message, int level)
    {
        // Passes tag, message and level to Logger unchanged; nothing is caught here.
        Logger.log(tag,message,level);
    }
}
