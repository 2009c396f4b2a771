/*
 * Shows one client's record and routes the user to the screens that act on that client. Each
 * onResume calls recharger, which finds the client in BaseLocale by id or uuid, stores it in
 * client and rebuilds every section. Until that first load, client is null and all toolbar and
 * button handlers do nothing. The base is opened in onCreate and closed in onDestroy. Locating the
 * client asks for permission, gets a position asynchronously, saves it and reloads the page.
 */
package com.velrenex.vento.inventaire

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.time.LocalDate

/**
 * La page d'un client : son solde, son crédit, ses identifiants fiscaux, ses livraisons et ses
 * habitudes d'achat. De là on peut l'appeler, s'y rendre, lui vendre, encaisser ou reprendre sa
 * dernière commande.
 *
 * La fiche se recompose à chaque retour sur la page, pour que le solde soit toujours à jour.
 */
class FicheClientActivity : AppCompatActivity() {

    /**
     * Every read and the location write go through this one instance, which stays open for the
     * activity's whole life.
     */
    private lateinit var base: BaseLocale
    private lateinit var toolbar: MaterialToolbar
    /**
     * Holds the object loaded by the last recharger; handlers read it at tap time, so they act on
     * the latest reload.
     */
    private var client: Client? = null

    private lateinit var reglages: Reglages

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fiche_client)
        base = BaseLocale(this)
        reglages = Reglages(this)

        toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        // The handler returns true for every item, including when no client is loaded yet.
        toolbar.setOnMenuItemClickListener { item ->
            val c = client ?: return@setOnMenuItemClickListener true
            when (item.itemId) {
                // Passes the stored solde field, not the soldeActuel shown on this page.
                R.id.action_situation -> startActivity(Intent(this, SituationClientActivity::class.java)
                    .putExtra("client_id", c.id)
                    .putExtra("client_nom", c.nom)
                    .putExtra("client_tel", c.tel)
                    .putExtra("client_solde", c.solde))
                R.id.action_relever -> localiser(c)
                R.id.action_aide -> AideDialogue.ouvrir(this, "clients")
            }
            true
        }

        findViewById<View>(R.id.btn_appeler).setOnClickListener { client?.let(::appeler) }
        findViewById<View>(R.id.btn_aller).setOnClickListener { client?.let(::aller) }
        findViewById<View>(R.id.btn_vendre).setOnClickListener {
            client?.let { c -> startActivity(vente(c)) }
        }
        findViewById<View>(R.id.btn_commande).setOnClickListener {
            // Same intent as a plain sale, plus the "commande" flag.
            client?.let { c -> startActivity(vente(c).putExtra("commande", true)) }
        }
        findViewById<View>(R.id.btn_encaisser).setOnClickListener {
            client?.let { c ->
                startActivity(Intent(this, RecouvrementActivity::class.java)
                    .putExtra("client_id", c.id)
                    .putExtra("client_uuid", c.uuid))
            }
        }
        findViewById<View>(R.id.btn_reprendre).setOnClickListener {
            val c = client ?: return@setOnClickListener
            // Purchases are read again at tap time instead of reusing those from
            // afficherHabitudes.
            val achats = base.achatsClient(c)
            // The button shows whenever any purchase exists, but there may still be no last order
            // to resume; the user then gets a message and stays here.
            if (Distribution.derniereCommande(achats).isEmpty()) {
                Toast.makeText(this, R.string.reprise_vide, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            startActivity(vente(c).putExtra("reprendre", true))
        }
    }

    override fun onResume() {
        super.onResume()
        recharger()
    }

    override fun onDestroy() {
        super.onDestroy()
        base.close()
    }

    /** Charge le client (par id d'abord, sinon par uuid), puis recompose toute la fiche. Sort si le client a disparu. */
    private fun recharger() {
        // A missing extra gives 0, and only ids above 1 are matched, so ids 0 and 1 fall through
        // to the uuid lookup. For example, id 1 with uuid "abc" matches only by uuid.
        val id = intent.getIntExtra(EXTRA_ID, 0)
        val uuid = intent.getStringExtra(EXTRA_UUID).orEmpty()
        val tous = base.clients()
        // All clients are loaded and scanned in memory, id first, then uuid.
        val c = tous.firstOrNull { id > 1 && it.id == id }
            ?: tous.firstOrNull { uuid.isNotEmpty() && it.uuid == uuid }
        // No match by either key, for instance after a deletion, closes the page.
        if (c == null) {
            finish()
            return
        }
        client = c
        afficher(c)
    }

    private fun afficher(c: Client) {
        toolbar.title = c.nom
        toolbar.subtitle = listOf(c.adresse, c.tel)
            .filter { it.isNotBlank() }.joinToString(" · ")

        // Le solde, jamais affiché négatif ; en rouge s'il reste quelque chose à recevoir.
        val solde = c.soldeActuel
        // A negative balance of -12.5 is displayed as 0. Red needs more than 0.005, so 0.004 stays
        // in the normal color.
        findViewById<TextView>(R.id.fiche_solde).apply {
            text = "${Format.argent(solde.coerceAtLeast(0.0))} ${reglages.monnaie}"
            setTextColor(
                if (solde > 0.005) ContextCompat.getColor(this@FicheClientActivity, R.color.rouge)
                else MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnSurface))
        }

        // The stored value is scaled by 1000 before Format.date; zero or below shows the
        // never-visited text.
        val dernier = base.dernierPassage(c)
        findViewById<TextView>(R.id.fiche_passage).text =
            if (dernier > 0) Format.date(dernier * 1000) else getString(R.string.fiche_jamais)

        // Le crédit : l'échéance et le plafond, chacun signalé s'il est dépassé.
        val aujourdhui = LocalDate.now()
        // A null date adds no due-date text.
        val echeance = Credit.date(c.echeance)
        val mots = buildList {
            if (echeance != null) {
                // The flag only picks which template is used; both show the same date.
                val depassee = Credit.echue(solde, echeance, aujourdhui)
                add(getString(if (depassee) R.string.credit_echeance_depassee else R.string.credit_echeance_client,
                    Credit.texteDate(echeance)))
            }
            // A ceiling of zero or less counts as none, and nothing is added for it.
            if (c.plafond > 0) {
                val depasse = Credit.auDessusDuPlafond(solde, c.plafond)
                val modele = if (depasse) R.string.credit_plafond_depasse else R.string.credit_plafond_client
                add(getString(modele, Format.argent(c.plafond), reglages.monnaie))
            }
        }
        findViewById<TextView>(R.id.fiche_credit).apply {
            // The line is hidden when neither a due date nor a ceiling applies.
            visibility = if (mots.isEmpty()) View.GONE else View.VISIBLE
            text = mots.joinToString("  ·  ")
            // En rouge quand le crédit du client est en retard.
            setTextColor(
                if (Credit.enRetard(solde, c.plafond, echeance, aujourdhui))
                    ContextCompat.getColor(this@FicheClientActivity, R.color.rouge)
                else
                    MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnSurfaceVariant))
        }

        // Le numéro fiscal et statistique, seulement ce qui est renseigné.
        val fiscal = listOf("RC" to c.rc, "NIF" to c.nif, "AI" to c.ai, "NIS" to c.nis)
            .filter { it.second.isNotBlank() }
        // The line is hidden when all four are blank. With only NIF set to "123", it reads "NIF
        // 123".
        findViewById<TextView>(R.id.fiche_fiscal).apply {
            visibility = if (fiscal.isEmpty()) View.GONE else View.VISIBLE
            text = fiscal.joinToString("  ·  ") { (libelle, valeur) -> "$libelle $valeur" }
        }

        // Encaisser n'a de sens que s'il y a quelque chose à recevoir.
        findViewById<Button>(R.id.btn_encaisser).apply {
            // Uses the same 0.005 threshold as the red balance, so the button appears exactly when
            // the balance is red. Its label shows the raw balance.
            visibility = if (solde > 0.005) View.VISIBLE else View.GONE
            text = getString(R.string.fiche_encaisser, Format.argent(solde), reglages.monnaie)
        }

        afficherLivraisons(c)
        afficherHabitudes(c)
    }

    /** Les livraisons du client ; chaque ligne la rouvre dans l'écran de vente. */
    private fun afficherLivraisons(c: Client) {
        // A delivery belongs to the client if its id matches and is above 1, or if its non-empty
        // uuid matches; either match is enough.
        val livraisons = base.livraisons().filter {
            (it.idClient > 1 && it.idClient == c.id) ||
                (it.uuidClient.isNotEmpty() && it.uuidClient == c.uuid)
        }
        findViewById<View>(R.id.bloc_livraisons).visibility =
            if (livraisons.isEmpty()) View.GONE else View.VISIBLE

        val monnaie = reglages.monnaie
        val liste = findViewById<LinearLayout>(R.id.liste_livraisons)
        // The page is rebuilt on every resume, so old rows are cleared first to avoid duplicates.
        liste.removeAllViews()
        for (livraison in livraisons) {
            val ligne = layoutInflater.inflate(R.layout.client_item, liste, false)
            ligne.findViewById<TextView>(R.id.titre).text =
                "${getString(R.string.livraison_numero, livraison.numero)} · ${Format.argent(livraison.total)} $monnaie"
            // The item count, the delivery date and the remark are joined, and blank parts are
            // dropped.
            ligne.findViewById<TextView>(R.id.detail).text = listOf(
                Pluriels.articles(this, livraison.lignes.size),
                if (livraison.livraison.isNotBlank())
                    getString(R.string.livraison_pour, Commandes.texteDate(livraison.livraison)) else "",
                livraison.remarque,
            ).filter { it.isNotBlank() }.joinToString("  ·  ")
            ligne.setOnClickListener {
                // Only the delivery uuid is passed; the sale screen gets no client extras here.
                startActivity(Intent(this, VenteActivity::class.java)
                    .putExtra("livraison", livraison.uuid))
            }
            liste.addView(ligne)
        }
    }

    /**
     * Les habitudes d'achat : pour chaque produit, le nombre d'achats, la quantité moyenne et la
     * dernière quantité prise.
     */
    private fun afficherHabitudes(c: Client) {
        val achats = base.achatsClient(c)
        val habitudes = Distribution.habitudes(achats)

        val liste = findViewById<LinearLayout>(R.id.liste_habitudes)
        // Cleared for the same reason as the deliveries list, since each resume rebuilds it.
        liste.removeAllViews()
        for (h in habitudes) {
            val ligne = layoutInflater.inflate(R.layout.client_item, liste, false)
            // An unknown product passes a colissage of 0.0.
            val colissage = base.produitParId(h.idProduit)?.colissage ?: 0.0
            ligne.findViewById<TextView>(R.id.titre).text = h.designation
            ligne.findViewById<TextView>(R.id.detail).text = getString(R.string.fiche_habitude_detail,
                h.fois,
                quantite(h.quantiteMoyenne, colissage),
                quantite(h.derniereQuantite, colissage))
            liste.addView(ligne)
        }

        // The empty message depends on habits, while the resume button depends on raw purchases.
        findViewById<View>(R.id.aucun_achat).visibility =
            if (habitudes.isEmpty()) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btn_reprendre).visibility =
            if (achats.isEmpty()) View.GONE else View.VISIBLE
    }

    /** La quantité, suivie de son équivalent en cartons quand il y en a au moins un. */
    private fun quantite(q: Double, colissage: Double): String {
        // Returns the plain quantity when colis gives null or zero cartons. Otherwise the carton
        // text is appended in parentheses.
        val c = Distribution.colis(q, colissage)?.takeIf { it.cartons > 0 } ?: return Format.qte(q)
        return Format.qte(q) + " (" + texteColis(this, c) + ")"
    }

    /**
     * Sale intent shared by the sell, order and resume buttons; its extra keys are the same
     * strings as EXTRA_ID and EXTRA_UUID.
     */
    private fun vente(c: Client): Intent =
        Intent(this, VenteActivity::class.java)
            .putExtra("client_id", c.id)
            .putExtra("client_uuid", c.uuid)

    /** Lance l'application téléphone avec le numéro, sans passer l'appel. */
    private fun appeler(c: Client) {
        // A blank number shows a message instead of opening the dialer.
        if (c.tel.isBlank()) {
            Toast.makeText(this, R.string.fiche_sans_tel, Toast.LENGTH_LONG).show()
            return
        }
        // Any exception from startActivity is swallowed, for example when no app handles
        // ACTION_DIAL.
        runCatching {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${c.tel.trim()}")))
        }
    }

    private fun aller(c: Client) {
        // A located client goes straight to the route; otherwise a dialog offers to record the
        // position.
        if (c.localise) {
            Itineraires.allerChez(this, c)
            return
        }
        // Client pas encore localisé : on propose de relever sa position ici même.
        MaterialAlertDialogBuilder(this)
            .setTitle(c.nom)
            .setMessage(R.string.fiche_sans_porte)
            .setPositiveButton(R.string.fiche_relever) { _, _ -> localiser(c) }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    private fun localiser(c: Client) {
        // An existing position is never overwritten from here.
        if (c.localise) {
            Toast.makeText(this, getString(R.string.client_deja_localise, c.nom), Toast.LENGTH_LONG).show()
            return
        }
        // Without permission, it only asks and returns, so the user must tap again after granting.
        if (!Position.autorisee(this)) {
            Position.demander(this)
            return
        }
        Toast.makeText(this, R.string.position_en_cours, Toast.LENGTH_SHORT).show()
        // The callback runs later and saves the position only when it is known.
        Position.fraiche(this) { p ->
            if (!p.connue) {
                Toast.makeText(this, R.string.position_introuvable, Toast.LENGTH_LONG).show()
                return@fraiche
            }
            base.localiserClient(c, p)
            Toast.makeText(this, getString(R.string.client_localise, c.nom), Toast.LENGTH_LONG).show()
            // c is the object from before the save, so the page is reloaded to pick up the new
            // state. This is skipped if the activity is already closing.
            if (!isFinishing) recharger()
        }
    }

    companion object {
        const val EXTRA_ID = "client_id"
        const val EXTRA_UUID = "client_uuid"

        /**
         * Entry point for other screens; both keys are sent so recharger can fall back to the
         * uuid.
         */
        fun ouvrir(c: Context, client: Client) {
            c.startActivity(Intent(c, FicheClientActivity::class.java)
                .putExtra(EXTRA_ID, client.id)
                .putExtra(EXTRA_UUID, client.uuid))
        }

        /** Les cartons, avec les unités restantes s'il y en a. */
        fun texteColis(c: Context, colis: Distribution.Colis): String =
            if (colis.unites > 0) c.getString(R.string.colis_cartons_unites, colis.cartons, Format.qte(colis.unites))
            else c.getString(R.string.colis_cartons, colis.cartons)
    }
}
