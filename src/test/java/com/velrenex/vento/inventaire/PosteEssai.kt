package com.velrenex.vento.inventaire

import com.velrenex.vento.inventaire.poste.PosteRemplacant
import java.net.ServerSocket
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/** Base des essais contre le poste remplaçant (stubs/), démarré sur un port libre. */
abstract class PosteEssai {
    lateinit var poste: PosteRemplacant
    lateinit var reglages: Reglages
    lateinit var base: BaseLocale

    @Before fun demarrer() {
        poste = PosteRemplacant()
        reglages = Reglages(RuntimeEnvironment.getApplication())
        base = BaseLocale(RuntimeEnvironment.getApplication())
    }

    @After fun arreter() {
        base.close()
        poste.arreter()
    }

    /** Jumelage par adresse et code, retenu comme le fait JumelageActivity. */
    fun jumeler(code: String): ClientVento.Reponse {
        val adresse = Reglages.normaliser("127.0.0.1:${poste.port}")
        val r = ClientVento(adresse, null).jumeler(code, "essai")
        if (r.ok) {
            reglages.serveur = adresse
            reglages.jeton = r.json.optString("jeton")
            reglages.magasin = r.json.optString("magasin")
            reglages.profil = Profil.depuis(r.json.optJSONObject("profil")) ?: Profil.MAGASIN
            base.remplacerDepots(Catalogue.depots(r.json.optJSONArray("depots")))
        }
        return r
    }

    /** Une adresse où rien n'écoute : le poste injoignable. */
    fun adresseMorte() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    companion object {
        const val CODE_MAGASIN = "482913"
        const val CODE_VENDEUR = "731546"
    }
}
