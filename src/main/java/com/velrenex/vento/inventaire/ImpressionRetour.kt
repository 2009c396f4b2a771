/*
 * Prints the receipt for a customer return. The printer address is checked and the seller name
 * resolved on the calling thread. Rendering, Bluetooth sending and marking the return as printed
 * run on a one-shot background thread, and only a failure is reported back to the main thread.
 */
package com.velrenex.vento.inventaire

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors

/**
 * Imprime le reçu remis au client lors d'un retour, puis marque le retour
 * comme imprimé.
 */
object ImpressionRetour {

    fun imprimer(
        activite: AppCompatActivity,
        base: BaseLocale,
        reglages: Reglages,
        r: RetourClient,
        lignes: List<LigneVente>,
    ) {
        if (reglages.imprimanteAdresse.isEmpty()) {
            Toast.makeText(activite, R.string.imprimante_non_choisie, Toast.LENGTH_LONG).show()
            return
        }
        val largeur = Raster.largeur(reglages.largeurTicket)
        // A blank seller name in the profile falls back to reglages.appareil.
        val vendeur = reglages.profil.vendeur.ifBlank { reglages.appareil }
        Toast.makeText(activite, R.string.impression_en_cours, Toast.LENGTH_SHORT).show()
        val principal = Handler(Looper.getMainLooper())
        val executeur = Executors.newSingleThreadExecutor()
        executeur.execute {
            try {
                val image = TicketRendu.dessinerRetour(
                    reglages.ticket, vendeur, reglages.monnaie, r, lignes, largeur, r.imprime,
                )
                ImprimanteBluetooth.imprimer(
                    activite, reglages.imprimanteAdresse, image, reglages.imprimanteNom, reglages.imageCompat
                )
                // This line is reached only when rendering and sending did not throw, so a failed
                // print leaves the return unmarked. r.imprime is read for rendering before this
                // marking.
                base.retourClientImprime(r.uuid)
            } catch (e: Exception) {
                principal.post {
                    if (!activite.isFinishing) {
                        Toast.makeText(
                            activite,
                            activite.getString(R.string.impression_echec, e.message ?: ""),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
        executeur.shutdown()
    }
}
