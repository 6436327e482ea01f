/*
 * Serializable pair of an image string and text, without behavior.
 */
package wseemann.media.show885.Models;

import java.io.Serializable;

public class Programacion implements Serializable{
    public String imagen;
    public String texto;
}
