/*
 * Callback that receives a list of Cliente objects.
 */
package wseemann.media.show885.interfaces;

import java.util.ArrayList;

import wseemann.media.show885.Models.Cliente;

public interface GetProfile {
    void SetProfile(ArrayList<Cliente> clientes);
}
