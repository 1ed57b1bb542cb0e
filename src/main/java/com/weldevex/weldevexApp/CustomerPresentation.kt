/*
 * Drives a second, customer-facing display that shows one of three screens: a text screen with an
 * optional image, a welcome screen, or a receipt table built from JSON. onCreate builds the text
 * screen. updateDisplay and updatePrice write into it, and first reattach it through
 * remetEcranTexte when updateTable or afficheBienvenue has replaced the content. While the
 * presentation is started, a broadcast receiver pushes HTML text into the same text view. The
 * table's ScrollView is kept in tableScroll so the three scroll methods can drive it from outside;
 * it is cleared whenever another screen takes over.
 */
package com.weldevex.weldevexApp

import android.app.Presentation
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Html
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.Display
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.abs

class CustomerPresentation(context: Context, display: Display) : Presentation(context, display) {

    private lateinit var textView: TextView
    private lateinit var imageView: ImageView
    private val main = Handler(Looper.getMainLooper())

    /**
     * Null whenever no table is shown, so every scroll method returns at once instead of moving a
     * detached view.
     */
    private var tableScroll: ScrollView? = null
    /**
     * Sub-pixel scroll distance not yet applied, carried between faitDefilerTable calls so that
     * small moves add up instead of each being cut to zero.
     */
    private var resteDefilement = 0f

    // Texte diffusé par SunmiPrinterManager (écran client 6), reçu tant que l'écran est affiché
    private val recepteurTexte = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An intent without a "text" extra is ignored.
            setTextHtml(intent.getStringExtra("text") ?: return)
        }
    }

    /**
     * Replaces the whole content with a separate welcome layout, which detaches the text screen
     * from onCreate until remetEcranTexte puts it back.
     */
    private fun afficheBienvenue() {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.BLACK)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }
        val texte = TextView(context).apply {
            text = "Bienvenue !"
            textSize = 72f
            setTextColor(Color.WHITE)
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            gravity = Gravity.CENTER
        }
        root.addView(texte)
        tableScroll = null    // plus de surface de défilement active
        setContentView(root)
    }

    /**
     * Example with a 1920 px screen and dyFraction 0.001: the target is 1.92, so it scrolls 1 px
     * and keeps 0.92; the next call reaches 2.84, scrolls 2 px and keeps 0.84. toInt truncates
     * toward zero, so upward moves keep a negative remainder in the same way.
     */
    fun faitDefilerTable(dyFraction: Float) {
        val scroll = tableScroll ?: return
        // dyFraction est une fraction d’écran (ex. 0.10f = 10% de la hauteur de l’écran client)
        val hauteurEcran = hauteurEcranClient()
        val totalCible = resteDefilement + dyFraction * hauteurEcran
        val pas = totalCible.toInt()
        resteDefilement += dyFraction * hauteurEcran
        if (pas != 0) {
            scroll.scrollBy(0, pas)
            resteDefilement -= pas
        }
    }

    /**
     * The speed is scaled by the screen height, and magnitudes of 300 px or less start no fling.
     * For example, 0.1 × 1920 = 192 is ignored, while 0.2 gives 384 and flings.
     */
    fun lanceInertieTable(vitesseFraction: Float) {
        val scroll = tableScroll ?: return
        val vitessePx = (vitesseFraction * hauteurEcranClient()).toInt()
        if (abs(vitessePx) > 300) scroll.fling(vitessePx)
    }

    /**
     * A touch-down makes a ScrollView stop its running fling, and the cancel that follows ends the
     * synthetic gesture so no drag state is left. The events are recycled after use, and the
     * remainder is reset so the next drag starts from zero.
     */
    fun stoppeInertieTable() {
        val scroll = tableScroll ?: return
        val now = SystemClock.uptimeMillis()
        val annuleDown = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0)
        val annuleUp   = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
        scroll.onTouchEvent(annuleDown)
        scroll.onTouchEvent(annuleUp)
        annuleDown.recycle(); annuleUp.recycle()
        resteDefilement = 0f
    }

    /**
     * Real pixel height of the presentation's display, system decorations included, or 800 when no
     * display is available.
     */
    private fun hauteurEcranClient(): Float {
        val display = display ?: return 800f
        val metrics = DisplayMetrics()
        display.getRealMetrics(metrics)
        return metrics.heightPixels.toFloat()
    }

    /**
     * The image view has zero height and weight 1, so it takes whatever height the text leaves,
     * and it stays hidden until an image URL arrives. rootLayout becomes textView's parent, which
     * remetEcranTexte relies on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Layout principal vertical
        val rootLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.BLACK)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        }

        textView = TextView(context).apply {
            text = "BIENVENUE !"
            textSize = 100f
            setTextColor(Color.WHITE)
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(32, 32, 32, 32)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        imageView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            visibility = View.GONE
            setBackgroundColor(Color.BLACK)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        }

        rootLayout.addView(textView)
        rootLayout.addView(imageView)
        setContentView(rootLayout)
    }

    /**
     * Registered only while the presentation is started and unregistered in onStop, so the two
     * calls must stay paired. RECEIVER_EXPORTED lets broadcasts from other apps reach it as well.
     */
    override fun onStart() {
        super.onStart()
        ContextCompat.registerReceiver(context, recepteurTexte,
            IntentFilter("com.weldevex.weldevexApp.UPDATE_PRESENTATION_DISPLAY"), ContextCompat.RECEIVER_EXPORTED)
    }

    override fun onStop() {
        super.onStop()
        context.unregisterReceiver(recepteurTexte)
    }

    /**
     * CRLF is reduced to LF first so that no stray CR is left, then each LF becomes <br/>, because
     * HTML parsing would otherwise fold line breaks into spaces; for example "A\r\nB" becomes
     * "A<br/>B".
     */
    private fun setTextHtml(text: String) {
        val html = text.replace("\r\n", "\n").replace("\n", "<br/>")
        textView.text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        textView.visibility = View.VISIBLE
    }

    // A table or the welcome screen may have replaced the text screen: it is put back, and the
    // table's scrolling dropped, before the text is written.
    private fun remetEcranTexte() {
        // The cast expects textView to sit inside rootLayout from onCreate; rootLayout has no
        // parent only after setContentView was given another layout.
        val ecranTexte = textView.parent as View
        if (ecranTexte.parent == null) {
            tableScroll = null
            setContentView(ecranTexte)
        }
    }

    /**
     * Glide loads the URL into the now visible image view asynchronously.
     */
    private fun setImageUrl(url: String) {
        imageView.visibility = View.VISIBLE
        Glide.with(context).load(url).into(imageView)
    }


     /**
      * Returns silently before onCreate has built the views. Every underscore is removed before
      * HTML parsing, for example "A_payer" becomes "Apayer", and newlines are not converted here.
      * A blank URL hides the image view, so its weighted height is freed.
      */
     fun updateDisplay(texte: String, urlImage: String) {
        if (!::textView.isInitialized) return
        remetEcranTexte()

        val message = texte.replace("_", "")
        textView.text = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)
        textView.textSize = 48f
        textView.setTextColor(Color.WHITE)

        if (urlImage.isNotBlank()) {
            imageView.visibility = View.VISIBLE
            Glide.with(context)
                .load(urlImage)
                .into(imageView)
        } else {
            imageView.visibility = View.GONE
        }
    }

    /**
     * Sets plain text, not HTML. The green colour and 64sp size stay until updateDisplay sets 48sp
     * white again, and the image's visibility is left as it was.
     */
    fun updatePrice(price: String) {
        remetEcranTexte()
        textView.text = price
        textView.textSize = 64f
        textView.setTextColor(Color.GREEN)
    }


    /**
     * Unparsable JSON becomes an empty object and gives a table with only the header. "bienvenue"
     * true shows the welcome screen instead. Entries of "lignes" that are not objects, or whose
     * "typ" is unknown, are skipped. Each call builds a new layout and a new ScrollView, which
     * starts at the top.
     */
    fun updateTable(json: String) {
        val etat = try { JSONObject(json) } catch (_: Exception) { JSONObject() }
        if (etat.optBoolean("bienvenue", false)) {
            afficheBienvenue()
            return
        }
        val lignes = etat.optJSONArray("lignes") ?: JSONArray()

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.BLACK)
            setPadding(24, 24, 24, 24)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }
        // The header sits outside the ScrollView, so it stays fixed while the rows scroll.
        root.addView(construitEntete(  ))

        val scroll = ScrollView(context).apply {
            // Zero height with weight 1 makes the table fill the space below the header.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        }
        val lesLignes = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }

        for (i in 0 until lignes.length()) {
            val o = lignes.optJSONObject(i) ?: continue
            when (o.optString("typ")) {
                "VIDE" -> lesLignes.addView(ligneVide())
                "LIGNE" -> lesLignes.addView(ligne4Colonnes(o, false))
                "SEC_ARTICLES" -> lesLignes.addView(blocArticles(o))
                "SEC_PAIEMENT" -> lesLignes.addView(blocPaiement(o))
            }
        }

        scroll.addView(lesLignes)
        tableScroll = scroll
        root.addView(scroll)

        setContentView(root)
    }


    /**
     * The weights 5, 1.5, 2 and 2 (10.5 in total) match ligne4Colonnes and blocArticles, so the
     * columns line up; "Nom" gets 5/10.5 of the width.
     */
    private fun construitEntete(  ): View {
        val h = ligneVierge().apply { setPadding(0, 0, 0, 12) }
        h.addView(cellule("Nom", 5f, Gravity.START  , true, Color.WHITE))
            h.addView(cellule("Qt", 1.5f, Gravity.END, true, Color.WHITE  ))
            h.addView(cellule("Prix", 2f, Gravity.END, true, Color.WHITE  ))
            h.addView(cellule("Total", 2f, Gravity.END, true, Color.WHITE))

        return h
    }


    /**
     * Missing fields read as "". On a "jaune" row every cell is yellow and "ind" is ignored;
     * otherwise a non-empty "ind" is highlighted in the name. A total of exactly "OFFERT" is shown
     * in yellow.
     */
    private fun ligne4Colonnes(o: JSONObject, gras: Boolean): View {
        val jaune = o.optBoolean("jaune", false)
        val couleurTexte = if (jaune) Color.YELLOW else Color.WHITE
        val indicateur = o.optString("ind")
        val nom = o.optString("nom")

        val l = ligneVierge()
        if (!jaune) {
            if (indicateur.isNotEmpty()) l.addView(celluleNom(nom, indicateur))
            else l.addView(cellule(nom, 5f, Gravity.START, gras, couleurTexte))
        } else {
            l.addView(cellule(nom, 5f, Gravity.START, gras, couleurTexte))
        }

        l.addView(cellule(o.optString("qt"), 1.5f, Gravity.END, gras, couleurTexte))
        l.addView(cellule(o.optString("prix"), 2f, Gravity.END, gras, couleurTexte))

        val tot = o.optString("tot")
        val couleurTot = if (tot == "OFFERT") Color.YELLOW else couleurTexte
        l.addView(cellule(tot, 2f, Gravity.END, gras, couleurTot))
        return l
    }

    /**
     * Only the first occurrence is coloured. For example, nom "Café *" with ind "*" colours
     * positions 5 to 6; when the indicator is absent, the cell stays plain white. The cell is
     * never bold, whatever the caller's gras.
     */
    private fun celluleNom(nom: String, indicateur: String): TextView {
        val tv = cellule(nom, 5f, Gravity.START, false, Color.WHITE)
        // marque l’indicateur en jaune
        val i = nom.indexOf(indicateur)
        if (i >= 0) {
            val span = android.text.SpannableString(nom)
            span.setSpan(ForegroundColorSpan(Color.YELLOW), i, i + indicateur.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            tv.text = span
        }
        return tv
    }


    /**
     * Rounded, filled panel whose centred black title is followed by the rows that the caller
     * appends.
     */
    private fun conteneurBloc(titre: String): LinearLayout {
        val bloc = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(12, 6, 12, 6)

            background = GradientDrawable().apply {
                setColor(Color.parseColor("#16D520"))
                cornerRadius = 12f
            }
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(0, 12, 0, 8) }
        }
        val t = TextView(context).apply {
            text = titre
            textSize = 30f
            setTextColor(Color.BLACK)
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 2)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        bloc.addView(t)
        return bloc
    }

    /**
     * Keeps the four-column layout: a label, "qt", an empty price cell that holds the alignment,
     * and "tot".
     */
    private fun blocArticles(o: JSONObject): View {
        val bloc = conteneurBloc("ARTICLES")
        val l = ligneVierge()
        l.addView(cellule("TOTAL", 5f, Gravity.START, true, Color.BLACK))
        l.addView(cellule(o.optString("qt"), 1.5f, Gravity.END, true, Color.BLACK))
        l.addView(cellule("", 2f, Gravity.END, true, Color.BLACK))
        l.addView(cellule(o.optString("tot"), 2f, Gravity.END, true, Color.BLACK))
        bloc.addView(l)
        return bloc
    }

    /**
     * Three stacked label/value cells with weights 2, 2 and 3. "reste" is appended after a space
     * only when it is non-empty, so "Reste" with "5,00" gives "Reste 5,00".
     */
    private fun blocPaiement(o: JSONObject): View {
        val bloc = conteneurBloc("PAIEMENT")
        val l = ligneVierge()
        l.addView(celluleResume("A payer", o.optString("apayer"), 2f, Color.BLACK))
        l.addView(celluleResume("Payé", o.optString("paye"), 2f, Color.BLACK))
        val statut = "${o.optString("statut")}${if (o.optString("reste").isNotEmpty()) " ${o.optString("reste")}" else ""}"
        l.addView(celluleResume("Statut", statut, 3f, Color.BLACK))
        bloc.addView(l)
        return bloc
    }

    // ---------- Cellules / blocs génériques ----------

    private fun cellule(texte: String, poids: Float, gravite: Int, gras: Boolean, couleur: Int): TextView {
        // Zero width with a weight makes the columns share the row by weight rather than by text
        // length.
        return TextView(context).apply {
            text = texte
            textSize = 25f
            setTextColor(couleur)
            this.gravity = gravite
            typeface = Typeface.create("sans-serif-medium", if (gras) Typeface.BOLD else Typeface.NORMAL)
            setPadding(8, 6, 8, 6)
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, poids)
        }
    }

    /**
     * Title above value, both centred, with the width set by weight like cellule.
     */
    private fun celluleResume(titre: String, valeur: String, poids: Float, couleurValeur: Int): View {
        val bloc = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, poids)
        }
        val t = TextView(context).apply {
            text = titre
            textSize = 18f
            setTextColor(Color.BLACK)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = Gravity.CENTER
        }
        val v = TextView(context).apply {
            text = valeur
            textSize = 28f
            setTextColor(couleurValeur)
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            gravity = Gravity.CENTER
        }
        bloc.addView(t)
        bloc.addView(v)
        return bloc
    }

    /**
     * Full-width horizontal row that its cellule children split by weight.
     */
    private fun ligneVierge(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
    }

    /**
     * Fixed 16 px spacer used for "VIDE" rows.
     */
    private fun ligneVide(): View {
        return View(context).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 16)
        }
    }
}
