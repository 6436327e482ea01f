/*
 * Callback that receives a list of Programacion entries.
 */
package wseemann.media.show885.interfaces;

import java.util.ArrayList;

import wseemann.media.show885.Models.Programacion;

public interface  GetProgramacion {
    void SetProgramacion(ArrayList<Programacion> programaciones);
}
