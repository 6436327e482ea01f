/*
 * Holds one poll option parsed from the server: id, text, result text, flags.
 */
package wseemann.media.show885.Models;

import java.io.Serializable;

public class EncuestaItem implements Serializable{
    public int id;
    public String item;
    public String resultado;
    public int show_result = 0;
    public int correct_result;
}
