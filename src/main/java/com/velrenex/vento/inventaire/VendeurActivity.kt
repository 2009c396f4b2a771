/*
 * Home dashboard for a field salesperson, shown only while the device is paired and the profile
 * can sell; otherwise onResume sends the user to pairing or to the shop home. Each resume redraws
 * the dashboard from the local base: the day's takings, tile badges for orders, deliveries, route
 * stops and receivables, and the pending-upload line. It then asks for a sync, which may be
 * skipped. Network work (sync, update check, APK download) runs on one single-thread executor, and
 * every result comes back through a main-looper handler that drops it once the activity is
 * finishing or destroyed. The screen also starts and stops the route service after checking the
 * relay, permissions and GPS, and it offers returns, printing, client lookup and app updates.
 */
package com.velrenex.vento.inventaire

import android.Manifest
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator

import java.time.LocalDate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Accueil du commercial terrain : ventes du jour, tuiles de suivi, tournée
 * et synchronisation avec le magasin.
 */
class VendeurActivity : AppCompatActivity() {

    /**
     * Local store. rafraichir reads it on the main thread and SynchroVentes uses it on the fond
     * thread. Its close is queued on fond in onDestroy, so it closes only after the jobs queued
     * before it.
     */
    private lateinit var base: BaseLocale
    /**
     * Settings read on both threads. synchroniser writes derniereSynchro from the fond thread, in
     * seconds, and chercherMiseAJour writes dernierEssaiMaj there, in milliseconds.
     */
    private lateinit var reglages: Reglages

    private lateinit var toolbar: MaterialToolbar
    private lateinit var texteCa: TextView
    private lateinit var texteResume: TextView
    private lateinit var texteAttente: TextView
    private lateinit var texteReseau: TextView
    private lateinit var boutonSynchro: Button
    private lateinit var texteObjectif: TextView
    private lateinit var progressionObjectif: LinearProgressIndicator
    private lateinit var navigation: BottomNavigationView
    private lateinit var boutonTournee: Button
    private lateinit var bandeauTransferts: View
    private lateinit var texteTransferts: TextView

    /**
     * Every background result reaches the views through this main-looper handler, never directly
     * from fond.
     */
    private val principal = Handler(Looper.getMainLooper())
    /**
     * Single worker thread: a sync, an update check and an APK download run one after another in
     * submission order and never at the same time.
     */
    private val fond: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Read and written only on the main thread. It is set before the sync job is queued and
     * cleared in the posted result, so repeated taps or resumes cannot queue a second sync.
     */
    private var synchroEnCours = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vendeur)
        base = BaseLocale(this)
        reglages = Reglages(this)

        toolbar = findViewById(R.id.toolbar)
        texteCa = findViewById(R.id.texte_ca)
        texteResume = findViewById(R.id.texte_resume)
        texteAttente = findViewById(R.id.texte_attente)
        texteReseau = findViewById(R.id.texte_reseau)
        boutonSynchro = findViewById(R.id.btn_synchroniser)
        texteObjectif = findViewById(R.id.texte_objectif)
        progressionObjectif = findViewById(R.id.progression_objectif)

        findViewById<View>(R.id.btn_vente).setOnClickListener {
            startActivity(Intent(this, VenteActivity::class.java))
        }

        bandeauTransferts = findViewById(R.id.bandeau_transferts)
        texteTransferts = findViewById(R.id.texte_transferts)
        bandeauTransferts
            .setOnClickListener { startActivity(Intent(this, TransfertsActivity::class.java)) }

        // tuile returns the tile root. The four tiles with counters are kept in fields so that
        // rafraichir can update their badge and subtitle on every resume.
        tuileCommandes = tuile(R.id.tuile_commandes, R.drawable.ic_liste, R.string.tuile_commandes) {
            startActivity(Intent(this, CommandesActivity::class.java))
        }
        tuileLivrer = tuile(R.id.tuile_livrer, R.drawable.ic_livraison, R.string.tuile_livrer) {
            startActivity(Intent(this, LivraisonsActivity::class.java))
        }
        tuileVisites = tuile(R.id.tuile_visites, R.drawable.ic_tournee, R.string.tuile_tournee) {
            startActivity(Intent(this, VisitesActivity::class.java))
        }
        tuileEncaisser = tuile(R.id.tuile_encaisser, R.drawable.ic_journee, R.string.tuile_encaisser) {
            startActivity(Intent(this, RecouvrementActivity::class.java))
        }
        // The day and returns tiles get a fixed subtitle once here, and rafraichir never changes
        // them.
        tuile(R.id.tuile_journee, R.drawable.ic_tableau_bord, R.string.journee) {
            startActivity(Intent(this, JourneeActivity::class.java))
        }.findViewById<TextView>(R.id.tuile_sous_titre).setText(R.string.tuile_journee_sous)
        tuile(R.id.tuile_retours, R.drawable.ic_retour_magasin, R.string.tuile_retours) {
            choisirRetour()
        }.findViewById<TextView>(R.id.tuile_sous_titre).setText(R.string.tuile_retours_sous)
        boutonSynchro.setOnClickListener { synchroniser(manuel = true) }

        boutonTournee = findViewById(R.id.btn_tournee)
        boutonTournee.setOnClickListener { basculerTournee() }

        navigation = findViewById(R.id.navigation)
        // The listener returns true only for the home item. Clients, Stock and Plus therefore open
        // their page or sheet without the bar marking them as selected.
        navigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_clients -> startActivity(Intent(this, ClientsActivity::class.java))
                R.id.nav_stock -> startActivity(Intent(this, StockActivity::class.java))
                R.id.nav_plus -> plus()
                // L'onglet Accueil est la page courante : on demeure sur place.
                R.id.nav_accueil -> {}
            }
            item.itemId == R.id.nav_accueil
        }
        // Every toolbar item is consumed. Ids that menuChoisi does not list do nothing.
        toolbar.setOnMenuItemClickListener {
            menuChoisi(it.itemId)
            true
        }

        // The silent check (manuel = false) runs at creation only, and only when the settings ask
        // for it.
        if (reglages.majAVerifier) chercherMiseAJour()
    }

    /**
     * The two redirects come first and each calls finish then returns, so rafraichir and the sync
     * never run for an unpaired device or a non-selling profile. Pairing is checked before the
     * profile.
     */
    override fun onResume() {
        super.onResume()
        // Poste non jumelé : retour à l'enrôlement.
        if (!reglages.jumele) {
            startActivity(Intent(this, JumelageActivity::class.java))
            finish(); return
        }
        // Profil sans vente : retour à l'accueil du magasin.
        if (!reglages.vendeur) {
            startActivity(Intent(this, AccueilActivity::class.java))
            finish(); return
        }
        // Les ventes perdues par un nouveau jumelage sont signalées.
        NouveauJumelage.nettoyer(base, reglages).perdues.takeIf { it > 0 }?.let {
            Toast.makeText(this, getString(R.string.jumelage_ventes_effacees, it), Toast.LENGTH_LONG).show()
        }
        // Local figures are drawn first. The automatic sync that follows may return at once under
        // the ten-minute rule, leaving these figures as they are.
        rafraichir()
        synchroniser(manuel = false)
        // L'appli a pu être tuée depuis la dernière fois : une tournée active
        // est relancée.
        if (Tournee.active(this) && Position.autorisee(this)) {
            // Anything thrown while restarting the service is caught, so onResume still completes.
            try { TourneeService.commencer(this) } catch (t: Throwable) { }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The running and queued jobs end before the base is closed on the same thread. Results
        // posted later are dropped by the isFinishing/isDestroyed checks.
        fond.execute { base.close() }
        // shutdown does not block the main thread. Queued jobs, the close included, still run, but
        // the executor takes no new work after this.
        fond.shutdown()
    }

    /**
     * Rebuilds every figure from the base on the main thread. It runs at resume, after each sync
     * result, after a client return and after a device rename, so each value is recomputed here
     * and not updated step by step.
     */
    private fun rafraichir() {
        rafraichirTournee()
        navigation.menu.findItem(R.id.nav_accueil)?.isChecked = true

        // Example: with an empty shop name, a blank vendor and device "P1", the list becomes just
        // "P1" with no separator, because blank entries are filtered out before the join.
        val profil = reglages.profil
        toolbar.subtitle = listOf(
            reglages.magasin,
            profil.vendeur.ifBlank { reglages.appareil }
        ).filter { it.isNotBlank() }.joinToString(" · ")

        val jour = base.resumeJour()
        texteCa.text = "${Format.argent(jour.total)} ${reglages.monnaie}"
        texteResume.text = getString(R.string.accueil_ventes_n, Pluriels.tickets(this, jour.tickets))

        val attente = base.enAttenteDuPoste()
        // A positive pending count wins over the last-sync date. derniereSynchro is kept in
        // seconds, hence the ×1000 for Format.date, and 0 means no sync has ever been recorded.
        texteAttente.text = when {
            attente > 0 -> getString(R.string.vendeur_en_attente, attente)
            reglages.derniereSynchro > 0 -> getString(
                R.string.vendeur_synchro_le, Format.date(reglages.derniereSynchro * 1000)
            )
            else -> getString(R.string.vendeur_jamais_synchro)
        }

        val transferts = base.transfertsEnAttente().size
        // The banner shows only when at least one transfer is pending. Its text is set either way.
        bandeauTransferts.isVisible = transferts > 0
        texteTransferts.text = getString(R.string.accueil_transferts_n, transferts)

        // The client list is read once and reused for the route stops and for receivables.
        val lesClients = base.clients()
        val enCours = base.commandes().count { Commandes.enCours(it.statut) }
        remplirTuile(
            tuileCommandes, enCours,
            if (enCours > 0) getString(R.string.tuile_commandes_n, enCours)
            else getString(R.string.tuile_commandes_vide)
        )

        val aLivrer = base.livraisons()
        remplirTuile(
            tuileLivrer, aLivrer.size,
            if (aLivrer.isEmpty()) getString(R.string.tuile_livrer_vide)
            else getString(R.string.tuile_livrer_n, aLivrer.size)
        )

        // Today's stops are the clients assigned to the current weekday, matched against today's
        // sales and visits. The badge counts only the steps still flagged aVisiter.
        val etapes = TourneeJour.etapes(
            TourneeJour.duJour(lesClients, TourneeJour.jourSemaine()),
            base.ventesDuJour(),
            base.visitesDuJour()
        )
        val aVisiter = etapes.count { it.aVisiter }
        remplirTuile(
            tuileVisites, aVisiter,
            if (aVisiter > 0) getString(R.string.tuile_tournee_n, aVisiter)
            else getString(R.string.tuile_tournee_vide)
        )

        // One date is taken so that the list of receivables and the overdue test agree on the same
        // day. Example: 3 clients to collect with 1 overdue gives badge 1 and a subtitle counting
        // 3, plus the sum of their soldeActuel.
        val aujourdhui = LocalDate.now()
        val aEncaisser = Creances.aEncaisser(lesClients, aujourdhui)
        val enRetard = aEncaisser.count { Creances.enRetard(it, aujourdhui) }
        remplirTuile(
            tuileEncaisser, enRetard,
            if (aEncaisser.isEmpty()) getString(R.string.tuile_encaisser_vide)
            else getString(
                R.string.tuile_encaisser_n, aEncaisser.size,
                Format.argent(aEncaisser.sumOf { it.soldeActuel }), reglages.monnaie
            )
        )

        // The text shows whenever an objective exists. The bar also needs a target above 0.005.
        // Progress is clamped and then truncated: 123.7 becomes 100, 42.9 becomes 42, and a
        // negative value becomes 0.
        val objectif = reglages.objectif
        texteObjectif.isVisible = objectif != null
        progressionObjectif.isVisible = objectif != null && objectif.objectif > 0.005
        if (objectif != null) {
            texteObjectif.text = objectif.texte(this, reglages.monnaie)
            progressionObjectif.setProgressCompat(
                objectif.pourcent.coerceIn(0.0, 100.0).toInt(), false
            )
        }

        // Sans catalogue il n'y a rien à vendre : le dire tout de suite.
        if (base.nbProduits() == 0) {
            // This replaces whatever sync status the line held. With at least one product, the
            // line keeps its last text.
            texteReseau.text = getString(R.string.catalogue_vide)
        }
    }

    private fun retourClient() {
        // The callback runs after the form has saved the return. The toast, the refresh and the
        // optional print all follow that save.
        RetourClientChoix.afficher(this, base, reglages) { bon, lignes, imprimer ->
            toast(getString(R.string.retour_client_enregistre,
                Format.argent(bon.total), reglages.monnaie))
            rafraichir()
            // La décision prise dans le formulaire, pas de nouveau dialogue
            // ici : l'utilisateur a déjà dit oui.
            if (imprimer)
                ImpressionRetour.imprimer(this, base, reglages, bon, lignes)
        }
    }

    /** Retour au dépôt : il s'enregistre dans l'écran de vente. */
    private fun retourDepot() {
        // The "retour" extra tells VenteActivity to open in depot-return mode.
        startActivity(Intent(this, VenteActivity::class.java).putExtra("retour", true))
    }

    /** Chaque tuile porte son icône, son intitulé et son action. */
    private fun tuile(id: Int, icone: Int, titre: Int, action: () -> Unit): View {
        // The id must point to a tile layout that holds tuile_icone and tuile_titre, and also
        // tuile_badge and tuile_sous_titre, which remplirTuile and onCreate look up.
        val v = findViewById<View>(id)
        v.findViewById<ImageView>(R.id.tuile_icone).setImageResource(icone)
        v.findViewById<TextView>(R.id.tuile_titre).setText(titre)
        v.setOnClickListener { action() }
        return v
    }

    /** Un compteur qui attire l'œil seulement s'il y a quelque chose à faire. */
    private fun remplirTuile(v: View, compte: Int, sousTitre: String) {
        v.findViewById<TextView>(R.id.tuile_badge).apply {
            isVisible = compte > 0
            // The badge is hidden for a count of 0 or less. Example: 7 shows "7", and 150 shows
            // "99+".
            text = if (compte > 99) "99+" else compte.toString()
        }
        v.findViewById<TextView>(R.id.tuile_sous_titre).text = sousTitre
    }

    /** Propose un retour client ou un retour au dépôt. */
    private fun choisirRetour() {
        // The handler maps index 0 to a client return and any other index to a depot return, so
        // the order of the two entries must stay as it is.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.tuile_retours)
            .setItems(
                arrayOf<CharSequence>(
                    getString(R.string.plus_retour_client),
                    getString(R.string.plus_retour_depot)
                )
            ) { _, w -> if (w == 0) retourClient() else retourDepot() }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    /**
     * These are assigned in onCreate before onResume first calls rafraichir, which reads them.
     */
    private lateinit var tuileCommandes: View
    private lateinit var tuileLivrer: View
    private lateinit var tuileVisites: View
    private lateinit var tuileEncaisser: View

    /**
     * The "Plus" sheet is built in code, one inflated row per action. Its content is fixed when it
     * opens.
     */
    private fun plus() {
        val dialogue = BottomSheetDialog(this)
        val contenu = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Density-independent padding: with density 2.0, the margin is 16 px at the top and 48
            // px at the bottom.
            val marge = (8 * resources.displayMetrics.density).toInt()
            setPadding(0, marge, 0, marge * 3)
        }
        fun ligne(icone: Int, texte: String, suite: () -> Unit) {
            // Inflating with contenu as parent but attachToRoot false applies the layout params.
            // addView then attaches the row.
            val v = layoutInflater.inflate(R.layout.ligne_menu, contenu, false) as TextView
            v.text = texte
            v.setCompoundDrawablesRelativeWithIntrinsicBounds(icone, 0, 0, 0)
            // Fermer le volet avant d'ouvrir la page.
            v.setOnClickListener {
                dialogue.dismiss()
                suite()
            }
            contenu.addView(v)
        }

        // The pending-transfer count is read once when the sheet opens and does not change while
        // it is shown.
        val encours = base.transfertsEnAttente().size
        ligne(R.drawable.ic_transfert,
            if (encours > 0) getString(R.string.transferts_n, encours) else getString(R.string.transferts)
        ) { startActivity(Intent(this, TransfertsActivity::class.java)) }
        ligne(R.drawable.ic_tableau_bord, getString(R.string.journee))
            { startActivity(Intent(this, JourneeActivity::class.java)) }
        ligne(R.drawable.ic_retour_magasin, getString(R.string.plus_retour_client)) { retourClient() }
        ligne(R.drawable.ic_retour_magasin, getString(R.string.plus_retour_depot)) { retourDepot() }
        // Passerelle vers le mode magasin quand le profil a le module inventaire.
        if (reglages.profil.module("inventaire"))
            ligne(R.drawable.ic_inventaire, getString(R.string.inventaire)) {
                // The "magasin" extra asks the shop home to open in shop mode, not to send the
                // user back to this screen.
                startActivity(Intent(this, AccueilActivity::class.java).putExtra("magasin", true))
            }
        ligne(R.drawable.ic_client, getString(R.string.situation_client_menu)) { situationClient() }
        ligne(R.drawable.ic_imprimante, getString(R.string.imprimante_menu))
            { ImprimanteDialogue.afficher(this, reglages) }
        ligne(R.drawable.ic_synchro, getString(R.string.synchroniser)) { synchroniser(manuel = true) }
        ligne(R.drawable.ic_menu, getString(R.string.aide_menu)) { AideDialogue.ouvrir(this, "vendeur") }

        dialogue.setContentView(contenu)
        // Revenir à l'onglet Accueil quand le volet disparaît, quelle que soit
        // la manière : sinon l'onglet « Plus » resterait actif.
        dialogue.setOnDismissListener {
            navigation.menu.findItem(R.id.nav_accueil)?.isChecked = true
        }
        dialogue.show()
    }

    /** Déclenche la synchronisation en arrière-plan : le réseau n'a pas sa place ici. */
    private fun synchroniser(manuel: Boolean) {
        // A sync already running makes every further call return, manual ones included.
        if (synchroEnCours) return
        val attente = base.enAttenteDuPoste()
        // Sans rien à remonter, une synchronisation automatique est sautée si
        // la dernière date de moins de dix minutes ; le manuel passe toujours.
        if (!manuel && attente == 0) {
            // Times in seconds. Example: a last sync 300 s ago returns here, while 600 s or more
            // goes on. This check applies only when nothing is waiting to upload.
            val intervalle = System.currentTimeMillis() / 1000 - reglages.derniereSynchro
            if (intervalle < 10 * 60) return
        }
        // The flag, the button and the status line are set before queueing, so they reflect the
        // job from the moment it is scheduled.
        synchroEnCours = true
        boutonSynchro.isEnabled = false
        texteReseau.text = getString(R.string.synchro_en_cours)

        fond.execute {
            // Runs on the fond thread. bilan is changed here before being posted, and the main
            // thread only reads it afterwards.
            val bilan = SynchroVentes.synchroniser(base, reglages)
            // La date ne bouge que sur un contact qui a réellement abouti.
            if (bilan.canal != SynchroVentes.Canal.AUCUN && bilan.messages.isEmpty()) {
                reglages.derniereSynchro = System.currentTimeMillis() / 1000
            }
            // Un jumelage ne se défait que sur une révocation confirmée.
            if (bilan.rejumelage && !Revocation.confirmee(reglages)) {
                // The unpairing request is dropped and turned into a "device unavailable" message,
                // which the main-thread block then offers through the help prompt.
                bilan.rejumelage = false
                bilan.messages.add(getString(R.string.poste_indisponible))
            }

            principal.post {
                // The flag is cleared before the lifecycle check, so it is reset even when the
                // result is dropped.
                synchroEnCours = false
                // Si l'activité a disparu entre-temps, on ne touche plus à ses vues.
                if (isFinishing || isDestroyed) return@post
                boutonSynchro.isEnabled = true

                // Le magasin ne reconnaît plus le poste : retour à l'enrôlement.
                if (bilan.rejumelage) {
                    toast(getString(R.string.rejumelage))
                    // Pairing is forgotten before JumelageActivity starts, and finish follows, so
                    // this dashboard does not remain behind it.
                    reglages.oublierJumelage()
                    startActivity(Intent(this, JumelageActivity::class.java))
                    finish()
                    return@post
                }

                // Un profil sans vente ne voit plus ce tableau de bord : on
                // retourne à l'accueil.
                if (!reglages.vendeur) {
                    toast(getString(R.string.profil_change))
                    startActivity(Intent(this, AccueilActivity::class.java))
                    finish(); return@post
                }

                if (bilan.profilChange) toast(getString(R.string.profil_change))
                // Le premier message d'échec propose l'aide.
                bilan.messages.firstOrNull()?.let { AideDialogue.proposer(this, it, "vendeur") }

                // With no channel, the text depends on the relay: a valid relay means the network
                // was unreachable, and otherwise the device is treated as away from the shop.
                texteReseau.text = when (bilan.canal) {
                    SynchroVentes.Canal.RELAIS -> getString(R.string.synchro_relais)
                    SynchroVentes.Canal.WIFI -> getString(R.string.synchro_wifi)
                    SynchroVentes.Canal.AUCUN ->
                        if (reglages.relais.valide) getString(R.string.synchro_aucun_reseau)
                        else getString(R.string.synchro_hors_magasin)
                }
                // Order matters. For AUCUN, resumeBilan returns texteReseau as it stands after
                // rafraichir, which may have put the empty-catalogue text in place of the channel
                // text.
                rafraichir()
                // Le bilan s'affiche pour une synchronisation manuelle ou quand
                // il y a eu du nouveau.
                if (manuel || bilan.quelqueChose) toast(resumeBilan(bilan))
            }
        }
    }

    private fun resumeBilan(b: SynchroVentes.Bilan): String {
        // With no channel there are no counters, so the status line itself is the summary.
        if (b.canal == SynchroVentes.Canal.AUCUN) return texteReseau.text.toString()
        // Only non-zero counters are listed. produits is left out only when it is negative, so 0
        // reports a catalogue received with no products. Example: versees 2, refusees 1, produits
        // −1 and no messages gives two parts joined by " · ". An empty list gives synchro_rien.
        val elements = buildList {
            if (b.versees > 0) add(getString(R.string.bilan_versees, b.versees))
            if (b.deposees > 0) add(getString(R.string.bilan_deposees, b.deposees))
            if (b.refusees > 0) add(getString(R.string.bilan_refusees, b.refusees))
            if (b.clients > 0) add(getString(R.string.bilan_clients, b.clients))
            if (b.retours > 0) add(getString(R.string.bilan_retours, b.retours))
            if (b.retoursClients > 0) add(getString(R.string.bilan_retours_clients, b.retoursClients))
            if (b.transfertsNouveaux > 0) add(getString(R.string.bilan_transferts, b.transfertsNouveaux))
            if (b.produits >= 0) add(getString(R.string.catalogue_recu, b.produits))
            b.messages.firstOrNull()?.let { add(it) }
        }
        return if (elements.isEmpty()) getString(R.string.synchro_rien) else elements.joinToString(" · ")
    }

    private fun menuChoisi(id: Int) {
        when (id) {
            // The scan contract takes no input, so Unit is passed. The result arrives in the
            // scanClient callback.
            R.id.action_scanner_client -> scanClient.launch(Unit)
            R.id.action_synchroniser -> synchroniser(manuel = true)
            R.id.action_situation -> situationClient()
            R.id.action_imprimante -> ImprimanteDialogue.afficher(this, reglages)
            R.id.action_appareil -> nomAppareil()
            R.id.action_langue -> Langue.choisir(this)
            R.id.action_rejumeler -> startActivity(Intent(this, JumelageActivity::class.java))
            R.id.action_maj -> chercherMiseAJour(manuel = true)
            R.id.action_a_propos -> aPropos()
            R.id.action_aide -> AideDialogue.ouvrir(this, "vendeur")
        }
    }

    /**
     * Cherche une version plus récente ; en silence, sauf demande explicite.
     */
    private fun chercherMiseAJour(manuel: Boolean = false) {
        if (manuel) toast(getString(R.string.maj_recherche))
        fond.execute {
            val manifeste = MiseAJour.verifier()
            // Recorded right after the check, whatever its outcome.
            reglages.dernierEssaiMaj = System.currentTimeMillis()
            principal.post {
                if (isFinishing || isDestroyed) return@post
                // The branches are tried in order. An unreachable server or an up-to-date app is
                // reported only on a manual check. A version that majProposable rejects is hidden
                // only on automatic checks, so a manual check still offers it.
                when {
                    manifeste == null -> if (manuel) toast(getString(R.string.maj_serveur_injoignable))
                    !manifeste.plusRecente -> if (manuel) toast(getString(R.string.maj_a_jour, "3.35"))
                    !manuel && !reglages.majProposable(manifeste.code) -> {}
                    else -> {
                        // Bytes to whole MiB, truncated. Example: 15,728,640 gives 15, 1,000,000
                        // gives 0, and a size of 0 or less shows 0.
                        val mo = if (manifeste.taille > 0) manifeste.taille / (1024 * 1024) else 0L
                        MaterialAlertDialogBuilder(this)
                            .setTitle(getString(R.string.maj_titre, manifeste.version))
                            .setMessage(
                                getString(R.string.maj_message, "3.35", manifeste.version, mo) +
                                    if (manifeste.notes.isBlank()) "" else "\n\n" + manifeste.notes
                            )
                            .setPositiveButton(R.string.maj_installer) { _, _ -> installer(manifeste) }
                            .setNegativeButton(R.string.reappro_plus_tard) { _, _ -> reglages.ignorerMaj(manifeste.code) }
                            .show()
                    }
                }
            }
        }
    }

    /** Télécharge puis installe la nouvelle version, après autorisation si besoin. */
    private fun installer(m: MiseAJour.Manifeste) {
        // Without install permission, the dialog only opens the system request and returns.
        // Nothing retries afterwards, so the download starts only on a later call.
        if (!MiseAJour.installationPermise(this)) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.maj_titre_autorisation)
                .setMessage(R.string.maj_autorisation)
                .setPositiveButton(R.string.ok) { _, _ -> MiseAJour.demanderInstallation(this) }
                .setNegativeButton(R.string.annuler, null)
                .show()
            return
        }
        // Not cancelable, so the dialog stays up until the job dismisses it.
        val dialogue = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.maj_titre_telechargement)
            .setMessage(getString(R.string.maj_progression, 0))
            .setCancelable(false)
            .create()
        dialogue.show()
        fond.execute {
            try {
                // Each progress value posts its own message update to the main thread.
                val fichier = MiseAJour.telechargerApk(this, m) { p ->
                    principal.post { dialogue.setMessage(getString(R.string.maj_progression, p)) }
                }
                // Both the dismissal and the installer launch are skipped if the activity is gone
                // by the time the file is ready.
                principal.post { if (!isFinishing && !isDestroyed) { dialogue.dismiss(); MiseAJour.installer(this, fichier) } }
            } catch (e: Exception) {
                principal.post {
                    if (isFinishing || isDestroyed) return@post
                    dialogue.dismiss()
                    // Sans message, on affiche un texte vide plutôt que « null ».
                    toast(getString(R.string.maj_echec, e.message ?: ""))
                }
            }
        }
    }

    /** Version de l'application et coordonnées de l'éditeur. */
    private fun aPropos() {
        // Inflated with no parent because the dialog supplies its own container.
        val vue = layoutInflater.inflate(R.layout.dialogue_a_propos, null)
        vue.findViewById<TextView>(R.id.a_propos_version).text =
            getString(R.string.a_propos_version, getString(R.string.app_name), "3.35")
        vue.findViewById<View>(R.id.a_propos_site).setOnClickListener {
            // Starting the link is wrapped so that a missing handler leaves the click without
            // effect.
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.editeur.example"))) }
            catch (t: Throwable) { }
        }
        vue.findViewById<View>(R.id.a_propos_telephone).setOnClickListener {
            // Same wrapping as the link: if no app can dial, the tap does nothing.
            try { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:0555000000"))) }
            catch (t: Throwable) { }
        }
        MaterialAlertDialogBuilder(this).setView(vue).setPositiveButton(R.string.ok, null).show()
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Two request codes are routed here: the printer's Bluetooth request and the route
        // request.
        if (requestCode == ImprimanteDialogue.DEMANDE_BLUETOOTH)
            ImprimanteDialogue.resultatAutorisation(this, reglages, grantResults)
        if (requestCode == DEMANDE_TOURNEE) {
            // The route starts according to Position.autorisee, not the raw grantResults, so a
            // partial grant that Position accepts is enough.
            if (Position.autorisee(this)) demarrerTournee()
            else toast(getString(R.string.tournee_position_refusee))
        }
    }

    // ─── Tournée ─────────────────────────────────────────────────────────────

    /** Le bouton reflète l'état de la tournée. */
    private fun rafraichirTournee() {
        boutonTournee.text = if (Tournee.active(this)) {
            // debut is in seconds, hence the ×1000 for Format.heure.
            getString(R.string.tournee_terminer_depuis, Format.heure(Tournee.debut(this) * 1000))
        } else {
            getString(R.string.tournee_commencer)
        }
    }

    /**
     * The checks run in order: stop an active route after confirmation, then require a valid
     * relay, then show the one-time explanation, then ask for permissions and start.
     */
    private fun basculerTournee() {
        // Arrêt : après confirmation.
        if (Tournee.active(this)) {
            MaterialAlertDialogBuilder(this)
                .setMessage(R.string.tournee_confirmer_fin)
                .setPositiveButton(R.string.tournee_terminer) { _, _ ->
                    TourneeService.terminer(this)
                    toast(getString(R.string.tournee_terminee))
                    // The 800 ms delay gives the service time to stop before the button is
                    // relabelled, and the redraw is skipped if the activity is gone.
                    principal.postDelayed({ if (!isFinishing && !isDestroyed) rafraichirTournee() }, 800)
                }
                .setNegativeButton(R.string.annuler, null)
                .show()
            return
        }

        // Démarrage : sans relais, rien ne pourrait arriver au magasin.
        if (!reglages.relais.valide) {
            MaterialAlertDialogBuilder(this)
                .setMessage(R.string.tournee_sans_relais)
                .setPositiveButton(R.string.ok, null).show()
            return
        }

        // Avant la toute première autorisation, on explique.
        if (!Tournee.explicationVue(this)) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.tournee_explication_titre)
                .setMessage(R.string.tournee_explication)
                .setPositiveButton(R.string.tournee_commencer) { _, _ ->
                    Tournee.marquerExplicationVue(this)
                    // The explanation is marked as seen before the permission request, so it shows
                    // only once even if the user then refuses.
                    autoriserPuisDemarrer()
                }
                .setNegativeButton(R.string.annuler, null)
                .show()
            return
        }
        autoriserPuisDemarrer()
    }

    private fun autoriserPuisDemarrer() {
        // Keeps only the permissions not yet granted.
        val manquantes = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            // Sans le droit d'afficher, la tournée tourne muette : le vendeur ne
            // saurait pas qu'elle tourne.
            add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter {
            ContextCompat.checkSelfPermission(this, it) != android.content.pm.PackageManager.PERMISSION_GRANTED
        }

        // On demande si la position n'est pas autorisée ou si les
        // notifications restent à autoriser.
        if (manquantes.isNotEmpty() &&
            (!Position.autorisee(this) || manquantes.contains(Manifest.permission.POST_NOTIFICATIONS))
        ) {
            @Suppress("DEPRECATION")
            requestPermissions(manquantes.toTypedArray(), DEMANDE_TOURNEE)
            return
        }
        demarrerTournee()
    }

    private fun demarrerTournee() {
        // GPS éteint : aucune position n'arrive, on propose d'aller l'allumer.
        val gps = getSystemService(LOCATION_SERVICE) as? LocationManager
        if (gps != null && !gps.isLocationEnabled) {
            MaterialAlertDialogBuilder(this)
                .setMessage(R.string.tournee_gps_eteint)
                .setPositiveButton(R.string.tournee_activer) { _, _ ->
                    try {
                        // Opening the location settings is wrapped so that a missing settings
                        // screen leaves the tap without effect.
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    } catch (t: Throwable) { }
                }
                .setNegativeButton(R.string.annuler, null)
                .show()
            return
        }
        try {
            // Only Exception is caught here. Its message is shown when present, and the
            // refused-location text otherwise.
            TourneeService.commencer(this)
            toast(getString(R.string.tournee_commencee))
        } catch (e: Exception) {
            // Permission retirée entre-temps : on le dit plutôt que de promettre.
            toast(e.message ?: getString(R.string.tournee_position_refusee))
        }
        // Le temps que le service démarre, pour que le bouton ne dise pas
        // « commencer » une seconde de trop.
        principal.postDelayed({ if (!isFinishing && !isDestroyed) rafraichirTournee() }, 800)
    }

    /** Choisir un client, puis ouvrir sa situation. */
    private fun situationClient() {
        // The chosen client's id, name, phone and balance are passed as extras, so
        // SituationClientActivity opens with them.
        ClientChoixDialogue.afficher(this, base, reglages.monnaie, R.string.situation_client) { c ->
            startActivity(
                Intent(this, SituationClientActivity::class.java)
                    .putExtra("client_id", c.id)
                    .putExtra("client_nom", c.nom)
                    .putExtra("client_tel", c.tel)
                    .putExtra("client_solde", c.solde)
            )
        }
    }

    private fun nomAppareil() {
        val champ = EditText(this).apply {
            setText(reglages.appareil)
            setSingleLine()
            // 20 dp horizontal padding and half of that vertically, converted to pixels with the
            // screen density.
            val marge = (20 * resources.displayMetrics.density).toInt()
            setPadding(marge, marge / 2, marge, marge / 2)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.nom_appareil)
            .setView(champ)
            .setPositiveButton(R.string.enregistrer) { _, _ ->
                val nom = champ.text.toString().trim()
                // The name is trimmed, and an empty result leaves the previous name unchanged.
                // rafraichir then redraws the toolbar subtitle, which falls back to this name.
                if (nom.isNotEmpty()) { reglages.appareil = nom; rafraichir() }
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    /**
     * Registered as a property initializer, so it exists before the activity starts, which the
     * Activity Result API requires. A null id, or a code that clientParQr does not match, opens
     * nothing.
     */
    private val scanClient: ActivityResultLauncher<Unit> = registerForActivityResult(ScanClientActivity.Contrat()) { id ->
        if (id != null) base.clientParQr(id)?.let { FicheClientActivity.ouvrir(this, it) }
    }

    /**
     * All messages on this screen use the long duration.
     */
    private fun toast(texte: String) = Toast.makeText(this, texte, Toast.LENGTH_LONG).show()

    companion object {
        // The route's permission request code, kept apart from
        // ImprimanteDialogue.DEMANDE_BLUETOOTH in onRequestPermissionsResult.
        private const val DEMANDE_TOURNEE = 77
    }
}
