package ThirdParty.social;

/**
 * Stand-in for the share service's content type (a social SDK that can't be had); the app only
 * holds a reference of this type.
 */
public class ShareContent {
}
