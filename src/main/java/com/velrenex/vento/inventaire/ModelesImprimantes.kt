package com.velrenex.vento.inventaire

/**
 * Reconnaissance des imprimantes de reçus d'après leur nom Bluetooth.
 *
 * Propose un libellé, une largeur de papier et la présence d'un massicot :
 *  • P323 : « Xprinter XP-P323B », 80 mm, sans massicot ;
 *  • autres P2xx / P3xx / XP-P : « Xprinter portable », 60 mm, sans massicot ;
 *  • nom contenant 80 ou 58 : 80 mm ou 60 mm, avec massicot ;
 *  • sinon : largeur inconnue, avec massicot.
 */
object ModelesImprimantes {

    /**
     * Résultat de la reconnaissance à partir d'un nom Bluetooth.
     * @param libelle   nom lisible à afficher.
     * @param largeurMm 80 ou 60 si la largeur est reconnue, sinon null.
     * @param massicot  l'appareil possède-t-il un massicot pour couper le papier ?
     */
    class Modele(val libelle: String, val largeurMm: Int?, val massicot: Boolean)

    /**
     * Propose des valeurs de départ d'après le nom Bluetooth brut de l'appareil.
     * Sans nom ou inconnu → largeur null avec massicot.
     */
    fun reconnaitre(nom: String?): Modele {
        // Normalisation : majuscules, espaces retirés, soulignés changés en tirets.
        val n = (nom ?: "").uppercase().replace(" ", "").replace("_", "-")
        if (n.isEmpty()) return Modele("", null, massicot = true)                  // inconnu → générique

        // 1) P323B.
        if (n.contains("P323")) return Modele("Xprinter XP-P323B", 80, massicot = false)

        // 2) Autres mini-imprimantes portables P-série / XP-P : 60 mm.
        if (Regex("P3[0-9]{2}|P2[0-9]{2}|XP-P").containsMatchIn(n))
            return Modele("Xprinter portable", 60, massicot = false)

        // 3) Noms qui annoncent le format papier de l'appareil.
        if (Regex("(^|[^0-9])80($|[^0-9])").containsMatchIn(n)) return Modele(nom ?: "", 80, true)
        if (Regex("(^|[^0-9])58($|[^0-9])").containsMatchIn(n)) return Modele(nom ?: "", 60, true)

        // 4) Inconnu → générique.
        return Modele(nom ?: "", null, massicot = true)
    }
}
