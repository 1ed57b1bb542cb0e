/*
 * Sends ASCII TLV messages to a payment terminal over TCP. Each frame starts with a two-byte
 * big-endian length that counts the header as well as the payload. The public methods launch a
 * coroutine on the IO dispatcher and run a blocking helper. They report the outcome through the
 * callback, logging any exception and passing its message as the error. One helper waits for and
 * decodes a length-prefixed reply; the other only writes. Each call opens and closes its own
 * socket.
 */
package com.weldevex.weldevexApp

import android.util.Log
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Client TCP pour le protocole direct Concert 3 (TPE physique).
 *
 * Trames length-prefixed : 2 octets big-endian = taille totale (entête incluse)
 * + payload ASCII (messages TLV).
 */
object Concert3TpeClient {

    private const val TAG = "Concert3TPE"
    /**
     * Used by both helpers; if the terminal cannot be reached within this time, connect throws and
     * the caller gets an error.
     */
    private const val CONNECT_TIMEOUT_MS = 5_000
    // Attente de la réponse du TPE : 60 s max.
    private const val READ_TIMEOUT_MS = 60_000

    /**
     * Envoie un message TLV et retourne la réponse décodée.
     *
     * Exécution asynchrone ; callback appelé sur un thread IO (le passage sur le thread UI
     * est géré par l'appelant).
     */
    fun envoyer(
        ip: String,
        port: Int,
        tlv: String,
        onResult: (reponse: String?, erreur: String?) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val reponse = withContext(Dispatchers.IO) { sendSync(ip, port, tlv) }
                onResult(reponse, null)
            } catch (e: Exception) {
                Log.e(TAG, "Erreur Concert 3 : ${e.message}", e)
                // An exception without a message still yields a non-null error string, so a
                // failure is never reported as a null error.
                onResult(null, e.message ?: "erreur inconnue")
            }
        }
    }

    /**
     * Envoi sans attendre de réponse.
     */
    fun envoyerSansAttente(
        ip: String,
        port: Int,
        tlv: String,
        onResult: (ok: Boolean, erreur: String?) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                withContext(Dispatchers.IO) { sendOnly(ip, port, tlv) }
                // True only means the frame was written and flushed, not that the terminal
                // accepted it.
                onResult(true, null)
            } catch (e: Exception) {
                Log.e(TAG, "Erreur Concert 3 sans attente : ${e.message}", e)
                onResult(false, e.message ?: "erreur inconnue")
            }
        }
    }

    private fun sendOnly(ip: String, port: Int, tlv: String) {
        // The use block closes the socket after the write, including when an exception is thrown.
        Socket().use { socket ->
            socket.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
            val tlvBytes = tlv.toByteArray(Charsets.US_ASCII)
            // The two header bytes count toward the length. For a 3-byte TLV, frameLen is 5 and
            // the frame is 0x00 0x05 followed by the three payload bytes.
            val frameLen = tlvBytes.size + 2
            val frame = ByteBuffer.allocate(frameLen).order(ByteOrder.BIG_ENDIAN).apply {
                // toShort keeps only the low 16 bits, so the header matches the real size only for
                // TLVs up to 65533 bytes.
                putShort(frameLen.toShort())
                put(tlvBytes)
            }
            Log.d(TAG, "Envoi TLV sans attente ($frameLen octets) : $tlv")
            socket.getOutputStream().apply {
                write(frame.array())
                flush()
            }
        }
    }

    private fun sendSync(ip: String, port: Int, tlv: String): String {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
            // If the terminal stays silent past this timeout, readFully throws and the error
            // reaches the callback.
            socket.soTimeout = READ_TIMEOUT_MS

            val tlvBytes = tlv.toByteArray(Charsets.US_ASCII)
            val frameLen = tlvBytes.size + 2
            val frame = ByteBuffer.allocate(frameLen).order(ByteOrder.BIG_ENDIAN).apply {
                putShort(frameLen.toShort())
                put(tlvBytes)
            }

            Log.d(TAG, "Envoi TLV ($frameLen octets) : $tlv")
            socket.getOutputStream().apply {
                write(frame.array())
                flush()
            }

            val input = DataInputStream(socket.getInputStream())
            val header = ByteArray(2)
            // readFully blocks until both bytes arrive and throws if the stream ends first.
            input.readFully(header)
            // Masking with 0xFF reads each byte as unsigned. For example, 0x01 0x2C gives 300, so
            // the payload is 298 bytes.
            val responseLen = ((header[0].toInt() and 0xFF) shl 8) or (header[1].toInt() and 0xFF)
            val payloadLen = responseLen - 2
            // A declared length of 2 or less leaves no payload, so the reply is rejected instead
            // of returning an empty string.
            if (payloadLen <= 0) {
                throw IllegalStateException("Longueur réponse invalide : $responseLen")
            }
            val payload = ByteArray(payloadLen)
            input.readFully(payload)
            val reponse = String(payload, Charsets.US_ASCII)
            Log.d(TAG, "Réponse TLV : $reponse")
            return reponse
        }
    }
}
