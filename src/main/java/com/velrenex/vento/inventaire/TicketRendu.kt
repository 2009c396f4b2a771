/*
 * Draws printable receipts as bitmaps: sales tickets, delivery notes, customer returns, account
 * statements, stock reports and purchase receipts. Each public `dessiner…` function follows the
 * same sequence on a fresh `Toile`. It first calls `ouvrir` with an estimated height, then
 * `entete`, then stacks text rows, columns, rules and images by advancing the shared `y` cursor.
 * It ends with `pied` and then `image()`, which crops the bitmap to the height actually used.
 * `paiement` and `lignes` are shared by the sale, delivery and return layouts. `noirs` turns a
 * finished bitmap into a black/white mask for printing.
 */
package com.velrenex.vento.inventaire

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Fabrique l'image des **tickets** imprimés.
 *
 * Chaque ticket est dessiné dans un bitmap à la largeur demandée, en NOIR
 * sur fond BLANC.
 */
object TicketRendu {

    /** Contenu métier du ticket. */
    class Contenu(
        val infos: InfosTicket,
        val vendeur: String,
        val monnaie: String,
        val vente: Vente,
        val lignes: List<LigneVente>,
        val soldeAvant: Double? = null,
        val soldeApres: Double? = null,
        val duplicata: Boolean = false,
    )

    // ─────────────────────────────────────────────────────────────────────────

    private fun police(taille: Float, gras: Boolean) =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            /**
             * Each call returns a new anti-aliased black paint on a sans-serif face, so every
             * `Toile` owns its paints and alignment changes on one ticket never reach another.
             */
            color = Color.BLACK
            textSize = taille
            typeface = Typeface.create(Typeface.SANS_SERIF, if (gras) Typeface.BOLD else Typeface.NORMAL)
        }

    /**
     * Toile de travail du ticket : on y empile les blocs de texte au fil de la
     * hauteur, en noir sur fond blanc.
     *
     * Les tailles de police suivent la largeur, sur une base de 384 points.
     */
    private class Toile(val largeur: Int) {
        /**
         * Full-height working bitmap; it is null before `ouvrir` and again after `image()`.
         * `checkNotNull` in `image()` relies on that to reject a second call.
         */
        private var brouillon: Bitmap? = null
        /**
         * Being `lateinit`, any drawing call made before `ouvrir` throws, so `ouvrir` must always
         * come first.
         */
        private lateinit var toile: Canvas

        /**
         * The margin and usable width are in pixels and are not scaled. At a width of 384, `utile`
         * is 368.
         */
        val marge = 8
        val utile = largeur - 2 * marge
        /**
         * Scale factor against a 384-pixel base. For example, a width of 576 gives 1.5, so
         * `normal` becomes 25.5 and `grand` 45.
         */
        val echelle = largeur / 384f

        val normal = police(17f * echelle, false)
        val petit = police(15f * echelle, false)
        val gras = police(17f * echelle, true)
        val titre = police(23f * echelle, true)
        val grand = police(30f * echelle, true)

        /**
         * Vertical cursor in pixels. Every drawing method starts at it and moves it down, and
         * `entete`/`pied` also nudge it directly. Its final value sets the cropped height.
         */
        var y = 6f

        fun ouvrir(hauteurEstimee: Int) {
            // The height is only an estimate. `image()` later keeps the top `y` pixels, clamped to
            // this height.
            val bitmap = Bitmap.createBitmap(largeur, hauteurEstimee, Bitmap.Config.ARGB_8888)
            brouillon = bitmap
            toile = Canvas(bitmap)
            // The bitmap starts transparent, so it is filled white first. Otherwise `noirs` would
            // treat the background as non-printing only because of its alpha.
            toile.drawColor(Color.WHITE)
        }

        fun centre(texte: String, p: TextPaint) {
            // Blank text draws nothing and leaves `y` untouched, so optional header fields such as
            // an empty address take no space.
            if (texte.isBlank()) return
            // Wraps the text within `utile`, centred, and moves `y` below the wrapped block via
            // `paragraphe`.
            y = paragraphe(toile, texte, p, marge.toFloat(), y, utile, Layout.Alignment.ALIGN_CENTER)
        }

        fun gauche(texte: String, p: TextPaint) {
            if (texte.isBlank()) return
            y = paragraphe(toile, texte, p, marge.toFloat(), y, utile, Layout.Alignment.ALIGN_NORMAL)
        }

        fun trait() {
            // A rule advances the cursor 10 pixels in total: 4 above the line and 6 below it.
            y += 4f
            val p = Paint().apply {
                color = Color.BLACK
                strokeWidth = 2f * echelle
            }
            toile.drawLine(marge.toFloat(), y, (largeur - marge).toFloat(), y, p)
            y += 6f
        }

        /**
         * Vrai dès que les deux colonnes tiennent côte à côte sur une ligne du
         * ticket.
         */
        fun tientSurUneLigne(gauche: String, droite: String, p: TextPaint): Boolean =
            p.measureText(gauche) + p.measureText(droite) + 12f * echelle <= utile

        /**
         * Deux colonnes : libellé à gauche, montant aligné à droite — c'est le
         * gabarit du ticket de caisse.
         */
        fun colonnes(gauche: String, droite: String, pg: TextPaint, pd: TextPaint = pg) {
            // `drawText` takes a baseline, so the baseline sits one text size below the cursor.
            // With y = 100 and size 17, the baseline is 117 and the next row starts at 121.
            // Neither column wraps.
            val base = y + pg.textSize
            toile.drawText(gauche, marge.toFloat(), base, pg)
            // Right alignment anchors the right column's text end at the right margin.
            pd.textAlign = Paint.Align.RIGHT
            toile.drawText(droite, (largeur - marge).toFloat(), base, pd)
            // The paints are shared across the whole ticket, and `pd` is often the same object as
            // `pg`. Without resetting to LEFT, every later row and left column drawn with that
            // paint would be right-aligned.
            pd.apply { textAlign = Paint.Align.LEFT }
            y = base + 4f
        }

        fun dessin(b: Bitmap, hauteurMax: Int) {
            // Uses the smaller of two factors, so the image fits both the usable width and
            // `hauteurMax`×echelle. For a 736×280 signature at width 384 with `hauteurMax` 140:
            // min(368/736, 140/280) = 0.5, giving 368×140.
            val f = minOf(utile.toFloat() / b.width, hauteurMax * echelle / b.height)
            // Sizes are floored to at least one pixel, so a tiny factor still yields a valid
            // destination rectangle.
            val l = (b.width * f).toInt().coerceAtLeast(1)
            val h = (b.height * f).toInt().coerceAtLeast(1)
            // Centres the scaled image horizontally within the margins. In the example above, x =
            // 8 + (368 − 368)/2 = 8.
            val x = marge + (utile - l) / 2f
            // A null source rect means the whole bitmap is drawn. The filter flag smooths the
            // resampling.
            toile.drawBitmap(b, null, RectF(x, y, x + l, y + h), Paint(Paint.FILTER_BITMAP_FLAG))
            y += h + 4f
        }

        /** Cadre vide pour la signature, quand aucun tracé n'est fourni. */
        fun cadre(hauteur: Float) {
            val p = Paint().apply {
                color = Color.BLACK
                style = Paint.Style.STROKE
                strokeWidth = 1.5f * echelle
            }
            // An outline only (STROKE style), spanning the usable width from the current cursor
            // down by `hauteur`.
            toile.drawRect(marge.toFloat(), y, (largeur - marge).toFloat(), y + hauteur, p)
            y += hauteur + 6f
        }

        fun image(): Bitmap {
            val b = checkNotNull(brouillon) { "toile fermee" }
            // Keeps only the rows down to the cursor, clamped between 1 and the working height, so
            // an empty ticket still yields a 1-pixel-high image.
            val h = y.toInt().coerceIn(1, b.height)
            val final = Bitmap.createBitmap(b, 0, 0, largeur, h)
            // The cropped image is obtained before the working bitmap is recycled, then the
            // reference is cleared. A second `image()` call therefore fails on `checkNotNull`, and
            // no drawing may follow.
            b.recycle()
            brouillon = null
            return final
        }
    }

    // ─────────────────────────────────────────────────────────────────────────

    fun dessiner(contenu: Contenu, largeur: Int): Bitmap {
        // A full sale ticket: header, reference and date, optional client, item lines, totals,
        // payment, balances and footer, all in that fixed top-to-bottom order.
        val toile = Toile(largeur)
        // Height estimate grows 90 px per line. For example, 3 lines reserve 4270 px; the excess
        // is cropped off by `image()`.
        toile.ouvrir(4000 + contenu.lignes.size * 90)
        entete(toile, contenu.infos)

        // ── Référence + date ───────────────────────────────────────────────
        val rep = if (contenu.duplicata) "DUPLICATA " else ""
        // For a reprint, the reference is prefixed with "DUPLICATA".
        toile.centre(rep + contenu.vente.reference, toile.grand)
        val quand = date(contenu.vente.temps)
        val vendeur = contenu.vendeur.ifBlank { "" }
        // The date goes on the left and the seller on the right, on one row in the small font.
        toile.colonnes(quand, vendeur, toile.petit)

        // ── Client ─────────────────────────────────────────────────────────
        if (!contenu.vente.clientNom.equals("Comptoir", ignoreCase = true) &&
            contenu.vente.clientNom.isNotBlank()
        ) {
            // The client row appears only for a named client: walk-in sales named "Comptoir" in
            // any case, and blank names, are skipped.
            toile.colonnes("Client : ${contenu.vente.clientNom}", "", toile.petit)
        }
        toile.trait()

        lignes(toile, contenu.lignes)
        toile.trait()

        // ── Totaux ─────────────────────────────────────────────────────────
        val montant = Ventes.montant(contenu.lignes)
        // This extra totals row is printed only when the shop info asks for a fiscal header. Its
        // amount comes from `Ventes.tvaIncluse` over the lines.
        if (contenu.infos.enteteFiscal) {
            toile.colonnes("", Format.argent(Ventes.tvaIncluse(contenu.lignes)), toile.normal)
        }
        // Item count is the sum of line quantities, not the number of lines. For example, 2 + 1
        // gives 3.
        toile.colonnes("NB ARTICLE", Format.qte(contenu.lignes.sumOf { it.quantite }), toile.normal)
        toile.colonnes("MONTANT", Format.argent(montant), toile.normal)
        // The discount and stamp rows appear only for positive amounts, so zero values take no
        // space.
        if (contenu.vente.remise > 0) toile.colonnes("REMISE", Format.argent(contenu.vente.remise), toile.normal)
        if (contenu.vente.timbre > 0) toile.colonnes("TIMBRE", Format.argent(contenu.vente.timbre), toile.normal)
        // The total uses the title font on both sides so it stands out from the other totals.
        toile.colonnes("TOTAL ${contenu.monnaie}", Format.argent(contenu.vente.total), toile.titre, toile.titre)
        paiement(toile, contenu.vente)

        // Balances print only when the caller supplies them; a null skips the row.
        contenu.soldeAvant?.let { toile.colonnes("ANCIEN SOLDE", Format.argent(it), toile.normal) }
        contenu.soldeApres?.let { toile.colonnes("NOUVEAU SOLDE", Format.argent(it), toile.gras) }

        pied(toile, contenu.infos)
        return toile.image()
    }

    private fun paiement(toile: Toile, vente: Vente) {
        // The branches are tried in order, so a sale flagged both `terme` and `banque` is printed
        // as on credit.
        when {
            vente.terme -> {
                toile.colonnes("A TERME", "", toile.gras)
                if (vente.versement > 0) {
                    toile.colonnes("ACOMPTE", Format.argent(vente.versement), toile.normal)
                }
                // On credit, the remaining amount is always printed. For example, total 450 with
                // deposit 200 gives RESTE DU 250.
                toile.colonnes("RESTE DU", Format.argent(vente.total - vente.versement), toile.gras)
            }
            vente.banque -> {
                if (vente.mode == "cheque") {
                    toile.colonnes("CHEQUE N° ${vente.chequeNumero}", Format.argent(vente.versement), toile.normal)
                    val detail = listOf(
                        vente.chequeBanque,
                        if (vente.chequeEcheance.isBlank()) "" else "echeance ${dateIso(vente.chequeEcheance)}",
                    ).filter { it.isNotBlank() }.joinToString(" - ")
                    toile.gauche(detail, toile.petit)
                } else {
                    toile.colonnes("VIREMENT", Format.argent(vente.versement), toile.normal)
                }
                // The 0.005 threshold keeps floating-point leftovers such as 1e-10 from printing a
                // zero balance due.
                if (vente.total - vente.versement > 0.005) {
                    toile.colonnes("RESTE DU", Format.argent(vente.total - vente.versement), toile.gras)
                }
            }
            else -> {
                toile.colonnes("VERSEMENT", Format.argent(vente.versement), toile.normal)
                // Change is listed only when some was given back.
                if (vente.rendu > 0) toile.colonnes("RENDU", Format.argent(vente.rendu), toile.normal)
            }
        }
    }

    /**
     * Bon de livraison : détail des lignes avec les cartons, soldes et zone
     * de signature du client.
     */
    fun dessinerBonLivraison(
        contenu: Contenu,
        client: Client,
        colissages: Map<Int, Double>,
        signature: Bitmap?,
        largeur: Int,
    ): Bitmap {
        val toile = Toile(largeur)
        // More room per line than the sale ticket, since each line can add a carton row, gifts and
        // serial numbers, plus the signature block.
        toile.ouvrir(5000 + contenu.lignes.size * 140)
        // The fiscal block is shown whenever fiscal data exists, whatever the shop's
        // `enteteFiscal` setting. The copy changes only this flag for the header.
        entete(toile, contenu.infos.copy(enteteFiscal = contenu.infos.fiscal.isNotBlank()))
        toile.centre("BON DE LIVRAISON", toile.titre)
        toile.centre((if (contenu.duplicata) "DUPLICATA " else "") + contenu.vente.reference, toile.grand)
        toile.colonnes(date(contenu.vente.temps), contenu.vendeur.ifBlank { "" }, toile.petit)
        toile.trait()

        // Coordonnées et identifiants du client, quand ils sont renseignés.
        toile.gauche("Client : ${client.nom}", toile.gras)
        if (client.adresse.isNotBlank()) toile.gauche(client.adresse, toile.petit)
        if (client.tel.isNotBlank()) toile.gauche(client.tel, toile.petit)
        // Each customer identifier is printed only when filled in; blank ones are skipped.
        for ((cle, valeur) in listOf("" to client.rc, "" to client.nif, "" to client.ai, "" to client.nis)) {
            if (valeur.isNotBlank()) toile.gauche("$cle : $valeur", toile.petit)
        }
        toile.trait()

        toile.colonnes("LIBELLE", "", toile.gras, toile.gras)
        var offertTotal = 0.0
        for (l in contenu.lignes) {
            toile.gauche(l.designation + if (l.promotion) " (promo)" else "", toile.normal)
            // A missing packaging entry counts as 0.0. The carton breakdown is kept only when at
            // least one full carton results; otherwise `colis` is null and the left column is
            // empty.
            val colis = Distribution.colis(l.quantite, colissages[l.idProduit] ?: 0.0)?.takeIf { it.cartons > 0 }
            // Shows the carton count, plus the leftover units when there are any.
            val detail = colis?.let { "  ${it.cartons}${if (it.unites > 0) " + ${Format.qte(it.unites)}" else ""}" } ?: ""
            toile.colonnes(
                detail,
                "${Format.qte(l.quantite)}${Format.argent(l.prix)} = ${Format.argent(l.total)}",
                toile.normal,
            )
            if (l.gratuit > 0) toile.gauche("  + ${Format.qte(l.gratuit)} offert(s)", toile.petit)
            if (l.numSeries.isNotEmpty()) toile.gauche(l.numSeries.joinToString(", "), toile.petit)
            // Free units are summed across all lines for the OFFERTS total below. That row is
            // printed only if the sum is positive.
            offertTotal += l.gratuit
        }
        toile.trait()
        toile.colonnes("NB ARTICLE", Format.qte(contenu.lignes.sumOf { it.quantite }), toile.normal)
        if (offertTotal > 0) toile.colonnes("OFFERTS", Format.qte(offertTotal), toile.normal)
        toile.colonnes("MONTANT", Format.argent(Ventes.montant(contenu.lignes)), toile.normal)
        if (contenu.vente.remise > 0) toile.colonnes("REMISE", Format.argent(contenu.vente.remise), toile.normal)
        if (contenu.vente.timbre > 0) toile.colonnes("TIMBRE", Format.argent(contenu.vente.timbre), toile.normal)
        toile.colonnes("TOTAL ${contenu.monnaie}", Format.argent(contenu.vente.total), toile.titre, toile.titre)
        paiement(toile, contenu.vente)
        contenu.soldeAvant?.let { toile.colonnes("ANCIEN SOLDE", Format.argent(it), toile.normal) }
        contenu.soldeApres?.let { toile.colonnes("NOUVEAU SOLDE", Format.argent(it), toile.gras) }

        // ── Signature ──────────────────────────────────────────────────────
        // Le tracé fourni s'il existe, sinon un cadre vide à remplir à la main.
        toile.trait()
        toile.gauche("Signature du client :", toile.normal)
        // A supplied signature is scaled into at most 140×echelle pixels of height; otherwise an
        // empty box 110×echelle high is left for signing by hand.
        if (signature != null) toile.dessin(signature, 140) else toile.cadre(110f * toile.echelle)
        toile.gauche("Marchandise recue en bon etat.", toile.petit)

        pied(toile, contenu.infos)
        return toile.image()
    }

    /** Inverse l'ordre des trois parties de la date ; rend le texte tel quel en cas d'échec. */
    private fun dateIso(iso: String): String = try {
        // Any failure is caught: if the split yields fewer than three parts, the indexing throws
        // and the input string is returned as is.
        val p = iso.split(*charArrayOf())
        "${p[2]}-${p[1]}-${p[0]}"
    } catch (_: Throwable) {
        iso
    }

    /**
     * Shop header shared by all ticket types: company name, activity and address, each skipped
     * when blank by `centre`.
     */
    private fun entete(toile: Toile, infos: InfosTicket) {
        toile.centre(infos.rs, toile.titre)
        toile.centre(infos.activite, toile.normal)
        toile.centre(infos.adresse, toile.petit)
        // Fiscal lines print only when both the flag is set and the data is non-blank. Each piece
        // is trimmed and centred on its own row.
        if (infos.enteteFiscal && infos.fiscal.isNotBlank()) {
            infos.fiscal.split(*charArrayOf()).forEach { toile.centre(it.trim(), toile.petit) }
        }
        // Small gap between the header and the first body row.
        toile.y += 2f
    }

    private fun lignes(toile: Toile, lignes: List<LigneVente>) {
        // En-tête des colonnes
        toile.colonnes("LIBELLE", "", toile.gras, toile.gras)
        lignes.forEach { l ->
            val promo = if (l.promotion) " (promo)" else ""
            val designation = l.designation + promo
            val detail = "${Format.qte(l.quantite)}${Format.argent(l.prix)} = ${Format.argent(l.total)}"
            // Chiffres à droite s'ils tiennent, en dessous sinon.
            if (toile.tientSurUneLigne(designation, detail, toile.normal)) {
                toile.colonnes(designation, detail, toile.normal)
            } else {
                toile.gauche(designation, toile.normal)
                toile.colonnes("", detail, toile.normal)
            }
            if (l.gratuit > 0) {
                toile.gauche("  + ${Format.qte(l.gratuit)} offert(s)", toile.petit)
            }
            if (l.numSeries.isNotEmpty()) {
                toile.gauche(l.numSeries.joinToString(", "), toile.petit)
            }
        }
    }

    /**
     * Ticket de retour client : le ticket d'origine, les lignes rendues et le
     * montant remboursé, avec une mention pour les ventes à terme.
     */
    fun dessinerRetour(
        infos: InfosTicket,
        vendeur: String,
        monnaie: String,
        retour: RetourClient,
        lignes: List<LigneVente>,
        largeur: Int,
        duplicata: Boolean = false,
    ): Bitmap {
        val toile = Toile(largeur)
        // Smallest per-line estimate among the line-based tickets, since a return has no payment
        // or balance block.
        toile.ouvrir(3000 + lignes.size * 90)
        entete(toile, infos)
        toile.centre("RETOUR CLIENT", toile.titre)
        toile.centre((if (duplicata) "DUPLICATA " else "") + retour.reference, toile.grand)
        toile.colonnes(date(retour.temps), vendeur.ifBlank { "" }, toile.petit)
        toile.gauche(
            "Ticket d'origine : ${retour.reference}" +
                (if (retour.idBon > 0) "${retour.idBon})" else ""),
            toile.petit,
        )
        // Same rule as the sale ticket: a client named "Comptoir" or a blank name prints no client
        // row.
        if (!retour.clientNom.equals("Comptoir", ignoreCase = true) && retour.clientNom.isNotBlank()) {
            toile.colonnes("Client : ${retour.clientNom}", "", toile.petit)
        }
        toile.trait()

        lignes(toile, lignes)
        toile.trait()

        toile.colonnes("NB ARTICLE", Format.qte(lignes.sumOf { it.quantite }), toile.normal)
        // The refunded amount comes from `retour.total`, not recomputed from the lines.
        toile.colonnes("REMBOURSE $monnaie", Format.argent(retour.total), toile.titre, toile.titre)
        // For a credit sale, a note states that the refund lowers the customer's account balance.
        if (retour.terme) {
            toile.gauche("Vente a terme : le compte du client est reduit d'autant.", toile.petit)
        }

        pied(toile, infos)
        return toile.image()
    }

    /**
     * Extrait de compte : l'ancien solde, les mouvements de la période et
     * les totaux, sur papier.
     */
    fun dessinerSituation(
        infos: InfosTicket,
        vendeur: String,
        monnaie: String,
        situation: SituationClient,
        largeur: Int,
    ): Bitmap {
        val toile = Toile(largeur)
        // 170 px per movement, since each can use up to four rows: the movement, deposit, cash
        // refund or pending note, and running balance.
        toile.ouvrir(2800 + situation.mouvements.size * 170)
        entete(toile, infos)
        toile.centre("SITUATION CLIENT", toile.titre)
        toile.centre(situation.nom, toile.gras)
        if (situation.tel.isNotBlank()) toile.centre(situation.tel, toile.petit)
        // Period bounds go through `dateIso`, so any value it cannot split is printed unchanged.
        toile.colonnes("${dateIso(situation.du)}${dateIso(situation.au)}", "", toile.petit)
        // The print time is the current clock, converted to seconds because `date` multiplies by
        // 1000.
        toile.colonnes(date(System.currentTimeMillis() / 1000), vendeur.ifBlank { "" }, toile.petit)
        toile.trait()

        toile.colonnes("SOLDE AU ${dateIso(situation.du)}", Format.argent(situation.soldeAvant), toile.gras)
        toile.trait()

        // Mouvements par ordre chronologique, avec acompte et rendu quand il y en a.
        situation.mouvements.sortedBy { it.temps }.forEach { m ->
            val sens = if (m.type == "vente" || (m.type == "ecart" && m.effet > 0)) "+" else "-"
            toile.colonnes("${SimpleDateFormat("", Locale.FRANCE).format(
                Date(m.temps * 1000),
            )} ${Releve.libelleTicket(m)}", "$sens${Format.argent(Releve.montant(m))}", toile.normal)
            if (m.type == "vente" && m.versement > 0) {
                // The deposit is shown net of change given back. For example, a payment of 500
                // with 50 returned prints −450.
                toile.colonnes("   acompte", "-" + Format.argent(m.versement - m.rendue), toile.petit)
            }
            if (m.type == "retour" && m.especes > 0.005) {
                toile.colonnes("   rendu en especes", Format.argent(m.especes), toile.petit)
            }
            if (m.enAttente) {
                toile.gauche("   pas encore recu par le magasin", toile.petit)
            }
            // Running balance after this movement, right-aligned under it.
            toile.colonnes("", "solde ${Format.argent(m.solde)}", toile.petit)
        }
        toile.trait()

        toile.colonnes("VENTES", Format.argent(situation.totalVentes), toile.normal)
        toile.colonnes("VERSEMENTS", Format.argent(situation.totalVersements), toile.normal)
        if (situation.totalRistournes > 0) {
            toile.colonnes("RISTOURNES", Format.argent(situation.totalRistournes), toile.normal)
        }
        if (situation.totalRetours > 0) {
            toile.colonnes("RETOURS ET AVOIRS", Format.argent(situation.totalRetours), toile.normal)
        }
        toile.colonnes("SOLDE $monnaie", Format.argent(situation.solde), toile.titre, toile.titre)

        // Shown only when a store snapshot time is set; it is in seconds, like the other calls to
        // `date`.
        if (situation.heure > 0) {
            toile.gauche("Releve du magasin au ${date(situation.heure)}", toile.petit)
        }
        toile.gauche(
            when {
                // ±0.005 bounds decide the wording, so a balance of 0.004 reads as settled.
                situation.solde > 0.005 -> "Montant du par le client."
                situation.solde < -0.005 -> "Avoir en faveur du client."
                else -> "Compte solde."
            },
            toile.petit,
        )

        pied(toile, infos)
        return toile.image()
    }

    /**
     * État du stock : les articles restants, leur nombre et la valeur de
     * vente du stock.
     */
    fun dessinerStock(
        infos: InfosTicket,
        vendeur: String,
        monnaie: String,
        stock: MonStock,
        largeur: Int,
    ): Bitmap {
        val toile = Toile(largeur)
        // Base 1800 plus 110 px per stock line.
        toile.ouvrir(1800 + stock.lignes.size * 110)
        entete(toile, infos)
        toile.centre("ETAT DU STOCK", toile.titre)
        if (vendeur.isNotBlank()) toile.centre(vendeur, toile.gras)
        toile.colonnes(date(System.currentTimeMillis() / 1000), "", toile.petit)
        if (stock.dateCatalogue > 0) {
            // The catalogue date is divided by 1000 to turn it from milliseconds into seconds for
            // `date`.
            toile.gauche("Catalogue du ${date(stock.dateCatalogue / 1000)}", toile.petit)
        }
        toile.trait()

        stock.lignes.forEach { l ->
            // Le libellé et la quantité sur la même ligne quand ça tient,
            // sinon la quantité en dessous.
            if (toile.tientSurUneLigne(l.designation, Format.qte(l.quantite), toile.normal)) {
                toile.colonnes(l.designation, Format.qte(l.quantite), toile.normal)
            } else {
                toile.gauche(l.designation, toile.normal)
                toile.colonnes("", Format.qte(l.quantite), toile.normal)
            }
        }
        toile.trait()

        // The number of distinct references is printed as a plain integer, separate from the
        // summed article quantity.
        toile.colonnes("REFERENCES", stock.references.toString(), toile.normal)
        toile.colonnes("ARTICLES", Format.qte(stock.quantite), toile.normal)
        toile.colonnes("VALEUR $monnaie", Format.argent(stock.valeurVente), toile.titre, toile.titre)

        pied(toile, infos)
        return toile.image()
    }

    // ── Ticket d'achat ──────────────────────────────────────────────────────

    /**
     * Reçu d'un achat auprès d'un fournisseur : les lignes saisies avec leur
     * prix d'achat, le total, le paiement et l'état de la saisie.
     */
    fun dessinerAchat(
        infos: InfosTicket,
        appareil: String,
        monnaie: String,
        session: Session,
        lignes: List<Ligne>,
        modePaiement: String,
        largeur: Int,
        versement: Double? = null,
        soldeAvant: Double? = null,
        soldeApres: Double? = null,
    ): Bitmap {
        val toile = Toile(largeur)
        toile.ouvrir(2600 + lignes.size * 120)
        entete(toile, infos)
        toile.centre("", toile.titre)
        if (session.reference.isNotBlank()) toile.centre(session.reference, toile.grand)
        // `cree` is in milliseconds and is divided by 1000 for `date`. The device name takes the
        // right column.
        toile.colonnes(date(session.cree / 1000), appareil, toile.petit)
        if (session.fournisseur.isNotBlank()) toile.gauche("Fournisseur : ${session.fournisseur}", toile.normal)
        if (session.depotNom.isNotBlank()) toile.gauche("Depot : ${session.depotNom}", toile.petit)
        if (modePaiement.isNotBlank()) toile.gauche("Paiement : $modePaiement", toile.petit)
        toile.trait()

        // En-tête des colonnes
        toile.colonnes("LIBELLE", "", toile.gras, toile.gras)
        // Total and unit count are accumulated here from each line's quantity × purchase price,
        // not read from the session.
        var total = 0.0
        var unites = 0.0
        for (l in lignes) {
            // For example, 3 units at 120 give 360.
            val montant = l.quantite * l.prixAchat
            // Falls back to the product code when the line has no designation.
            val libelle = l.designation.ifBlank { l.code }
            val detail = "${Format.qte(l.quantite)}${Format.argent(l.prixAchat)} = ${Format.argent(montant)}"
            if (toile.tientSurUneLigne(libelle, detail, toile.normal)) {
                toile.colonnes(libelle, detail, toile.normal)
            } else {
                toile.gauche(libelle, toile.normal)
                toile.colonnes("", detail, toile.normal)
            }
            // Le prix de vente saisi au passage, s'il y en a un.
            if (l.prixVente > 0) {
                toile.colonnes("", "nouveau PV ${Format.argent(l.prixVente)}", toile.petit)
            }
            total += montant
            unites += l.quantite
        }
        toile.trait()

        toile.colonnes("NB ARTICLE", Format.qte(unites), toile.normal)
        toile.colonnes("LIGNES", lignes.size.toString(), toile.normal)
        toile.colonnes("TOTAL $monnaie", Format.argent(total), toile.titre, toile.titre)
        versement?.let {
            toile.colonnes("VERSEMENT", Format.argent(it), toile.normal)
            // Remaining amount is computed against the locally summed total. For example, total
            // 360 with payment 300 gives 60; it is printed only above 0.005.
            val reste = total - it
            if (reste > 0.005) toile.colonnes("RESTE DU", Format.argent(reste), toile.gras)
        }
        soldeAvant?.let { toile.colonnes("ANCIEN SOLDE", Format.argent(it), toile.normal) }
        soldeApres?.let { toile.colonnes("NOUVEAU SOLDE", Format.argent(it), toile.gras) }

        // L'état du document.
        toile.gauche(
            when (session.etat) {
                EtatSession.ENVOYE -> "Envoye a VENTO."
                EtatSession.A_ENVOYER -> "A envoyer a VENTO."
                else -> "Saisie en cours."
            },
            toile.petit,
        )

        pied(toile, infos)
        return toile.image()
    }

    private fun pied(toile: Toile, infos: InfosTicket) {
        // Gap before the footer. `merci` falls back to a default thank-you line when blank.
        toile.y += 6f
        toile.centre(infos.merci.ifBlank { "Merci de votre visite" }, toile.gras)
        toile.centre(infos.remarque, toile.petit)
        // This bottom margin is included in the final bitmap, because `image()` crops at `y`.
        toile.y += 8f          // marge basse
    }

    /**
     * `temps` is in seconds; multiplying by 1000 gives the millisecond `Date`. It is formatted
     * day-month-year hours:minutes in the device's default time zone.
     */
    private fun date(temps: Long): String =
        SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.FRANCE).format(Date(temps * 1000))

    /**
     * Ticket factice, pour voir le rendu sans être passé en caisse.
     */
    fun essai(infos: InfosTicket, vendeur: String, monnaie: String): Contenu {
        // Two fixed sample lines, one of them flagged as a promotion, to exercise the line layout.
        val lignes = listOf(
            LigneVente(0, "Article d'essai", 2.0, 100.0, false, 19.0),
            LigneVente(0, "Deuxième article", 1.0, 250.0, true, 9.0),
        )
        // The client is "Comptoir", so a ticket drawn from this sale shows no client row.
        val vente = Vente(
            "essai", "ESSAI-000001",
            System.currentTimeMillis() / 1000,
            1, "", "Comptoir", "especes",
            0.0, 500.0, 50.0, 450.0,
            2, EtatVente.A_ENVOYER,
            0, "", "", 0L, false,
        )
        return Contenu(infos, vendeur, monnaie, vente, lignes)
    }

    /**
     * Pour chaque pixel de l'image, vrai s'il est assez opaque et assez
     * sombre pour être imprimé en noir.
     */
    fun noirs(image: Bitmap): BooleanArray {
        // Reads every pixel into a row-major array, so index = row × width + column in the
        // returned mask.
        val pixels = IntArray(image.width * image.height)
        image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
        return BooleanArray(pixels.size) {
            val p = pixels[it]
            // Integer luma with weights 299/587/114 out of 1000. For example, pure red (255, 0, 0)
            // gives 76 and counts as black, while grey (150, 150, 150) gives 150 and does not.
            val lum = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000
            // Pixels at alpha 127 or below never print, however dark their colour.
            Color.alpha(p) > 127 && lum < 140
        }
    }

    /**
     * Place le texte dans une zone de largeur donnée (avec retour à la ligne)
     * et renvoie la position y juste après ce bloc.
     */
    private fun paragraphe(
        canvas: Canvas,
        texte: String,
        paint: TextPaint,
        x: Float,
        y: Float,
        largeur: Int,
        align: Layout.Alignment,
    ): Float {
        // Wraps the text to `largeur` pixels with the given alignment. Turning off extra font
        // padding keeps consecutive blocks tight.
        val layout = StaticLayout.Builder.obtain(texte, 0, texte.length, paint, largeur)
            .setAlignment(align)
            .setIncludePad(false)
            .build()
        // The translate is wrapped in save/restore, so later draws on the canvas use absolute
        // coordinates again.
        canvas.save()
        canvas.translate(x, y)
        layout.draw(canvas)
        canvas.restore()
        // Returns the next cursor position, 3 px below the laid-out block's height.
        return y + layout.height + 3f
    }
}
