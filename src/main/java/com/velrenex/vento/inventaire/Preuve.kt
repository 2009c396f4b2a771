package com.velrenex.vento.inventaire

/**
 * Preuves de réception d'une ligne.
 *
 * Signature et photo sont des données encodées en Base64.
 * Vide = pas encore saisi.
 */
data class Preuve(
    val signature: String,
    val photo: String
) {
    /** Aucune preuve saisie pour cette ligne. */
    val vide: Boolean get() = signature.isBlank() && photo.isBlank()
}
