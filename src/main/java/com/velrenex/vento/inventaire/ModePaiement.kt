package com.velrenex.vento.inventaire

/** Mode de paiement : identifiant et nom affiché. */
data class ModePaiement(val id: Int, val nom: String) {
    companion object {
        /** Catalogue par défaut. */
        val DEFAUTS = listOf(
            ModePaiement(0, "ESPECE"),
            ModePaiement(1, "A TERME"),
            ModePaiement(2, "VERSEMENT BANCAIRE"),
            ModePaiement(3, "VIREMENT BANCAIRE"),
            ModePaiement(4, "CHEQUE"),
            ModePaiement(5, "CARTE BANCAIRE (TPE)")
        )
        /** Identifiants des modes proposés sur le téléphone : ESPECE et A TERME. */
        val TELEPHONE = listOf(0, 1)
        /** Modes proposés sur le téléphone lors de la saisie d'une vente, pris dans le
         *  catalogue si connus, sinon dans le catalogue par défaut. */
        fun pourTelephone(catalogue: List<ModePaiement>): List<ModePaiement> = TELEPHONE.map { id ->
            catalogue.firstOrNull { it.id == id } ?: DEFAUTS.first { it.id == id }
        }
        fun nom(id: Int, liste: List<ModePaiement>): String =
            liste.firstOrNull { it.id == id }?.nom ?: DEFAUTS.firstOrNull { it.id == id }?.nom ?: ""
    }
}
