package com.weldevex.weldevexApp

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Client TCP synchrone minimal pour le protocole Concert v2.
 *
 * Trame : STX ... ETX LRC ; LRC = XOR des donnees + ETX.
 * Handshake : l'app envoie ENQ -> TPE repond ACK -> app envoie trame -> TPE repond ACK -> app attend la reponse.
 *
 * Utilise de vrais Socket TCP bloquants, executes sur Dispatchers.IO.
 */
object Concert2TpeClient {

    private const val TAG = "Concert2TPE"

    // Valeurs de controle du protocole Concert
    private const val STX: Byte = 0x02
    private const val ETX: Byte = 0x03
    private const val EOT: Byte = 0x04
    private const val ENQ: Byte = 0x05
    private const val ACK: Byte = 0x06

    // Timeouts des sockets
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 60_000      // attente de la reponse du TPE
    // Fenetre de silence apres le premier octet : si le TPE renvoie plusieurs trames,
    // on attend que le flux se tarisse.
    private const val TRAIL_TIMEOUT_MS = 1_500

    /**
     * Envoie une transaction au TPE via le protocole Concert v2.
     *
     * @param ip adresse IP du TPE
     * @param port port TCP du TPE
     * @param chainePaiement trame Paiement Concert
     * @param idProtocole ID protocole du TPE (sert a choisir EOT ou ENQ apres ACK)
     * @param onResult callback appele sur le thread IO : (reponse du TPE, erreur)
     */
    fun envoyer(
        ip: String,
        port: Int,
        chainePaiement: String,
        idProtocole: Int,
        onResult: (reponse: String?, erreur: String?) -> Unit
    ) {
        // Runs on a fresh IO scope that is never cancelled, so onResult is called on an IO thread
        // even if the caller is gone.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val reponse = withContext(Dispatchers.IO) {
                    sendSync(ip, port, chainePaiement, idProtocole)
                }
                // A null error means success; on failure the response is null and the error is
                // never null.
                onResult(reponse, null)
            } catch (e: Exception) {
                Log.e(TAG, "Erreur Concert v2 : ${e.message}", e)
                // The exception message can be null, hence the fallback text.
                onResult(null, e.message ?: "erreur inconnue")
            }
        }
    }

    /**
     * Envoie une transaction au TPE via le protocole Concert v2 en mode "fire & forget".
     *
     * Contrairement a [envoyer], on n'attend PAS la reponse finale du TPE : on lit juste
     * l'ACK du TPE sur la trame paiement, puis on ferme la socket.
     *
     * Renvoie `true` si le TPE a bien acquitte (`0x06`), `false` sinon (avec message).
     */
    fun envoyerSansAttente(
        ip: String,
        port: Int,
        chainePaiement: String,
        onResult: (success: Boolean, erreur: String?) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                withContext(Dispatchers.IO) {
                    sendOnly(ip, port, chainePaiement)
                }
                // Success here only means the terminal acknowledged the frame, not that the
                // payment was accepted.
                onResult(true, null)
            } catch (e: Exception) {
                Log.e(TAG, "Erreur Concert v2 sans attente : ${e.message}", e)
                onResult(false, e.message ?: "erreur inconnue")
            }
        }
    }

    /**
     * Variante "send-only" de [sendSync] : meme handshake ENQ/ACK + paiement, puis on
     * lit juste l'ACK final du TPE et on ferme. Pas de lecture de la reponse.
     */
    private fun sendOnly(ip: String, port: Int, chainePaiement: String) {
        // use closes the socket on both success and exception.
        Socket().use { socket ->
            socket.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
            // The same 60 s timeout applies to each ACK wait; a silent terminal raises
            // SocketTimeoutException, caught by the caller.
            socket.soTimeout = READ_TIMEOUT_MS
            val out = socket.getOutputStream()
            val input = DataInputStream(socket.getInputStream())

            // 1) ENQ -> ACK
            Log.d(TAG, "Envoi ENQ (sans attente)")
            out.write(byteArrayOf(ENQ)); out.flush()
            val rep = readByte(input)
            if (rep != ACK.toInt()) {
                throw IllegalStateException(
                    "Pas d'ACK après ENQ (reçu 0x${"%02X".format(rep)})"
                )
            }

            // 2) Trame de paiement -> ACK
            val corps = chainePaiement.toByteArray(Charsets.US_ASCII)
            val cumul = corps + byteArrayOf(ETX)
            // The LRC covers the body and ETX but not STX, which is why it is computed before STX
            // is prepended.
            val lrc = computeLrc(cumul)
            // Frame size is STX plus body plus ETX plus LRC, so a 10-character body gives a
            // 13-byte frame.
            val trame = ByteArray(1 + cumul.size + 1)
            trame[0] = STX
            System.arraycopy(cumul, 0, trame, 1, cumul.size)
            trame[trame.size - 1] = lrc
            Log.d(TAG, "Envoi paiement sans attente (${trame.size} octets) : $chainePaiement")
            out.write(trame); out.flush()
            // Only the ACK for the payment frame is read; the socket then closes without reading
            // any payment result.
            val rep2 = readByte(input)
            if (rep2 != ACK.toInt()) {
                throw IllegalStateException(
                    "Pas d'ACK après paiement (reçu 0x${"%02X".format(rep2)})"
                )
            }
            Log.d(TAG, "ACK final reçu (sans attente) — fermeture")
        }
    }

    /**
     * Echange synchrone bloquant : connexion, handshake, envoi de la trame et lecture de la
     * reponse du TPE.
     */
    private fun sendSync(
        ip: String,
        port: Int,
        chainePaiement: String,
        idProtocole: Int
    ): String {
        // use { } garantit la fermeture automatique de la socket
        Socket().use { socket ->
            socket.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
            socket.soTimeout = READ_TIMEOUT_MS
            val out = socket.getOutputStream()
            val input = DataInputStream(socket.getInputStream())

            // 1) Handshake debut : on envoie ENQ, le TPE repond ACK
            Log.d(TAG, "Envoi ENQ")
            out.write(byteArrayOf(ENQ))
            out.flush()
            val rep = readByte(input)
            if (rep != ACK.toInt()) {
                throw IllegalStateException(
                    "Pas d'ACK après ENQ (reçu 0x${"%02X".format(rep)})"
                )
            }
            Log.d(TAG, "ACK après ENQ")

            // 2) Construction et envoi de la trame de paiement : STX + contenu + ETX + LRC
            val corps = chainePaiement.toByteArray(Charsets.US_ASCII)
            val cumul = corps + byteArrayOf(ETX)
            val lrc = computeLrc(cumul)
            val trame = ByteArray(1 + cumul.size + 1)
            trame[0] = STX
            System.arraycopy(cumul, 0, trame, 1, cumul.size)
            trame[trame.size - 1] = lrc

            Log.d(TAG, "Envoi paiement (${trame.size} octets) : $chainePaiement")
            out.write(trame)
            out.flush()
            val rep2 = readByte(input)
            if (rep2 != ACK.toInt()) {
                throw IllegalStateException(
                    "Pas d'ACK après paiement (reçu 0x${"%02X".format(rep2)})"
                )
            }
            Log.d(TAG, "ACK après paiement")

            // 3) Stabilisation : v2 = on envoie EOT ;
            //    sinon le TPE envoie son propre ENQ, que l'on acquitte.
            if (idProtocole == 2) {
                Log.d(TAG, "v2 : envoi EOT")
                out.write(byteArrayOf(EOT))
                out.flush()
            } else {
                // Any protocol id other than 2 takes this branch and waits up to READ_TIMEOUT_MS
                // for the terminal's own ENQ before acknowledging it.
                val enqTpe = readByte(input)
                if (enqTpe != ENQ.toInt()) {
                    throw IllegalStateException(
                        "v4 : pas d'ENQ TPE (reçu 0x${"%02X".format(enqTpe)})"
                    )
                }
                Log.d(TAG, "v4 : ENQ reçu, envoi ACK")
                out.write(byteArrayOf(ACK))
                out.flush()
            }

            // 4) Lecture de la reponse : on attend le premier octet jusqu'a READ_TIMEOUT_MS,
            //    puis on lit tant que le TPE envoie, jusqu'a une fenetre de silence
            //    (TRAIL_TIMEOUT_MS), le TPE pouvant renvoyer plusieurs trames.
            val raw = ByteArrayOutputStream()
            socket.soTimeout = READ_TIMEOUT_MS                 // attente du premier octet
            // Blocks up to READ_TIMEOUT_MS (60 s) for the first byte, leaving the terminal time to
            // complete the payment.
            val premier = input.read()
            // A close before any byte means no response at all, reported as an error rather than
            // an empty string.
            if (premier < 0) throw IllegalStateException("Connexion fermée sans réponse")
            raw.write(premier)
            // After the first byte, a 1500 ms silence ends the read, so a terminal pausing longer
            // between frames has its later frames dropped from the response.
            socket.soTimeout = TRAIL_TIMEOUT_MS                // silence > 1500ms = fin des trames
            val buf = ByteArray(1024)
            while (true) {
                val n = try {
                    input.read(buf)
                } catch (e: SocketTimeoutException) {
                    // The timeout is the normal end of the response, not an error; the bytes read
                    // so far are returned.
                    break                                      // silence ecoule : le TPE a tout envoye
                }
                // read returns -1 when the terminal closes the connection, which also ends the
                // response.
                if (n <= 0) break
                raw.write(buf, 0, n)
            }
            // Control bytes (STX, ETX, LRC) are kept in the returned string; the caller receives
            // the raw frames.
            val reponse = String(raw.toByteArray(), Charsets.US_ASCII)
            Log.d(TAG, "Réponse TPE : $reponse")
            return reponse
        }
    }

    /** Lit un octet ; leve une erreur si la connexion est fermee prematurement */
    private fun readByte(input: DataInputStream): Int {
        val b = input.read()
        // read returns -1 at end of stream; turning it into an exception stops the handshake from
        // comparing -1 against ACK or ENQ.
        if (b < 0) throw IllegalStateException("Connexion fermée prématurément")
        return b
    }

    /** Calcule le LRC = XOR de tous les octets donnes (donnees + ETX) */
    private fun computeLrc(bytes: ByteArray): Byte {
        var lrc: Byte = 0
        for (b in bytes) {
            // XOR in Int then narrowed back to Byte; the order of bytes does not matter. Example:
            // ETX alone gives 0x03, "A" (0x41) plus ETX gives 0x42.
            lrc = (lrc.toInt() xor b.toInt()).toByte()
        }
        return lrc
    }
}
