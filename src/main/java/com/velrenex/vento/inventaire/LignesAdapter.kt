/*
 * Shows a session's lines in a RecyclerView, one row per Ligne. remplacer swaps the whole list and
 * prunes the thumbnail cache. onBindViewHolder then fills each row with a name or code, a detail
 * text, the quantity and an optional photo. For ACHAT sessions, the detail text also carries
 * prices. Decoded photos are cached by line id, so each Base64 thumbnail is decoded once while its
 * id stays listed. Tapping a row passes its Ligne to surClic.
 */
package com.velrenex.vento.inventaire

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/** Liste des lignes d'une session. Toucher une ligne appelle surClic. */
class LignesAdapter(
    private val type: TypeSession,
    private val monnaie: String,
    private val surClic: (Ligne) -> Unit
) : RecyclerView.Adapter<LignesAdapter.Vue>() {

    private val elements = ArrayList<Ligne>()

    // Photos décodées indexées par id de ligne : on ne décode chaque vignette
    // qu'une fois au lieu de la redécoder à chaque rendu de la liste.
    private val vignettes = HashMap<Long, Bitmap>()

    fun remplacer(liste: List<Ligne>) {
        elements.clear()
        elements.addAll(liste)
        // Keeps only cached bitmaps whose ids are still in the new list, so removed lines free
        // their thumbnails.
        vignettes.keys.retainAll(liste.map { it.id }.toSet())
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Vue(
        LayoutInflater.from(parent.context).inflate(R.layout.ligne_item, parent, false)
    )

    override fun getItemCount() = elements.size

    override fun onBindViewHolder(vue: Vue, position: Int) {
        val ligne = elements[position]
        val ctx = vue.itemView.context

        // A blank designation falls back to the code, and unknown lines are drawn in red.
        vue.designation.text = ligne.designation.ifBlank { ligne.code }
        vue.designation.setTextColor(ContextCompat.getColor(ctx, if (ligne.inconnu) R.color.rouge else R.color.texte))

        val infos = mutableListOf<String>()
        if (ligne.code.isNotBlank()) infos.add(ligne.code)
        if (ligne.inconnu) infos.add(ctx.getString(R.string.ligne_inconnue))
        // Purchase sessions show unit price × quantity = total only when the purchase price is
        // positive; prixAchat 2.5 and quantite 4 give a total of 10.
        if (type == TypeSession.ACHAT && ligne.prixAchat > 0)
            infos.add("${Format.argent(ligne.prixAchat)} $monnaie × ${Format.qte(ligne.quantite)} = ${Format.argent(ligne.prixAchat * ligne.quantite)} $monnaie")
        if (type == TypeSession.ACHAT && ligne.prixVente > 0)
            infos.add(ctx.getString(R.string.vente_a, Format.argent(ligne.prixVente), monnaie))
        vue.detail.text = infos.joinToString(" · ")

        vue.quantite.text = Format.qte(ligne.quantite)

        // Vignette de la photo (miniature stockée en Base64 dans la ligne).
        val photo = ligne.photo
        if (!photo.isNullOrEmpty()) {
            val img = vignettes.getOrPut(ligne.id) {
                // An unreadable photo is cached as a 1×1 bitmap, so it is not decoded again on
                // every bind.
                decoder(photo) ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
            vue.photo.setImageBitmap(img)
            vue.photo.visibility = View.VISIBLE
        } else {
            // Row views are recycled, so the image is cleared to avoid showing another line's
            // photo.
            vue.photo.visibility = View.GONE
            vue.photo.setImageDrawable(null)
        }

        vue.itemView.setOnClickListener { surClic(ligne) }
    }

    class Vue(v: View) : RecyclerView.ViewHolder(v) {
        val photo: ImageView = v.findViewById(R.id.photo)
        val designation: TextView = v.findViewById(R.id.designation)
        val detail: TextView = v.findViewById(R.id.detail)
        val quantite: TextView = v.findViewById(R.id.quantite)
    }

    companion object {
        // Décode une miniature en Base64 ; null si elle est illisible.
        fun decoder(base64: String): Bitmap? = try {
            val octets = Base64.decode(base64, Base64.NO_WRAP)
            BitmapFactory.decodeByteArray(octets, 0, octets.size)
        } catch (e: Exception) { null }
    }
}
