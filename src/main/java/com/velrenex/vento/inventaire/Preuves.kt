package com.velrenex.vento.inventaire

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt

/**
 * Préparation des preuves pour stockage : encodage Base64 des
 * octets, décodage pour affichage, réduction de la photo.
 */
object Preuves {

    /** Côté max de la photo après réduction (px). */
    const val COTE_PHOTO = 1024

    /**
     * NO_WRAP yields a single line with no newlines. image() reads it back with DEFAULT.
     */
    fun base64(octets: ByteArray): String =
        Base64.encodeToString(octets, Base64.NO_WRAP)

    /** Image depuis une chaîne Base64 (null si invalide/vide). */
    fun image(base64: String): Bitmap? = if (base64.isBlank()) null else
        runCatching {
            // A malformed string throws here, and data that is not an image decodes to null. Both
            // end up as null.
            val octets = Base64.decode(base64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(octets, 0, octets.size)
        }.getOrNull()

    /** Fichier temporaire de la photo. */
    fun fichierPhoto(c: Context): File {
        val dossier = File(c.cacheDir, "preuves").apply { mkdirs() }
        // The name is fixed, so each new photo overwrites the previous one.
        return File(dossier, "photo.jpg")
    }

    /** URI content:// du fichier (FileProvider). */
    fun uriPhoto(c: Context, f: File): Uri = FileProvider.getUriForFile(
        c, "com.velrenex.vento.inventaire.maj", f
    )

    /**
     * Lit la photo dans le fichier, la redresse selon l'orientation
     * Exif, la RÉDUIT (côté max [coteMax]) si nécessaire, et renvoie
     * les octets JPEG. Sur erreur : null.
     */
    fun reduirePhoto(f: File, coteMax: Int = COTE_PHOTO, qualite: Int = 70): ByteArray? =
        runCatching {
            // Décodage économique : deux passes (bornes, puis taille).
            val octets = f.readBytes()
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(octets, 0, octets.size, options)
            var echantillon = 1
            // Doubles the sample size while the halved side still reaches coteMax. Example:
            // 4000×3000 with 1024 gives 2 (4000/4 = 1000 < 1024), so about 2000×1500 is decoded.
            // If the bounds could not be read, the sizes are not positive and the factor stays 1.
            while (Math.max(options.outWidth, options.outHeight) /
                (echantillon * 2) >= coteMax) echantillon *= 2

            val lecture = BitmapFactory.Options().apply {
                inSampleSize = echantillon
            }
            val brut = BitmapFactory.decodeByteArray(octets, 0, octets.size, lecture)
                ?: return@runCatching null
            // Redressement selon l'orientation Exif.
            val rotation = Scanner.rotationExif(octets) ?: 0
            val redresse = if (rotation != 0) {
                val matrice = Matrix().apply { postRotate(rotation.toFloat()) }
                Bitmap.createBitmap(brut, 0, 0, brut.width, brut.height, matrice, true)
            } else brut
            // Réduction fine si encore au‑dessus du seuil.
            val facteur = coteMax.toFloat() / Math.max(redresse.width, redresse.height)
            val final = if (facteur < 1f)
                // coerceAtLeast(1) keeps a very thin image from rounding down to a zero-pixel
                // side.
                Bitmap.createScaledBitmap(
                    redresse,
                    (redresse.width * facteur).roundToInt().coerceAtLeast(1),
                    (redresse.height * facteur).roundToInt().coerceAtLeast(1),
                    true
                ) else redresse

            val sortie = ByteArrayOutputStream()
            final.compress(Bitmap.CompressFormat.JPEG, qualite, sortie)
            sortie.toByteArray()
        }.getOrNull()
}
