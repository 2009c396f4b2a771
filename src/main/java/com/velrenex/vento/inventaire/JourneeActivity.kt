/*
 * Shows a daily sales screen. rafraichir reads the day's totals and refunds, plus either today's
 * sales or the last 30 days, from the local database and writes them into the text views and the
 * list adapter. Tapping a sale opens ouvrirVente, which builds a detail dialog from the sale's
 * lines and customer returns and offers a reprint, a resend or a customer return depending on the
 * sale's state. Reprints run on the single background executor `fond`, which also closes the
 * database in onDestroy, and their results come back to the main thread through `principal`. The
 * resend, a recorded return and a successful reprint each end by calling rafraichir again.
 */
package com.velrenex.vento.inventaire

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.util.concurrent.Executors

/** Résumé du jour : montants, et ventes du jour ou des 30 derniers jours. */
class JourneeActivity : AppCompatActivity() {

    private lateinit var base: BaseLocale
    private lateinit var reglages: Reglages
    private lateinit var toolbar: MaterialToolbar
    private lateinit var resume: TextView
    private lateinit var detail: TextView
    private lateinit var titreListe: TextView
    private lateinit var vide: TextView
    private lateinit var adaptateur: VentesAdapter

    /** La liste montre aujourd'hui, sauf si l'opératrice passe à 30 jours. */
    private var trenteJours = false

    private val principal = Handler(Looper.getMainLooper())
    /**
     * A single thread, so queued prints run one after another in the order they were submitted.
     */
    private val fond = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_journee)
        base = BaseLocale(this)
        reglages = Reglages(this)

        toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        // Returns true for every item, so the click counts as handled even for ids not matched
        // here.
        toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.action_periode) {
                // Flip the period, then rebuild the whole screen; rafraichir also renames this
                // menu item so it offers the other period.
                trenteJours = !trenteJours
                rafraichir()
            }
            if (it.itemId == R.id.action_aide) AideDialogue.ouvrir(this, "journee")
            true
        }

        resume = findViewById(R.id.texte_resume)
        detail = findViewById(R.id.texte_detail)
        titreListe = findViewById(R.id.titre_liste)
        vide = findViewById(R.id.vide)
        // Row clicks go to ouvrirVente.
        adaptateur = VentesAdapter(reglages.monnaie, ::ouvrirVente)
        findViewById<RecyclerView>(R.id.liste).apply {
            layoutManager = LinearLayoutManager(this@JourneeActivity)
            adapter = adaptateur
        }
        // The first fill happens only once every view and the adapter exist, because rafraichir
        // writes into all of them.
        rafraichir()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Queued prints end before the database is closed on the same thread.
        fond.execute { base.close() }
        // shutdown refuses new tasks but lets those already queued, ending with the close, run to
        // completion.
        fond.shutdown()
    }

    /**
     * Rebuilds every view from the database on each call, on the main thread, and keeps the
     * summary, list title, empty text and menu label in step with trenteJours.
     */
    private fun rafraichir() {
        val resumeJour = base.resumeJour()
        val monnaie = reglages.monnaie
        resume.text = getString(
            R.string.journee_resume,
            Pluriels.tickets(this, resumeJour.tickets), Format.argent(resumeJour.total), monnaie
        )
        detail.text = StringBuilder(
            getString(
                R.string.journee_detail,
                Format.argent(resumeJour.encaisse), monnaie,
                Format.argent(resumeJour.aTerme), monnaie,
                resumeJour.aEnvoyer, resumeJour.refusees
            )
        ).apply {
            // Ligne des retours remboursés du jour, seulement s'il y en a.
            val rembourses = base.remboursesDuJour()
            if (rembourses > 0.0) {
                append('\n').append(getString(R.string.journee_retours, Format.argent(rembourses), monnaie))
            }
        }.toString()
        // The value 30 is the day count passed to ventesRecentes.
        val ventes = if (trenteJours) base.ventesRecentes(30) else base.ventesDuJour()
        titreListe.setText(if (trenteJours) R.string.ventes_recentes else R.string.ventes_du_jour)
        vide.setText(if (trenteJours) R.string.aucune_vente_recente else R.string.aucune_vente)
        toolbar.menu.findItem(R.id.action_periode)
            ?.setTitle(if (trenteJours) R.string.periode_jour else R.string.periode_30)
        adaptateur.remplacer(ventes)
        // The empty message appears only when the chosen period has no sale; its wording was set
        // above to match the period.
        vide.isVisible = ventes.isEmpty()
    }

    /**
     * Builds the text in this order: one line per item as designation, quantity × price = line
     * total, then the sale total with currency, then either the credit label with the deposit or
     * the paid and change amounts, then the state, then one line per customer return.
     */
    private fun ouvrirVente(v: Vente) {
        // The same lines are reused by the reprint button, so the printed ticket matches the
        // dialog.
        val lignes = base.lignesVente(v.uuid)
        val texte = StringBuilder()
            .apply {
                lignes.forEach {
                    append(it.designation).append("  ").append(Format.qte(it.quantite))
                        .append(" × ").append(Format.argent(it.prix)).append(" = ")
                        .append(Format.argent(it.total)).append('\n')
                }
            }
            .append('\n').append(getString(R.string.total)).append(" : ")
            .append(Format.argent(v.total)).append(' ').append(reglages.monnaie)
            .apply {
                // A credit sale shows its deposit instead of the paid and change amounts.
                if (v.terme) append('\n').append(getString(R.string.a_terme_court))
                    .append(" · ").append(getString(R.string.acompte, Format.argent(v.versement)))
                else append('\n')
                    .append(getString(R.string.versement_rendu, Format.argent(v.versement), Format.argent(v.rendu)))
            }
            .append('\n').append(VentesAdapter.etat(this, v))
            .apply {
                base.retoursClientsDeVente(v.uuid).forEach { rc ->
                    append('\n').append(
                        getString(R.string.retour_client_fait, Format.argent(rc.total), reglages.monnaie, etatRetour(rc))
                    )
                }
            }
            .toString()
        MaterialAlertDialogBuilder(this)
            .setTitle("${v.reference} · ${v.clientNom}")
            .setMessage(texte)
            .setPositiveButton(R.string.reimprimer) { _, _ -> reimprimer(v, lignes) }
            .setNegativeButton(R.string.retour, null)
            .apply {
                // Refusée : on propose de relancer l'envoi.
                if (v.etat == EtatVente.REFUSEE) {
                    setNeutralButton(R.string.renvoyer) { _, _ ->
                        base.renvoyerVente(v.uuid)
                        // Refresh so the counts and the list show the sale's new state.
                        rafraichir()
                    }
                } else {
                    // Other states offer a customer return, and the sheet gets
                    // retourClientEnregistre as its callback.
                    setNeutralButton(R.string.retour_client) { _, _ ->
                        RetourClientFeuille(this@JourneeActivity, base, reglages, ::retourClientEnregistre).ouvrir(v)
                    }
                }
            }
            .show()
    }

    /**
     * The when has no else branch, so it must cover every EtatVente value to compile.
     */
    private fun etatRetour(rc: RetourClient): String = when (rc.etat) {
        EtatVente.VERSEE -> getString(R.string.etat_retour_versee, rc.idRetour)
        EtatVente.REFUSEE -> getString(R.string.etat_retour_refusee, rc.message)
        EtatVente.DEPOSEE -> getString(R.string.etat_deposee)
        EtatVente.A_ENVOYER -> getString(R.string.etat_a_envoyer)
    }

    /**
     * Called by the return sheet. It shows the amount, refreshes the summary, then prints the
     * return ticket only if printing was asked for.
     */
    private fun retourClientEnregistre(r: RetourClient, lignes: List<LigneVente>, imprimer: Boolean) {
        Toast.makeText(this, getString(R.string.retour_client_enregistre, Format.argent(r.total), reglages.monnaie), Toast.LENGTH_LONG).show()
        rafraichir()
        if (imprimer) imprimerRetour(r, lignes)
    }

    private fun reimprimer(v: Vente, lignes: List<LigneVente>) {
        // Without a saved printer address, nothing is rendered or queued.
        if (reglages.imprimanteAdresse.isEmpty()) {
            Toast.makeText(this, R.string.imprimante_non_choisie, Toast.LENGTH_LONG).show()
            return
        }
        // The content is built on the main thread before queueing, and duplicata follows
        // v.imprime, so a sale that was already printed comes out as a copy.
        val contenu = TicketRendu.Contenu(
            infos = reglages.ticket,
            vendeur = reglages.profil.vendeur.ifBlank { reglages.appareil },
            monnaie = reglages.monnaie,
            vente = v, lignes = lignes,
            null,
            duplicata = v.imprime,
        )
        val largeur = Raster.largeur(reglages.largeurTicket)
        Toast.makeText(this, R.string.impression_en_cours, Toast.LENGTH_SHORT).show()
        // Rendering and Bluetooth printing run off the main thread, and the sale is marked printed
        // only after imprimer returns without throwing.
        fond.execute {
            try {
                ImprimanteBluetooth.imprimer(
                    this, reglages.imprimanteAdresse,
                    TicketRendu.dessiner(contenu, largeur),
                    nom = reglages.imprimanteNom,
                    bitImage = reglages.imageCompat,
                )
                base.venteImprimee(v.uuid)
                // Views may only be touched on the main thread; isFinishing skips the refresh when
                // the screen is closing.
                principal.post { if (!isFinishing) rafraichir() }
            } catch (e: Exception) {
                principal.post {
                    if (!isFinishing) Toast.makeText(
                        this, getString(R.string.impression_echec, e.message ?: ""), Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Return tickets are printed by ImpressionRetour with this screen's database and settings.
     */
    private fun imprimerRetour(r: RetourClient, lignes: List<LigneVente>) {
        ImpressionRetour.imprimer(this, base, reglages, r, lignes)
    }

}
