/*
 * A serializable holder for one listener's email, read by Mensaje.Getmensajes.
 */
package wseemann.media.show885.Models;

import java.io.Serializable;

/**
 * The listener's profile.
 */
public class Cliente implements Serializable{
    public String email;
}
