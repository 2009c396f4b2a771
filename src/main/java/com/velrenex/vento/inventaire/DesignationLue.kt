package com.velrenex.vento.inventaire

/**
 * Le libellé d'un produit découpé en ses trois parties : marque, nom et contenance.
 * Ce qui n'a pas pu être isolé reste vide.
 */
data class DesignationLue(
    val marque: String?,
    val nom: String,
    val contenance: String?,
) {
    /** La désignation reconstituée. */
    val texte: String
        get() = listOfNotNull(marque, nom.takeIf { it.isNotBlank() }, contenance)
            .joinToString(" ")

    /** Rien n'a pu être lu. */
    val vide: Boolean get() = texte.isBlank()
}
