/*
 * Home screen of the app. In onResume it sends unpaired or seller-profile devices to another
 * screen; otherwise it shows the catalogue state, the stored sessions, the planned counts and the
 * network state. Slow work (update check, reachability, sending sessions, catalogue and APK
 * download) runs on the single worker `fond`, and results come back to the main thread through
 * `principal`, where each callback first checks isFinishing/isDestroyed. `rafraichir` is the
 * common redraw after any change to `base` or `reglages`. `verifierReseau` may start
 * `envoyer(false)`, and `envoiEnCours` lets only one send run at a time.
 */
package com.velrenex.vento.inventaire

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Accueil : actions de saisie, état du poste et liste des sessions. */
class AccueilActivity : AppCompatActivity() {
    private lateinit var base: BaseLocale
    private lateinit var reglages: Reglages
    private lateinit var adaptateur: SessionsAdapter
    private lateinit var toolbar: MaterialToolbar
    private lateinit var texteCatalogue: TextView
    private lateinit var texteReseau: TextView
    private lateinit var vide: TextView
    private lateinit var barreEnvoi: View
    private lateinit var boutonEnvoyer: Button
    /**
     * Last reachability result, written on the main thread by verifierReseau's posted callback.
     */
    private var enLigne = false
    /**
     * Set before a send is submitted and cleared in its posted callback, so a second tap or an
     * automatic send during a running one is dropped, not queued.
     */
    private var envoiEnCours = false
    /**
     * Views may only be touched on the main thread, so every result computed on `fond` is posted
     * through this handler.
     */
    private val principal = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so tasks run one after another in submission order; a send queued behind
     * a catalogue download waits for it to finish.
     */
    private val fond: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Manifest of a newer version, or null; it decides whether the banner is shown and what a
     * click on it proposes.
     */
    private var majDisponible: MiseAJour.Manifeste? = null
    private lateinit var carteMaj: View
    private lateinit var texteMaj: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The tablet layout is chosen from a boolean resource; afficherPrevus returns early when
        // bloc_prevus is not found in the inflated layout.
        setContentView(if (resources.getBoolean(R.bool.tablette)) R.layout.activity_accueil_volets else R.layout.activity_accueil)
        base = BaseLocale(this)
        reglages = Reglages(this)
        toolbar = findViewById(R.id.toolbar)
        texteCatalogue = findViewById(R.id.texte_catalogue)
        texteReseau = findViewById(R.id.texte_reseau)
        vide = findViewById(R.id.vide)
        barreEnvoi = findViewById(R.id.barre_envoi)
        boutonEnvoyer = findViewById(R.id.btn_envoyer)
        carteMaj = findViewById(R.id.carte_maj)
        texteMaj = findViewById(R.id.texte_maj)
        // The manifest is read at click time, so a click after the banner was cleared does
        // nothing.
        carteMaj.setOnClickListener { majDisponible?.let { proposerMiseAJour(it) } }

        // The adapter gets two callbacks: a tap opens the session, the menu callback also receives
        // the anchor view for the popup.
        adaptateur = SessionsAdapter(this::ouvrirSession, this::menuSession)
        findViewById<RecyclerView>(R.id.liste).run {
            layoutManager = LinearLayoutManager(this@AccueilActivity)
            adapter = adaptateur
        }

        findViewById<View>(R.id.btn_inventaire).setOnClickListener { lancer(TypeSession.INVENTAIRE) }
        findViewById<View>(R.id.btn_achat).setOnClickListener { lancer(TypeSession.ACHAT) }
        findViewById<Button>(R.id.btn_catalogue).setOnClickListener { telechargerCatalogue() }
        findViewById<View>(R.id.btn_stock_magasin).setOnClickListener {
            startActivity(Intent(this, StockMagasinActivity::class.java))
        }

        findViewById<View>(R.id.btn_tableau_bord).setOnClickListener { ouvrirTableauBord() }

        // A manual send, so a failure is reported by a toast.
        boutonEnvoyer.setOnClickListener { envoyer(true) }
        toolbar.setOnMenuItemClickListener {
            action(it.itemId)
            true
        }
        // The check at startup is silent: it only toasts or prompts as chercherMiseAJour allows
        // for a non-manual call.
        if (reglages.majAVerifier) chercherMiseAJour(false)
    }

    /** Interroge le serveur de version en arrière-plan, affiche la bannière si un écart existe. */
    private fun chercherMiseAJour(manuelle: Boolean) {
        if (manuelle) toast(getString(R.string.maj_recherche))
        fond.execute {
            val manifeste = MiseAJour.verifier()
            // The attempt time is stored whether or not the server answered.
            reglages.dernierEssaiMaj = System.currentTimeMillis()
            principal.post {
                if (isFinishing || isDestroyed) return@post
                // A null manifest leaves the banner as it was; an answer that is not newer clears
                // it.
                manifeste?.let { majDisponible = if (it.plusRecente) it else null; afficherBanniereMaj() }
                if (manifeste == null) {
                    if (manuelle) toast(getString(R.string.maj_serveur_injoignable))
                    return@post
                }
                if (!manifeste.plusRecente) {
                    if (manuelle) toast(getString(R.string.maj_a_jour, "3.35"))
                    return@post
                }
                // An automatic check asks reglages.majProposable with the version code before
                // prompting; a manual check always shows the dialog.
                if (!manuelle && !reglages.majProposable(manifeste.code)) return@post
                proposerMiseAJour(manifeste)
            }
        }
    }

    private fun afficherBanniereMaj() {
        carteMaj.visibility = if (majDisponible != null) View.VISIBLE else View.GONE
        majDisponible?.let { texteMaj.text = getString(R.string.maj_banniere, it.version) }
    }

    private fun proposerMiseAJour(m: MiseAJour.Manifeste) {
        // Bytes to whole MiB, truncated: 15,728,640 gives 15, 900,000 gives 0, and a size of zero
        // or less also shows 0.
        val taille = if (m.taille > 0) m.taille / (1024 * 1024) else 0L
        val message = getString(R.string.maj_message, "3.35", m.version, taille) +
            if (m.notes.isBlank()) "" else "\n\n" + m.notes
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.maj_titre, m.version))
            .setMessage(message)
            .setPositiveButton(R.string.maj_installer) { _, _ -> telechargerEtInstaller(m) }
            .setNegativeButton(R.string.reappro_plus_tard) { _, _ -> reglages.ignorerMaj(m.code) }
            .show()
    }

    private fun telechargerEtInstaller(m: MiseAJour.Manifeste) {
        // Without permission to install packages, the user is sent to grant it and must tap
        // install again afterwards; nothing is downloaded yet.
        if (!MiseAJour.installationPermise(this)) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.maj_titre_autorisation)
                .setMessage(R.string.maj_autorisation)
                .setPositiveButton(R.string.ok) { _, _ -> MiseAJour.demanderInstallation(this) }
                .setNegativeButton(R.string.annuler, null)
                .show()
            return
        }
        val dialogue = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.maj_titre_telechargement)
            .setMessage(getString(R.string.maj_progression, 0))
            .setCancelable(false)
            .create()
        dialogue.show()
        fond.execute {
            try {
                // The progress callback runs on the worker thread; each percentage is posted to
                // the main thread before touching the dialog.
                val apk = MiseAJour.telechargerApk(this, m) { pourcent ->
                    principal.post { dialogue.setMessage(getString(R.string.maj_progression, pourcent)) }
                }
                principal.post {
                    if (isFinishing || isDestroyed) return@post
                    dialogue.dismiss()
                    MiseAJour.installer(this, apk)
                }
            } catch (e: Exception) {
                principal.post {
                    if (isFinishing || isDestroyed) return@post
                    dialogue.dismiss()
                    toast(getString(R.string.maj_echec, e.message ?: ""))
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!reglages.jumele) {
            // Poste non jumelé : tableau de bord si un jeton plateforme existe et qu'aucun extra
            // n'a été reçu, sinon jumelage en lui transmettant les extras reçus.
            val avecExtras = intent.extras?.isEmpty == false
            if (reglages.plateformeJeton.isNotEmpty() && !avecExtras) {
                startActivity(Intent(this, TableauBordActivity::class.java))
                finish()
                return
            }
            val suite = Intent(this, JumelageActivity::class.java).apply {
                intent.extras?.let { putExtras(it) }
            }
            // The extras are cleared after being forwarded, so on return from pairing the next
            // onResume neither forwards them again nor counts them as received.
            intent.replaceExtras(Bundle())
            startActivity(suite)
            // This activity is not finished, so onResume runs again when the user comes back from
            // pairing.
            return
        }
        // A seller-profile device goes to VendeurActivity unless this screen was started with
        // EXTRA_MAGASIN set to true.
        if (reglages.vendeur && !intent.getBooleanExtra(EXTRA_MAGASIN, false)) {
            startActivity(Intent(this, VendeurActivity::class.java))
            finish()
            return
        }
        // Runs on each resume of a paired device, before the screen is drawn.
        NouveauJumelage.nettoyer(base, reglages)
        appliquerProfil()
        rafraichir()
        verifierReseau()
    }

    private fun appliquerProfil() {
        val profil = reglages.profil
        fun montrer(id: Int, visible: Boolean) {
            findViewById<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
        }
        // Each flag comes from the profile and hides or shows the matching buttons below.
        val inv = profil.module("inventaire")
        val achats = profil.module("achats")
        val tableau = profil.module("tableau")
        montrer(R.id.btn_inventaire, inv)
        montrer(R.id.btn_achat, achats)
        // The stock button serves both inventory and purchases, so either module shows it.
        montrer(R.id.btn_stock_magasin, inv || achats)
        montrer(R.id.btn_tableau_bord, tableau)
        // Une rangée disparaît quand aucun de ses boutons n'est visible.
        montrer(R.id.rangee_1, inv || achats)
        montrer(R.id.rangee_2, inv || achats || tableau)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The running and queued tasks end before the base is closed on the same thread. Callbacks
        // that still get posted check isDestroyed before touching anything.
        fond.execute { base.close() }
        fond.shutdown()
    }

    private fun rafraichir() {
        // Blank parts are dropped: shop and device give "shop · device", a blank shop gives only
        // the device, both blank give an empty subtitle.
        toolbar.subtitle = listOf(reglages.magasin, reglages.appareil)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        // Menu items may be missing, so findItem is null-checked before the check marks are synced
        // with the settings.
        toolbar.menu.findItem(R.id.action_scan_un)?.isChecked = reglages.scanAjouteUn
        toolbar.menu.findItem(R.id.action_aveugle)?.isChecked = reglages.aveugle

        val nombre = base.nbProduits()
        // A count of zero shows the empty-catalogue text; otherwise the count and the formatted
        // catalogue date.
        texteCatalogue.text = if (nombre == 0) getString(R.string.catalogue_vide)
        else getString(
            R.string.catalogue_etat, nombre,
            Format.date(base.dateCatalogue())
        )

        val sessions = base.sessions()
        adaptateur.remplacer(sessions)
        vide.visibility = if (sessions.isEmpty()) View.VISIBLE else View.GONE

        // Only sessions waiting to be sent count: with 3 of them the bar is visible and the button
        // shows 3.
        val aEnvoyer = sessions.count { it.etat == EtatSession.A_ENVOYER }
        barreEnvoi.visibility = if (aEnvoyer > 0) View.VISIBLE else View.GONE
        boutonEnvoyer.text = getString(R.string.envoyer_n, aEnvoyer)
        afficherPrevus(sessions)
    }

    /** Propose en boutons les comptages prévus qui ne sont pas encore commencés. */
    private fun afficherPrevus(sessions: List<Session>) {
        val bloc = findViewById<LinearLayout>(R.id.bloc_prevus) ?: return
        // The first child is kept and every button added by an earlier call is removed, so
        // repeated redraws do not pile up duplicates.
        while (bloc.childCount > 1) bloc.removeViewAt(1)

        // Un plan déjà commencé n'est plus proposé.
        val dejaPris = sessions
            .filter { it.etat == EtatSession.EN_COURS || it.etat == EtatSession.A_ENVOYER }
            .mapNotNull { it.planPrevu()?.id }
            .toSet()
        // With plans 5 and 7 and a running session from plan 5, only plan 7 is offered; a session
        // already sent does not block its plan, which is offered again.
        val prevus = reglages.comptagesPrevus.filterNot { dejaPris.contains(it.id) }
        bloc.visibility = if (prevus.isEmpty()) View.GONE else View.VISIBLE

        for (prevu in prevus) {
            val bouton = MaterialButton(this).apply {
                text = getString(
                    R.string.prevu_libelle, prevu.nom, prevu.depotNom,
                    if (prevu.aveugle) getString(R.string.prevu_aveugle) else ""
                )
                isAllCaps = false
                setOnClickListener { demarrerPrevu(prevu) }
            }
            bloc.addView(bouton)
        }
    }

    private fun demarrerPrevu(c: ComptagePrevu) {
        // Only a warning: the session is created anyway.
        if (base.nbProduits() == 0) toast(getString(R.string.catalogue_vide))
        // When the plan's depot is not in the local base, a Depot is built from the plan's id and
        // name, with false as third argument.
        val depot = base.depots().firstOrNull { it.id == c.depot }
            ?: Depot(c.depot, c.depotNom, false)
        // The plan is stored as JSON in the new session, which lets afficherPrevus recognize it
        // through planPrevu().
        val session = base.creerSession(
            TypeSession.INVENTAIRE, depot, c.nom, null, "", "", 0,
            c.json().toString()
        )
        if (c.aveugle) toast(getString(R.string.comptage_aveugle_impose))
        ouvrirSession(session)
    }

    private fun verifierReseau() {
        val serveur = reglages.serveur
        val jeton = reglages.jeton
        fond.execute {
            // Server and token were read on the main thread before submission; a new client is
            // built for each check.
            val joignable = ClientVento(serveur, jeton).joignable()
            // Un échec du rafraîchissement du profil compte comme « pas de changement ».
            val profilChange = joignable &&
                runCatching { Synchro.rafraichirProfil(reglages) }.getOrDefault(false)
            // Sans jeton de plateforme, tentative d'appairage par poste ; un échec est ignoré.
            if (joignable && reglages.plateformeJeton.isEmpty()) {
                runCatching { Synchro.appairerParPoste(reglages) }
            }
            principal.post {
                if (isFinishing || isDestroyed) return@post
                enLigne = joignable
                if (profilChange) {
                    toast(getString(R.string.profil_change))
                    // Le bon point d'arrivée a peut-être changé : on le calcule comme onResume.
                    if (reglages.vendeur && !intent.getBooleanExtra(EXTRA_MAGASIN, false)) {
                        startActivity(Intent(this, VendeurActivity::class.java))
                        finish()
                        return@post
                    }
                    appliquerProfil()
                }
                // The state line prefers the direct connection, then a valid relay, and shows the
                // server in each case.
                texteReseau.text = getString(
                    when {
                        joignable -> R.string.poste_joignable
                        reglages.relais.valide -> R.string.poste_relais
                        else -> R.string.poste_injoignable
                    },
                    serveur
                )
                // Un relais valide suffit autant qu'un chemin direct.
                if ((joignable || reglages.relais.valide) &&
                    (base.sessionsAEnvoyer().isNotEmpty() || base.sessionsDeposees().isNotEmpty())
                ) envoyer(false)
            }
        }
    }

    private fun envoyer(manuel: Boolean) {
        if (envoiEnCours) return
        envoiEnCours = true
        fond.execute {
            // The whole send, including building the reception texts, runs on the worker thread.
            val resultat = Synchro.envoyerSessions(base, reglages, Pluriels.textesReception(this))
            // Un rejet n'oublie le jumelage que si la révocation est confirmée.
            val rejumelageConfirme = resultat.rejumelage && Revocation.confirmee(reglages)
            principal.post {
                // Cleared before the isFinishing check, so the guard cannot stay stuck when the
                // activity is closing.
                envoiEnCours = false
                if (isFinishing || isDestroyed) return@post
                rafraichir()
                // Only the first matching branch toasts: 2 sent and 1 deposited shows only the
                // sent message; a failure is shown only for a manual send where nothing else
                // matched.
                when {
                    rejumelageConfirme -> {
                        toast(getString(R.string.rejumelage))
                        // After forgetting the pairing, the pairing screen is started; this
                        // activity is not finished.
                        reglages.oublierJumelage()
                        startActivity(Intent(this, JumelageActivity::class.java))
                    }
                    resultat.rejumelage -> toast(getString(R.string.poste_indisponible))
                    resultat.envoyees > 0 -> toast(
                        getString(R.string.sessions_envoyees, resultat.envoyees)
                    )
                    resultat.deposees > 0 -> toast(
                        getString(R.string.sessions_deposees, resultat.deposees)
                    )
                    manuel && resultat.echecs > 0 -> toast(
                        getString(R.string.envoi_echec, resultat.messages.firstOrNull() ?: "")
                    )
                }
            }
        }
    }

    private fun telechargerCatalogue() {
        val attente = MaterialAlertDialogBuilder(this)
            .setMessage(getString(R.string.telechargement_catalogue))
            .setCancelable(false)
            .show()
        // Dépôt du catalogue : celui par défaut, sinon le principal, sinon 1.
        val depot = reglages.depotDefaut.takeIf { it > 0 } ?: base.depots().firstOrNull { it.principal }?.id ?: 1
        fond.execute {
            val message = try {
                // The value returned by rafraichirCatalogue is formatted into the success message.
                getString(R.string.catalogue_recu, Synchro.rafraichirCatalogue(base, reglages, depot))
            } catch (_: Synchro.JetonRevoque) {
                // Le jumelage n'est oublié que si la révocation est confirmée.
                if (Revocation.confirmee(reglages)) {
                    reglages.oublierJumelage()
                    getString(R.string.rejumelage)
                } else getString(R.string.poste_indisponible)
            } catch (e: Exception) {
                // Without an exception message, the short unreachable text is shown instead.
                getString(R.string.catalogue_echec, e.message ?: getString(R.string.poste_injoignable_court))
            }
            principal.post {
                if (isFinishing || isDestroyed) return@post
                attente.dismiss()
                toast(message)
                // Jumelage oublié : retour au jumelage ; sinon l'accueil est redessiné.
                if (!reglages.jumele) startActivity(Intent(this, JumelageActivity::class.java))
                else rafraichir()
            }
        }
    }

    private fun lancer(type: TypeSession) {
        // Catalogue vide : simple avertissement, la session s'ouvre quand même.
        if (base.nbProduits() == 0) toast(getString(R.string.catalogue_vide))
        // The session type is passed by its enum name under the "type" key.
        startActivity(Intent(this, SessionActivity::class.java).putExtra("type", type.name))
    }

    private fun ouvrirTableauBord() {
        startActivity(Intent(this, TableauBordActivity::class.java))
    }

    fun ouvrirSession(session: Session) {
        // Only the session id is passed; the counting screen reads it under "session".
        startActivity(Intent(this, ComptageActivity::class.java).putExtra("session", session.id))
    }

    fun menuSession(session: Session, ancre: View) {
        val menu = PopupMenu(this, ancre)
        // Item ids 1 to 4 are fixed and matched in the listener below; delete is always offered,
        // print only for a purchase session.
        if (session.etat == EtatSession.A_ENVOYER)
            menu.menu.add(0, 1, 0, getString(R.string.reprendre_saisie))
        if (session.etat == EtatSession.ENVOYE)
            menu.menu.add(0, 2, 0, getString(R.string.renvoyer))
        menu.menu.add(0, 3, 0, getString(R.string.supprimer_session))
        if (session.type == TypeSession.ACHAT)
            menu.menu.add(0, 4, 0, getString(R.string.imprimer_bon_achat))
        menu.setOnMenuItemClickListener {
            when (it.itemId) {
                1 -> {
                    // Reopens a waiting session for input, which removes it from the send count
                    // after the redraw.
                    base.changerEtat(session.id, EtatSession.EN_COURS)
                    rafraichir()
                }

                2 -> {
                    // A sent session goes back to waiting and is sent at once as a manual send, so
                    // a failure is reported.
                    base.changerEtat(session.id, EtatSession.A_ENVOYER)
                    rafraichir()
                    envoyer(true)
                }

                // Deletion only happens after confirmation in a dialog.
                3 -> MaterialAlertDialogBuilder(this)
                    .setMessage(getString(R.string.supprimer_session_confirmation))
                    .setPositiveButton(R.string.supprimer) { _, _ ->
                        base.supprimerSession(session.id)
                        rafraichir()
                    }
                    .setNegativeButton(R.string.annuler, null)
                    .show()

                4 -> ImpressionAchat.imprimer(this, base, reglages, session)
            }
            // Every click counts as handled.
            true
        }
        menu.show()
    }

    private fun action(id: Int) {
        when (id) {
            R.id.action_catalogue -> telechargerCatalogue()
            R.id.action_scan_un -> {
                // Each toggle flips the stored setting; rafraichir then syncs the menu check
                // marks.
                reglages.scanAjouteUn = !reglages.scanAjouteUn
                rafraichir()
            }

            R.id.action_aveugle -> {
                reglages.aveugle = !reglages.aveugle
                rafraichir()
            }

            R.id.action_imprimante -> ImprimanteDialogue.afficher(this, reglages)
            R.id.action_appareil -> nomAppareil()
            R.id.action_langue -> Langue.choisir(this)
            R.id.action_rejumeler -> startActivity(Intent(this, JumelageActivity::class.java))
            R.id.action_a_propos -> aPropos()
            R.id.action_aide -> AideDialogue.ouvrir(this, "accueil")
            R.id.action_maj -> chercherMiseAJour(true)
        }
    }

    private fun aPropos() {
        val vue = layoutInflater.inflate(R.layout.dialogue_a_propos, null)
        vue.findViewById<TextView>(R.id.a_propos_version).text = getString(
            R.string.a_propos_version,
            getString(R.string.app_name), "3.35"
        )
        vue.findViewById<View>(R.id.a_propos_site).setOnClickListener {
            // runCatching drops the failure when no app can handle the intent.
            runCatching {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse("https://www.vitrine.example")
                    )
                )
            }
        }
        vue.findViewById<View>(R.id.a_propos_telephone).setOnClickListener {
            // ACTION_DIAL, pas CALL : l'opérateur confirme l'appel.
            runCatching {
                startActivity(
                    Intent(
                        Intent.ACTION_DIAL, Uri.parse("tel:0500000000")
                    )
                )
            }
        }
        MaterialAlertDialogBuilder(this)
            .setView(vue)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    private fun nomAppareil() {
        val champ = EditText(this).apply {
            setText(reglages.appareil)
            setSingleLine()
            // 20 dp converted to pixels: with density 2.0 the sides get 40 px and top and bottom
            // 20 px.
            val m = (20 * resources.displayMetrics.density).toInt()
            setPadding(m, m / 2, m, m / 2)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.nom_appareil)
            .setView(champ)
            .setPositiveButton(R.string.enregistrer) { _, _ ->
                champ.text.toString().trim().takeIf { it.isNotEmpty() }?.let {
                    reglages.appareil = it
                    rafraichir()
                }
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the Bluetooth request code is forwarded to the printer dialog, with the grant
        // results.
        if (requestCode == ImprimanteDialogue.DEMANDE_BLUETOOTH)
            ImprimanteDialogue.resultatAutorisation(this, reglages, grantResults)
    }

    /**
     * Every message of this screen uses the long duration.
     */
    private fun toast(texte: String) = Toast.makeText(this, texte, Toast.LENGTH_LONG).show()

    companion object {
        // Intent extra that, set to true, keeps a seller-profile device on this screen instead of
        // VendeurActivity.
        const val EXTRA_MAGASIN = "magasin"
    }
}
