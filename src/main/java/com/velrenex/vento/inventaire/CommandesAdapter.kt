/*
 * Shows orders in a RecyclerView, each row built from session_item with a tinted type label, the
 * client name, a detail line and a state line. Callers push a whole new list through remplacer,
 * which redraws every row. onBindViewHolder then works out each row's labels and colours from the
 * Commande's etat and statut. Tapping a row passes its Commande to surClic. texteEtat sits in the
 * companion, so the state wording can be produced without an adapter instance.
 */
package com.velrenex.vento.inventaire

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * Liste des commandes : un bandeau de couleur donne le statut d'un coup d'œil.
 */
class CommandesAdapter(
    private val surClic: (Commande) -> Unit
) : RecyclerView.Adapter<CommandesAdapter.Vue>() {

    /**
     * Private copy filled by remplacer; later edits to the caller's list are not seen until
     * remplacer is called again.
     */
    private val elements = mutableListOf<Commande>()

    fun remplacer(liste: List<Commande>) {
        // With no diff computed, notifyDataSetChanged rebinds every visible row.
        elements.clear(); elements.addAll(liste); notifyDataSetChanged()
    }

    class Vue(v: View) : RecyclerView.ViewHolder(v) {
        val type = v.findViewById<TextView>(R.id.type)
        val titre = v.findViewById<TextView>(R.id.titre)
        val detail = v.findViewById<TextView>(R.id.detail)
        val etat = v.findViewById<TextView>(R.id.etat)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Vue(LayoutInflater.from(parent.context).inflate(R.layout.session_item, parent, false))

    override fun onBindViewHolder(vue: Vue, position: Int) {
        val c = elements[position]
        val ctx = vue.itemView.context
        // A numero of zero or below means no number is assigned yet, so the waiting label is shown
        // instead.
        vue.type.text = if (c.numero > 0) ctx.getString(R.string.commande_numero, c.numero)
        else ctx.getString(R.string.commande_attente)
        vue.type.background.setTint(
            ContextCompat.getColor(
            ctx,
            when {
                // etat REFUSEE is checked before statut, so a refused order stays orange even when
                // its statut is LIVREE.
                c.etat == EtatVente.REFUSEE -> R.color.orange_clair
                c.statut == "LIVREE" -> R.color.vert_clair
                else -> R.color.bleu_clair
            }
        ))
        vue.titre.text = c.clientNom
        // Empty parts are dropped before joining, so with no livraison the line reads like "3
        // articles  ·  total" with no trailing separator.
        vue.detail.text = listOf(
            Pluriels.articles(ctx, c.lignes.size),
            Format.argent(c.total),
            if (c.livraison.isNotEmpty()) ctx.getString(R.string.commande_livraison, Commandes.texteDate(c.livraison))
            else ""
        ).filter { it.isNotEmpty() }.joinToString("  ·  ")
        vue.etat.text = texteEtat(ctx, c)
        vue.etat.setTextColor(ContextCompat.getColor(
            ctx,
            when {
                // Red is tested first, so refusal or cancellation outranks delivered and paid
                // colours.
                c.etat == EtatVente.REFUSEE || c.statut == "ANNULEE" -> R.color.rouge
                c.statut == "LIVREE" -> R.color.vert
                c.etat == EtatVente.VERSEE -> R.color.secondaire
                else -> R.color.primaire
            }
        ))
        vue.itemView.setOnClickListener { surClic(c) }
    }

    override fun getItemCount() = elements.size

    companion object {
        /** Texte d'état d'une commande. */
        fun texteEtat(c: Context, cmd: Commande): String = when {
            // Refusal wins, then statut, then etat; for example, an order that is VERSEE with
            // statut VUE shows the VUE text.
            cmd.etat == EtatVente.REFUSEE -> c.getString(R.string.commande_etat_refusee, cmd.message)
            cmd.statut == "VUE" -> c.getString(R.string.commande_statut_vue)
            cmd.statut == "PREPAREE" -> c.getString(R.string.commande_statut_preparee)
            cmd.statut == "LIVREE" -> c.getString(R.string.commande_statut_livree)
            cmd.statut == "ANNULEE" -> c.getString(R.string.commande_statut_annulee)
            cmd.etat == EtatVente.VERSEE -> c.getString(R.string.commande_statut_nouvelle)
            cmd.etat == EtatVente.DEPOSEE -> c.getString(R.string.commande_etat_deposee)
            else -> c.getString(R.string.commande_etat_a_envoyer)
        }
    }
}
