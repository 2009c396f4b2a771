package com.velrenex.vento.inventaire

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.Executors

/**
 * Tableau de bord du propriétaire : la plateforme, ouverte avec le jeton du propriétaire.
 *
 * Sans jeton, le panneau d'appairage le demande au poste jumelé, ou le prend du code QR
 * ou du lien d'appairage du propriétaire.
 */
class TableauBordActivity : AppCompatActivity() {

    private lateinit var reglages: Reglages
    private lateinit var web: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var panneau: View
    private lateinit var etat: TextView
    private lateinit var apercu: PreviewView
    private lateinit var etatCamera: TextView
    private lateinit var boutonPoste: Button
    private var scanner: Scanner? = null
    private val principal = Handler(Looper.getMainLooper())
    private val fond = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tableau_bord)
        reglages = Reglages(this)

        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            setNavigationOnClickListener { finish() }
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_actualiser -> actualiser()
                    R.id.action_navigateur -> runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(reglages.plateforme)))
                    }
                    R.id.action_plateforme -> adressePlateforme()
                    R.id.action_inventaire -> startActivity(
                        Intent(this@TableauBordActivity, JumelageActivity::class.java)
                            .putExtra(JumelageActivity.EXTRA_OUVRIR_ACCUEIL, true)
                    )
                    R.id.action_deconnexion -> deconnecter()
                    R.id.action_aide -> AideDialogue.ouvrir(this@TableauBordActivity, Aide.TABLEAU)
                }
                true
            }
        }

        web = findViewById(R.id.web)
        swipe = findViewById(R.id.swipe)
        panneau = findViewById(R.id.panneau_appairage)
        etat = findViewById(R.id.etat_appairage)
        apercu = findViewById(R.id.apercu)
        etatCamera = findViewById(R.id.etat_camera)
        boutonPoste = findViewById(R.id.btn_jumeler)

        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                swipe.isRefreshing = false
            }

            override fun onReceivedError(view: WebView, requete: WebResourceRequest, erreur: WebResourceError) {
                if (!requete.isForMainFrame) return
                swipe.isRefreshing = false
                indisponible()
            }

            override fun onReceivedHttpError(view: WebView, requete: WebResourceRequest, reponse: WebResourceResponse) {
                // La plateforme ne reconnaît plus le jeton : il est écarté, et le poste ne
                // pourra plus le redonner.
                if (!requete.isForMainFrame || reponse.statusCode != 401) return
                swipe.isRefreshing = false
                reglages.jetonRefuse = reglages.plateformeJeton
                reglages.plateformeJeton = ""
                afficher()
                parPoste()
            }
        }
        swipe.setOnRefreshListener { actualiser() }

        boutonPoste.setOnClickListener { parPoste() }
        findViewById<Button>(R.id.btn_valider).setOnClickListener {
            lien(findViewById<EditText>(R.id.saisie).text.toString())
        }

        afficher()
        // Sans jeton : l'appairage se fait tout seul par le poste.
        if (reglages.plateformeJeton.isEmpty()) parPoste()
    }

    override fun onDestroy() {
        super.onDestroy()
        scanner?.arreter()
        fond.shutdownNow()
        web.destroy()
    }

    /** La plateforme si un jeton est tenu, le panneau d'appairage sinon. */
    private fun afficher() {
        val jeton = reglages.plateformeJeton
        if (jeton.isNotEmpty()) {
            scanner?.arreter()
            scanner = null
            panneau.visibility = View.GONE
            swipe.visibility = View.VISIBLE
            charger()
        } else {
            swipe.visibility = View.GONE
            panneau.visibility = View.VISIBLE
            demanderCamera()
        }
    }

    private fun charger() {
        web.loadUrl(reglages.plateforme, mapOf("Authorization" to "Bearer ${reglages.plateformeJeton}"))
    }

    private fun actualiser() {
        if (reglages.plateformeJeton.isNotEmpty()) {
            charger()
        } else {
            swipe.isRefreshing = false
            parPoste()
        }
    }

    /** La plateforme ne répond pas : on propose de réessayer. */
    private fun indisponible() {
        if (isFinishing || isDestroyed) return
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.plateforme_titre)
            .setMessage(R.string.plateforme_message)
            .setPositiveButton(R.string.reessayer) { _, _ -> charger() }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    /** Demande le jeton du propriétaire au poste jumelé, hors du fil principal. */
    private fun parPoste() {
        boutonPoste.isEnabled = false
        etat.text = getString(R.string.jumelage_en_cours)
        fond.execute {
            val resultat = Synchro.appairerParPoste(reglages)
            principal.post {
                if (isFinishing || isDestroyed) return@post
                boutonPoste.isEnabled = true
                etat.text = getString(
                    when (resultat) {
                        Synchro.Appairage.OK -> R.string.appairage_ok
                        Synchro.Appairage.NON_JUMELE -> R.string.non_appaire_message
                        Synchro.Appairage.APPAREIL_REVOQUE -> R.string.appairage_revoque
                        Synchro.Appairage.POSTE_INJOIGNABLE -> R.string.poste_indisponible
                        Synchro.Appairage.POSTE_SANS_JETON -> R.string.poste_sans_jeton
                        Synchro.Appairage.POSTE_JETON_REFUSE -> R.string.poste_jeton_refuse
                    }
                )
                if (resultat == Synchro.Appairage.OK) afficher()
            }
        }
    }

    /** Un lien d'appairage, scanné ou collé : s'il est reconnu, il donne le jeton. */
    private fun lien(texte: String) {
        val lien = LienAppairage.analyser(texte)
        if (lien == null) {
            etat.text = getString(R.string.qr_inconnu)
            return
        }
        reglages.appairer(lien)
        etat.text = getString(R.string.appairage_ok)
        Toast.makeText(this, R.string.appairage_ok, Toast.LENGTH_SHORT).show()
        afficher()
    }

    private fun demanderCamera() {
        if (scanner != null) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) demarrerScanner()
        else ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 1) return
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (panneau.visibility == View.VISIBLE) demarrerScanner()
        } else {
            apercu.visibility = View.GONE
            etatCamera.text = getString(R.string.camera_refusee_proprietaire)
        }
    }

    private fun demarrerScanner() {
        scanner = Scanner(this, apercu) { texte -> lien(texte) }
        scanner?.demarrer()
    }

    /** L'adresse de la plateforme, modifiable. */
    private fun adressePlateforme() {
        val champ = EditText(this).apply {
            setText(reglages.plateforme)
            setSingleLine()
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.plateforme_titre)
            .setView(champ)
            .setPositiveButton(R.string.enregistrer) { _, _ ->
                reglages.plateforme = champ.text.toString()
                afficher()
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    /** Déconnexion : le jeton du propriétaire est oublié, la session de la page aussi. */
    private fun deconnecter() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.deconnexion)
            .setMessage(R.string.deconnexion_message)
            .setPositiveButton(R.string.deconnexion) { _, _ ->
                reglages.plateformeJeton = ""
                CookieManager.getInstance().removeAllCookies(null)
                web.loadUrl("about:blank")
                afficher()
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }
}
