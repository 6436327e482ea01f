/*
 * Callback receiving the message list from Mensaje.Getmensajes, possibly empty.
 */
package wseemann.media.show885.interfaces;

import java.util.ArrayList;

public interface GetMensajes {
    void SetMensajes(ArrayList<String> mensaje);
}
