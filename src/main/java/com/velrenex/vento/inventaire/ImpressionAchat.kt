/*
 * Prints the ticket for one purchase session. Lines, total, payment and supplier balances are
 * gathered on the calling thread. Rendering and Bluetooth sending then run on a one-shot
 * background thread, and a success or failure message is posted back to the main thread as a
 * toast.
 */
package com.velrenex.vento.inventaire

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors

/** Compose le ticket d'un achat et l'envoie à l'imprimante enregistrée. */
object ImpressionAchat {

    fun imprimer(activite: AppCompatActivity, base: BaseLocale, reglages: Reglages, session: Session) {
        val lignes = base.lignes(session.id)
        // An empty session prints nothing, and no background work is started.
        if (lignes.isEmpty()) {
            Toast.makeText(activite, R.string.aucune_ligne, Toast.LENGTH_SHORT).show()
            return
        }
        if (reglages.imprimanteAdresse.isEmpty()) {
            Toast.makeText(activite, R.string.imprimante_non_choisie, Toast.LENGTH_LONG).show()
            return
        }
        val modes = base.modesPaiement()
        // The mode name comes from the stored modes first, then from ModePaiement.DEFAUTS, and is
        // otherwise an empty string.
        val nomMode = modes.find { it.id == session.modePaiement }?.nom
            ?: ModePaiement.DEFAUTS.find { it.id == session.modePaiement }?.nom
            ?: ""
        val largeur = Raster.largeur(reglages.largeurTicket)
        // The total is the sum of quantity times purchase price, so lines of 3 × 1.5 and 1 × 4
        // give 8.5.
        val total = lignes.sumOf { it.quantite * it.prixAchat }
        val versement = session.versementEffectif(total)
        val fournisseur = base.fournisseur(session.idFournisseur)
        // If no supplier is found, both balances stay null and are passed to the renderer as null.
        val soldeAvant = fournisseur?.solde
        val soldeApres = soldeAvant?.let { Soldes.fournisseurApres(it, total, versement) }
        Toast.makeText(activite, R.string.impression_en_cours, Toast.LENGTH_SHORT).show()
        val principal = Handler(Looper.getMainLooper())
        val executeur = Executors.newSingleThreadExecutor()
        executeur.execute {
            val message = try {
                val image = TicketRendu.dessinerAchat(
                    reglages.ticket, reglages.appareil, reglages.monnaie,
                    session, lignes, nomMode, largeur, versement, soldeAvant, soldeApres
                )
                ImprimanteBluetooth.imprimer(
                    activite, reglages.imprimanteAdresse, image, reglages.imprimanteNom, reglages.imageCompat
                )
                activite.getString(R.string.impression_ok)
            } catch (e: Exception) {
                activite.getString(R.string.impression_echec, e.message ?: "")
            }
            principal.post {
                if (!activite.isFinishing) Toast.makeText(activite, message, Toast.LENGTH_LONG).show()
            }
        }
        // Shutdown lets the task already queued finish and then ends the thread, so each call
        // leaves no executor behind.
        executeur.shutdown()
    }
}
