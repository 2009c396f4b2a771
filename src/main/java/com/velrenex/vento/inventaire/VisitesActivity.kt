/*
 * Shows the client stops planned for today or for the whole week, and lets each stop be recorded
 * as a sale or as a visit without a sale. Each refresh loads clients, today's sales and today's
 * visits from the local base, builds the stop list through TourneeJour and hands it to the
 * adapter. A refresh runs on resume, when the week view is toggled and after a visit is recorded.
 * Choosing a stop, or scanning a QR code that resolves to a client, opens one action dialog. The
 * three no-sale results open a second dialog that stores the visit with an optional reason and the
 * last known position.
 */
package com.velrenex.vento.inventaire

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

// Les visites du jour ou de la semaine. Chaque client de la liste peut être
// pointé : vente, point sans vente, fermé ou absent. Un scan de QR ouvre
// directement le client ; l'itinéraire ouvre les arrêts restant à visiter.

class VisitesActivity : AppCompatActivity() {

    private lateinit var base: BaseLocale
    private lateinit var reglages: Reglages
    private lateinit var toolbar: MaterialToolbar
    private lateinit var resume: TextView
    private lateinit var vide: TextView
    private lateinit var adaptateur: EtapesAdapter

    /** Vue : la journée ou la semaine. */
    private var semaine = false
    /**
     * Holds the list from the most recent refresh; the itinerary action reads it, so it is empty
     * until the first refresh.
     */
    private var etapes: List<TourneeJour.Etape> = emptyList()

    /**
     * Registered as a field initializer, because result launchers must be registered before the
     * activity starts; a null result or a code with no matching client does nothing.
     */
    private val scanClient = registerForActivityResult(ScanClientActivity.Contrat()) { qr ->
        if (qr != null) base.clientParQr(qr)?.let(::choisirClient)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visites)
        base = BaseLocale(this)
        reglages = Reglages(this)

        toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_semaine -> { semaine = !semaine; rafraichir() }
                R.id.action_scanner_client -> scanClient.launch(Unit)
                R.id.action_itineraire -> {
                    // Prefers the stops still to visit; when none are left, it falls back to every
                    // stop, so the route is empty only if the list itself is empty.
                    val arrets = etapes.filter { it.aVisiter }.ifEmpty { etapes }
                    Itineraires.ouvrir(this, arrets.map { it.client })
                }
                R.id.action_aide -> AideDialogue.ouvrir(this, "visites")
            }
            true
        }

        resume = findViewById(R.id.texte_resume)
        vide = findViewById(R.id.vide)
        adaptateur = EtapesAdapter(::choisir)
        findViewById<RecyclerView>(R.id.liste).apply {
            layoutManager = LinearLayoutManager(this@VisitesActivity)
            adapter = adaptateur
        }
    }

    override fun onResume() {
        super.onResume()
        rafraichir()
    }

    override fun onDestroy() { super.onDestroy(); base.close() }

    private fun rafraichir() {
        val jour = LocalDate.now()
        val jourSemaine = TourneeJour.jourSemaine(jour)
        val tous = base.clients()
        // Only the client selection depends on the view; the sales and visits passed next are
        // always today's, even in week view.
        val programmes = if (semaine) TourneeJour.semaine(tous)
                         else TourneeJour.duJour(tous, jourSemaine)
        etapes = TourneeJour.etapes(programmes, base.ventesDuJour(jour), base.visitesDuJour(jour))

        // The item's title names the view it switches to, the opposite of the one on screen.
        toolbar.menu.findItem(R.id.action_semaine)
            ?.setTitle(if (semaine) R.string.visites_aujourdhui else R.string.visites_semaine)

        // In day view the subtitle is the weekday name, with its first letter capitalized,
        // followed by the day of the month.
        toolbar.subtitle = if (semaine) getString(R.string.visites_semaine)
        else jourSemaine.getDisplayName(TextStyle.FULL, Locale.getDefault())
            .replaceFirstChar { it.uppercase(Locale.ROOT) } + " ${jour.dayOfMonth}"

        // Le résumé : total, points déjà visités, reste.
        val faits = etapes.count { !it.aVisiter }
        resume.text = getString(
            R.string.visites_resume, etapes.size, faits, etapes.size - faits
        )

        vide.isVisible = etapes.isEmpty()
        adaptateur.remplacer(etapes, semaine)
    }

    fun choisir(etape: TourneeJour.Etape) = choisirClient(etape.client)

    private fun choisirClient(client: Client) {
        // The dialog's choice index is a position in this list, so the order here must match the
        // when branches below; the call entry comes last and exists only when a phone number is
        // present, so index 5 can only be chosen then.
        val options = buildList {
            add(getString(R.string.visites_nouvelle_vente))
            add(getString(R.string.visites_sans_vente))
            add(getString(R.string.visites_ferme))
            add(getString(R.string.visites_absent))
            add(getString(R.string.fiche_ouvrir))
            if (client.tel.isNotBlank()) add(getString(R.string.visites_appeler, client.tel))
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(client.nom)
            .setItems(options.toTypedArray()) { _, choix ->
                when (choix) {
                    0 -> startActivity(Intent(this, VenteActivity::class.java)
                        .putExtra("client_id", client.id)
                        .putExtra("client_uuid", client.uuid))
                    1 -> pointer(client, Visite.SANS_VENTE)
                    2 -> pointer(client, Visite.FERME)
                    3 -> pointer(client, Visite.ABSENT)
                    4 -> FicheClientActivity.ouvrir(this, client)
                    // A failure to start the dialer, such as no app handling ACTION_DIAL, is
                    // swallowed and the dialog simply closes.
                    5 -> runCatching {
                        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${client.tel.trim()}")))
                    }
                }
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    /** Pointe une visite sans vente : un motif facultatif et la dernière
     *  position connue. */
    private fun pointer(client: Client, resultat: String) {
        val motif = EditText(this).apply {
            hint = getString(R.string.visites_motif)
            maxLines = 2
        }
        // Converts 16 dp to pixels; at density 2.0 this gives 32 px on the sides and 16 px on top.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val cadre = FrameLayout(this).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(motif)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(libelle(this, resultat))
            .setMessage(client.nom)
            .setView(cadre)
            .setPositiveButton(R.string.ok) { _, _ ->
                base.noterVisite(client, resultat, motif.text.toString(), Position.derniere(this))
                Toast.makeText(
                    this, getString(R.string.visites_pointee, libelle(this, resultat)), Toast.LENGTH_SHORT
                ).show()
                rafraichir()
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    companion object {
        /**
         * Any value other than FERME or ABSENT, including SANS_VENTE, gets the no-sale label.
         */
        fun libelle(c: Context, resultat: String) = when (resultat) {
            Visite.FERME -> c.getString(R.string.visites_ferme)
            Visite.ABSENT -> c.getString(R.string.visites_absent)
            else -> c.getString(R.string.visites_sans_vente)
        }

        /** Texte du jour de visite : le nom du jour pour 1 à 7, "chaque jour"
         *  pour 8, rien sinon. */
        fun jourTexte(c: Context, jour: Int): String {
            if (jour == TourneeJour.CHAQUE_JOUR) return c.getString(R.string.visites_chaque_jour)
            // Values such as 0 or 9 return an empty string here instead of reaching DayOfWeek.of,
            // which would throw for them; within range, 1 is Monday and 7 is Sunday.
            if (jour !in 1..7) return ""
            return DayOfWeek.of(jour).getDisplayName(TextStyle.FULL, Locale.getDefault())
                .replaceFirstChar { it.uppercase(Locale.ROOT) }
        }
    }
}
