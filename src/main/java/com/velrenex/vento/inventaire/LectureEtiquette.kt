package com.velrenex.vento.inventaire

import android.graphics.BitmapFactory
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/**
 * Lecture d'une étiquette : ML Kit extrait **toutes** les lignes avec leur
 * taille (hauteur du cadre englobant, en px). On propose les lignes les plus
 * grandes, nettoyées et dédoublonnées. L'opérateur choisit la bonne ligne
 * s'il y en a plusieurs.
 */
object LectureEtiquette {

    data class Ligne(val texte: String, val hauteur: Int, val y: Int)

    /** Nombre de candidats proposés au choix de l'opérateur. */
    private const val MAX_CANDIDATS = 10

    /** Lignes retenues : nettoyées, dédoublonnées, triées du plus grand
     *  caractère au plus petit, bornées à [MAX_CANDIDATS]. */
    fun candidats(lignes: List<Ligne>): List<Ligne> = lignes
        .map { Ligne(it.texte.trim().replace(Regex(""), " "), it.hauteur, it.y) }
        .filter { it.texte.count { c -> c.isLetterOrDigit() } >= 2 }
        .distinctBy { it.texte.uppercase() }
        .sortedByDescending { it.hauteur }
        .take(MAX_CANDIDATS)

    /** Ordonne des lignes retenues (haut→bas) et les joint (libellé d'un objet
     *  écrit sur plusieurs lignes). */
    fun composer(retenues: List<Ligne>): String =
        retenues.sortedBy { it.y }.joinToString(" ") { it.texte }.trim()

    /** Lit JPEG et remonte les candidats. [surResultat] est appelé sur le thread
     *  de callback ML Kit avec les lignes et, le cas échéant, une erreur; une
     *  liste vide sans erreur si l'image ne se décode pas. */
    fun lire(jpeg: ByteArray, surResultat: (List<Ligne>, erreur: String?) -> Unit) {
        lireToutes(jpeg) { lignes, err -> surResultat(candidats(lignes), err) }
    }

    /** Lit JPEG et remonte **toutes** les lignes du libellé (rien n'est écarté).
     *  [surResultat] est appelé sur le thread de callback ML Kit; une liste vide
     *  sans erreur si l'image ne se décode pas. */
    fun lireToutes(jpeg: ByteArray, surResultat: (List<Ligne>, erreur: String?) -> Unit) {
        val bitmap = try { BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) } catch (e: Exception) { null }
            ?: run { surResultat(emptyList(), null); return }
        val lecteur = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        lecteur.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { texte ->
                val lignes = buildList {
                    for (bloc in texte.textBlocks) for (ligne in bloc.lines) {
                        val box = ligne.boundingBox
                        add(Ligne(ligne.text, box?.height() ?: 0, box?.top ?: 0))
                    }
                }
                surResultat(lignes, null)
            }
            .addOnFailureListener { surResultat(emptyList(), it.message ?: "moteur de lecture indisponible") }
            .addOnCompleteListener { lecteur.close() }
    }

    /** Présente les candidats en sélection multiple, préparée avec le premier
     *  (la première case est cochée d'emblée); valide avec la concaténation des
     *  lignes cochées. Rien n'est remonté si aucune ligne n'est cochée. */
    fun proposer(
        activite: AppCompatActivity,
        lignes: List<Ligne>,
        surChoix: (String) -> Unit,
    ) {
        val libelles = lignes.map { it.texte }.toTypedArray()
        val coches = BooleanArray(lignes.size) { it == 0 }
        MaterialAlertDialogBuilder(activite)
            .setTitle(R.string.etiquette_choisir)
            .setMultiChoiceItems(libelles, coches) { _, index, coche -> coches[index] = coche }
            .setPositiveButton(R.string.ok) { _, _ ->
                val retenues = lignes.filterIndexed { index, _ -> coches[index] }
                if (retenues.isNotEmpty()) surChoix(composer(retenues))
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }
}
