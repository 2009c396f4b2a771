/*
 * Drives the printer settings dialog from start to finish under Robolectric. The dialog is opened
 * over a host activity with the settings object from preparer(). The test picks the only paired
 * printer, a 60 width and automatic printing, then sends a test print. It checks the bytes
 * collected in recu and the values written back to those settings. attendre() drains pending work
 * after afficher, so that dialogue() returns the dialog just shown.
 */
package com.velrenex.vento.inventaire

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import com.google.android.material.materialswitch.MaterialSwitch
import com.velrenex.vento.inventaire.BancVente.attendre
import com.velrenex.vento.inventaire.BancVente.caisse
import com.velrenex.vento.inventaire.BancVente.dialogue
import com.velrenex.vento.inventaire.BancVente.imprimante
import com.velrenex.vento.inventaire.BancVente.preparer
import com.velrenex.vento.inventaire.BancVente.vue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImprimanteDialogueTest {

    @Test
    fun imprimanteAppaireeChoisieEtTestImprime() {
        val reglages = preparer()
        val recu = imprimante()
        val hote = caisse()
        ImprimanteDialogue.afficher(hote, reglages); attendre()
        val boite = dialogue()
        val groupe = boite.vue<RadioGroup>(R.id.groupe_imprimantes)
        // Sans imprimante enregistrée, la seule appairée est proposée d'emblée.
        val choisie = boite.vue<RadioButton>(groupe.checkedRadioButtonId)
        // With nothing saved in the settings, the dialog opens with a radio button already
        // checked, and its label carries the address.
        assertTrue(choisie.text.contains("00:11:22:AA:BB:CC"))
        boite.vue<View>(R.id.largeur_60).performClick()
        boite.vue<MaterialSwitch>(R.id.switch_auto).isChecked = true
        boite.vue<View>(R.id.btn_test_texte).performClick()
        // The toast is the only signal that the test print went out, so the buffer is read after
        // it appears, not right after the click.
        attendre { ShadowToast.getTextOfLatestToast() == hote.getString(R.string.test_texte_envoye) }
        // The copy is taken under recu's monitor, the lock any writer on another thread would also
        // need. It is decoded as US-ASCII because only the plain text is searched.
        val texte = String(synchronized(recu) { recu.toByteArray() }, Charsets.US_ASCII)
        assertTrue(texte.contains("Test imprimante : OK"))
        assertEquals("00:11:22:AA:BB:CC", reglages.imprimanteAdresse)
        assertEquals(60, reglages.largeurTicket)
        assertTrue(reglages.imprimerAuto)
        // L'aperçu rend le ticket d'essai à la largeur choisie.
        boite.vue<View>(R.id.btn_apercu).performClick(); attendre()
        // The preview opens a new dialog, so the latest dialog is another instance, told apart by
        // identity (!==) and not by content.
        assertTrue(dialogue() !== boite)
    }
}
