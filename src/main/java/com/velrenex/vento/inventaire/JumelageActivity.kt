/*
 * Pairs the device with a server from a scanned QR code, from intent extras, from a local network
 * search or from a typed address and code. jumeler() checks for unsent sales, validates the form,
 * then calls the server on the single background executor and posts the result to the main-thread
 * handler. On success it saves the settings, clears the previous pairing, replaces the depots and
 * hands off to telechargerCatalogue(), which picks the default depot, syncs and closes the screen.
 * enCours blocks overlapping attempts until echec() restores the form, button and scanner.
 */
package com.velrenex.vento.inventaire

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Jumelage de l'appareil à un poste Vento : par QR scanné, par recherche du
 * poste sur le réseau local ou par saisie de l'adresse et du code.
 */
class JumelageActivity : AppCompatActivity() {

    private lateinit var reglages: Reglages
    private lateinit var base: BaseLocale
    private lateinit var sons: Sons

    private lateinit var apercu: PreviewView
    private lateinit var etatCamera: TextView
    private lateinit var champAdresse: EditText
    private lateinit var champCode: EditText
    private lateinit var champAppareil: EditText
    private lateinit var boutonJumeler: Button
    private lateinit var message: TextView
    private var scanner: Scanner? = null
    private val principal = Handler(Looper.getMainLooper())
    /**
     * A single thread runs queued tasks one at a time in submission order, so work on base never
     * runs concurrently on this executor.
     */
    private val fond = Executors.newSingleThreadExecutor()
    /**
     * Set when a request starts. Only echec() clears it; on success the screen finishes instead.
     */
    private var enCours = false

    /** L'opérateur a déjà confirmé le jumelage malgré des ventes en attente. */
    private var attenteConfirmee = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jumelage)
        reglages = Reglages(this)
        base = BaseLocale(this)
        sons = Sons(this)
        apercu = findViewById(R.id.apercu)
        etatCamera = findViewById(R.id.etat_camera)
        champAdresse = findViewById(R.id.champ_adresse)
        champCode = findViewById(R.id.champ_code)
        champAppareil = findViewById(R.id.champ_appareil)
        boutonJumeler = findViewById(R.id.btn_jumeler)
        message = findViewById(R.id.message)
        // The stored server and device name pre-fill the form, so a re-pairing only needs the
        // code.
        champAdresse.setText(reglages.serveur)
        champAppareil.setText(reglages.appareil)
        findViewById<Button>(R.id.btn_rechercher).setOnClickListener { rechercher() }
        boutonJumeler.setOnClickListener { jumeler() }
        findViewById<MaterialToolbar>(R.id.toolbar)
            .setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        findViewById<Button>(R.id.btn_tableau_bord).setOnClickListener {
            startActivity(Intent(this, TableauBordActivity::class.java))
        }
        // Back : jamais jumelé et pas ouvert depuis le tableau de bord, on quitte
        // l'application ; sinon on ferme seulement cet écran.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!reglages.jumele && !depuisTableauBord) finishAffinity() else finish()
            }
        })
        demanderCamera()
        // Un QR de jumelage déjà lu ailleurs arrive en extras : on remplit le
        // formulaire et on lance le jumelage.
        val serveur = intent.getStringExtra("serveur")?.trim()
        val code = intent.getStringExtra("code")?.trim()
        val appareilAmorce = intent.getStringExtra("appareil")?.trim()
        if (!appareilAmorce.isNullOrEmpty()) champAppareil.setText(appareilAmorce)
        // Both the address and the code must be present to start automatically; a device name
        // alone only fills its field.
        if (!serveur.isNullOrEmpty() && !code.isNullOrEmpty()) {
            champAdresse.setText(serveur)
            champCode.setText(code)
            // The pairing starts 800 after the form is filled; onDestroy removes this pending call
            // if the screen closes first.
            principal.postDelayed({ jumeler() }, 800)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        scanner?.arreter()
        sons.liberer()
        // Drops the delayed automatic pairing and any result not yet delivered to the main thread.
        principal.removeCallbacksAndMessages(null)
        // The close is queued behind any pending background task that still uses base. shutdown()
        // then rejects new tasks but lets queued ones finish.
        fond.execute { base.close() }
        fond.shutdown()
    }

    /** Ouvert depuis le tableau de bord : l'accueil s'ouvre à l'issue du
        jumelage, et back ferme seulement cet écran. */
    private val depuisTableauBord: Boolean
        get() = intent.getBooleanExtra(EXTRA_OUVRIR_ACCUEIL, false)

    private fun demanderCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) demarrerScanner()
        else ActivityCompat.requestPermissions(
            this, arrayOf(Manifest.permission.CAMERA), 1,
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 1 matches demanderCamera(). An empty grantResults, as when the request is
        // interrupted, is treated as a refusal.
        if (requestCode == 1 && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) demarrerScanner()
        else {
            apercu.visibility = View.GONE
            etatCamera.text = getString(R.string.camera_refusee)
        }
    }

    private fun demarrerScanner() {
        scanner = Scanner(this, apercu) { texte ->
            val qr = Catalogue.lireQr(texte) ?: return@Scanner
            champAdresse.setText(qr.first)
            champCode.setText(qr.second)
            sons.ok()
            // The guard on enCours and scanner.actif = false stop repeated reads of the same QR
            // from starting parallel requests.
            jumeler()
        }
        scanner?.demarrer()
    }

    /**
     * Recherche du poste sur le réseau local (port 9097) : s'il est trouvé,
     * son adresse est reprise et le focus passe au code.
     */
    private fun rechercher() {
        message.text = ""
        etatCamera.text = getString(R.string.jumelage_en_cours)
        fond.execute {
            // Uses the default port from BuildConfig and a limit of 2500. A null result means no
            // server answered.
            val trouve = Decouverte.chercher(BuildConfig.PORT_DEFAUT, 2500)
            principal.post {
                if (trouve != null) {
                    champAdresse.setText(trouve.adresse)
                    etatCamera.text = getString(
                        R.string.poste_trouve,
                        if (trouve.magasin.isNotBlank()) "${trouve.magasin} · ${trouve.adresse}"
                        else trouve.adresse,
                    )
                    champCode.requestFocus()
                } else {
                    etatCamera.text = getString(R.string.scannez_qr)
                    message.text = getString(R.string.poste_introuvable)
                }
            }
        }
    }

    private fun jumeler() {
        if (enCours) return
        // Des ventes restent à envoyer : on demande confirmation avant de jumeler.
        if (!attenteConfirmee) {
            // Sales still to send or already deposited count as pending; the dialog shows their
            // number.
            val attente = base.ventesParEtat(
                EtatVente.A_ENVOYER, EtatVente.DEPOSEE,
            ).size
            if (attente > 0) {
                MaterialAlertDialogBuilder(this)
                    .setMessage(getString(R.string.jumelage_ventes_en_attente, attente))
                    .setPositiveButton(R.string.jumeler) { _, _ ->
                        attenteConfirmee = true
                        // The flag stays set for the rest of this screen's life, so later attempts
                        // skip the question.
                        jumeler()
                    }
                    .setNegativeButton(R.string.annuler, null)
                    .show()
                return
            }
        }
        val adresse = Reglages.normaliser(champAdresse.text.toString())
        // Only digits are kept: "123 456" becomes "123456" and passes the check below, while
        // "12-34" becomes "1234" and is refused.
        val code = champCode.text.toString().filter { it.isDigit() }
        // A blank field falls back to the stored device name.
        val appareil = champAppareil.text.toString().trim().ifEmpty { reglages.appareil }
        if (!Reglages.valide(adresse)) {
            message.text = getString(R.string.adresse_invalide); return
        }
        if (code.length < 6) {
            message.text = getString(R.string.code_requis); return
        }
        enCours = true
        scanner?.actif = false
        boutonJumeler.isEnabled = false
        message.text = ""
        etatCamera.text = getString(R.string.jumelage_en_cours)
        fond.execute {
            try {
                // Only IOException is caught here. A refusal from the server arrives as r.ok false
                // with a status code.
                val r = ClientVento(adresse, null).jumeler(code, appareil)
                principal.post {
                    // The screen may have closed while the request was running; returning avoids
                    // writing settings or touching views.
                    if (isDestroyed) return@post
                    if (r.ok) {
                        reglages.serveur = adresse
                        reglages.jeton = r.json.optString("jeton")
                        reglages.appareil = appareil
                        reglages.magasin = r.json.optString("magasin")
                        // When the response has no currency, "DA" is stored.
                        reglages.monnaie = r.json.optString("monnaie", "DA")
                        // Profil absent de la réponse : profil magasin.
                        reglages.profil = Profil.depuis(r.json.optJSONObject("profil")) ?: Profil.MAGASIN
                        // La réponse peut porter un lien d'appairage : on l'applique.
                        LienAppairage.depuisPoste(r.json)?.let(reglages::appairer)
                        // Nettoyage des données de l'ancien jumelage ; les ventes
                        // perdues sont signalées.
                        val bilan = NouveauJumelage.nettoyer(base, reglages)
                        if (bilan.perdues > 0) Toast.makeText(this,
                            getString(R.string.jumelage_ventes_effacees, bilan.perdues), Toast.LENGTH_LONG).show()
                        // The depots must be replaced before telechargerCatalogue() reads
                        // base.depots() to choose the default.
                        base.remplacerDepots(Catalogue.depots(r.json.optJSONArray("depots")))
                        telechargerCatalogue()
                    } else {
                        // Known statuses get a specific message. Otherwise the server's error text
                        // is shown, or for example "HTTP 500" when that text is empty.
                        val msg = when (r.statut) {
                            403 -> getString(R.string.code_incorrect)
                            404 -> getString(R.string.service_desactive)
                            429 -> getString(R.string.trop_essais)
                            else -> r.erreur.ifEmpty { "HTTP ${r.statut}" }
                        }
                        echec(msg)
                    }
                }
            } catch (e: IOException) {
                principal.post { echec(getString(R.string.poste_injoignable_court)) }
            }
        }
    }

    /**
     * Resets every piece of state that jumeler() changed, so a new scan or tap can start another
     * attempt.
     */
    private fun echec(texte: String) {
        enCours = false
        boutonJumeler.isEnabled = true
        scanner?.actif = true
        etatCamera.text = getString(R.string.scannez_qr)
        message.text = texte
    }

    /** Choisit le dépôt par défaut, télécharge le catalogue (première synchro
        des ventes pour un vendeur), puis ferme l'écran. */
    private fun telechargerCatalogue() {
        etatCamera.text = getString(R.string.telechargement_catalogue)
        fond.execute {
            val depots = base.depots()
            // The principal depot wins, else the first one, else 1. For example, depots 2 and 5
            // with 5 principal give 5; an empty list gives 1.
            var defaut = depots.firstOrNull { it.principal }?.id ?: depots.firstOrNull()?.id ?: 1
            // Un vendeur affecté à un dépôt l'a pour dépôt par défaut.
            if (reglages.vendeur && reglages.profil.depot > 0) defaut = reglages.profil.depot
            reglages.depotDefaut = defaut
            val message = try {
                // n is the count returned by whichever sync ran, shown in the success message.
                val n = if (reglages.vendeur) SynchroVentes.premiereSynchro(base, reglages)
                else Synchro.rafraichirCatalogue(base, reglages, defaut)
                getString(R.string.jumelage_ok, reglages.magasin, n)
            } catch (e: Exception) {
                getString(R.string.catalogue_echec, e.message ?: "")
            }
            principal.post {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                // Ouvert depuis le tableau de bord : on enchaîne sur l'accueil.
                if (depuisTableauBord) startActivity(Intent(this, AccueilActivity::class.java))
                // The screen closes whether the sync succeeded or failed; the pairing itself is
                // already saved.
                finish()
            }
        }
    }

    companion object {
        /** Ouvert depuis le tableau de bord : ouvrir l'accueil une fois jumelé. */
        const val EXTRA_OUVRIR_ACCUEIL = "ouvrir_accueil"
    }
}
