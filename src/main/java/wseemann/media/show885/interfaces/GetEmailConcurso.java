/*
 * Callback carrying an email string together with its EncuestaItem.
 */
package wseemann.media.show885.interfaces;

import wseemann.media.show885.Models.EncuestaItem;

public interface GetEmailConcurso {
    void SetEmail(String email, EncuestaItem encuestaItem);
}
