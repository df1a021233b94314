/*
 * Holds the concrete ImageRequest subclass, which adds nothing to the base fields.
 */
package pushx;

final class ImageRequests {
    static final class ImageRequestImpl extends ImageRequest {
    }
}
