/*
 * Binds each delivery note to a row that shows its number, client, article count, total, optional
 * date, remark and who took it. The list is replaced as a whole through remplacer, and a tap on a
 * row hands that note back to the surClic callback.
 */
package com.velrenex.vento.inventaire

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * Une ligne = un bon de livraison à aller porter.
 * Le “pris par” dit qui a pris le bon.
 */
class LivraisonsAdapter(
    private val monnaie: String,
    private val surClic: (Livraison) -> Unit
) : RecyclerView.Adapter<LivraisonsAdapter.Vue>() {

    /**
     * remplacer copies the given notes into this list, so later changes to the caller's list do
     * not reach the adapter.
     */
    private val elements = mutableListOf<Livraison>()

    fun remplacer(liste: List<Livraison>) {
        elements.clear()
        elements += liste
        // Every row is rebound because the whole content may have changed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Vue(LayoutInflater.from(parent.context).inflate(R.layout.session_item, parent, false))

    override fun getItemCount() = elements.size

    override fun onBindViewHolder(vue: Vue, position: Int) {
        val l = elements[position]
        val ctx = vue.itemView.context

        vue.type.text = ctx.getString(R.string.livraison_numero, l.numero)
        vue.type.background.setTint(ContextCompat.getColor(ctx, R.color.bleu_clair))
        vue.titre.text = l.clientNom
        // Empty parts are filtered out before joining, so a note with no delivery date shows only
        // the article count and the total.
        vue.detail.text = listOf(
            Pluriels.articles(ctx, l.lignes.size),
            "${Format.argent(l.total)} $monnaie",
            if (l.livraison.isNotBlank()) ctx.getString(R.string.livraison_pour, Commandes.texteDate(l.livraison)) else ""
        ).filter { it.isNotBlank() }.joinToString("  ·  ")

        // The remark and the "taken by" text share one line, and the line is empty when both are
        // blank.
        vue.etat.text = listOf(
            l.remarque,
            if (l.prisePar.isNotBlank()) ctx.getString(R.string.livraison_prise_par, l.prisePar) else ""
        ).filter { it.isNotBlank() }.joinToString("  ·  ")
        vue.etat.setTextColor(ContextCompat.getColor(ctx, R.color.primaire))

        // The listener is set again on every bind so that a recycled row calls back with its
        // current note.
        vue.itemView.setOnClickListener { surClic(l) }
    }

    class Vue(v: View) : RecyclerView.ViewHolder(v) {
        val type: TextView = v.findViewById(R.id.type)
        val titre: TextView = v.findViewById(R.id.titre)
        val detail: TextView = v.findViewById(R.id.detail)
        val etat: TextView = v.findViewById(R.id.etat)
    }
}
