package GeneralFunction.thumbnail;

/**
 * The details of a thumbnail that ThumbnailState keeps; nothing reads them yet.
 */
public class ThumbnailInfo {
}
