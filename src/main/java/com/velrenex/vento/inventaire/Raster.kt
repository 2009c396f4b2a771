package com.velrenex.vento.inventaire

import java.io.ByteArrayOutputStream

/**
 * Assemble les ordres ESC/POS d'un ticket pour une imprimante thermique :
 * trames raster ou image, texte, avancement et coupe.
 */
object Raster {

    private const val ESC = 0x1B
    private const val GS = 0x1D

    /** Hauteur maximale d'une bande raster. */
    const val BANDE = 128

    /** Largeur utile du papier 80 mm, environ 576 points. */
    const val LARGEUR_80 = 576

    /** Largeur utile du papier étroit, environ 384 points. */
    const val LARGEUR_60 = 384

    /** ESC @ : remet l'imprimante à zéro. */
    fun initialiser(): ByteArray = byteArrayOf(ESC.toByte(), '@'.code.toByte())

    /** Avance quelques lignes vierges, pour que la dernière ligne quitte la tête. */
    fun avancer(lignes: Int): ByteArray =
        ByteArrayOutputStream().apply { repeat(lignes) { write('\n'.code) } }.toByteArray()

    /**
     * GS v 0 : la trame raster, par bandes d'au plus [BANDE] lignes.
     *
     * @param noirs nos pixels, une ligne après l'autre.
     * @param largeur en pixels.
     * @param hauteur en lignes.
     */
    fun trame(noirs: BooleanArray, largeur: Int, hauteur: Int): ByteArray {
        // All three checks throw IllegalArgumentException before anything is written.
        require(largeur > 0)
        require(hauteur >= 0)
        require(noirs.size >= largeur * hauteur)
        // Width is rounded up to whole bytes: 576 gives 72, 100 gives 13, and the last byte
        // carries 4 white padding bits.
        val octetsParLigne = (largeur + 7) / 8
        val sortie = ByteArrayOutputStream()
        var y0 = 0
        while (y0 < hauteur) {
            // Height 300 is sent as bands of 128, 128 and 44. Height 0 writes nothing.
            val bande = minOf(BANDE, hauteur - y0)

            // GS v 0 m xL xH yL yH : m = 0 (densité normale), xL xH = largeur en octets,
            // yL yH = hauteur en lignes.
            sortie.write(GS)
            sortie.write('v'.code)
            sortie.write('0'.code)
            sortie.write(0)
            // Sizes are little-endian, low byte first.
            sortie.write(octetsParLigne and 0xFF)
            sortie.write((octetsParLigne shr 8) and 0xFF)
            sortie.write(bande and 0xFF)
            sortie.write((bande shr 8) and 0xFF)

            for (dy in 0 until bande) {
                val base = (y0 + dy) * largeur
                for (ox in 0 until octetsParLigne) {
                    var octet = 0
                    for (bit in 0 until 8) {
                        // Bit 7 (0x80) is the leftmost pixel of the byte. Bits past largeur stay
                        // 0, so padding prints white.
                        val x = ox * 8 + bit
                        // Le bit à 1 allume le point chauffé, donc l'encre.
                        if (x < largeur && noirs[base + x]) octet = octet or (0x80 ushr bit)
                    }
                    sortie.write(octet)
                }
            }
            y0 += bande
        }
        return sortie.toByteArray()
    }

    /**
     * ESC * en mode 24 points (m = 33) : image par lignes de 24 points, interligne
     * ramené à 24 pour qu'elles se jointent, puis remis par défaut.
     */
    fun trameBitImage(noirs: BooleanArray, largeur: Int, hauteur: Int): ByteArray {
        require(largeur > 0 && hauteur >= 0 && noirs.size >= largeur * hauteur)
        val sortie = ByteArrayOutputStream()
        // ESC 3 n : interligne ramené à 24 points, autrement les lignes se séparent
        sortie.write(ESC); sortie.write('3'.code); sortie.write(24)
        var y0 = 0
        while (y0 < hauteur) {
            // ESC * m nL nH, largeur = nL + 256 * nH
            sortie.write(ESC); sortie.write('*'.code); sortie.write(33)
            // Unlike GS v 0, width is given in dots here, not in bytes.
            sortie.write(largeur and 0xFF); sortie.write((largeur shr 8) and 0xFF)
            // Each column takes 3 bytes, top to bottom, for 24 dots. Bit 7 is the highest dot of
            // its byte.
            for (x in 0 until largeur) for (bande in 0 until 3) {
                var octet = 0
                for (bit in 0 until 8) {
                    // Rows past hauteur print white: height 50 gives stripes at 0, 24 and 48, and
                    // the last has only 2 real rows.
                    val y = y0 + bande * 8 + bit
                    if (y < hauteur && noirs[y * largeur + x]) octet = octet or (0x80 ushr bit)
                }
                sortie.write(octet)
            }
            // The newline prints the stripe and moves down 24 dots, set by ESC 3 above.
            sortie.write('\n'.code)
            y0 += 24
        }
        // remet l'interligne par défaut
        sortie.write(ESC); sortie.write('2'.code)
        return sortie.toByteArray()
    }

    /**
     * GS V 66 0 : coupe le papier après un avancement de [lignes] lignes.
     */
    fun couper(lignes: Int = 4): ByteArray = avancer(lignes) + byteArrayOf(GS.toByte(), 'V'.code.toByte(), 66, 0)

    /** Le ticket complet : initialisation, trame, puis coupe ou simple avancement. */
    fun ticket(
        noirs: BooleanArray,
        largeur: Int,
        hauteur: Int,
        massicot: Boolean = true,
        bitImage: Boolean = false,
    ): ByteArray {
        val sortie = ByteArrayOutputStream()
        sortie.write(initialiser())
        sortie.write(if (bitImage) trameBitImage(noirs, largeur, hauteur) else trame(noirs, largeur, hauteur))
        // Without the cutter, 5 blank lines are fed instead of couper's 4 plus GS V.
        sortie.write(if (massicot) couper() else avancer(5))
        return sortie.toByteArray()
    }

    /**
     * Texte seul, sans raster, centré, dans la fonte de l'imprimante.
     *
     * Texte ASCII uniquement.
     */
    fun texte(lignes: List<String>): ByteArray {
        val sortie = ByteArrayOutputStream()
        sortie.write(initialiser())
        sortie.write(ESC); sortie.write('a'.code); sortie.write(1) // centré
        // US_ASCII encoding turns characters outside ASCII into '?'.
        for (l in lignes) { sortie.write(l.toByteArray(Charsets.US_ASCII)); sortie.write('\n'.code) }
        sortie.write(avancer(4))
        return sortie.toByteArray()
    }

    /** La hauteur réelle du contenu : jusqu'à la dernière ligne contenant un point noir. */
    fun hauteurUtile(noirs: BooleanArray, largeur: Int, hauteur: Int): Int {
        // Returns the count of rows up to the last one with a black dot. An all-white image gives
        // 0.
        var y = hauteur
        while (y > 0) {
            val base = (y - 1) * largeur
            if ((0 until largeur).any { noirs[base + it] }) return y
            y--
        }
        return y
    }

    /** Largeur d'impression utile d'un papier de `mm` millimètres. */
    fun largeur(mm: Int): Int = if (mm >= 80) LARGEUR_80 else LARGEUR_60
}
