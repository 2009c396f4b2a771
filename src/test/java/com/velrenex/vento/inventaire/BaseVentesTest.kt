package com.velrenex.vento.inventaire

import android.content.ContentValues
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Ventes, soldes en attente, retours clients et transferts sur la base locale. */
@RunWith(RobolectricTestRunner::class)
class BaseVentesTest {

    private lateinit var base: BaseLocale
    private val ali = Client(12, "u12", "Ali", "", "", 1000.0, "", false, false)
    private val stylos = listOf(LigneVente(7, "Stylo", 2.0, 10.0, false), LigneVente(8, "Gomme", 1.0, 5.556, false))

    @Before
    fun ouvrir() {
        RuntimeEnvironment.getApplication().deleteDatabase("vento_inventaire.db")
        base = BaseLocale(RuntimeEnvironment.getApplication())
    }

    @After
    fun fermer() = base.close()

    private fun repondre(uuid: String, json: String) = base.venteRepondue(uuid, Ventes.reponse(JSONObject(json)))

    @Test
    fun numerotationEtEtatsDesVentes() {
        assertEquals(listOf(1, 2), listOf(base.prochainNumeroTicket(), base.prochainNumeroTicket()))
        // 20 + 5.56 − 5.56 de remise + 1 de timbre ; au comptoir en espèces, 50 versés rendent 29.
        val v1 = base.creerVente("T-000001", base.clientComptoir(), "especes", stylos, 5.56, 50.0, timbre = 1.0)
        assertEquals(listOf(21.0, 29.0), listOf(v1.total, v1.rendu))
        // Hors comptoir, pas de rendu.
        val v2 = base.creerVente("T-000002", ali, "especes", stylos, 0.0, 50.0)
        assertEquals(listOf(25.56, 0.0), listOf(v2.total, v2.rendu))
        val v3 = base.creerVente("T-000003", ali, "terme", stylos, 0.0, 10.0)
        val v4 = base.creerVente("T-000004", ali, "terme", stylos, 0.0, 0.0)

        repondre(v1.uuid, """{"etat":"deposee"}""")
        repondre(v2.uuid, """{"etat":" VERSEE ","id_bon":41,"code":"K9"}""")
        repondre(v3.uuid, """{"etat":"refusee","message":"Client bloqué"}""")
        repondre(v4.uuid, """{"etat":"inconnu","id_bon":5}""")
        assertEquals(setOf(v1.uuid, v4.uuid), base.ventesParEtat(EtatVente.A_ENVOYER, EtatVente.DEPOSEE).map { it.uuid }.toSet())
        assertEquals(0L, base.vente(v1.uuid)!!.envoye)
        base.vente(v2.uuid)!!.let { assertEquals(listOf(EtatVente.VERSEE, 41, "K9"), listOf(it.etat, it.idBon, it.code)); assertTrue(it.envoye > 0) }
        assertEquals("Client bloqué", base.vente(v3.uuid)!!.message)

        // La vente refusée est hors des sommes ; espèces = versé − rendu, terme = versé.
        base.resumeJour().let {
            assertEquals(listOf(3, 2, 1), listOf(it.tickets, it.aEnvoyer, it.refusees))
            assertEquals(listOf(72.12, 71.0, 1.12), listOf(it.total, it.encaisse, it.aTerme))
        }
        // Vider en gardant l'attente : seules les ventes abouties partent, le compteur reste.
        assertEquals(0, base.viderVentes(true))
        assertEquals(setOf(v1.uuid, v4.uuid), base.ventesRecentes(1).map { it.uuid }.toSet())
        assertEquals(3, base.prochainNumeroTicket())
        // Tout vider : les ventes en attente effacées sont comptées, la numérotation repart à 1.
        assertEquals(2, base.viderVentes(false))
        assertEquals(1, base.prochainNumeroTicket())
    }

    @Test
    fun soldeDuClientAvecCeQuiEstEnAttente() {
        base.remplacerClients(listOf(Client(1, "", "", "", "", 0.0, "", true, false), ali))
        val v = base.creerVente("T-1", ali, "terme", listOf(LigneVente(7, "Stylo", 30.0, 10.0, false)), 0.0, 0.0)
        val verse = base.noterVersement(ali, 200.0, "espèces")
        repondre(base.creerVente("T-2", ali, "terme", stylos, 0.0, 0.0).uuid, """{"etat":"refusee"}""")
        base.creerVente("T-3", base.clientComptoir(), "terme", stylos, 0.0, 0.0)
        // 1000 reçus du bureau + 300 de vente en attente − 200 versés ; rien pour le comptoir.
        assertEquals(1100.0, base.soldeClient(ali), 0.0)
        assertEquals(listOf(0.0, 1100.0), base.clients().map { it.soldeActuel })
        // Ce que le bureau a versé ne compte plus en attente ; le déposé, si.
        repondre(v.uuid, """{"etat":"versee","id_bon":41}""")
        base.versementRepondu(verse.uuid, EtatVente.DEPOSEE)
        assertEquals(800.0, base.soldeClient(ali), 0.0)

        // Client créé sur place : sa vente et son versement le suivent quand le bureau le lie.
        val neuf = base.creerClient(" Karim ", "0550", "")
        base.creerVente("T-4", neuf, "terme", stylos, 0.0, 0.0)
        base.noterVersement(neuf, 5.56, "")
        assertEquals(20.0, base.soldeClient(neuf), 0.0)
        base.clientLie(neuf.uuid, 55)
        assertEquals(20.0, base.soldeClient(base.clientParId(55)!!), 0.0)
        assertEquals(20.0, base.clients().first { it.id == 55 && !it.nouveau }.attente, 0.0)
    }

    @Test
    fun retoursClientsEtDette() {
        val c = ali.copy(solde = 0.0)
        // Vente à terme de 100 dont 50 versés, puis deux retours de 30 et 40.
        val v = base.creerVente("T-1", c, "terme", listOf(LigneVente(7, "Stylo", 10.0, 10.0, false)), 0.0, 50.0)
        val r1 = base.creerRetourClient(v, listOf(LigneVente(7, "Stylo", 3.0, 10.0, false)))
        val r2 = base.creerRetourClient(v, listOf(LigneVente(7, "Stylo", 4.0, 10.0, false)))
        for ((r, t) in listOf(r1 to 1000L, r2 to 2000L))
            base.writableDatabase.update("retours_clients", ContentValues().apply { put("temps", t) }, "uuid = ?", arrayOf(r.uuid))
        assertEquals(listOf<Any>(true, 30.0), listOf(r1.terme, r1.total))
        // Le premier est rendu en espèces ; du second, 20 seulement viennent sur le compte.
        assertEquals(50.0 - 20.0, base.soldeClient(c), 0.0)
        base.mouvementsEnAttente(c).first { it.uuid == r2.uuid }.let { assertEquals(listOf(-20.0, 20.0), listOf(it.effet, it.especes)) }
        assertEquals(mapOf(7 to 7.0), base.quantitesRendues(v.uuid))

        // Un retour refusé ne compte plus : le suivant reprend les espèces de la vente.
        base.retourClientRepondu(r1.uuid, Ventes.reponseRetourClient(JSONObject("""{"etat":"refusee","message":"non"}""")))
        assertEquals(50.0, base.soldeClient(c), 0.0)
        assertEquals(mapOf(7 to 4.0), base.quantitesRendues(v.uuid))
        assertEquals(listOf(r2.uuid), base.retoursClientsDeVente(v.uuid).map { it.uuid })

        // La vente reçoit son bon : le retour en attente le reprend ; puis le retour est versé.
        repondre(v.uuid, """{"etat":"versee","id_bon":41}""")
        base.majIdBonRetours()
        assertEquals(41, base.retoursClientsParEtat(EtatVente.A_ENVOYER).single().idBon)
        base.retourClientRepondu(r2.uuid, Ventes.reponseRetourClient(JSONObject("""{"etat":"versee","id_retour":9}""")))
        assertEquals(9, base.retoursClientsParEtat(EtatVente.VERSEE).single().idRetour)
        assertEquals(0.0, base.soldeClient(c), 0.0)
    }

    @Test
    fun transfertsFusionnesPuisAcceptes() {
        val recus = Ventes.transferts(JSONObject("""{"transferts":[
            {"id":5,"temps":100,"produit":7,"quantite":3,"depuis":"Dépôt B"},
            {"id":0,"produit":8,"quantite":1}, "x", {"id":6,"produit":8,"quantite":2}]}"""))
        assertEquals(listOf(5L, 6L), recus.map { it.id })
        assertEquals(2, base.fusionnerTransferts(recus))
        // Un transfert déjà connu n'est ni ajouté ni remplacé ; un nouveau arrive non accepté.
        assertEquals(1, base.fusionnerTransferts(listOf(recus[0].copy(quantite = 99.0),
            Transfert(7, 300, 9, "Règle", 1.0, "", "Ali", accepte = true, accuse = true))))
        assertEquals(listOf(7L, 6L, 5L), base.transfertsEnAttente().map { it.id })
        assertEquals(3.0, base.transferts().first { it.id == 5L }.quantite, 0.0)

        base.accepterTransferts(listOf(5L, 7L))
        assertEquals(listOf(6L, 7L, 5L), base.transferts().map { it.id })
        assertEquals(listOf(5L, 7L), base.transfertsAAccuser())
        base.transfertsAccuses(listOf(5L))
        assertEquals(listOf(7L), base.transfertsAAccuser())
        // Reçu de nouveau, un transfert accepté le reste.
        assertEquals(0, base.fusionnerTransferts(recus))
        assertEquals(listOf(6L), base.transfertsEnAttente().map { it.id })
    }
}
