/*
 * Main screen that stores the web app address, opens WebAppActivity from its menu buttons, and
 * runs a receipt printer test. onCreate locks orientation, inflates the layout, asks for
 * camera/storage and fine-location permissions under separate request codes, wires the buttons,
 * fills the URL field from preferences, then queries the printer SDK and overlays a green test
 * button. The default printer passed to the SDK listener is kept in imprimanteEnCours and read
 * later by printLikeSunmiDemo, so printing works only after that callback has run. Both menu
 * buttons refuse to open the web app until the saved address passes DivHelper.isValidUrl.
 */
package com.weldevex.weldevexApp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.SdkException
import com.sunmi.printerx.style.TextStyle

class MainActivity : AppCompatActivity() {

    // Imprimante par défaut fournie par le SDK Sunmi
    private var imprimanteEnCours: PrinterSdk.Printer? = null

    /**
     * The two request codes let onRequestPermissionsResult tell the camera/storage request apart
     * from the location request.
     */
    private val REQUEST_CODE_PERMISSIONS = 1001
    private val REQUEST_CODE_LOCATION = 1

    // ############# Permissions Camera et Storage à adapter dans le cadre du projet fichiers
    private val REQUIRED_PERMISSIONS = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
    )

    private fun initPrinterLikeSunmiDemo() {
        try {
            // Results come back through this listener, not as a return value; the catch below only
            // covers an SdkException thrown by the getPrinter call itself.
            PrinterSdk.getInstance().getPrinter(this, object : PrinterSdk.PrinterListen {

                override fun onDefPrinter(printer: PrinterSdk.Printer?) {
                    imprimanteEnCours = printer
                    // The toasts go through runOnUiThread, so they show on the main thread
                    // whichever thread the SDK calls back on.
                    runOnUiThread {
                        if (printer != null) {
                            Toast.makeText(this@MainActivity, "✅ Imprimante stockée", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this@MainActivity, "❌ Pas d'imprimante par défaut", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                override fun onPrinters(printers: MutableList<PrinterSdk.Printer>?) {
                    runOnUiThread {
                        // A null list is counted as 0 printers.
                        val count = printers?.size ?: 0
                        Toast.makeText(this@MainActivity, "📄 $count imprimantes détectées", Toast.LENGTH_SHORT).show()
                    }
                }
            })

        } catch (e: SdkException) {
            Toast.makeText(this, "❌ Erreur SDK: ${e.message}", Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }

    // === BOUTON DE TEST ===
    private fun addTestButton() {
        val btn = Button(this).apply {
            text = "TEST IMPRESSION"
            // 0xFF00FF00 is 4278255360, above Int.MAX_VALUE, so Kotlin types it as Long; toInt()
            // wraps it to the signed ARGB int that opaque green needs.
            setBackgroundColor(0xFF00FF00.toInt())  // Vert fluo
            setTextColor(0xFFFFFFFF.toInt())        // Blanc
        }

        // Ajouter visiblement
        val contentView = findViewById<ViewGroup>(android.R.id.content)
        // android.R.id.content holds the inflated layout, so the button is laid over the whole
        // screen and centred.
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER
        }

        // This must come after setContentView, because setContentView replaces the children of the
        // content view and would remove the button.
        contentView.addView(btn, params)

        btn.setOnClickListener {
            printLikeSunmiDemo()
        }

        Toast.makeText(this, "🟢 Bouton vert ajouté - cliquez pour imprimer", Toast.LENGTH_LONG).show()
    }

    // === FONCTION IMPRESSION ===
    private fun printLikeSunmiDemo() {
        // If the listener has not yet stored a default printer, or stored null, a click lands in
        // the else branch.
        if (imprimanteEnCours != null) {
            try {
                // The text goes through the line API, and autoOut is called only after it; an
                // SdkException from either call is caught below.
                val printerLineApi = imprimanteEnCours!!.lineApi()
                printerLineApi.printText("🎉 Test impression RÉUSSIE - approche Sunmi!", TextStyle.getStyle())
                printerLineApi.autoOut()

                Toast.makeText(this, "🖨️ Impression envoyée comme la démo!", Toast.LENGTH_SHORT).show()

            } catch (e: SdkException) {
                Toast.makeText(this, "❌ Erreur impression: ${e.message}", Toast.LENGTH_LONG).show()
                e.printStackTrace()
            }
        } else {
            Toast.makeText(this, "❌ Pas d'imprimante stockée", Toast.LENGTH_LONG).show()
        }
    }


    private fun afficheUrlApp() {
        // When nothing has been saved, the empty default leaves the field blank.
        val url = PrefHelper.getString("urlApp", "");
        findViewById<EditText>(R.id.url_app).setText(url);
    }

    private fun ecouteBtMenuGeneral() {
        // The web app opens only if the saved address is valid; otherwise an alert asks for a
        // well-formed account address.
        findViewById<Button>(R.id.menuGeneral).setOnClickListener( {
            val url = PrefHelper.getString("urlApp", "");
            if (DivHelper.isValidUrl(url)) {
                if (DivHelper.webAppActivityLancee == false) {
                    Toast.makeText(this, R.string.messWebAppAttente, Toast.LENGTH_LONG).show()
                }

                val intent = Intent(this, WebAppActivity::class.java).apply {
                    // REORDER_TO_FRONT brings an existing WebAppActivity forward instead of
                    // stacking a new one.
                    flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                }
                startActivity(intent);
            } else {
                DivHelper.showAlertDialog(this, "L'adresse de votre compte doit être correctement remplie, de type https://appXXXadm.example")
            }
        } )
    }

    private fun ecouteBtValiderCache() {
        findViewById<Button>(R.id.menuCache).setOnClickListener( {
            val url = PrefHelper.getString("urlApp", "");
            if (DivHelper.isValidUrl(url)) {

                // Demande le nettoyage du cache au lancement de la WebApp
                DivHelper.cacheAsupprimer = true

                // The flag is set before startActivity, so it is already true when the web app
                // screen comes forward.
                val intent = Intent(this, WebAppActivity::class.java)
                    .apply { flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT }
                startActivity(intent)
            } else {
                DivHelper.showAlertDialog(this, "L'adresse de votre compte doit être correctement remplie, de type https://appXXXadm.example")
            }
        } )
    }

    private fun ecouteBtValiderUrl() {
        findViewById<Button>(R.id.url_app_valid).setOnClickListener( {
            valideUrlApp()
        } )
    }

    private fun valideUrlApp() {
        // The input is trimmed before both the check and the save, so surrounding spaces are never
        // stored.
        val urlSaisie = findViewById<EditText>(R.id.url_app).text.toString().trim();
        if (!DivHelper.isValidUrl(urlSaisie)) {
            DivHelper.showAlertDialog(this, "L'URL n'est pas valide, elle doit commencer par https://app")
        } else {
            // The address is saved only when it is valid. The launch below has no reorder flag,
            // unlike the menu buttons.
            PrefHelper.saveString("urlApp", urlSaisie)
            Toast.makeText(this, R.string.messWebAppAttente, Toast.LENGTH_LONG).show()

            startActivity(Intent(this, WebAppActivity::class.java))
        }
    }

    // ############# Permissions Camera et Storage à adapter dans le cadre du projet fichiers
    private fun allPermissionsGranted(): Boolean {
        // This returns false at the first permission not granted and true only when every listed
        // permission is granted.
        for (permission in REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(
                    baseContext,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_CODE_PERMISSIONS -> {
                allPermissionsGranted()
            }
        }
        // Separate from the block above; a denied location result is shown as a message.
        when (requestCode) {
            REQUEST_CODE_LOCATION -> {
                // An empty result array (request cancelled) is not treated as a denial, so only an
                // explicit refusal of the first permission shows the message.
                if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Location services are required in order to " +
                            "connect to a reader.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        // The orientation lock is applied before setContentView, as OrientationVerrou.applique
        // requires.
        OrientationVerrou.applique(this);
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)


        // Garder l'écran allumé
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)


        // ############# Permissions Camera et Storage à adapter dans le cadre du projet fichiers
        if (!allPermissionsGranted()) {
            ActivityCompat.requestPermissions(
                this,
                REQUIRED_PERMISSIONS,
                REQUEST_CODE_PERMISSIONS
            )
        }

        // Location is requested in a separate call with its own code, so its result reaches the
        // REQUEST_CODE_LOCATION branch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_CODE_LOCATION
            )
        }

        DivHelper.setOrientationBasedOnScreenSize(this);

        // The listeners are wired after setContentView because findViewById needs the inflated
        // layout.
        ecouteBtMenuGeneral()
        ecouteBtValiderUrl()
        ecouteBtValiderCache()

        afficheUrlApp();

        // The test button is usable right away, but until onDefPrinter has stored a printer, a
        // click only shows the no-printer toast.
        initPrinterLikeSunmiDemo()
        addTestButton()
    }

    override fun onResume() {
        super.onResume()
    }
}
