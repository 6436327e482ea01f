/*
 * Callback for metadata text and cover URL; setCover may receive null.
 */
package wseemann.media.show885.interfaces;

public interface GetMetadata {
    void setMetadata(String metadata);
    void setCover(String url_cover);
}
