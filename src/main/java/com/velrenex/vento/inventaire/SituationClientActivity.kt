/*
 * Shows a client's account position over a 30, 90 or 365 day period. onCreate wires the views and
 * the period toggle, and each load goes through charger. charger runs on one background thread: it
 * first posts a situation built from the local database, then asks the server for the statement
 * and posts either that statement or the local one with a note explaining why. montrer fills the
 * summary texts and the list and keeps the shown situation in a field. imprimer reads that field
 * to render a ticket, previewed in a dialog when no printer address is set or sent over Bluetooth
 * on the same background thread.
 */
package com.velrenex.vento.inventaire

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.IOException
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.abs

import org.json.JSONObject

/**
 * Situation d'un client sur une période au choix (30, 90 ou 365 jours) :
 * affichage immédiat de la situation locale, puis du relevé du serveur
 * complété des mouvements encore en attente.
 */
class SituationClientActivity : AppCompatActivity() {
    /**
     * Intent extra keys used by callers to pass the client; onCreate reads only the id, name and
     * phone.
     */
    companion object {
        const val EXTRA_ID = "client_id"
        const val EXTRA_NOM = "client_nom"
        const val EXTRA_TEL = "client_tel"
        const val EXTRA_SOLDE = "client_solde" // ignoré : le solde live vient de la base
    }

    private lateinit var base: BaseLocale
    private lateinit var reglages: Reglages

    /**
     * Stays 0 when the caller passes no id; every database and server lookup below then uses 0.
     */
    private var idClient = 0
    private var nomClient = ""
    private var telClient = ""

    private lateinit var texteClient: TextView
    private lateinit var texteSolde: TextView
    private lateinit var texteAvant: TextView
    private lateinit var texteTotaux: TextView
    private lateinit var texteEtat: TextView
    private lateinit var boutonImprimer: Button
    private lateinit var periode: MaterialButtonToggleGroup

    private lateinit var adaptateur: MouvementsAdapter
    /**
     * UI-thread handler: every result computed on the background thread is posted through it
     * before views are touched.
     */
    private val principal = Handler(Looper.getMainLooper())
    /**
     * A single thread, so loads and print jobs run one at a time in submission order; a print
     * waits behind a running load.
     */
    private val fond: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Last situation passed to montrer, null until the first display; charger's local step and
     * imprimer both depend on it.
     */
    private var situation: SituationClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_situation_client)
        base = BaseLocale(this)
        reglages = Reglages(this)

        idClient = intent.getIntExtra(EXTRA_ID, 0)
        nomClient = intent.getStringExtra(EXTRA_NOM) ?: ""
        telClient = intent.getStringExtra(EXTRA_TEL) ?: ""

        findViewById<MaterialToolbar>(R.id.toolbar)
            .setNavigationOnClickListener { finish() }
        texteClient = findViewById(R.id.texte_client)
        texteSolde = findViewById(R.id.texte_solde)
        texteAvant = findViewById(R.id.texte_avant)
        texteTotaux = findViewById(R.id.texte_totaux)
        texteEtat = findViewById(R.id.texte_etat)
        boutonImprimer = findViewById(R.id.btn_imprimer)
        periode = findViewById(R.id.groupe_periode)

        adaptateur = MouvementsAdapter(reglages.monnaie)
        findViewById<RecyclerView>(R.id.liste).apply {
            layoutManager = LinearLayoutManager(this@SituationClientActivity)
            adapter = adaptateur
        }

        // Header shown at once from the intent extras, before any data is loaded; montrer rewrites
        // it with the stored name and phone when present.
        texteClient.text = nomClient + if (telClient.isNotBlank()) "  ·  $telClient" else ""

        // The default period is checked before the listener is added, so it does not trigger a
        // load; the explicit charger() at the end of onCreate does the first one.
        periode.check(R.id.periode_30)
        // The group also reports the button being unchecked, so only the checked event reloads,
        // giving one load per period change.
        periode.addOnButtonCheckedListener { _, _, checked ->
            if (checked) charger()
        }
        boutonImprimer.setOnClickListener { imprimer() }

        charger()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow drops queued tasks and interrupts the running one before the database is
        // closed; posted callbacks check isFinishing/isDestroyed themselves.
        fond.shutdownNow()
        base.close()
    }

    /** Nombre de jours couverts par le choix de l'onglet (30 / 90 / 365). */
    private fun jours(): Int {
        // Any other id, including none checked, falls back to 30 days.
        return when (periode.checkedButtonId) {
            R.id.periode_90 -> 90
            R.id.periode_365 -> 365
            else -> 30
        }
    }

    /**
     * Situation calculée sans réseau : relevé gardé en base (ou situation vide sur la
     * période) complété des mouvements en attente.
     */
    private fun situationLocale(): Connue {
        // With no client row, pending movements are empty and the name, phone and balance come
        // from the intent extras or 0.0.
        val client = base.clientParId(idClient)
        val enAttente = if (client != null) base.mouvementsEnAttente(client) else emptyList()
        val gardee = base.situationGardee(idClient)
        val heure = base.heureCatalogue()
        return if (gardee != null) {
            // A stored statement wins over the chosen period: it is completed with the pending
            // movements, the live balance and the catalogue time, and flagged as stored.
            Connue(Ventes.completer(gardee.situation, enAttente, client?.solde, heure), true)
        } else {
            val aujourdhui = LocalDate.now()
            // Without a stored statement an empty situation is built; its start date is today
            // minus jours()-1 days, so the 30-day choice covers today and the 29 days before it.
            // The local name shadows the database field.
            val base = SituationClient(
                idClient, client?.nom ?: nomClient, client?.tel ?: telClient,
                client?.solde ?: 0.0, 0.0, aujourdhui.minusDays(jours() - 1L).toString(),
                aujourdhui.toString(), client?.solde ?: 0.0, emptyList(), 0.0, 0.0, 0.0, heure,
            )
            Connue(Ventes.completer(base, enAttente), false)
        }
    }

    private fun charger() {
        val aujourdhui = LocalDate.now()
        // Same period start as situationLocale, sent to the server as ISO dates together with
        // today.
        val du = aujourdhui.minusDays(jours() - 1L)
        texteEtat.text = getString(R.string.situation_chargement)
        texteEtat.visibility = View.VISIBLE
        // Server address and token are read on the UI thread before the task is queued.
        val url = reglages.serveur
        val jeton = reglages.jeton

        fond.execute {
            // 1) Affichage immédiat de la situation locale.
            val connue = runCatching { situationLocale() }.getOrNull()
            if (connue != null) {
                principal.post {
                    // The local result is shown only if nothing was displayed yet; after a period
                    // change the previous display stays until the server answers.
                    if (!isFinishing && !isDestroyed && situation == null) montrer(connue.situation, null)
                }
            }

            // 2) Relevé du serveur pour ce client.
            val distant: Result<SituationClient> = try {
                val reponse = ClientVento(url, jeton).situation(
                    idClient, du.toString(), aujourdhui.toString(),
                )
                if (reponse.ok) Result.success(recue(reponse.json))
                else Result.failure(IOException(reponse.erreur.ifEmpty { "HTTP ${reponse.statut}" }))
            } catch (e: IOException) {
                Result.failure(e)
            }

            principal.post {
                if (isFinishing || isDestroyed) return@post
                distant.onSuccess {
                    // On success the "up to date" note uses the statement time, which recue sets
                    // to the current time when the server gives none.
                    montrer(it, getString(R.string.situation_a_jour, heureCourte(it.heure)))
                }
                distant.onFailure { erreur ->
                    val motif = erreur.message ?: ""
                    // With no local situation there is nothing to show, so only the status line
                    // changes; the time argument is left empty.
                    if (connue == null) {
                        texteEtat.text = getString(R.string.situation_sans_releve, motif, "");
                        texteEtat.visibility = View.VISIBLE
                    } else {
                        val sit = connue.situation
                        // The fallback note tells a stored statement (offline, with its saved
                        // time) apart from a locally built empty one.
                        val precision = if (connue.gardee)
                            getString(R.string.situation_hors_ligne, motif, heureCourte(sit.heure))
                        else getString(R.string.situation_sans_releve, motif, heureCourte(sit.heure))
                        montrer(sit, precision)
                    }
                }
            }
        }
    }

    /**
     * Relevé reçu du serveur : gardé en base, puis complété des mouvements en attente.
     */
    private fun recue(json: JSONObject): SituationClient {
        // Server time in seconds if positive, otherwise the current time in seconds; it is saved
        // with the raw JSON before the JSON is parsed.
        val heure = json.optLong("heure", 0L).takeIf { it > 0 } ?: (System.currentTimeMillis() / 1000)
        base.garderSituation(idClient, json, heure)
        val recue = Ventes.situation(json)
        val client = base.clientParId(idClient)
        val enAttente = if (client != null) base.mouvementsEnAttente(client) else emptyList()
        // Le solde en base n'est mis à jour que si les mouvements en attente ne figurent
        // pas déjà dans le relevé.
        if (!Ventes.dejaAuReleve(recue, enAttente)) {
            // Only when the pending movements are not already in the statement is the server
            // balance written to the client row.
            base.majSoldeClient(idClient, recue.solde)
        }
        // The caller receives the statement completed with the pending movements, not the bare
        // server data.
        return Ventes.completer(recue, enAttente)
    }

    private fun montrer(s: SituationClient, note: String?) {
        // Stored first so imprimer and charger's local step see what is on screen.
        situation = s
        val monnaie = reglages.monnaie
        texteClient.text = (s.nom.ifBlank { nomClient }) +
            if (s.tel.isNotBlank()) "  ·  ${s.tel}" else ""

        texteSolde.text = getString(R.string.situation_solde, Format.argent(s.solde), monnaie)
        texteSolde.setTextColor(
            ContextCompat.getColor(
                this,
                if (s.solde > 0.005) R.color.rouge else R.color.vert,
            ),
        )

        val lignes = ArrayList<String>()
        lignes += getString(
            R.string.situation_solde_avant, dateCourte(s.du),
            Format.argent(s.soldeAvant), monnaie,
        )
        // A note from charger replaces the "statement kept" line; without a note that line appears
        // only when the situation carries a positive time.
        when {
            note != null -> lignes += note
            s.heure > 0 -> lignes += getString(R.string.situation_releve_garde, heureCourte(s.heure))
        }
        // The pending total is shown when its absolute value exceeds 0.005, so negative pending
        // amounts are listed too.
        if (abs(s.enAttente) > 0.005) {
            lignes += getString(
                R.string.situation_attente_comprise, Format.argent(s.enAttente), monnaie,
            )
        }
        texteAvant.text = lignes.joinToString("\n")

        // Discounts and returns are appended only when positive, each after a separator.
        texteTotaux.text = getString(
            R.string.situation_totaux,
            Format.argent(s.totalVentes), monnaie, Format.argent(s.totalVersements), monnaie,
        ) +
            (if (s.totalRistournes > 0) "  ·  " +
                getString(R.string.situation_ristournes, Format.argent(s.totalRistournes), monnaie)
            else "") +
            (if (s.totalRetours > 0) "  ·  " +
                getString(R.string.situation_retours, Format.argent(s.totalRetours), monnaie)
            else "")

        adaptateur.remplacer(s.mouvements)
        // Replaces the loading message; it stays visible only when the list is empty.
        texteEtat.text = getString(R.string.situation_vide)
        texteEtat.visibility = if (s.mouvements.isEmpty()) View.VISIBLE else View.GONE
        boutonImprimer.isEnabled = true
    }

    private fun imprimer() {
        // Nothing to print before the first montrer.
        val s = situation ?: return
        val largeur = Raster.largeur(reglages.largeurTicket)
        val entete = reglages.profil.vendeur.ifBlank { reglages.appareil }
        // With no printer address the ticket is drawn on the UI thread and shown in a scrollable
        // dialog, and a toast says no printer is chosen.
        if (reglages.imprimanteAdresse.isEmpty()) {
            val image = TicketRendu.dessinerSituation(
                reglages.ticket, entete, reglages.monnaie, s, largeur,
            )
            val vue = ImageView(this).apply {
                setImageBitmap(image)
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(Color.WHITE)
            }
            val defil = ScrollView(this).apply { setPadding(24, 24, 24, 24); addView(vue) }
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.situation_client)
                .setView(defil)
                .setMessage(null)
                .setPositiveButton(R.string.retour, null)
                .show()
            Toast.makeText(this, getString(R.string.imprimante_non_choisie), Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, getString(R.string.impression_en_cours), Toast.LENGTH_SHORT).show()
        // Drawing and Bluetooth printing run on the background thread; any exception is reported
        // by a long toast with its message.
        fond.execute {
            try {
                val image = TicketRendu.dessinerSituation(
                    reglages.ticket, entete, reglages.monnaie, s, largeur,
                )
                ImprimanteBluetooth.imprimer(
                    this, reglages.imprimanteAdresse, image,
                    reglages.imprimanteNom, reglages.imageCompat,
                )
                principal.post {
                    if (!isFinishing) Toast.makeText(this, R.string.impression_ok, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                principal.post {
                    if (!isFinishing) {
                        Toast.makeText(this, getString(R.string.impression_echec, e.message ?: ""), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /** « AAAA-MM-JJ » → « JJ/MM/AAAA », ou la chaîne telle quelle si ce n'est pas une date. */
    private fun dateCourte(iso: String): String = try {
        // Day and month are zero-padded to two digits; any parse failure returns the input
        // unchanged.
        val d = LocalDate.parse(iso)
        String.format(Locale.FRANCE, "%02d/%02d/%d", d.dayOfMonth, d.monthValue, d.year)
    } catch (e: Throwable) {
        iso
    }

    private fun heureCourte(secondes: Long): String {
        // Zero or negative seconds show a dash instead of the epoch.
        if (secondes <= 0) return "—"
        // Seconds are multiplied by 1000 for Date and formatted in the device's default time zone.
        return SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE)
            .format(Date(secondes * 1000))
    }

    /** Situation locale, et si elle vient d'un relevé gardé en base. */
    private class Connue(val situation: SituationClient, val gardee: Boolean)

    /**
     * Liste read-only des mouvements du compte client.
     */
    class MouvementsAdapter(private val monnaie: String) :
        RecyclerView.Adapter<MouvementsAdapter.Vue>() {

        /**
         * Adapter-owned copy; callers' lists are never kept.
         */
        private val elements = ArrayList<MouvementClient>()

        fun remplacer(liste: List<MouvementClient>) {
            elements.clear()
            // Le plus récent en tête.
            elements.addAll(liste.sortedByDescending { it.temps })
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vue {
            val vue = LayoutInflater.from(parent.context).inflate(R.layout.session_item, parent, false)
            return Vue(vue)
        }

        override fun getItemCount(): Int = elements.size

        override fun onBindViewHolder(vue: Vue, position: Int) {
            val m = elements[position]
            val ctx = vue.itemView.context
            val vente = m.type == "vente"

            vue.type.text = "${Format.argent(Releve.montant(m))} $monnaie"
            // Pending movements are blue whatever their type; sales and discrepancies with a
            // positive effet are orange; everything else, including unknown types, is green.
            val couleurType = when {
                m.enAttente -> R.color.bleu_clair
                vente || (m.type == "ecart" && m.effet > 0) -> R.color.orange_clair
                else -> R.color.vert_clair
            }
            vue.type.background.setTint(ContextCompat.getColor(ctx, couleurType))

            // A number above 0 is used when present, otherwise the sale reference or the return
            // remark; unknown types are titled as payments.
            vue.titre.text = when (m.type) {
                "vente" ->
                    if (m.numero > 0) ctx.getString(R.string.situation_vente_n, m.numero)
                    else ctx.getString(R.string.situation_vente_ticket, m.reference)
                "retour" ->
                    if (m.numero > 0) ctx.getString(R.string.situation_retour_n, m.numero)
                    else ctx.getString(R.string.situation_retour_ticket, m.remarque)
                "avoir" -> ctx.getString(R.string.situation_avoir_n, m.numero)
                "ecart" -> ctx.getString(R.string.situation_ecart)
                "ristourne" -> ctx.getString(R.string.situation_ristourne)
                else -> ctx.getString(R.string.versement)
            }

            val infos = mutableListOf(
                SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date(m.temps * 1000)),
            )
            // For a sale with a payment, the deposit shown is the payment minus the change given
            // back.
            if (vente && m.versement > 0) {
                infos += ctx.getString(
                    R.string.acompte, Format.argent(m.versement - m.rendue),
                )
            }
            // Cash refunds of 0.005 or less are not mentioned.
            if (m.type == "retour" && m.especes > 0.005) {
                infos += ctx.getString(R.string.situation_rendu_especes, Format.argent(m.especes))
            }
            if (m.type == "ecart") infos += ctx.getString(R.string.situation_ecart_detail)
            // The "not sent" mark takes the place of the remark; return remarks are skipped
            // because the title may already show them.
            when {
                m.enAttente -> infos += ctx.getString(R.string.situation_non_envoye)
                m.remarque.isNotBlank() && m.type != "retour" -> infos += m.remarque
            }
            vue.detail.text = infos.joinToString("  ·  ")

            vue.etat.text = ctx.getString(
                R.string.situation_solde_apres, Format.argent(m.solde), monnaie,
            )
            // Same 0.005 threshold as the header balance colour.
            vue.etat.setTextColor(
                ContextCompat.getColor(
                    ctx,
                    if (m.solde > 0.005) R.color.rouge else R.color.vert,
                ),
            )

            // Aucune action sur les lignes.
            vue.itemView.setOnClickListener(null)
            // setOnClickListener makes a view clickable even with a null listener, so clickable is
            // reset afterwards for recycled rows.
            vue.itemView.isClickable = false
        }

        /**
         * Holds the four text views of one session_item row, looked up once per created view.
         */
        class Vue(v: View) : RecyclerView.ViewHolder(v) {
            val type: TextView = v.findViewById(R.id.type)
            val titre: TextView = v.findViewById(R.id.titre)
            val detail: TextView = v.findViewById(R.id.detail)
            val etat: TextView = v.findViewById(R.id.etat)
        }
    }
}
