package com.velrenex.vento.inventaire

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.util.Locale

/**
 * Lancement des itinéraires par des "intent" qu'une autre application traite.
 *  - [ouvrir] trace la tournée : les étapes dans l'ordre donné par
 *    Distribution.itineraire.
 *  - [allerChez] lance la navigation directement vers un client.
 * Repli sur une simple localisation carte si aucune navigation n'est dispo.
 */
object Itineraires {

    /**
     * Trace un itinéraire vers un ensemble de clients.
     * Les clients sans GPS sont ignorés.
     */
    fun ouvrir(a: Activity, clients: List<Client>) {
        // Only located clients are routed, and a null url shows a message instead of launching.
        val gps = clients.filter { it.localise }.map { it.latitude to it.longitude }
        val url = Distribution.itineraire(gps)
        if (url == null) {
            Toast.makeText(a, R.string.itineraire_aucun, Toast.LENGTH_LONG).show()
            return
        }
        // Pas de repli "geo:" : un seul point perdrait l'ordre de la distribution.
        lancer(a, Uri.parse(url), repli = null)
    }

    /** Navigation directe vers un client. */
    fun allerChez(a: Activity, c: Client) {
        // Locale.US forces a dot separator, so 48.8566 becomes "48.856600"; a comma locale would
        // break the lat,lng pair.
        val coords = "%.6f,%.6f".format(Locale.US, c.latitude, c.longitude)
        val nav = Uri.parse(Distribution.navigation(c.latitude, c.longitude))
        // The name is encoded so spaces, & or ? stay inside the label.
        val situation = Uri.parse("geo:$coords?q=$coords(" + Uri.encode(c.nom) + ")")
        lancer(a, nav, situation)
    }

    /** Ouvre [primaire] si possible, sinon [repli], sinon affiche un message. */
    private fun lancer(a: Activity, primaire: Uri, repli: Uri?) {
        try {
            a.startActivity(Intent(Intent.ACTION_VIEW, primaire))
        } catch (e: ActivityNotFoundException) {
            try {
                // Rethrowing with no fallback lands in the inner catch, so the same message shows
                // whether or not a fallback was given.
                if (repli == null) throw e
                a.startActivity(Intent(Intent.ACTION_VIEW, repli))
            } catch (e2: ActivityNotFoundException) {
                Toast.makeText(a, R.string.itineraire_carte_absente, Toast.LENGTH_LONG).show()
            }
        }
    }
}
