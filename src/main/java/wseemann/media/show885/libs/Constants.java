package wseemann.media.show885.libs;

/**
 * Settings that the calling app sets before any call.
 */
public class Constants {
    // The radio's server; index.php is put after it, so it ends in '/'.
    public static String server_url = "http://radio.example/";
    // The search that Player asks for cover art.
    public static String search_url = "https://itunes.apple.com/search";
    // The listener's address, sent with every call.
    public static String email = "";
}
