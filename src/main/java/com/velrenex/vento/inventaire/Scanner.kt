package com.velrenex.vento.inventaire

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Log
import android.util.Size

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors

import kotlin.math.roundToInt

/**
 * Scanne les codes-barres en flux continu depuis un apercu CameraX.
 *
 * Le meme code n'est remonte qu'une fois toutes les 2 secondes.
 *
 * Formats lus : EAN-13, EAN-8, UPC-A, UPC-E, Code128, Code39, ITF, QR,
 * DataMatrix.
 */
class Scanner(
    private val activite: AppCompatActivity,
    private val apercu: PreviewView,
    private val surCode: (String) -> Unit
) {
    /**
     * A single thread, so analyser calls never overlap.
     */
    private val analyseur = Executors.newSingleThreadExecutor()
    private val lecteur: BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder().setBarcodeFormats(
            Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8,
            Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E,
            Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39,
            Barcode.FORMAT_ITF, Barcode.FORMAT_QR_CODE,
            Barcode.FORMAT_DATA_MATRIX
        ).build()
    )

    private var dernierCode = ""
    private var dernierTemps = 0L
    private var enCours = false
    @Volatile private var arrete = false
    // Reference a la camera pour pouvoir piloter la torche apres demarrage.
    private var camera: Camera? = null
    private var fournisseur: ProcessCameraProvider? = null

    // Disponibilite de la capture photo, connue une fois la camera liee.
    private var capture: ImageCapture? = null

    /**
     * La camera ne scanne des codes que tant que ce flag vaut vrai. Quand
     * il vaut faux, les images sont jetees sans analyse MLKit.
     */
    @Volatile var actif: Boolean = true

    /**
     * Prend une photo et la remonte deja reduite, orientee et, si $cadre
     * est donne, recadree. $surResultat recoit le JPEG pret, ou null sur
     * echec : c'est a l'appelant d'afficher son propre message.
     */
    fun photo(coteMax: Int, qualite: Int,
              cadre: IntArray? = null,
              surResultat: (ByteArray?) -> Unit) {
        // With no ImageCapture bound, surResultat is called at once with null, on the caller's
        // thread.
        val cap = capture ?: run { surResultat(null); return }
        // Orientation de l'ecran au moment de la prise : c'est elle qui
        // decide du format de la photo.
        val ecranPortrait = android.content.res.Configuration.ORIENTATION_LANDSCAPE !=
            activite.resources.configuration.orientation
        // The callbacks, the reduction and surResultat all run on the main thread.
        cap.takePicture(ContextCompat.getMainExecutor(activite),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    val jpeg = try {
                        reduire(image, coteMax, qualite, ecranPortrait, cadre)
                    } catch (e: Exception) {
                        Log.w("VentoInv", "photo : ${e.message}"); null
                    } finally {
                        // Closed in finally so the capture buffer is returned even when the
                        // reduction throws.
                        image.close()
                    }
                    surResultat(jpeg)
                }
                override fun onError(e: ImageCaptureException) {
                    Log.w("VentoInv", "photo : ${e.message}")
                    surResultat(null)
                }
            })
    }

    /**
     * False before binding, in the scan-only fallback and after arreter.
     */
    val photoDisponible: Boolean get() = capture != null

    companion object {
        /**
         * Decode le JPEG, ramene son plus grand cote a $coteMax puis le
         * reencode avec la rotation EXIF appliquee. Entierement en
         * memoire, sans fichier temporaire.
         *
         * Sans $cadre, la photo garde sa forme naturelle. Avec
         * $cadre[w, h], elle est recadree a ces dimensions.
         *
         * Le decodage est echantillonne (inSampleSize) : la photo n'est
         * pas decodee en resolution pleine.
         */
        fun reduire(
            image: ImageProxy, coteMax: Int, qualite: Int, ecranPortrait: Boolean = true,
            cadre: IntArray? = null
        ): ByteArray {
            val tampon = image.planes[0].buffer
            val octets = ByteArray(tampon.remaining()).also { tampon.get(it) }

            // 1. Lire les dimensions seules.
            val mesure = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(octets, 0, octets.size, mesure)
            var facteur = 1
            // Halves the decode while the halved side still reaches coteMax, so the decoded image
            // is never smaller than coteMax. Example: 4000 px and coteMax 1000 give 2000 ≥ 1000,
            // then 1000 ≥ 1000, then 500 < 1000, so the factor is 4 and the decode is 1000 px. If
            // the bounds could not be read, the size is -1 and the factor stays 1.
            while (maxOf(mesure.outWidth, mesure.outHeight) / (facteur * 2) >= coteMax) {
                facteur *= 2
            }

            // 2. Decoder a taille reduite.
            val options = BitmapFactory.Options().apply { inSampleSize = facteur }
            val source = BitmapFactory.decodeByteArray(octets, 0, octets.size, options)
                ?: error("image illisible")

            // 3. L'orientation deja dans les donnees EXIF gagne sur celle
            // donnee par le capteur.
            val angle = OrientationPhoto.angle(
                rotation = rotationExif(octets) ?: image.imageInfo.rotationDegrees,
                largeur = source.width, hauteur = source.height,
                ecranPortrait = ecranPortrait)
            val tournee = if (angle == 0) source else {
                val matrice = Matrix().apply { postRotate(angle.toFloat()) }
                Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrice, true)
            }

            // 4. Le recadrage passe en dernier, sur l'image deja dans le bon
            // sens.
            val finale = if (cadre != null) {
                val plan = OrientationPhoto.cadrage(tournee.width, tournee.height, cadre[0], cadre[1])
                // plan[0] x plan[1] is the scaled size and plan[2], plan[3] the crop origin. The
                // cadre[0] x cadre[1] window must fit inside the scaled image, otherwise
                // createBitmap throws and photo reports null.
                val agrandie = Bitmap.createScaledBitmap(tournee, plan[0], plan[1], true)
                Bitmap.createBitmap(agrandie, plan[2], plan[3], cadre[0], cadre[1])
            } else {
                // Sans cadre demande, le format naturel est garde, seulement
                // reduit si son plus grand cote depasse $coteMax.
                val ratio = coteMax.toFloat() / maxOf(tournee.width, tournee.height)
                // Example: 1200 x 900 with coteMax 1000 gives a ratio of 0.833 and a size of 1000
                // x 750. coerceAtLeast keeps a very thin side from reaching 0.
                if (ratio < 1f) Bitmap.createScaledBitmap(tournee,
                    (tournee.width * ratio).roundToInt().coerceAtLeast(1),
                    (tournee.height * ratio).roundToInt().coerceAtLeast(1), true)
                else tournee
            }

            val sortie = ByteArrayOutputStream()
            finale.compress(Bitmap.CompressFormat.JPEG, qualite, sortie)
            return sortie.toByteArray()
        }

        /** Rotation en degres declaree par l'EXIF du JPEG. Null s'il ne dit rien d'exploitable. */
        fun rotationExif(jpeg: ByteArray): Int? {
            return try {
                val exif = ExifInterface(ByteArrayInputStream(jpeg))
                // -1 when the tag is absent, which falls to null.
                when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270
                    ExifInterface.ORIENTATION_NORMAL -> 0
                    // Autres valeurs (absente, miroir) : null, l'appelant
                    // retombe sur la rotation du capteur.
                    else -> null
                }
            } catch (e: Throwable) { null }
        }
    }

    fun demarrer() {
        val futur = ProcessCameraProvider.getInstance(activite)
        futur.addListener({
            // arreter() a pu etre appele avant que le moteur ne finisse de
            // demarrer : ne pas lier une camera qui ne serait jamais liberee.
            if (arrete) return@addListener
            try {
                val fournisseur = futur.get()
                // Stored before binding so arreter can unbind even if binding fails halfway.
                this.fournisseur = fournisseur
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(apercu.surfaceProvider)

                val analyse = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analyse.setAnalyzer(analyseur) { image -> analyser(image) }

                // Capture photo : ratio 4:3, resolution au plus pres de
                // 640 x 480, au-dessus d'abord puis en dessous.
                val cap = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setResolutionSelector(ResolutionSelector.Builder()
                        .setAspectRatioStrategy(
                            AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                        .setResolutionStrategy(ResolutionStrategy(
                            Size(640, 480),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                        .build())
                    .build()

                // Clears use cases from an earlier bind so the new set does not conflict.
                fournisseur.unbindAll()
                // La capture photo passe en troisieme cas d'usage. Si le
                // materiel la refuse, on replie sur le scan seul plutot que
                // de perdre le scanneur.
                camera = try {
                    val liee = fournisseur.bindToLifecycle(
                        activite, CameraSelector.DEFAULT_BACK_CAMERA,
                        preview, analyse, cap)
                    // Set only after a successful bind, so photoDisponible stays false in the
                    // fallback.
                    capture = cap
                    liee
                } catch (e: Exception) {
                    Log.w("VentoInv", "photo indisponible : ${e.message}")
                    // Removes whatever the failed attempt may have left bound before retrying
                    // without capture.
                    fournisseur.unbindAll()
                    fournisseur.bindToLifecycle(
                        activite, CameraSelector.DEFAULT_BACK_CAMERA,
                        preview, analyse)
                }
            } catch (e: Exception) {
                Log.w("VentoInv", "camera : ${e.message}")
            }
        }, ContextCompat.getMainExecutor(activite))
    }

    @androidx.annotation.OptIn(androidx.camera.core.ExperimentalGetImage::class)
    private fun analyser(image: ImageProxy) {
        val media = image.image
        // Inactif, occupe ou sans image : on referme l'image immediatement.
        if (!actif || media == null || enCours) { image.close(); return }
        // At most one ML Kit job runs at a time. Frames that arrive meanwhile are dropped.
        enCours = true
        val entree = InputImage.fromMediaImage(media, image.imageInfo.rotationDegrees)
        lecteur.process(entree)
            .addOnSuccessListener { codes ->
                for (code in codes) {
                    val valeur = code.rawValue?.trim() ?: continue
                    if (valeur.isEmpty()) continue
                    val maintenant = System.currentTimeMillis()
                    // Anti-rebond : meme code, moins de 2 s d'ecart -> ignore.
                    if (valeur != dernierCode || maintenant - dernierTemps > 2000) {
                        dernierCode = valeur
                        dernierTemps = maintenant
                        // surCode is always delivered on the UI thread.
                        activite.runOnUiThread { surCode(valeur) }
                    }
                    // Only the first non-empty code in a frame is considered.
                    break
                }
            }
            .addOnCompleteListener { enCours = false; image.close() }
    }

    /** Allume ou eteint la torche si une camera est liee. */
    fun torche(allumee: Boolean) {
        camera?.cameraControl?.enableTorch(allumee)
    }

    /** A appeler quand l'activite quitte l'avant-plan : rend la camera. */
    fun arreter() {
        // Never reset: demarrer does nothing afterwards, and the executor and ML Kit client are
        // closed, so this instance cannot be restarted.
        arrete = true
        actif = false
        analyseur.shutdown()
        lecteur.close()
        // Toute erreur au deliement est ignoree.
        runCatching { fournisseur?.unbindAll() }
        fournisseur = null
        camera = null
        capture = null
    }
}
