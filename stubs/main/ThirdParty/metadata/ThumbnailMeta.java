package ThirdParty.metadata;

/**
 * Stands in for the image-metadata library's thumbnail record, which ThumbnailState only holds as a field type.
 */
public class ThumbnailMeta {
}
