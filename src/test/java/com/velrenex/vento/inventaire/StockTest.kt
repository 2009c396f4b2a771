package com.velrenex.vento.inventaire

import android.content.ContentValues
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Le stock vendable du vendeur : RegleStock, et ecartsStock / stockLocal sur la base locale. */
@RunWith(RobolectricTestRunner::class)
class StockTest {

    private lateinit var base: BaseLocale

    @Before
    fun ouvrir() {
        RuntimeEnvironment.getApplication().deleteDatabase("vento_inventaire.db")
        base = BaseLocale(RuntimeEnvironment.getApplication())
    }

    @After
    fun fermer() = base.close()

    @Test
    fun regleDeComptage() {
        // Liste des intégrés : absente ou illisible → null (la date décide) ; vide → ensemble vide.
        assertNull(RegleStock.lire(null))
        assertNull(RegleStock.lire("[\"a\","))
        assertEquals(emptySet<String>(), RegleStock.lire("[]"))
        assertEquals(setOf("a", "b"), RegleStock.lire("[\"a\",\"\",\"b\"]"))
        val d = 1_000_000L
        // Sans liste : strictement après la date du catalogue, ou en attente d'envoi ; refusé jamais.
        assertFalse(RegleStock.aCompter(d, "x", false, false, d, null))
        assertTrue(RegleStock.aCompter(d + 1, "x", false, false, d, null))
        assertFalse(RegleStock.aCompter(d + 1, "x", true, true, d, null))
        // Avec liste : 6 jours de grâce, sauf ce que le catalogue a déjà intégré.
        val fenetre = d - RegleStock.FENETRE_S
        assertTrue(RegleStock.aCompter(fenetre + 1, "x", false, false, d, setOf("y")))
        assertFalse(RegleStock.aCompter(fenetre, "x", false, true, d, setOf("y")))
    }

    private fun dater(table: String, uuid: String, temps: Long) {
        base.writableDatabase.update(table, ContentValues().apply { put("temps", temps) }, "uuid = ?", arrayOf(uuid))
    }

    private fun vente(client: Client, quantite: Double, temps: Long, reponse: String?, gratuit: Double = 0.0): Vente {
        val v = base.creerVente("T-1", client, "terme",
            listOf(LigneVente(7, "Stylo", quantite, 10.0, false, gratuit = gratuit)), 0.0, 0.0)
        if (reponse != null) base.venteRepondue(v.uuid, Ventes.Reponse(reponse, 3, "", "non"))
        dater("ventes", v.uuid, temps)
        return v
    }

    @Test
    fun stockVendableDepuisLeCatalogue() {
        val d = 1_700_000_000L
        base.ecrireMeta("catalogue_date", (d * 1000).toString())
        val c = Client(12, "u12", "Ali", "", "", 0.0, "", false, false)
        val a = vente(c, 5.0, d + 10, "versee", gratuit = 1.0)      // après le catalogue
        vente(c, 3.0, d - 10, "versee")                            // déjà dans le catalogue
        vente(c, 2.0, d - 100, null)                               // en attente
        vente(c, 4.0, d + 10, "refusee")
        vente(c, 1.0, d - 7 * 86_400, "deposee")                   // en attente, ancienne
        val r = base.creerRetourClient(a, listOf(LigneVente(7, "Stylo", 2.0, 10.0, false)))
        dater("retours_clients", r.uuid, d + 20)
        val rr = base.creerRetourClient(a, listOf(LigneVente(7, "Stylo", 1.0, 10.0, false)))
        base.retourClientRepondu(rr.uuid, Ventes.Reponse("refusee", 0, "", "non"))
        val t = base.creerRetour(listOf(LigneVente(7, "Stylo", 10.0, 0.0, false), LigneVente(8, "Gomme", 50.0, 0.0, false)))
        base.retourRepondu(t.uuid, EtatVente.VERSEE)
        dater("retours", t.uuid, d + 30)

        // Sans liste : vendus 6 + 2 + 1, rendu au dépôt 10, repris au client 2.
        assertEquals(83.0, base.stockLocal(7, 100.0), 1e-9)
        assertEquals(150.0, base.ecartsStock().stock(8, 200.0), 1e-9)

        // Avec la liste du catalogue (la vente a et le retour au dépôt y sont) : 3 + 2 vendus,
        // l'attente de plus de 6 jours n'est plus examinée, le retour client compte.
        base.ecrireMeta(RegleStock.META, JSONArray(listOf(a.uuid, t.uuid)).toString())
        assertEquals(97.0, base.stockLocal(7, 100.0), 1e-9)
        // Liste reçue vide : toute vente des 6 derniers jours compte.
        base.ecrireMeta(RegleStock.META, "[]")
        assertEquals(100.0 - 6 - 3 - 2 - 10 + 2, base.stockLocal(7, 100.0), 1e-9)
    }
}
