/*
 * Prints the state of the whole stock held in a MonStock. The printer address is checked and the
 * seller name resolved on the calling thread. Rendering and Bluetooth sending then run on a
 * one-shot background thread. Success is silent, and only a failure message is posted to the main
 * thread as a toast.
 */
package com.velrenex.vento.inventaire

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors

/** Compose l'état de tout le stock et l'envoie à l'imprimante enregistrée. */
object ImpressionStock {

    fun imprimer(activite: AppCompatActivity, reglages: Reglages, stock: MonStock) {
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
                val image = TicketRendu.dessinerStock(
                    reglages.ticket, vendeur, reglages.monnaie, stock, largeur
                )
                ImprimanteBluetooth.imprimer(
                    activite, reglages.imprimanteAdresse, image, reglages.imprimanteNom, reglages.imageCompat
                )
            } catch (e: Exception) {
                principal.post {
                    // The toast is skipped if the activity is already finishing when the posted
                    // block runs.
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
        // Shutdown still lets the queued print finish before the thread stops.
        executeur.shutdown()
    }
}
