package com.velrenex.vento.inventaire

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Feuille « Rembourser » d'une vente à un client. L'employé choisit les
 * quantités rendues par article, et **comment** la somme sort de la caisse :
 * avec ticket ou sans.
 */
class RetourClientFeuille(
    private val activite: AppCompatActivity,
    private val base: BaseLocale,
    private val reglages: Reglages,
    private val apres: (RetourClient, List<LigneVente>, Boolean) -> Unit,
) {
    fun ouvrir(v: Vente) {
        // Ce qui reste rendable : la vente moins ce qui a déjà été remboursé.
        val rendus = base.quantitesRendues(v.uuid).toMutableMap()
        // Refundable quantity is the quantity sold minus earlier refunds, rounded and floored at
        // 0. For example, 3 sold with 2 already returned leaves 1. Refunds are per product, so
        // each line uses up what its product's refunds leave. Remainders under 0.0001 are
        // float leftovers, so those lines are dropped.
        val lignes = base.lignesVente(v.uuid)
            .map { l -> val pris = minOf(l.quantite, rendus[l.idProduit] ?: 0.0).also { rendus[l.idProduit] = (rendus[l.idProduit] ?: 0.0) - it }
                l.copy(quantite = Ventes.arrondir(l.quantite - pris).coerceAtLeast(0.0)) }
            .filter { it.quantite > 0.0001 }
        if (lignes.isEmpty()) {
            Toast.makeText(activite, R.string.retour_client_tout_rendu, Toast.LENGTH_LONG).show(); return
        }
        val dlg = BottomSheetDialog(activite)
        val vue = activite.layoutInflater.inflate(R.layout.dialogue_retour_client, null)
        dlg.setContentView(vue)
        val liste = vue.findViewById<LinearLayout>(R.id.lignes_retour)
        val totalTv = vue.findViewById<TextView>(R.id.retour_total)
        val boutonImprimer = vue.findViewById<Button>(R.id.btn_rembourser_imprimer)
        val boutonSansTicket = vue.findViewById<Button>(R.id.btn_rembourser_sans_ticket)
        vue.findViewById<TextView>(R.id.retour_client)
            .text = "${v.reference}  ·  ${v.clientNom}"

        // Indexed like lignes. Every line starts at 0, so nothing is refunded until chosen.
        val quantites = DoubleArray(lignes.size)
        lignes.forEachIndexed { i, l ->
            val ligne = activite.layoutInflater.inflate(R.layout.ligne_vente_item, liste, false)
            ligne.setPadding(0, ligne.paddingTop, 0, ligne.paddingBottom)
            ligne.findViewById<TextView>(R.id.designation).text = l.designation
            ligne.findViewById<TextView>(R.id.detail).text = activite.getString(
                R.string.retour_client_vendu, Format.qte(l.quantite), Format.argent(l.prix))
            val qTv = ligne.findViewById<TextView>(R.id.quantite)
            val tTv = ligne.findViewById<TextView>(R.id.total_ligne)
            // Quantité entière : pas de 1 ; sinon (pesée) la ligne se rend en entier.
            val pas = if (l.quantite == kotlin.math.floor(l.quantite)) 1.0 else l.quantite
            // For 1.25 kg the step is 1.25, so minus and plus only switch between 0 and 1.25. For
            // 3 units they move through 0, 1, 2 and 3.
            ligne.findViewById<View>(R.id.btn_moins)
                .setOnClickListener { quantites[i] = (quantites[i] - pas).coerceAtLeast(0.0); montrer(qTv, quantites, i, tTv, l, totalTv, boutonImprimer, boutonSansTicket, lignes) }
            ligne.findViewById<View>(R.id.btn_plus).setOnClickListener {
                quantites[i] = (quantites[i] + pas).coerceAtMost(l.quantite)
                montrer(qTv, quantites, i, tTv, l, totalTv, boutonImprimer, boutonSansTicket, lignes)
            }
            // Tapoter la ligne coche le tout / rien.
            ligne.setOnClickListener {
                quantites[i] = if (quantites[i] > 0) 0.0 else l.quantite
                montrer(qTv, quantites, i, tTv, l, totalTv, boutonImprimer, boutonSansTicket, lignes)
            }
            montrer(qTv, quantites, i, tTv, l, totalTv, boutonImprimer, boutonSansTicket, lignes)
            liste.addView(ligne)
        }
        // Une seule ligne : on commence par tout rembourser (décocher ensuite).
        if (lignes.size == 1) {
            // The rows were already drawn at 0, so both text views of the row are refreshed by
            // hand here. recalculer() below then updates the total and the buttons.
            quantites[0] = lignes[0].quantite
            liste.getChildAt(0).findViewById<TextView>(R.id.quantite).text = Format.qte(quantites[0])
            liste.getChildAt(0).findViewById<TextView>(R.id.total_ligne).text =
                Format.argent(quantites[0] * lignes[0].prix)
        }
        fun recalculer() {
            val total = total(lignes, quantites)
            totalTv.text = activite.getString(
                R.string.retour_client_total, Format.argent(total), reglages.monnaie)
            boutonImprimer.isEnabled = total > 0
            boutonSansTicket.isEnabled = total > 0
        }
        recalculer()

        fun valider(avecTicket: Boolean) {
            // Keeps only lines with a quantity above 0, each carrying the refunded quantity
            // instead of the sold one.
            val choisies = lignes.indices.filter { quantites[it] > 0 }
                .map { lignes[it].copy(quantite = Ventes.arrondir(quantites[it])) }
            if (choisies.isEmpty()) {
                Toast.makeText(activite, R.string.retour_client_rien, Toast.LENGTH_SHORT).show(); return
            }
            // The refund is recorded before the sheet closes. The callback then gets it with the
            // chosen lines and the ticket choice.
            val retour = base.creerRetourClient(v, choisies)
            dlg.dismiss()
            apres(retour, choisies, avecTicket)
        }
        boutonImprimer.setOnClickListener { valider(true) }
        boutonSansTicket.setOnClickListener { valider(false) }
        dlg.show()
    }

    private fun total(lignes: List<LigneVente>, quantites: DoubleArray): Double =
        Ventes.arrondir(lignes.indices.sumOf { quantites[it] * lignes[it].prix })

    /**
     * Refreshes row i, then the overall total and both buttons, which stay disabled while the
     * total is 0.
     */
    private fun montrer(
        qTv: TextView, q: DoubleArray, i: Int, tTv: TextView, l: LigneVente, totalTv: TextView,
        boutonImprimer: Button, boutonSansTicket: Button, lignes: List<LigneVente>,
    ) {
        qTv.text = Format.qte(q[i])
        tTv.text = Format.argent(q[i] * l.prix)
        val total = total(lignes, q)
        totalTv.text = activite.getString(R.string.retour_client_total, Format.argent(total), reglages.monnaie)
        boutonImprimer.isEnabled = total > 0
        boutonSansTicket.isEnabled = total > 0
    }
}
