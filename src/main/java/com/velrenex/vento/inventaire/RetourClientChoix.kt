package com.velrenex.vento.inventaire

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout

/**
 * Le choix d'un ticket sur lequel reprendre de la marchandise. Seuls les tickets non refusés
 * dont il reste une quantité à rendre sont proposés.
 */
object RetourClientChoix {

    /** Présente la liste des tickets reprenables et ouvre la feuille de retour sur celui qui est choisi. */
    fun afficher(
        activite: AppCompatActivity,
        base: BaseLocale,
        reglages: Reglages,
        surRetour: (RetourClient, List<LigneVente>, Boolean) -> Unit
    ) {
        // Refused sales are dropped first, so && skips the base queries in reprenable for them.
        val repris = base.ventesRecentes(30)
            .filter { it.etat != EtatVente.REFUSEE && reprenable(base, it) }
        // With nothing returnable, no dialog is built; a toast is shown instead.
        if (repris.isEmpty()) {
            Toast.makeText(activite, R.string.retour_client_aucun_ticket, Toast.LENGTH_LONG).show()
            return
        }
        val vue = activite.layoutInflater.inflate(R.layout.dialogue_client, null)
        val saisie = vue.findViewById<EditText>(R.id.champ_recherche)
        val liste = vue.findViewById<RecyclerView>(R.id.liste_clients)
        // The customer dialog layout is reused, so its new-client button is hidden and its search
        // hint replaced.
        vue.findViewById<Button>(R.id.btn_nouveau_client).visibility = View.GONE
        vue.findViewById<TextInputLayout>(R.id.boite_recherche)
            .setHint(activite.getString(R.string.retour_client_chercher_ticket))
        val boite = MaterialAlertDialogBuilder(activite)
            .setTitle(R.string.retour_client)
            .setView(vue)
            .setNegativeButton(R.string.annuler, null)
            .create()
        // The picker closes before the return sheet opens, so the two dialogs never stack.
        val adapter = VentesAdapter(reglages.monnaie) { ticket ->
            boite.dismiss()
            RetourClientFeuille(activite, base, reglages, surRetour).ouvrir(ticket)
        }
        liste.layoutManager = LinearLayoutManager(activite)
        liste.adapter = adapter
        filtrer(adapter, repris, "")
        saisie.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each edit refilters from the full repris list, so deleting characters brings
                // earlier matches back.
                filtrer(adapter, repris, s?.toString().orEmpty())
            }
        })
        boite.show()
    }

    private fun filtrer(adapter: VentesAdapter, repris: List<Vente>, saisie: String) {
        // Blank or whitespace-only input shows every ticket.
        val texte = saisie.trim()
        adapter.remplacer(
            if (texte.isEmpty()) {
                repris
            } else {
                // Case-insensitive match on either reference or customer name.
                repris.filter {
                    it.reference.contains(texte, ignoreCase = true) ||
                        it.clientNom.contains(texte, ignoreCase = true)
                }
            }
        )
    }

    /** Vrai s'il reste au moins une ligne dont la quantité n'a pas encore été intégralement rendue. */
    fun reprenable(base: BaseLocale, v: Vente): Boolean {
        val rendues = base.quantitesRendues(v.uuid)
        // Returned quantities are keyed by product, so lines of the same product are summed
        // against one returned total. The 0.0001 margin absorbs floating-point leftovers: 2.0
        // sold minus 1.99995 returned counts as fully returned.
        return base.lignesVente(v.uuid).groupBy { it.idProduit }.any { (produit, lignes) ->
            lignes.sumOf { it.quantite } - (rendues[produit] ?: 0.0) > 0.0001
        }
    }
}
