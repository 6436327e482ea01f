/*
 * Callback for a poll; concluded is false from GetEncuesta, true from Vote.
 */
package wseemann.media.show885.interfaces;

import wseemann.media.show885.Models.Encuesta;

public interface SetEncuesta {
    void setEncuesta(Encuesta encuesta, Boolean concluded);
}
