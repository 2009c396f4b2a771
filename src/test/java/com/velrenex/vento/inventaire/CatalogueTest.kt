package com.velrenex.vento.inventaire

import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Le catalogue et les clients tels que le poste les envoie, lus puis posés sur la base locale. */
@RunWith(RobolectricTestRunner::class)
class CatalogueTest {

    private lateinit var base: BaseLocale

    private val corps = """{"magasin": "Librairie du Port", "heure": 1716000000, "depot": 2,
        "produits": [
            {"id": 7, "designation": " Stylo bleu ", "prix": 12, "stock": 40, "codes": [" abc1 ", "", "ABC2"],
             "paliers": [[50, 10], [10, 11], [5, 0]]},
            "pas un produit", {"id": 8, "designation": "Gomme", "codes": ["G1"]}],
        "fournisseurs": [{"id": 4, "nom": " Sonelec ", "solde": 250.5}, {"id": 5, "nom": " "}],
        "depots": [{"id": 2, "nom": "Camion"}, {"id": 1, "nom": " ", "principal": true}],
        "modes_paiement": [{"id": 0, "nom": "ESPECES"}, {"id": 1, "nom": ""}, {"id": 1, "nom": "CREDIT"}],
        "integres": [" v1 ", "", "v2"], "module_series": true,
        "series": [{"n": " sn-1 ", "id": 8}, {"n": "", "id": 8}, {"n": "SN-2", "id": 0}, {"n": "sn-1", "id": 7}],
        "clients": [{"id": 1, "nom": "COMPTOIR"},
            {"id": 12, "uuid": "u12", "nom": " Ali ", "solde": 300, "plafond": 1000, "echeance": "2024-06-01", "tarif": 7},
            {"id": 13, "nom": " "}, {"id": 14, "uuid": "u14", "nom": "Sami", "tarif": 0}]}"""

    @Before
    fun ouvrir() {
        RuntimeEnvironment.getApplication().deleteDatabase("vento_inventaire.db")
        base = BaseLocale(RuntimeEnvironment.getApplication())
    }

    @After
    fun fermer() = base.close()

    @Test
    fun clientDuComptoirGardeSansNom() {
        // Sans clé « comptoir », l'id 1 est le comptoir, gardé même sans nom.
        val clients = Ventes.clients(JSONObject("""{"clients": [{"id": 1, "nom": ""},
            {"id": 2, "nom": "", "comptoir": true}, {"id": 3, "nom": " "}, {"id": 4, "nom": "Ali", "comptoir": false}]}"""))
        assertEquals(listOf(1, 2, 4), clients.map { it.id })
        assertEquals(listOf(true, true, false), clients.map { it.comptoir })
    }

    @Test
    fun appliquerLeCatalogueEtLesClients() {
        val reglages = Reglages(RuntimeEnvironment.getApplication())
        val local = base.creerClient("Karim", "0550", "")
        assertEquals(2, SynchroVentes.appliquerCatalogue(base, reglages, corps))
        assertEquals("Librairie du Port", reglages.magasin)
        // Codes en majuscules : le scan se retrouve quelle que soit sa casse ; paliers triés, relus ;
        // une série reçue deux fois va au dernier produit ; sans nom, un fournisseur est écarté.
        assertEquals(7, base.produitParCode(" abc2")!!.id)
        assertEquals(listOf(10.0 to 11.0, 50.0 to 10.0), base.produitParId(7)!!.paliers)
        assertEquals(7, base.produitParSerie("sn-1")!!.id)
        assertEquals(listOf(Fournisseur(4, "Sonelec", 250.5)), base.fournisseurs())
        assertEquals(listOf(Depot(1, "", true), Depot(2, "Camion", false)), base.depots())
        assertEquals(listOf("ESPECES", "CREDIT"), base.modesPaiement().map { it.nom })
        assertEquals(setOf("v1", "v2"), RegleStock.lire(base.meta(RegleStock.META)))
        // Clients : l'id 1 est le comptoir, ceux sans nom sont écartés, tarif 1..3 ; le client
        // créé sur place reste.
        val clients = base.clients().associateBy { it.id }
        assertEquals(setOf(1, 12, 14, 0), clients.keys)
        assertTrue(clients[1]!!.comptoir)
        assertEquals(listOf(3, 1), listOf(clients[12]!!.tarif, clients[14]!!.tarif))
        assertEquals(listOf<Any>("Ali", 300.0, 1000.0, "2024-06-01"), clients[12]!!.let { listOf(it.nom, it.solde, it.plafond, it.echeance) })
        assertEquals(local.uuid, clients[0]!!.uuid)

        // Un corps illisible ne remplace rien.
        try {
            SynchroVentes.appliquerCatalogue(base, reglages, "<html>")
            fail("corps illisible accepté")
        } catch (_: JSONException) {
        }
        assertEquals(7, base.produitParCode("ABC1")!!.id)

        // Catalogue suivant, sans « integres » ni modes ; le bureau reprend le client local, et la
        // position notée ici pour Sami lui reste.
        base.localiserClient(clients[14]!!, Position.Point(36.7, 3.05))
        SynchroVentes.appliquerCatalogue(base, reglages, """{"produits": [{"id": 9, "codes": ["Z9"]}],
            "clients": [{"id": 14, "uuid": "u14", "nom": "Sami"}, {"id": 20, "uuid": "${local.uuid}", "nom": "Karim"}]}""")
        assertNull(base.produitParCode("ABC1"))
        assertNull(RegleStock.lire(base.meta(RegleStock.META)))
        assertEquals(listOf("ESPECES", "CREDIT"), base.modesPaiement().map { it.nom })
        val apres = base.clients().associateBy { it.id }
        assertEquals(setOf(14, 20), apres.keys)
        assertEquals(36.7, apres[14]!!.latitude, 0.0)
    }
}
