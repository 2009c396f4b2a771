/*
 * Shows sessions as RecyclerView rows, each with a coloured type badge, a title, a detail line and
 * a sync-state label. The whole list is swapped through remplacer. Taps and long presses pass the
 * row's session to the two callbacks given by the owner.
 */
package com.velrenex.vento.inventaire

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/** Liste des sessions (inventaires et achats) avec leur état de synchronisation. */
class SessionsAdapter(
    private val surClic: (Session) -> Unit,
    private val surMenu: (Session, View) -> Unit,
) : RecyclerView.Adapter<SessionsAdapter.Vue>() {

    /**
     * Own copy of the sessions, so changes to the list passed to remplacer show up only after the
     * next call.
     */
    private val elements = ArrayList<Session>()

    fun remplacer(liste: List<Session>) {
        elements.clear()
        elements.addAll(liste)
        // Every row is rebound, since the adapter does not work out which items changed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vue =
        Vue(LayoutInflater.from(parent.context).inflate(R.layout.session_item, parent, false))

    override fun getItemCount(): Int = elements.size

    override fun onBindViewHolder(vue: Vue, position: Int) {
        val session = elements[position]
        val ctx = vue.itemView.context
        val inventaire = session.type == TypeSession.INVENTAIRE
        vue.type.setText(if (inventaire) R.string.inventaire else R.string.achat)
        vue.type.background.setTint(
            ContextCompat.getColor(ctx, if (inventaire) R.color.bleu_clair else R.color.orange_clair)
        )
        vue.titre.text = session.titre()
        // Inventories show their total quantity and purchases their total amount; either is placed
        // between the line count and the creation date.
        val montant = if (inventaire) Format.qte(session.totalQuantite) else Format.argent(session.totalMontant)
        vue.detail.text = "${ctx.getString(R.string.lignes_n, session.nbLignes)} · $montant · ${Format.date(session.cree)}"
        // Both when blocks are expressions with no else, so a new EtatSession value must be added
        // to each before this compiles.
        vue.etat.text = when (session.etat) {
            EtatSession.EN_COURS -> ctx.getString(R.string.en_cours)
            EtatSession.A_ENVOYER -> ctx.getString(R.string.a_envoyer)
            EtatSession.DEPOSE -> ctx.getString(R.string.depose_serveur)
            // The server message is appended only when it is not blank.
            EtatSession.ENVOYE -> ctx.getString(R.string.envoye) +
                    (if (session.message.isBlank()) "" else " · " + session.message)
        }
        vue.etat.setTextColor(
            ContextCompat.getColor(ctx, when (session.etat) {
                EtatSession.EN_COURS -> R.color.primaire
                EtatSession.A_ENVOYER -> R.color.accent
                EtatSession.DEPOSE -> R.color.accent
                EtatSession.ENVOYE -> R.color.vert
            })
        )
        vue.itemView.setOnClickListener { surClic(session) }
        // Returning true consumes the long press, so the plain click listener does not also fire.
        vue.itemView.setOnLongClickListener { surMenu(session, it); true }
    }

    class Vue(v: View) : RecyclerView.ViewHolder(v) {
        val type: TextView = v.findViewById(R.id.type)
        val titre: TextView = v.findViewById(R.id.titre)
        val detail: TextView = v.findViewById(R.id.detail)
        val etat: TextView = v.findViewById(R.id.etat)
    }
}
