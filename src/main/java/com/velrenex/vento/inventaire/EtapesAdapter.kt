/*
 * Lists a round's stops in a RecyclerView, one session_item row per stop. remplacer swaps the
 * whole list and the week-mode flag, then forces a full rebind. onBindViewHolder builds each row
 * from the stop's client, sale and visit, and a sale takes precedence over a visit for both the
 * colour and the status text. Tapping a row hands the whole stop back through surClic.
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
 * Affiche les étapes d'une tournée. Reçoit des [TourneeJour.Etape] : le tap
 * remonte l'étape entière (client + vente + visite).
 */
class EtapesAdapter(private val surClic: (TourneeJour.Etape) -> Unit) :
    RecyclerView.Adapter<EtapesAdapter.Vue>() {

    private val elements = mutableListOf<TourneeJour.Etape>()
    /**
     * Set only by remplacer; when true, the badge shows the client's abbreviated weekday instead
     * of the visit order.
     */
    private var semaine = false

    fun remplacer(liste: List<TourneeJour.Etape>, semaine: Boolean) {
        this.semaine = semaine
        elements.clear(); elements.addAll(liste)
        // A full refresh is needed because the items and the badge mode can both change at once.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vue {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.session_item, parent, false)
        return Vue(v)
    }

    override fun getItemCount() = elements.size

    override fun onBindViewHolder(vue: Vue, position: Int) {
        val etape = elements[position]
        val c = vue.itemView.context
        val client = etape.client

        // En vue semaine, le jour abrégé ; sinon l'ordre de passage s'il est fixé.
        vue.type.text = if (semaine) VisitesActivity.jourTexte(c, client.jour).take(3)
            else if (client.ordre > 0) client.ordre.toString() else "·"
        vue.type.background.setTint(ContextCompat.getColor(c, when {
            etape.vente != null -> R.color.vert_clair
            etape.visite != null -> R.color.orange_clair
            else -> R.color.bleu_clair
        }))
        vue.titre.text = client.nom
        // Blank parts are dropped, so a blank address with sector "Nord" gives "Nord"; if both are
        // blank, the phone number is shown instead.
        vue.detail.text = listOf(client.adresse, client.secteur)
            .filter { it.isNotBlank() }.joinToString("  ·  ")
            .ifEmpty { if (client.tel.isNotBlank()) client.tel else "" }

        val vente = etape.vente
        val visite = etape.visite
        // A stop that has both a sale and a visit reports the sale.
        vue.etat.text = when {
            vente != null -> c.getString(R.string.visites_vendu, vente.reference,
                Format.argent(vente.total))
            visite != null -> VisitesActivity.libelle(c, visite.resultat) +
                (if (visite.motif.isNotBlank()) "  ·  ${visite.motif}" else "") +
                "  ·  ${etatPointage(c, visite)}"
            else -> c.getString(R.string.visites_a_visiter)
        }
        // La couleur suit l'état : vendue en vert, refusée en rouge.
        vue.etat.setTextColor(ContextCompat.getColor(c, when {
            vente != null -> R.color.vert
            // Reached only when there is no sale, so a refused visit turns red only on an unsold
            // stop.
            visite?.etat == EtatVente.REFUSEE -> R.color.rouge
            visite != null -> R.color.secondaire
            else -> R.color.primaire
        }))

        vue.itemView.setOnClickListener { surClic(etape) }
    }

    /**
     * The when covers every EtatVente, so a new state must get a branch here; a refusal appends
     * the visit's message.
     */
    private fun etatPointage(c: Context, visite: Visite): String = when (visite.etat) {
        EtatVente.A_ENVOYER -> c.getString(R.string.visites_etat_a_envoyer)
        EtatVente.DEPOSEE -> c.getString(R.string.visites_etat_deposee)
        EtatVente.VERSEE -> c.getString(R.string.visites_etat_recue)
        EtatVente.REFUSEE -> c.getString(R.string.visites_etat_refusee, visite.message)
    }

    class Vue(v: View) : RecyclerView.ViewHolder(v) {
        val type: TextView = v.findViewById(R.id.type)
        val titre: TextView = v.findViewById(R.id.titre)
        val detail: TextView = v.findViewById(R.id.detail)
        val etat: TextView = v.findViewById(R.id.etat)
    }
}
