package pushx;

/**
 * An image download: a GET of url whose bytes go to callback.
 */
public abstract class ImageRequest {
    public String url;
    public DottingConfig cachePolicy;
    public ImageCallback callback;
}
