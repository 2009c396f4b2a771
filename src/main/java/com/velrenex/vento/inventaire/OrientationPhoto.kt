package com.velrenex.vento.inventaire

/**
 * Photo de produit — les fonctions pures qui décident comment la photo est couchée et rognée.
 * Elles ne manipulent que des entiers.
 */
object OrientationPhoto {

    /**
     * Rotation (degrés) à appliquer aux pixels, ramenée entre 0 et 359.
     *
     * Corrigée seulement si l'écran est en portrait et la photo n'est pas carrée.
     */
    fun angle(rotation: Int, largeur: Int, hauteur: Int, ecranPortrait: Boolean): Int {
        // This brings negative or large values into 0..359, for example -90 becomes 270.
        val degres = (rotation % 360 + 360) % 360
        if (!ecranPortrait || largeur == hauteur) return degres

        val tournee = degres % 180 != 0   // 90 ou 270 : largeur et hauteur sont permutées par la rotation
        val verticale = hauteur > largeur
        return when {
            tournee && verticale -> 0
            tournee -> degres
            // Landscape pixels with no quarter turn get one, so the photo stands upright on a
            // portrait screen.
            !verticale -> (degres + 90) % 360
            else -> degres
        }
    }

    /**
     * Redimensionne [largeur]×[hauteur] vers au moins [cibleLargeur]×[cibleHauteur], en conservant
     * les proportions. Retourne [outW, outH, dx, dy] où [dx, dy] décale le recadrage pour garder le
     * CENTRE de l'image. On prend l'échelle la plus grande entre les deux axes (cover, pas contain).
     */
    fun cadrage(largeur: Int, hauteur: Int, cibleLargeur: Int, cibleHauteur: Int): IntArray {
        // Example: 400×300 into 200×200 gives a scale of 0.667 and an output of 267×200, with dx =
        // 33 and dy = 0.
        val scale = maxOf(cibleLargeur / largeur.toDouble(), cibleHauteur / hauteur.toDouble())
        val outW = maxOf(cibleLargeur, Math.round(largeur * scale).toInt())
        val outH = maxOf(cibleHauteur, Math.round(hauteur * scale).toInt())
        return intArrayOf(outW, outH, (outW - cibleLargeur) / 2, (outH - cibleHauteur) / 2)
    }
}
