package com.weldevex.weldevexApp

import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tpe.TpeSimule
import java.net.ServerSocket
import kotlin.concurrent.thread

/** Card payments through the bridge, against the stand-in terminal, down to what the page receives. */
@RunWith(RobolectricTestRunner::class)
class PaiementTest {
    private lateinit var pont: WebAppActivity.PontWebApp
    private lateinit var page: WebView
    /**
     * JUnit makes a fresh instance for each test, so each test gets its own tpe, which arrete
     * closes.
     */
    private val tpe = TpeSimule(0)

    @Before
    fun demarre() {
        val (ecran, p) = demarreWebApp()
        pont = p
        page = ecran.get().findViewById(R.id.webAppView)
    }

    @After
    fun arrete() = tpe.close()

    /**
     * The last script already checked; retour waits for a different one.
     */
    private var dernierRetour: String? = null

    /** What the page is handed back next: the script run in it. */
    private fun retour(): String {
        val limite = System.currentTimeMillis() + 10_000
        // Runs the looper so the posted evaluateJavascript can happen. After 10 s without a change
        // it returns the old script, and the assertion then fails.
        while (shadowOf(page).lastEvaluatedJavascript == dernierRetour && System.currentTimeMillis() < limite) {
            Thread.sleep(10)
            idle()
        }
        dernierRetour = shadowOf(page).lastEvaluatedJavascript
        // Throws if the page has never been handed any script.
        return dernierRetour!!
    }

    /** A terminal that answers the first connection with these bytes (or nothing), then waits for the till to hang up. */
    private fun terminalQuiRepond(vararg octets: Int): Int {
        // Port 0 lets the system choose a free port, which is returned through localPort.
        val serveur = ServerSocket(0)
        // Daemon, so a thread whose client never connects cannot keep the JVM alive.
        thread(isDaemon = true) {
            serveur.use { s ->
                s.accept().use {
                    it.getOutputStream().write(octets.map(Int::toByte).toByteArray())
                    // Ends the output stream, so the client reads end-of-stream right after these
                    // bytes.
                    it.shutdownOutput()
                    // Holds the socket open until the client closes it; use then closes both the
                    // socket and the server.
                    it.getInputStream().readAllBytes()
                }
            }
        }
        return serveur.localPort
    }

    @Test
    fun concert2AvecLaReponseDuTerminal() {
        // caisse 01, montant 00001250, réponse 1, mode 1, type 0, devise 978, zone privée
        pont.concert2Envoyer("127.0.0.1", tpe.port(), "0100001250110978          ", 2)
        // The reply keeps its control bytes escaped by JSONObject.quote, and the error is null.
        assertEquals("window.retourConcert2(\"\\u0002010000012501978\\u00033\",null)", retour())

        // Protocole autre que 2 : le terminal envoie son ENQ ; un montant nul est refusé (statut 7)
        pont.concert2Envoyer("127.0.0.1", tpe.port(), "0100000000110978", 4)
        assertEquals("window.retourConcert2(\"\\u0002017000000001978\\u00032\",null)", retour())
    }

    @Test
    fun concert2SansAttente() {
        pont.concert2EnvoyerSansAttente("127.0.0.1", tpe.port(), "0100001250110978")
        assertEquals("window.retourConcert2SansAttente(true,null)", retour())
    }

    @Test
    fun concert3AvecLaReponseDuTerminal() {
        val tlv = "CZ0040300CA00201CB00501250CE003978"
        pont.concert3Envoyer("127.0.0.1", tpe.port(), tlv)
        assertEquals("window.retourConcert3(\"${tlv}AE00210\",null)", retour())
    }

    @Test
    fun concert3SansAttente() {
        pont.concert3EnvoyerSansAttente("127.0.0.1", tpe.port(), "CA00201CB00501250")
        assertEquals("window.retourConcert3SansAttente(true,null)", retour())
    }

    @Test
    fun erreursDuTerminalRenduesALaPage() {
        pont.concert2Envoyer("127.0.0.1", terminalQuiRepond(0x15), "0100001250110978", 2)
        // The reply is null and the error text names the byte the terminal sent, in hex.
        assertEquals("window.retourConcert2(null,\"Pas d'ACK après ENQ (reçu 0x15)\")", retour())

        pont.concert2EnvoyerSansAttente("127.0.0.1", terminalQuiRepond(), "0100001250110978")
        // Sending no bytes at all gives false together with the early-close error.
        assertEquals("window.retourConcert2SansAttente(false,\"Connexion fermée prématurément\")", retour())

        pont.concert3Envoyer("127.0.0.1", terminalQuiRepond(0, 2), "CA00201")
        // The two bytes 0 and 2 produce the error that names length 2.
        assertEquals("window.retourConcert3(null,\"Longueur réponse invalide : 2\")", retour())

        // A port whose server has just closed, so the connection is refused.
        val fermé = ServerSocket(0).run { close(); localPort }
        pont.concert3EnvoyerSansAttente("127.0.0.1", fermé, "CA00201")
        // Only the start is compared, because the text of the refusal comes from the platform.
        assertEquals(true, retour().startsWith("window.retourConcert3SansAttente(false,\"Connection refused"))
    }
}
